/*
 * Wraps the native word segmenter WordSegmentorJNI. initSegmentTool must run before getSegments or
 * getSegmentsTF, and releaseSegmentTool after the last call, in the order main uses. Both methods
 * split the line on spaces and tabs, segment each non-empty piece separately and collect the
 * words: getSegments keeps them in order with repeats, getSegmentsTF counts them per word.
 */
package com.evrovan.antispam.homepage;

import com.evrovan.nlp.wordseg.WordSegmentorJNI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SegmentSentence {

	public static void initSegmentTool() {
		// 初始化并配置分词器参数
		WordSegmentorJNI.initWordSeg(10 * 1024);

		// 设定该分词器的参数选项
		WordSegmentorJNI.setupSegmentor(true, true, true, 1);
	}

	public static void releaseSegmentTool() {
		WordSegmentorJNI.releaseWordSeg();
	}

	public static List<String> getSegments(String line) {
		// An empty line returns null rather than an empty list, so callers must check for it.
		if(line.length() <= 0) {
			return null;
		}
		
		List<String> seg_result = new ArrayList<String>();
		List<String> words = new ArrayList<String>();
		List<String> postags = new ArrayList<String>();
		List<String> opts = new ArrayList<String>();

		String[] temp_sgs = line.replaceAll("\t", " ").split(" ");
		for(String temp_sts : temp_sgs) {
			if(temp_sts.length() == 0) {
				continue;
			}
			// The same lists are reused for every piece, so they are cleared first to keep words
			// of the previous piece from being added again.
			words.clear();
			opts.clear();
			postags.clear();
			// 将指定的text字符串进行分词
			WordSegmentorJNI.segment_opt(temp_sts, words, opts, postags);
			seg_result.addAll(words);
		}
		
		return seg_result;
	}

	public static Map<String, Integer> getSegmentsTF(String line) {
		if(line.length() <= 0) {
			return null;
		}
		
		Map<String, Integer> term_list = new HashMap<String, Integer>();
		List<String> words = new ArrayList<String>();
		List<String> postags = new ArrayList<String>();
		List<String> opts = new ArrayList<String>();

		String[] temp_sgs = line.replaceAll("\t", " ").split(" ");
		for(String temp_sts : temp_sgs) {
			if(temp_sts.length() == 0) {
				continue;
			}
			words.clear();
			opts.clear();
			postags.clear();
			// 将指定的text字符串进行分词
			WordSegmentorJNI.segment_opt(temp_sts, words, opts, postags);
			
			for(String term : words) {
				// E.g. pieces that segment into [a, b] and [a] give {a=2, b=1}.
				if(term_list.containsKey(term)) {
					term_list.put(term, term_list.get(term) + 1);
				} else {
					term_list.put(term, 1);
				}
			}
		}
		return term_list;
	}

	public static void main(String[] args) {
		initSegmentTool();

		// The full-width spaces in this sample are not split on, so the whole sample reaches the
		// segmenter as a single piece.
		String text = "满２０包邮　全国注册税务师执业资格考试大纲　国家税务总局教育－促销价：１．７０元－促销卖家：优诺文悦图书专营店－千里商城｜促销品";
		System.out.println(SegmentSentence.getSegments(text).toString());
		releaseSegmentTool();
	}

}
