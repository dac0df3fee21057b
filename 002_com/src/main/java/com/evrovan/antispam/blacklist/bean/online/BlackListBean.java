/*
 * Base for blacklist entries: shared separators and flag strings, plus three text renderings each
 * subclass must supply.
 */
package com.evrovan.antispam.blacklist.bean.online;

public abstract class BlackListBean {
	public static String SPLIT="{]";
	public static String PRECISION_SPLIT="\t";
	public static String INCLUSIVE="INCLUSIVE";
	public static String ALLOWED="ALLOWED";
	
	public abstract String getShowAll();
	
	public abstract String getFormatOutput();
	
	public abstract String getFormatPrecisionOutput();
}
