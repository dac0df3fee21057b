/*
 * Counts the characters of a page's xmlpage items by Unicode block and returns one "BLOCK:count"
 * tag per block, such as "BASIC_LATIN:120". Each item is inflated into a buffer of its
 * originalSize, decoded as UTF-16LE, and its counts are added to one map shared across all items.
 * A corrupt compressed item or a page marked delinvalid-page="1" returns null, discarding the
 * counts from earlier items.
 */
package com.evrovan.web.selector.offsum.antilowq;

import com.evrovan.web.selector.offsum.OffsumPageWritableV2;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.apache.commons.lang.mutable.MutableInt;

public class AntiForeign implements IAntiLowQ {

	@Override
	public Set<String> process(byte[] key, OffsumPageWritableV2 opw) {
		HashMap<String,MutableInt> blockCount = new HashMap<String,MutableInt>();
		for(OffsumPageWritableV2.ContentItem ci:opw.contentItems)
		{
			if(!ci.type.equals("xmlpage")) continue;
			// inflate writes at most originalSize bytes into this buffer; resultLength is the
			// number it actually produced.
			byte[] output = new byte[ci.originalSize];
			Inflater decompresser = new Inflater();
			decompresser.setInput(ci.content);
			int resultLength;
			try {
				resultLength = decompresser.inflate(output);
			} catch (DataFormatException e) {	
				return null;
			}
			decompresser.end();
			String xmlpage = new String(output,0,resultLength,Charset.forName("UTF-16LE"));
			if(xmlpage.contains("delinvalid-page=\"1\"")) return null;
			for(int i =0;i<xmlpage.length();i++){
				char c = xmlpage.charAt(i);
				Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
				// Characters that belong to no defined block are counted under NONE.
				String blockName="NONE";
				if(block!=null) blockName = block.toString();
				MutableInt cnt = blockCount.get(blockName);
				if(cnt==null){
					cnt = new MutableInt(0);
					blockCount.put(blockName, cnt);
				}
				cnt.increment();
			}
		}
		HashSet<String> result = new HashSet<String>();
		for(Map.Entry<String, MutableInt> entry:blockCount.entrySet()){
			result.add(entry.getKey()+":"+entry.getValue().intValue());
		}
		return result;
	}
	

	/**
	 * Same check as in AntiDeprecated: it always prints "not utf8" before the decoded string.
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
