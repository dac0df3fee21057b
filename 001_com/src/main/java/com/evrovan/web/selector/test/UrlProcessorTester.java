/*
 * Builds a domain-based and a prefix-based UrlProcessor from two MapFiles and prints both check
 * results for a few host and URL pairs.
 */
package com.evrovan.web.selector.test;

import com.evrovan.web.selector.urlprocessor.FullyBloatedDomainUrlProcessor;
import com.evrovan.web.selector.urlprocessor.FullyBloatedPrefixUrlProcessor;
import com.evrovan.web.selector.urlprocessor.UrlProcessor;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;

public class UrlProcessorTester {
	Configuration conf = new Configuration();
	UrlProcessor ndup = null;
	UrlProcessor npup = null;
	
	public UrlProcessorTester() {
		// On IOException the trace is printed and any processor not yet built stays null, so check
		// then throws NullPointerException.
		try {
			// -Ddomain.mapfile=<uri> and -Dprefix.mapfile=<uri> point them at other map files
			ndup = new FullyBloatedDomainUrlProcessor(System.getProperty("domain.mapfile", "hdfs://namenode.example:6230/user/user1/domain/domain_mapfile"), conf);
			npup = new FullyBloatedPrefixUrlProcessor(System.getProperty("prefix.mapfile", "hdfs://namenode.example:6230/user/user1/prefix/prefix_mapfile"), conf);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Prints two lines, "ndup <result>" then "npup <result>", asking both processors about the
	 * same pair.
	 */
	void check(String host, String url) {
		int result;
		result = ndup.check(host, url);
		System.out.println("ndup "+result);
		result = npup.check(host, url);
		System.out.println("npup "+result);
	}
	
	public static void main(String args[]) {
		UrlProcessorTester tester = new UrlProcessorTester();
		// The host differs from the URL's own host here, while the last call passes matching
		// hosts.
		tester.check("2.cartoon88.cn", "http://1.1.cartoon88.cn/xxx");
		tester.check("3.cartoon88.cn", "http://1.1.cartoon88.cn/xxx");
		tester.check("3.cartoon88.cn", "http://1.1.cartoon88.cn/xxx");
		tester.check("www.yqxs.com", "http://www.yqxs.com/data/book/fdsfa");
	}

}
