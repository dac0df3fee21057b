/*
 * Holds iframe measurements as public mutable fields that other code fills in, and renders them as
 * one tab-separated line of key:value pairs. The constructor's defaults let an instance that
 * nothing has filled still be printed and classified.
 */
package com.evrovan.antispam.page.taganalysis;

public class IFRAME_UNIT {
	public int total_height;
	public int domain_height;
	public int continuous_height;
	public int continuous_count;
	public int continuous_depth;
	public int size;
	public String src;
	public int max_height;
	public int max_depth;
	public int index;
	public boolean fromHead;
	public String spam;
	
	/**
	 * Counts and heights start at 0, the depth fields and index at -1, and both strings at null;
	 * LocalTest uses such a fresh instance when its parser returns no iframe unit.
	 */
	public IFRAME_UNIT(){
		this.max_height = 0;
		this.total_height= 0;
		this.continuous_height = 0;
		this.continuous_count = 0;
		// -1 lies below the root depth of 0 noted on max_depth, so it cannot be taken for a real
		// depth.
		this.continuous_depth = -1;
		this.size = 0;
		this.src = null;
		this.max_depth = -1; 	//根标签的深度为0
		this.index = -1;
		this.fromHead = false;
		this.spam = null;
		this.domain_height = 0;
	}
	/**
	 * Emits all twelve fields in a fixed order, with a tab between pairs and none after the last;
	 * a null src or spam is appended as the text null, so a fresh instance ends with src:null, a
	 * tab, then spam:null.
	 */
	public String print(){
		StringBuilder sb = new StringBuilder();
		sb.append("total_height:");
		sb.append(total_height);
		sb.append('\t');
		sb.append("domain_height:");
		sb.append(domain_height);
		sb.append('\t');
		sb.append("continuous_height:");
		sb.append(continuous_height);
		sb.append('\t');
		sb.append("continuous_count:");
		sb.append(continuous_count);
		sb.append('\t');
		sb.append("continuous_depth:");
		sb.append(continuous_depth);
		sb.append('\t');
		sb.append("size:");
		sb.append(size);
		sb.append('\t');
		sb.append("max_height:");
		sb.append(max_height);
		sb.append('\t');
		sb.append("max_depth:");
		sb.append(max_depth);
		sb.append('\t');
		sb.append("index:");
		sb.append(index);
		sb.append('\t');
		sb.append("fromHead:");
		sb.append(fromHead);
		sb.append('\t');
		sb.append("src:");
		sb.append(src);
		sb.append('\t');
		sb.append("spam:");
		sb.append(spam);
		return sb.toString();
	}
	/**
	 * Same layout as print but stops after src, leaving out only the spam pair; LocalTest puts
	 * this output into its DetailInfo text.
	 */
	public String print_noSpamSrc(){
		StringBuilder sb = new StringBuilder();
		sb.append("total_height:");
		sb.append(total_height);
		sb.append('\t');
		sb.append("domain_height:");
		sb.append(domain_height);
		sb.append('\t');
		sb.append("continuous_height:");
		sb.append(continuous_height);
		sb.append('\t');
		sb.append("continuous_count:");
		sb.append(continuous_count);
		sb.append('\t');
		sb.append("continuous_depth:");
		sb.append(continuous_depth);
		sb.append('\t');
		sb.append("size:");
		sb.append(size);
		sb.append('\t');
		sb.append("max_height:");
		sb.append(max_height);
		sb.append('\t');
		sb.append("max_depth:");
		sb.append(max_depth);
		sb.append('\t');
		sb.append("index:");
		sb.append(index);
		sb.append('\t');
		sb.append("fromHead:");
		sb.append(fromHead);
		sb.append('\t');
		sb.append("src:");
		sb.append(src);
		return sb.toString();
	}

	public static void main(String[] args) {

	}

}
