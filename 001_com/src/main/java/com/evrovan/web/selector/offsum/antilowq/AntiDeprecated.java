/*
 * Tags a page record as deprecated: TPAGE if any content item is a tpage, NOXPAGE if none is an
 * xmlpage, and, only when neither applies, WRONGKEY from a comparison of the row key with the
 * url's docids. One MD5 digest, built in the constructor, is reused for every call.
 */
package com.evrovan.web.selector.offsum.antilowq;

import com.evrovan.web.selector.offsum.OffsumPageWritableV2;
import com.evrovan.web.selector.urllib.DocId;
import com.evrovan.web.selector.urllib.DocId256;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

import org.apache.hadoop.hbase.util.Bytes;

public class AntiDeprecated implements IAntiLowQ{
	
	/**
	 * Stays null if the runtime offers no MD5, since the constructor only prints the exception.
	 */
	MessageDigest md5 = null;
	
	public AntiDeprecated()
	{
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

	@Override
	public Set<String> process(byte[] key, OffsumPageWritableV2 opw) {
		HashSet<String> result = new HashSet<String>();
		boolean hasXmlPage = false;
		boolean hasTPage = false;
		for(OffsumPageWritableV2.ContentItem ci:opw.contentItems){
			if(ci.type.equals("xmlpage")) hasXmlPage = true;
			if(ci.type.equals("tpage")) hasTPage = true;
		}
		if(hasTPage) result.add("TPAGE");
		if(!hasXmlPage) result.add("NOXPAGE");
		
		if(result.isEmpty())//has no deprecated tag
		{
			/*
			 *  DEPRECATED: WRONGKEY
			 *  the key differs from the last 16 bytes of the 256-bit docid of the url
			 *  but equals its 128-bit docid, so it's a deprecated key
			 */
			byte[] docid = DocId256.url2docId(opw.url, md5);
			byte[] docid128 = DocId.url2docId(opw.url);
			// Compares bytes 16 to 31 of the 256-bit docid with the whole key; a 16-byte key equal
			// to docid128 but not to that tail gives WRONGKEY.
			if(Bytes.compareTo(docid,16,16,key,0,key.length)!=0&&Bytes.compareTo(docid128, key)==0)
			{
				result.add("WRONGKEY");
			}
		}
		
		return result;
	}
	
	/**
	 * Bytes 0x80 and up are invalid UTF-8 on their own, so decoding all 256 values yields U+FFFD
	 * and always prints "not utf8".
	 */
	public static void main(String[] args) {
		byte[] b = new byte[256];
		for(int i = 0;i<256;i++) b[i] = (byte) i;
		char c = 0xfffd;
		String s = new String(b,Charset.forName("UTF-8"));
		if(s.indexOf(c)>=0){
			System.out.println("not utf8");
		}
		System.out.println(s);
	}

}
