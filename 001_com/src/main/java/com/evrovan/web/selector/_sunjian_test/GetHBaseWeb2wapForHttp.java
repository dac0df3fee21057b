/*
 * Looks up a single URL's data:pc_urls cell in the "wap2web" HBase table, using the same MD5 row
 * key as the batch tool, and returns it as a UTF-8 string, or null when the cell is absent.
 */
package com.evrovan.web.selector._sunjian_test;

import com.evrovan.web.selector.urllib.DocId256;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;

public class GetHBaseWeb2wapForHttp {
	
	static HBaseConfiguration hbaseConfig = null;
	static {
		Configuration config = new Configuration();
		hbaseConfig = new HBaseConfiguration(config);
	}
	
	private HTable table;
	
	public String getData(String wap_url) throws IOException, NoSuchAlgorithmException{
		// A new HTable is opened on each call and kept in the field, replacing any earlier one.
		table = new HTable(hbaseConfig, "wap2web");
		byte[] key = DocId256.url2docId(wap_url,MessageDigest.getInstance("md5"));
		Get get = new Get(key);
		get.addColumn("data".getBytes(), "pc_urls".getBytes());
		Result results = table.get(get);
		byte[] value = results.getValue("data".getBytes(), "pc_urls".getBytes());
		if (value == null) {
			return null;
		}
		return new String(value, "utf8");
	}

	public static void main(String[] args) throws IOException, InterruptedException, NoSuchAlgorithmException {
		GetHBaseWeb2wapForHttp get_ins = new GetHBaseWeb2wapForHttp();
		// Prints "null" when the URL has no stored value.
		System.out.println(get_ins.getData(args[0]));
	}
}
