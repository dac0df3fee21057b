/*
 * Holds image measurements as public mutable fields that other code sets, and offers three
 * tab-separated renderings. print gives all eight key:value pairs, print_noSpamSrc drops the final
 * spam pair, and the static printNULL gives the same eight keys, each valued null, for when no
 * instance exists.
 */
package com.evrovan.antispam.page.taganalysis;

public class IMG_UNIT {
	public int total_avg_sqr;
	public int domain_avg_sqr;
	public int biggest_continuous_sqr; 
	public int biggest_continuous_count;
	public int biggest_continuous_depth;
	public int size;
	public int depth;
	public String spam;
	
	/**
	 * Averages, counts and size start at 0, biggest_continuous_depth and depth at -1, and spam at
	 * null; LocalTest classifies such a default instance when its parser returns no image unit.
	 */
	public IMG_UNIT(){
		this.total_avg_sqr = 0;	
		this.domain_avg_sqr = 0;	
		this.biggest_continuous_sqr = 0;
		this.biggest_continuous_count = 0;
		this.biggest_continuous_depth = -1;
		this.size = 0; 			
		this.depth = -1; 		//根标签的深度为0
		this.spam = null;
	}
	
	/**
	 * Needs no instance, and because its keys match print in name and order, a line for a missing
	 * unit keeps the same columns as one for a real unit.
	 */
	public static String printNULL(){
		StringBuilder sb = new StringBuilder();
		sb.append("total_avg_sqr:");
		sb.append("null");
		sb.append('\t');
		sb.append("domain_avg_sqr:");
		sb.append("null");
		sb.append('\t');
		sb.append("biggest_continuous_sqr:");
		sb.append("null");
		sb.append('\t');
		sb.append("biggest_continuous_count:");
		sb.append("null");
		sb.append('\t');
		sb.append("biggest_continuous_depth:");
		sb.append("null");
		sb.append('\t');
		sb.append("size:");
		sb.append("null");
		sb.append('\t');
		sb.append("depth:");
		sb.append("null");
		sb.append('\t');
		sb.append("spam:");
		sb.append("null");
		return sb.toString();
	}
		
	/**
	 * Ints appear in decimal and an unset spam as the text null, so a fresh instance ends with
	 * depth:-1, a tab, then spam:null.
	 */
	public String print(){
		StringBuilder sb = new StringBuilder();
		sb.append("total_avg_sqr:");
		sb.append(total_avg_sqr);
		sb.append('\t');
		sb.append("domain_avg_sqr:");
		sb.append(domain_avg_sqr);
		sb.append('\t');
		sb.append("biggest_continuous_sqr:");
		sb.append(biggest_continuous_sqr);
		sb.append('\t');
		sb.append("biggest_continuous_count:");
		sb.append(biggest_continuous_count);
		sb.append('\t');
		sb.append("biggest_continuous_depth:");
		sb.append(biggest_continuous_depth);
		sb.append('\t');
		sb.append("size:");
		sb.append(size);
		sb.append('\t');
		sb.append("depth:");
		sb.append(depth);
		sb.append('\t');
		sb.append("spam:");
		sb.append(spam);
		
		return sb.toString();
	}
	/**
	 * Ends with the depth pair, so the output is print's line without its last tab and spam pair.
	 */
	public String print_noSpamSrc(){
		StringBuilder sb = new StringBuilder();
		sb.append("total_avg_sqr:");
		sb.append(total_avg_sqr);
		sb.append('\t');
		sb.append("domain_avg_sqr:");
		sb.append(domain_avg_sqr);
		sb.append('\t');
		sb.append("biggest_continuous_sqr:");
		sb.append(biggest_continuous_sqr);
		sb.append('\t');
		sb.append("biggest_continuous_count:");
		sb.append(biggest_continuous_count);
		sb.append('\t');
		sb.append("biggest_continuous_depth:");
		sb.append(biggest_continuous_depth);
		sb.append('\t');
		sb.append("size:");
		sb.append(size);
		sb.append('\t');
		sb.append("depth:");
		sb.append(depth);
		return sb.toString();
	}

	public static void main(String[] args) {

	}

}
