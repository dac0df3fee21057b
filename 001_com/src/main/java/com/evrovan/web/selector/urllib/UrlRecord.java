package com.evrovan.web.selector.urllib;

import com.evrovan.web.selector.urllib.property.LaProperty;
import com.evrovan.web.selector.urllib.property.PaProperty;
import com.evrovan.web.selector.urllib.property.Property;
import com.evrovan.web.selector.urllib.property.UrlProperty;
import com.evrovan.web.selector.urllib.property.UserProperty;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Writable;

/**
 * One row of the older URL library table (web_url_lib, family v): the url and its info, la, pa and
 * user properties, each null when the row has no such column. As a Writable: the url, then each
 * property as a presence flag and its length-prefixed record bytes.
 */
public class UrlRecord implements Writable {
	public String url = null;
	public UrlProperty urlProperty = null;
	public LaProperty laProperty = null;
	public PaProperty paProperty = null;
	public UserProperty userProperty = null;

	public String toString() {
		return new StringBuilder("UrlRecord: url:").append(url)
				.append("; url_property: ").append(urlProperty)
				.append("; la_property: ").append(laProperty)
				.append("; pa_property: ").append(paProperty)
				.append("; user_property: ").append(userProperty).toString();
	}

	@Override
	public void write(DataOutput out) throws IOException {
		// A null url is written as "" and reads back as "", not null.
		byte[] b_url = Bytes.toBytes(url == null ? "" : url);
		out.writeInt(b_url.length);
		out.write(b_url);
		writeProperty(out, urlProperty);
		writeProperty(out, laProperty);
		writeProperty(out, paProperty);
		writeProperty(out, userProperty);
	}

	private static void writeProperty(DataOutput out, Property p) throws IOException {
		// A false flag with no bytes after it stands for a null property.
		out.writeBoolean(p != null);
		if (p != null) {
			byte[] b = p.toBytes();
			out.writeInt(b.length);
			out.write(b);
		}
	}

	private static byte[] readProperty(DataInput in) throws IOException {
		if (!in.readBoolean()) {
			return null;
		}
		// The length prefix sizes the buffer; readFully throws EOFException when fewer bytes
		// follow.
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return b;
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		byte[] b_url = new byte[in.readInt()];
		in.readFully(b_url);
		url = Bytes.toString(b_url);
		byte[] b = readProperty(in);
		urlProperty = b == null ? null : UrlProperty.getFromBytes(b);
		b = readProperty(in);
		laProperty = b == null ? null : LaProperty.getFromBytes(b);
		b = readProperty(in);
		paProperty = b == null ? null : PaProperty.getFromBytes(b);
		b = readProperty(in);
		userProperty = b == null ? null : UserProperty.getFromBytes(b);
	}
}
