package com.evrovan.web.selector.urllib;

import org.apache.hadoop.hbase.util.Bytes;

/**
 * Column families (CF_) and qualifiers (QF_) of the URL library tables; writers and readers must
 * agree on these bytes. Table url_lib: one row per 256-bit docid (DocId256) with family "0" (fetch
 * and page-analysis properties), "1" (url, first-seen and page-analysis properties), "2" (link
 * analysis), "3" (user behaviour), and "i"/"io" (rules and runtime properties of the info library,
 * online and offline). The older table web_url_lib keeps all of a row in family "v". The offsum
 * table holds pages in "c:page"; the recommend tables hold patterns and url co-occurrences.
 */
public abstract class MetaConst {

	/**
	 * The older table web_url_lib: family v, row key the 128-bit docid of DocId.url2docId.
	 */
	public static final byte[] CF_V = Bytes.toBytes("v");
	public static final byte[] QF_URL = Bytes.toBytes("url");
	public static final byte[] QF_INFO = Bytes.toBytes("info");
	public static final byte[] QF_LA = Bytes.toBytes("la");
	/**
	 * Qualifier texts such as pa, url, la and user recur across families; only the family tells
	 * them apart.
	 */
	public static final byte[] QF_PA = Bytes.toBytes("pa");
	public static final byte[] QF_USER = Bytes.toBytes("user");

	/**
	 * Table url_lib, row key the 256-bit docid of DocId256; families 0 to 3 split a row's
	 * properties.
	 */
	public static final byte[] CF_URL_LIB_0 = Bytes.toBytes("0");
	public static final byte[] QF_URL_LIB_0_FETCH_PROPERTY = Bytes.toBytes("fetch");
	public static final byte[] QF_URL_LIB_0_PA_PROPERTY = Bytes.toBytes("pa");

	public static final byte[] CF_URL_LIB_1 = Bytes.toBytes("1");
	public static final byte[] QF_URL_LIB_1_URL = Bytes.toBytes("url");
	public static final byte[] QF_URL_LIB_1_FIRST_PROPERTY = Bytes.toBytes("first");
	public static final byte[] QF_URL_LIB_1_PA_PROPERTY = Bytes.toBytes("pa");

	public static final byte[] CF_URL_LIB_2 = Bytes.toBytes("2");
	public static final byte[] QF_URL_LIB_2_LA_PROPERTY = Bytes.toBytes("la");

	public static final byte[] CF_URL_LIB_3 = Bytes.toBytes("3");
	public static final byte[] QF_URL_LIB_3_USER_PROPERTY = Bytes.toBytes("user");

	/**
	 * i holds the online and io the offline info library properties, both under the rule and
	 * runtime qualifiers.
	 */
	public static final byte[] CF_URL_LIB_I = Bytes.toBytes("i");
	public static final byte[] CF_URL_LIB_IO = Bytes.toBytes("io");
	public static final byte[] QF_URL_LIB_I_RULE_PROPERTY = Bytes.toBytes("rule");
	public static final byte[] QF_URL_LIB_I_RUNTIME_PROPERTY = Bytes.toBytes("runtime");

	/**
	 * The offsum table keeps each page under c:page.
	 */
	public static final byte[] CF_OFFSUM_C = Bytes.toBytes("c");
	public static final byte[] QF_OFFSUM_C_PAGE = Bytes.toBytes("page");

	/**
	 * Recommend tables: pat and pate hold patterns with their urls, abc the url co-occurrences
	 * under o.
	 */
	public static final byte[] CF_RECOMMEND_PAT = Bytes.toBytes("pat");
	public static final byte[] CF_RECOMMEND_PAT_EXHAUST = Bytes.toBytes("pate");
	public static final byte[] QF_RECOMMEND_PAT_URL = Bytes.toBytes("url");
	public static final byte[] CF_RECOMMEND_URL_COOCC_ABC = Bytes.toBytes("abc");
	public static final byte[] QF_RECOMMEND_URL_COOCC_ABC_O = Bytes.toBytes("o");
}
