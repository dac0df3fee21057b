/*
 * Mutable record, one per term, that native index segmentation fills; the constructor zeroes every
 * number and sets str_pos empty.
 */
package com.evrovan.nlp.wordseg;

/**
*   @brief 用来存储分词结果的类
*
*/
public class TermInfo {
	public long termID;
	public long occurrence;
	public int len;
	public int isAuxiliaryTerm;
	public int synLevel;
	public int termType;
	public long pos;
	public String str_pos;

	public TermInfo() {
		termID = 0;
		occurrence = 0;
		len = 0;
		isAuxiliaryTerm = 0;
		synLevel = 0;
		termType = 0;
		pos = 0;
		str_pos = "";
	}
}
