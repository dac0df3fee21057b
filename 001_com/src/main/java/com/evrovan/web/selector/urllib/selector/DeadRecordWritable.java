/*
 * Serializes a record about a dead URL as a Hadoop Writable: the URL string, the last fetch time,
 * a view count, and a failure group and code. The URL is written as an int length followed by its
 * bytes from HBase's Bytes, and then the numbers follow in a fixed order. readFields must read the
 * fields back in exactly the order write wrote them. toDeadString prints the four numeric fields,
 * tab-separated, without the URL.
 */
package com.evrovan.web.selector.urllib.selector;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Writable;

public class DeadRecordWritable implements Writable {
	public String url = "";
	public int last_fetch_time = 0;
	public int view_count = 0;
	public byte failure_group = 0;
	public short failure_code = 0;
	
	public void write(DataOutput out) throws IOException {
		byte[] b_url = Bytes.toBytes(url);
		// The length prefix lets readFields know how many bytes belong to the URL.
		out.writeInt(b_url.length);
		out.write(b_url);
		out.writeInt(last_fetch_time);
		out.writeInt(view_count);
		out.writeByte(failure_group);
		out.writeShort(failure_code);
	}
	public void readFields(DataInput in) throws IOException {
		int b_url_len = in.readInt();
		// A length of 0 or less reads no bytes and sets the url to the empty string.
		if (b_url_len > 0) {
			byte[] b_url = new byte[b_url_len];
			in.readFully(b_url);
			url = Bytes.toString(b_url);
		} else {
			url = "";
		}
		// These reads must follow the order and widths in write: int, int, byte, short.
		last_fetch_time = in.readInt();
		view_count = in.readInt();
		failure_group = in.readByte();
		failure_code = in.readShort();
	}
	/**
	 * The URL is left out, so callers that need it must pair it with this string themselves.
	 */
	public String toDeadString() {
		StringBuilder sb = new StringBuilder();		
		sb.append(last_fetch_time);     sb.append('\t');
		sb.append(view_count);    sb.append('\t');
		sb.append(failure_group);     sb.append('\t');
		sb.append(failure_code);     
		return sb.toString();
	}

}
