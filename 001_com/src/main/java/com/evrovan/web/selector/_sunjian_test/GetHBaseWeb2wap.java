/*
 * Reads one URL per line from a file, turns each into an MD5-based row key with
 * DocId256.url2docId, and fetches the data:pc_urls cell from the "wap2web" HBase table in batches
 * of up to 1000 Gets. getData fills the shared gets list and key2url map; clearBuffer sends them,
 * prints url, tab, value for each returned row whose key is known, then empties both. clearBuffer
 * relies on getData having created the table and collections first.
 */
package com.evrovan.web.selector._sunjian_test;

import com.evrovan.web.selector.urllib.DocId256;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;

public class GetHBaseWeb2wap {
	
	static HBaseConfiguration hbaseConfig = null;
	static {
		Configuration config = new Configuration();
		hbaseConfig = new HBaseConfiguration(config);
	}
	
	private HTable table;
	private ArrayList<Get> gets;
	/**
	 * Maps the row key, as a string, back to its source URL so each Result is matched by its row
	 * rather than by position.
	 */
	private HashMap<String, String> key2url;
	
	public void clearBuffer() throws IOException{
		Result[] results = table.get(gets);
		for(int i=0; i<results.length; i++){
			String key_t = Bytes.toString(results[i].getRow());
			if(key2url.containsKey(key_t)){
				System.out.println(key2url.get(key_t)+"\t"+new String(results[i].getValue("data".getBytes(), "pc_urls".getBytes()), "utf8"));
			}
		}
		// Both collections are emptied so the next batch starts fresh and the map does not grow
		// across batches.
		gets.clear();
		key2url.clear();
	}
	
	public void getData(String file_name) throws IOException, NoSuchAlgorithmException{
		table = new HTable(hbaseConfig, "wap2web");
		BufferedReader reader = new BufferedReader(new FileReader(new File(file_name)));
		String line;
		gets = new ArrayList<Get>();
		key2url = new HashMap<String, String>();
		int get_num_everytime = 1000;
		int cnt=0;
		while((line = reader.readLine()) != null){
			if(cnt++ % 100 == 0){
			}
			String url = line.trim();
			byte[] key = DocId256.url2docId(url,MessageDigest.getInstance("md5"));
			key2url.put(Bytes.toString(key), url);
			Get get = new Get(key);
			get.addColumn("data".getBytes(), "pc_urls".getBytes());
			gets.add(get);
			if(gets.size() >= get_num_everytime){
				clearBuffer();
			}
		}
		// Sends the last partial batch, for example the final 500 Gets of a 2500-line file.
		if(gets.size() > 0){
			clearBuffer();
		}
		reader.close();
	}

	public static void main(String[] args) throws IOException, InterruptedException, NoSuchAlgorithmException {
		GetHBaseWeb2wap get_ins = new GetHBaseWeb2wap();
		get_ins.getData(args[0]);
	}
}
