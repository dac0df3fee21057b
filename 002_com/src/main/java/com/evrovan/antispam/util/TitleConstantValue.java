/*
 * Holds constants for title segmentation and site-title splitting, and loads a filter word list
 * into a per-instance set. filterSet starts as null, so initFilterMap must run before the set is
 * read. That method opens FILTER_LIST_FILE_NAME on the default Hadoop FileSystem from a fresh
 * Configuration, decodes it as GBK and adds each line as one entry.
 */
package com.evrovan.antispam.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class TitleConstantValue {
	public static final int TYPE_SITE_ALL = 1; // 所有站
	public static final int TYPE_ORI_TITLE = 2; // 对原始title分词
	public static final int TYPE_SEG_TITLE = 3; // 对site_title分词

	public static final int TOP_N_SEGMENT = 5000; // 分词topN
	public static final int MIN_OUTPUT_URL_NUM = 10; // 站点空间text_title下最小输出条数
	public static final double MIN_OUTPUT_URL_PROP = 0.05;// 站点空间text_title下最小输出条数百分比
	public static final int USED_SITE_TITLE_MIN_URL_COUNT = 10; // 使用站点空间title最小url数量
	public static final double USED_SITE_TITLE_MIN_URL_PROP = 0.03;// 使用站点空间title最小url数量百分比
	public static final int MAX_INPUT_ITEM = 100000; // 最大输入query数量
	public static final String RECONGNIZED_SITE_TITLE_TABLE_NAME = "recongnized_site_title_table"; // 识别结果表

	// 站点title切分字符
	public static final String SITE_TITLE_SPLIT_STR = "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u78e3\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u06e3\u0763\u07e3\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\0\t,_\\-\\|\\[\\]\\(\\)\\<\\> ";
	/**
	 * Wraps the same characters as SITE_TITLE_SPLIT_STR in a regex character class; the trailing +
	 * makes a run of adjacent separators act as one split point, so "a, b" splits into "a" and
	 * "b".
	 */
	public static final String SITE_TITLE_SPLIT_PATTERN = "[\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u78e3\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u06e3\u0763\u07e3\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\0\t,_\\-\\|\\[\\]\\(\\)\\<\\> ]+";
	// 最小输出条数
	public static final int MIN_OUTPUT_TOTAL_URL_NUM = 1000;

	// 分词过滤表
	public static final String FILTER_LIST_FILE_NAME = "/root/la/data/titledata/seg.blacklist";
	/**
	 * Lines are stored untrimmed, and repeated lines collapse into one entry.
	 */
	public HashSet<String> filterSet = null;

	public void initFilterMap() {
		try {
			// The set is created before any I/O, so after a failure it is empty or partly filled
			// rather than null.
			filterSet = new HashSet<String>();
			Configuration conf = new Configuration();
			FileSystem fileSys = FileSystem.get(conf);
			// 读入过滤表文件，每行一项
			Path inPath = new Path(FILTER_LIST_FILE_NAME);
			FSDataInputStream in = fileSys.open(inPath);
			BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(in, "gbk"));
			String strLine = null;
			while ((strLine = bufferedreader.readLine()) != null) {
				filterSet.add(strLine);
			}
			in.close();
		} catch (Exception e) {
			// Exceptions are printed and swallowed, so callers cannot tell a read failure from an
			// empty list.
			e.printStackTrace();
		}
	}

}
