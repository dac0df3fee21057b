/*
 * Static bindings to a process-wide part-of-speech tagger in jniseg; callers run initPOSTagger,
 * then tag, then releasePOSTagger.
 */
package com.evrovan.nlp.wordseg;

import java.util.List;

public class POSTaggerJNI {
	
	public static native boolean initPOSTagger(int doubmaxwordnum);
	public static native boolean releasePOSTagger();
	/**
	 * @brief 对单句的词列表进行词性标注，结果写入postags
	 */
	public static native boolean tag(List<String> words, List<String> postags);

	static {
		try {
			System.loadLibrary("jniseg");  //引入Word Segemntation核心Jni库
		} catch (Exception e) {
			System.err.println("load libs error");
		}
	}
	
}
