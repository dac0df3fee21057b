/*
 * Serializes a crawled page record as a Hadoop Writable: URL, body-compressed flag, custom
 * attributes and HTTP headers as key/value pairs, redirect URLs and body bytes, always in that
 * order. The attribute, header and redirect lists are reused by each readFields call. They grow
 * but never shrink, and the paired count fields say how many leading entries belong to the current
 * record. write, getAttribute and the loops all go by the counts, not by list sizes.
 * toOriginalPage hands these same list and body objects to an OriginalPage rather than copies.
 */
package com.evrovan.antispam.mapreduce.fileformat;

import com.evrovan.antispam.page.OriginalPage;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;

/**
 * 原始网页读取类：URL、属性、HTTP头、跳转URL以及网页内容
 */
public class OriginPageWritable implements Writable{
	/**
	 * Matches one line break, either "\n" or "\r\n".
	 */
	public static Pattern PAT_LINE=Pattern.compile("\r?\n");
	
	/**
	 * Key/value pair of Text, serialized as the key followed by the value with no extra framing.
	 */
	public static class Attribute implements Writable {
		public static Text SEP_TEXT = new Text(": ");
		public static String SEP_STRING = new String(": ");
		public Text key = new Text();
		public Text val = new Text();

		public Attribute() {
		}

		@Override
		public void write(DataOutput out) throws IOException {

			key.write(out);
			val.write(out);
		}

		@Override
		public void readFields(DataInput in) throws IOException {
			key.readFields(in);
			val.readFields(in);
		}
		
		/**
		 * Text.set copies the bytes, so the source pair can be reused or overwritten afterwards
		 * without changing this one.
		 */
		public void set(Attribute attr){
			key.set(attr.key);
			val.set(attr.val);
		}
	}

	/**
	 * 标准输出网页属性：URL
	 */
	public Text url = new Text();
	
	/**
	 * 标准输出网页属性，网页内容是否压缩过
	 */
	public boolean isBodyCompressed = false;

	/**
	 * 标准输出网页属性，自定义属性集合
	 */
	public ArrayList<Attribute> attributes = new ArrayList<Attribute>();
	/**
	 * Number of leading entries in attributes that are live; attributes.size() can be larger and
	 * the extra entries hold data from an earlier record.
	 */
	public int attributesCount = 0;

	/**
	 * 标准输出网页属性，HTTP头
	 */
	public ArrayList<Attribute> headers = new ArrayList<Attribute>();
	public int headersCount = 0;

	/**
	 * 标准输出网页属性，跳转URLs
	 */
	public ArrayList<Text> redirects = new ArrayList<Text>();
	public int redirectsCount = 0;
	public List<Text> getRedirects(){
		return redirects;
	}
	
	/**
	 * 标准输出网页属性，以byte存储的网页内容
	 */
	public ImmutableBytesWritable body = new ImmutableBytesWritable();
	

	public OriginPageWritable() {
	}
	
	/**
	 * The OriginalPage gets references, not copies, so a later readFields on this object changes
	 * the attributes, headers and body that the returned page sees.
	 */
	public OriginalPage toOriginalPage(){
		OriginalPage opage = new OriginalPage();
		opage.setUrl(url.toString());
		opage.attributes=attributes;
		opage.attributes=attributes;
		opage.attributesCount=attributesCount;
		opage.headers=headers;
		opage.headersCount=headersCount;
		opage.body=body;
		return opage;
	}
	
	
	/**
	 * Copies the contents into this object's own Text and Attribute objects, so the caller's lists
	 * can be reused afterwards; source entries past each count are ignored.
	 */
	public OriginPageWritable(
			Text url,
			boolean isBodyompressed,
			List<Attribute> attributes, int attributesCount,
			List<Attribute> headers, int headersCount, 
			List<Text> redirects,int redirectsCount, 
			BytesWritable body){
		this.url.set(url);
		this.isBodyCompressed = isBodyompressed;
		
		this.attributesCount = attributesCount;
		this.attributes.ensureCapacity(this.attributesCount);
		// Pads with empty objects so that get(idx) in the copy loop below stays in range up to the
		// count.
		while(this.attributes.size()<this.attributesCount)
		{
			this.attributes.add(new Attribute());
		}
		int idx=0;
		// Copies at most attributesCount entries. If the source list is shorter, the trailing
		// slots keep empty or old values; the count is checked before each copy.
		for (Attribute attr : attributes) {
			if(idx==attributesCount){
				break;
			}
			this.attributes.get(idx++).set(attr);
		}
		
		this.headersCount = headersCount;
		this.headers.ensureCapacity(this.headersCount);
		while(this.headers.size()<this.headersCount)
		{
			this.headers.add(new Attribute());
		}
		idx=0;
		for (Attribute attr : headers) {
			if(idx==headersCount){
				break;
			}
			this.headers.get(idx++).set(attr);
		}
		
		this.redirectsCount = redirectsCount;
		this.redirects.ensureCapacity(this.redirectsCount);
		while(this.redirects.size()<this.redirectsCount)
		{
			this.redirects.add(new Text());
		}
		idx=0;
		for (Text redr : redirects) {
			if(idx==redirectsCount){
				break;
			}
			this.redirects.get(idx++).set(redr);
		}
		
		// Uses getLength because the BytesWritable backing array can be longer than its valid
		// data.
		this.body.set(body.getBytes(), 0, body.getLength());
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		
		// url
		url.readFields(in);
		
		// 标准输出网页属性，网页内容是否压缩过
		isBodyCompressed = in.readBoolean();

		// 标准输出网页属性，自定义属性
		attributesCount  = WritableUtils.readVInt(in);
		// Existing Attribute objects are overwritten in place. For example, a record with 5
		// attributes followed by one with 2 leaves the list size at 5 and attributesCount at 2, so
		// entries 2 to 4 are stale.
		attributes.ensureCapacity(attributesCount);
		while(attributes.size()<attributesCount)
		{
			attributes.add(new Attribute());
		}
		for (int i = 0; i < attributesCount; i++) {
			attributes.get(i).readFields(in);
		}

		// 标准输出网页属性，HTTP头
		headersCount = WritableUtils.readVInt(in);
		headers.ensureCapacity(headersCount);
		while(headers.size()<headersCount)
		{
			headers.add(new Attribute());
		}
		for (int i = 0; i < headersCount; i++) {
			headers.get(i).readFields(in);
		}

		// 标准输出网页属性，跳转URLs
		redirectsCount = WritableUtils.readVInt(in);
		redirects.ensureCapacity(redirectsCount);
		while(redirects.size()<redirectsCount)
		{
			redirects.add(new Text());
		}
		for (int i = 0; i < redirectsCount; i++) {
			redirects.get(i).readFields(in);
		}

		// 标准输出网页属性，网页内容
		body.readFields(in);
	}

	/**
	 * The field order and the VInt counts must match readFields exactly, or every later field of
	 * the stream would be misread.
	 */
	@Override
	public void write(DataOutput out) throws IOException {
		
		// url
		url.write(out);
		
		// 标准输出网页属性，网页内容是否压缩过
		out.writeBoolean(isBodyCompressed);
		
		// 标准输出网页属性，自定义属性
		WritableUtils.writeVInt(out, attributesCount);
		for (int i = 0; i < attributesCount; i++) {
			attributes.get(i).write(out);
		}
		
		// 标准输出网页属性，HTTP头
		WritableUtils.writeVInt(out, headersCount);
		for (int i = 0; i < headersCount; i++) {
			headers.get(i).write(out);
		}
		
		// 标准输出网页属性，跳转URLs
		WritableUtils.writeVInt(out, redirectsCount);
		for (int i = 0; i < redirectsCount; i++) {
			redirects.get(i).write(out);
		}
		
		// 标准输出网页属性，网页内容
		body.write(out);
	}

	/**
	 * Linear scan over the first attributesCount entries. It returns the first matching key when
	 * keys repeat, or null if none match. The returned object is the live list entry, so the next
	 * readFields overwrites it.
	 */
	public Attribute getAttribute(String key){
		for (int i = 0; i < attributesCount; i++) {
			Attribute attr;
			attr=attributes.get(i);
			String skey=attr.key.toString();
			if (skey.equals(key)) {
				return attr;
			}
		}
		return null;
	}
}
