/*
 * Holds one stored page: its attribute and header key/value lists, the compressed body bytes and
 * the url. It can look up attributes or headers by key and inflate the body back to UTF-8 text.
 * Both rely on whoever fills the object keeping the counts in step with the lists and setting an
 * "Original-Size" attribute.
 */
package com.evrovan.antispam.page;

import com.evrovan.antispam.mapreduce.fileformat.OriginPageWritable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.Inflater;

import org.apache.hadoop.hbase.io.ImmutableBytesWritable;

public class OriginalPage {
	/**
	 * Only the first attributesCount entries are searched, so this count must be raised whenever
	 * an entry is added.
	 */
	public ArrayList<OriginPageWritable.Attribute> attributes = new ArrayList<OriginPageWritable.Attribute>();
	public int attributesCount = 0;
	public ArrayList<OriginPageWritable.Attribute> headers = new ArrayList<OriginPageWritable.Attribute>();
	public int headersCount = 0;
	public ImmutableBytesWritable body;
	private String url;

	public ImmutableBytesWritable getOriginalBody() {
		return body;
	}
	
	public String getUrl(){
		return url;
	}
	
	public void setUrl(String url){
		this.url=url;
	}
	/**
	 * Compares each counted key's text in order and returns the first match, or null when none
	 * matches.
	 */
	public OriginPageWritable.Attribute getAttribute(String key) {
		for(int i=0; i<attributesCount; i++){
		    OriginPageWritable.Attribute attr = attributes.get(i);
		    if (attr.key.toString().equals(key) ){
		        return attr;
			}
		}
		return null;
	}
	
	/**
	 * Same lookup as getAttribute, over the first headersCount headers.
	 */
	public OriginPageWritable.Attribute getHead(String key){
		for(int i=0;i<headersCount;i++){
			OriginPageWritable.Attribute attr=headers.get(i);
			if(attr.key.toString().equals(key)){
				return attr;
			}
		}
		return null;
	}
	
	public String getDecompressedBody() throws Exception {
		Inflater decompresser = new Inflater();

		OriginPageWritable.Attribute originSizeAttr = getAttribute("Original-Size");
		if (originSizeAttr == null) {
			throw new IOException("NULL Original-Size!");
		}
		// Original-Size sizes the output buffer exactly; anything above 4194304 bytes (4 × 1024 ×
		// 1024) is refused before allocating.
		int originalSize = Integer.parseInt(originSizeAttr.val.toString());
		if(originalSize>4194304){
			throw new Exception("Page Max Than 4Mb!");
		}
		decompresser.setInput(body.get(), body.getOffset(), body.getLength());
		byte[] output = new byte[originalSize];
		int resultLength = decompresser.inflate(output);
		// A single inflate call fills at most originalSize bytes, so any count other than
		// originalSize is treated as an error.
		if (resultLength != originalSize) {
			throw new Exception("Page Decompress Length Error!");
		}
		decompresser.end();
		String htmlPage = new String(output, 0, resultLength, "UTF-8");
		return htmlPage;
	}
}
