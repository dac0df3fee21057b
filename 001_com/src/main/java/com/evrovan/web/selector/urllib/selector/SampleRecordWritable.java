/*
 * Pairs a URL record with a weight and three PropBase snapshots, and converts them to and from
 * Hadoop binary form and a tab-separated text line. compareTo orders samples by weight, ascending.
 * toSampleString writes the URL and hex of the record's first, fetch, la and user properties and
 * of the three PropBase values. fromSampleString parses such a line into a new instance.
 */
package com.evrovan.web.selector.urllib.selector;

import com.evrovan.web.selector.infolib.PropBase;
import com.evrovan.web.selector.infolib.utils.InfolibUtility;
import com.evrovan.web.selector.urllib.UrlLibrary;
import com.evrovan.web.selector.urllib.UrlRecordV2;
import com.evrovan.web.selector.urllib.property.FetchProperty;
import com.evrovan.web.selector.urllib.property.FirstProperty;
import com.evrovan.web.selector.urllib.property.LaProperty;
import com.evrovan.web.selector.urllib.property.UserProperty;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

public class SampleRecordWritable implements Writable,Comparable<SampleRecordWritable> {
	public UrlRecordV2 record = new UrlRecordV2();
	/**
	 * Stays -1 for a sample built by fromSampleString, since the text line carries no weight.
	 */
	public double weight = -1;
	public PropBase infoProp = new PropBase();
	public PropBase siteProp = new PropBase();
	public PropBase domainProp = new PropBase();

	public SampleRecordWritable() {}
	
	public SampleRecordWritable(double weight, UrlRecordV2 record) {
		this.weight = weight;
		this.record = record;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		record.write(out);
		out.writeDouble(weight);
		infoProp.write(out);
		siteProp.write(out);
		domainProp.write(out);
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		// Makes a new record on each read, so a record handed out by an earlier read is not
		// overwritten. The PropBase fields are read into their existing objects.
		record = new UrlRecordV2();
		record.readFields(in);
		weight = in.readDouble();
		infoProp.readFields(in);
		siteProp.readFields(in);
		domainProp.readFields(in);
	}

	@Override
	public int compareTo(SampleRecordWritable other) {
		double diff = this.weight - other.weight;
		if (diff<0) {
			return -1;
		} else if (diff>0) {
			return 1;
		} else { 
			return 0;
		}
	}
	
	/**
	 * Needs firstProperty, fetchProperty, laProperty and userProperty to be non-null. paProperty,
	 * fetchPropertyHistory and weight are not written, and the line ends with a tab.
	 */
	public String toSampleString() {
		StringBuilder sb = new StringBuilder();
		sb.append(new StringBuilder().append("url=").append(record.url).append("\t").toString());
		
		byte[] bytes = new byte[record.firstProperty.getToBytesLength()];
		record.firstProperty.toBytes(bytes, 0);
		sb.append(new StringBuilder().append("first=").append(UrlLibrary.ToHexString(bytes)).toString());
		sb.append('\t');
		
		bytes = new byte[record.fetchProperty.getToBytesLength()];
		record.fetchProperty.toBytes(bytes, 0);
		sb.append(new StringBuilder().append("fetch=").append(UrlLibrary.ToHexString(bytes)).toString());
		sb.append('\t');
		
		bytes = new byte[record.laProperty.getToBytesLength()];
		record.laProperty.toBytes(bytes, 0);
		sb.append(new StringBuilder().append("la=").append(UrlLibrary.ToHexString(bytes)).toString());
		sb.append('\t');

		bytes = new byte[record.userProperty.getToBytesLength()];
		record.userProperty.toBytes(bytes, 0);
		sb.append(new StringBuilder().append("user=").append(UrlLibrary.ToHexString(bytes)).toString());
		sb.append('\t');
		
		// A PropBase that fails to serialize is left out with its stack trace printed, and the
		// line goes on with the next field.
		try {
			bytes = this.infoProp.toBytes();
			sb.append(new StringBuilder().append("infoprop=").append(UrlLibrary.ToHexString(bytes)).toString());
			sb.append('\t');
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			bytes = this.siteProp.toBytes();
			sb.append(new StringBuilder().append("siteprop=").append(UrlLibrary.ToHexString(bytes)).toString());
			sb.append('\t');
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			bytes = this.domainProp.toBytes();
			sb.append(new StringBuilder().append("domainprop=").append(UrlLibrary.ToHexString(bytes)).toString());
			sb.append('\t');
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
	
	/**
	 * The first tab field is the URL, with or without the "url=" key that toSampleString writes.
	 * Later fields without a key before '=' are skipped, as are "url" and unknown keys. Property
	 * bytes that fail to parse leave that PropBase as it was.
	 */
	public static SampleRecordWritable fromSampleString(String line) {
		SampleRecordWritable sample = new SampleRecordWritable();
		
		// split drops trailing empty fields, so the trailing tab from toSampleString adds no
		// field. An empty line gives an empty URL.
		String [] line_split = line.split("\t");
		sample.record.url = line_split[0].startsWith("url=") ? line_split[0].substring(4) : line_split[0];
		
		for (int i=1; i<line_split.length; i++) {
			int idx_equal = line_split[i].indexOf('=');
			if (idx_equal<=0) {
				continue;
			}
			String key = line_split[i].substring(0, idx_equal);
			String val = line_split[i].substring(idx_equal+1);
			if (key.equals("url")) {
				continue;
			}
			// Every keyed field other than url is decoded, even when its key is then ignored. A
			// repeated key overwrites the earlier value.
			byte[] b_val = InfolibUtility.fromBinaryString(val);
			if (key.equals("first")) {
				sample.record.firstProperty = FirstProperty.getFromBytes(b_val);
			} else if (key.equals("fetch")) {
				sample.record.fetchProperty = FetchProperty.getFromBytes(b_val);
			} else if (key.equals("la")) {
				sample.record.laProperty = LaProperty.getFromBytes(b_val);
			} else if (key.equals("user")) {
				sample.record.userProperty = UserProperty.getFromBytes(b_val);
			} else if (key.equals("infoprop")) {
				try {
					sample.infoProp.fromBytes(b_val);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (key.equals("siteprop")) {
				try {
					sample.siteProp.fromBytes(b_val);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (key.equals("domainprop")) {
				try {
					sample.domainProp.fromBytes(b_val);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}			
		}
		return sample;
	}
}
