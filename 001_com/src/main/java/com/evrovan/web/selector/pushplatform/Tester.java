/*
 * Looks up one URL in the store and prints its value decoded as UTF-8. It derives the key exactly
 * as DBWriter does, with DocId256 over an MD5 digest, so it shows what DBWriter stored for that
 * name.
 */
package com.evrovan.web.selector.pushplatform;

import com.evrovan.bigmap.dpserver.exceptions.ClientOpException;
import com.evrovan.bigmap.javaclient.BigMapDbAdapter;
import com.evrovan.web.selector.urllib.DocId256;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Tester {

	public static void main(String[] args) throws ClientOpException, NoSuchAlgorithmException, UnsupportedEncodingException {
		if (args.length != 3) {
			System.out.println("useage ip:port clusterid url");
			return;
		}
		String ip = args[0];
		String clusterid = args[1];
		String url = args[2];
	
		BigMapDbAdapter adapter = new BigMapDbAdapter(ip, clusterid, 5, true);
		
		byte [] d = DocId256.url2docId(url, MessageDigest.getInstance("md5"));
		byte [] urlid = DocId256.getUrlId(d);
		byte [] readValue = adapter.get(urlid, 10000L);
		
		System.out.println(new String(readValue, "UTF-8"));
	}

}
