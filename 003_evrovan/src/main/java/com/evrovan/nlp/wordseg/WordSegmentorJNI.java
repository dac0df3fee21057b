package com.evrovan.nlp.wordseg;

import java.util.List;

/**
 * A single static segmenter per process. initWordSeg must run before setupSegmentor and segment,
 * and releaseWordSeg after.
 */
public class WordSegmentorJNI {

	public static native boolean initWordSeg(int maxSegLength);//初始化入口，参数代表最大分词长度。
	public static native boolean releaseWordSeg();//回收函数

	/* 设置分词选项及输出层次 */
	public static native void setupSegmentor(boolean isPOS, boolean isNameRec, boolean isFilt, int segLevel);

	/**
	 * @param strinput The sentence to be segmented.
	 * @param words the list for containing each word.
	 * @param postags the list for containing the part of speech of each word.
	 */
	public static native boolean segment(String strinput, List<String> words, List<String> postags);
        /**
         * optFlag is filled per word alongside words and postags.
         */
        public static native boolean segment_opt(String strinput, List<String> words, 
                                                 List<String> optFlag, List<String> postags);
        /**
         * etypes gets one integer per word. The wrapper prints them by the same index as words.
         */
        public static native boolean segment_etype(String strinput, List<String> words, 
                                                   List<Integer> etypes, List<String> postags);

	static {
		try {
			System.loadLibrary("jniseg");  //引入Word Segemntation核心Jni库
		} catch (Exception e) {
			System.err.println("load libs error");
		}
	}
	
}
