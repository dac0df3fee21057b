/*
 * Counts, across the "xmlpage" content items of a page, how many decoded characters fall in each
 * Unicode block, and returns the counts as "BLOCK:count" strings. Each item is inflated into a
 * buffer of its stored original size, decoded as UTF-16LE and scanned character by character into
 * one map shared by all items. A decompression error, or a page containing delinvalid-page="1",
 * makes the whole call return null. main decodes the byte values 0 to 255 as UTF-8 and prints "not
 * utf8" if U+FFFD appears.
 */
package com.evrovan.web.selector.pfe;

import com.evrovan.web.selector.offsum.OffsumPageWritableV2;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.apache.commons.lang.mutable.MutableInt;

public class AntiForeign {

	public Set<String> process(OffsumPageWritableV2 opw) {
		HashMap<String, MutableInt> blockCount = new HashMap<String, MutableInt>();
		for (OffsumPageWritableV2.ContentItem ci : opw.contentItems) {
			if (!ci.type.equals("xmlpage")) continue;
			// The buffer is sized from originalSize, so inflate writes at most that many bytes;
			// resultLength is the count actually produced, and only those bytes are decoded.
			byte[] output = new byte[ci.originalSize];
			Inflater decompresser = new Inflater();
			decompresser.setInput(ci.content);
			int resultLength = 0;
			try {
				resultLength = decompresser.inflate(output);
			} catch (DataFormatException e) {
				return null;
			}
			decompresser.end();
			String xmlpage = new String(output, 0, resultLength, Charset.forName("UTF-16LE"));
			if (xmlpage.contains("delinvalid-page=\"1\"")) return null;
			for (int i = 0; i < xmlpage.length(); i++) {
				char c = xmlpage.charAt(i);
				Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
				// Characters that belong to no Unicode block are counted under "NONE".
				String blockName = "NONE";
				if (block != null) blockName = block.toString();
				MutableInt cnt = blockCount.get(blockName);
				if (cnt == null) {
					cnt = new MutableInt(0);
					blockCount.put(blockName, cnt);
				}
				cnt.increment();
			}
		}
		HashSet<String> result = new HashSet<String>();
		for (Map.Entry<String, MutableInt> entry : blockCount.entrySet()) {
			result.add(entry.getKey() + ":" + entry.getValue().intValue());
		}
		return result;
	}

	public static void main(String[] args) {
		byte[] b = new byte[256];
		for (int i = 0; i < 256; i++) b[i] = (byte) i;
		char c = 0xfffd;
		String s = new String(b, Charset.forName("UTF-8"));
		if (s.indexOf(c) >= 0) System.out.println("not utf8");
		System.out.println(s);
	}
}
