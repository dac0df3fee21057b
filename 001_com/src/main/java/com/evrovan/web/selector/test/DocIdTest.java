/*
 * Prints one sample URL's docid twice from DocId, its DocId256 docid built with an MD5
 * MessageDigest, then the URL's domain from UrlInfo; the two helpers render ids as hex halves
 * joined by a dash.
 */
package com.evrovan.web.selector.test;

import com.evrovan.web.selector.urllib.DocId;
import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.web.selector.urllib.URLUtils;
import com.evrovan.web.selector.urllib.UrlInfo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DocIdTest {
	
	public static void main(String[] args) throws NoSuchAlgorithmException {
		String url = "https://user1.blog.example/blog.php?do-showone-tid-86326.html";
		byte docid_common[] = DocId.url2docId(url);
		System.out.println(toString128(docid_common));
		byte docid_la[] = DocId.url2docId(url);
		System.out.println(toString128(docid_la));
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte docid_256[] = DocId256.url2docId(url, md);
		System.out.println(toString256(docid_256));
		
		// This value is overwritten by UrlInfo's domain below, so only that one is printed.
		String domain = URLUtils.getMainDomain(url);
		UrlInfo ui = new UrlInfo(url);
		domain = ui.getDomain();
		System.out.println(domain);
	}

	/**
	 * Uses only bytes 0-15; %02x on a Byte adds 256 to negatives, so byte -1 prints as ff and 10
	 * as 0a.
	 */
	static String toString128(byte docid128[]) {
		String docid_s = "";
		for (int i = 0; i < 8 ; ++i) {
			docid_s += String.format("%02x", docid128[i]);
		}
		docid_s += "-";
		for (int i = 8; i < 16 ; ++i) {
			docid_s += String.format("%02x", docid128[i]);
		}
		return docid_s;
	}
	static String toString256(byte docid256[]) {
		String docid_s = "";
		for (int i = 0; i < 16 ; ++i) {
			docid_s += String.format("%02x", docid256[i]);
		}
		docid_s += "-";
		for (int i = 16; i < 32 ; ++i) {
			docid_s += String.format("%02x", docid256[i]);
		}
		return docid_s;
	}
}
