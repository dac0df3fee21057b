/*
 * Shared field constants and three output methods for domain and prefix records.
 */
package com.evrovan.antispam.blacklist.bean;

public abstract class BlackListBean {
	/**
	 * SPLIT joins the type tag to the URL in getFormatOutput, and INCLUSIVE and ALLOWED are the
	 * codes matched against record fields.
	 */
	public static String SPLIT = "{]";
	public static String PRECISION_SPLIT = "\t";
	public static String INCLUSIVE = "1";
	public static String ALLOWED = "0";
	public abstract String getShowAll();
	public abstract String getFormatOutput();
	public abstract String getFormatPrecisionOutput();	
}
