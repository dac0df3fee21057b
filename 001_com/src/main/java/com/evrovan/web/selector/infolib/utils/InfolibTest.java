/*
 * Manual driver that loads info libraries through InfoLibLoader with an HBase configuration and
 * prints what it finds. main runs Test, which loads the library for one fixed host and prints the
 * infoidx returned for a sample URL. Test then walks all indices, building runtime keys in the
 * "reversedhost||index||16" layout that InfolibRuntimeStepOneV2 parses. Test2 prints how many
 * libraries loadInfoLibsForDomain put into the map, then each library's key.
 */
package com.evrovan.web.selector.infolib.utils;

import com.evrovan.web.selector.infolib.InfoLibrary;
import com.evrovan.web.selector.urllib.selector.InfoLibLoader;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.mutable.MutableLong;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.io.Text;

public class InfolibTest {

	public InfolibTest() throws IOException {
		HBaseConfiguration.create();
	}
	public void Test2() throws IOException{
		InfoLibLoader loader = new InfoLibLoader(HBaseConfiguration.create());
		Map<String,InfoLibrary>map = new TreeMap<String,InfoLibrary>();
		loader.loadInfoLibsForDomain("baidu.com", map, false);
		System.out.println(map.size());
		for(InfoLibrary infolib : map.values()){
			System.out.println(infolib.key);
		}
	}
	public void Test() throws IOException{
		String host = "www.site-sample.example";
		
		
		String path = "zifei/Debates.asp?page_no=32";

		InfoLibLoader loader = new InfoLibLoader(HBaseConfiguration.create());
		// The header scan for the host is passed to pushToCacheAndClear before loadInfoLib runs
		// for that same host.
		loader.pushToCacheAndClear(loader.scanSiteHeader(host));

		InfoLibrary curInfoLib = loader.loadInfoLib(host, true);
		if(curInfoLib != null){
			int infoidx = curInfoLib.getInfoidxForUrl("http://" + host + "/" + path, new MutableLong(0));
			System.out.println(infoidx);
		}
		// Stops when no library was loaded, since the loop below calls methods on it.
		if(curInfoLib == null) return;
		for(int index : curInfoLib.getAllIndices()){
			curInfoLib.getInfoEntry(index);
			// For this host the key is "elpmaxe.elpmas-etis.www||<index>||16", the same three-part
			// form the step-one mapper splits on "||".
			String key = new StringBuilder(host).reverse().toString() + "||" + index + "||16";
			Text runtime_val = new Text();
			try {
				throw new IOException();
			} catch (IOException e) {
				e.printStackTrace();
				String value = runtime_val.toString();
				String []value_split = value.split("\t");
				int len= value_split.length;
				StringBuilder sb = new StringBuilder();
			
				System.out.println(sb.toString());
			}
		}
	}
	public static void main(String[] args) throws  IOException{
		InfolibTest test = new InfolibTest();
		test.Test();
	}

}
