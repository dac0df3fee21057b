/*
 * Holds one URL's crawl properties and moves them in and out of Hadoop's Writable stream format.
 * write emits the docid bytes, a length-prefixed url, then a presence boolean plus bytes for the
 * first, fetch, user, la and pa properties, then four timestamps; readFields reads them back in
 * the same order. The history lists and the windowed user properties are not serialized and only
 * appear through toString. toUpdString and toTextDumpString turn the same properties into
 * tab-separated text lines.
 */
package com.evrovan.web.selector.urllib;

import com.evrovan.web.selector.urllib.property.FetchProperty;
import com.evrovan.web.selector.urllib.property.FirstProperty;
import com.evrovan.web.selector.urllib.property.LaProperty;
import com.evrovan.web.selector.urllib.property.PaProperty;
import com.evrovan.web.selector.urllib.property.UserProperty;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Writable;

public class UrlRecordV2 implements Writable {
	/**
	 * Each instance starts with its own array from DocId256.newOne(); readFields fills that same
	 * array, so its length fixes how many docid bytes are read and written.
	 */
	byte[] docid = DocId256.newOne();
	public FirstProperty firstProperty = null;
	public long firstPropertyTS = 0;
	public FetchProperty fetchProperty = null;
	public long fetchPropertyTS = 0;
	/**
	 * Like the 7-day, 1-month and 3-month user properties, the three history lists are left out of
	 * write and readFields.
	 */
	public List<FetchProperty> fetchPropertyHistory = null;
	public List<PaProperty> paPropertyHistory = null;
	public UserProperty userProperty = null;
	public UserProperty userProperty7Days = null;
	public UserProperty userProperty1Month = null;
	public UserProperty userProperty3Months = null;
	public List<UserProperty> userPropertyHistory = null;;
	public LaProperty laProperty = null;
	public long laPropertyTS = 0;
	public PaProperty paProperty = null;
	public long paPropertyTS = 0;
	public String url = null;

	/**
	 * Builds the fixed part in one chain, where null properties print as "null", then appends each
	 * fetch history entry and each windowed user property that is non-null; paPropertyHistory and
	 * userPropertyHistory are not printed.
	 */
	public String toString(){
		String s = new StringBuilder("UrlRecord: ")
			.append("url:").append(url).append("; ")
			.append("firstProperty:").append(firstProperty).append("; ")
			.append("fetchProperty:").append(fetchProperty).append("; ")
			.append("user_property: ").append(userProperty).append("; ")
			.append("la_property: ").append(laProperty).append("; ")
			.append("pa_property: ").append(paProperty).toString();
		if(fetchPropertyHistory != null){
			for(FetchProperty fp : fetchPropertyHistory){
				s = new StringBuilder(s).append("; fetch_history ").append(fp.toString()).toString();
			}
		}
		if(userProperty7Days != null){
			s = new StringBuilder(s).append("; user_property_7d ")
				.append(userProperty7Days.toString()).toString();
		}
		if(userProperty1Month != null){
			s = new StringBuilder(s).append("; user_property_1m ")
				.append(userProperty1Month.toString()).toString();
		}
		if(userProperty3Months != null){
			s = new StringBuilder(s).append("; user_property_3m ")
				.append(userProperty3Months.toString()).toString();
		}
		return s;
	}

	/**
	 * Produces one tab-separated line of 17 columns: infoindex, the constant 17, the weight, three
	 * first-property values, ten fetch-property values and the first property's origin as column
	 * 16. Both firstProperty and fetchProperty must be non-null. For example, infoindex 42 and
	 * weight 0.5 start the line as "42\t17\t0.5\t".
	 */
	public String toUpdString(long infoindex, double weight){
		StringBuilder sb = new StringBuilder();
		sb.append(infoindex);	// 0
		sb.append('\t');
		sb.append(17);	// 1
		sb.append('\t');

		sb.append(weight);	// 2
		sb.append('\t');

		sb.append(firstProperty.getFetchCount());    // 3
		sb.append('\t');
		sb.append(firstProperty.getModifiedCount());	// 4
		sb.append('\t');
		sb.append(firstProperty.getFirstFetchTime()); // 5
		sb.append('\t');


		sb.append(fetchProperty.getLastFetchTime());	// 6
		sb.append('\t');
		sb.append(fetchProperty.getLastModifiedTime());	// 7
		sb.append('\t');
		sb.append(fetchProperty.getContentLength());	// 8
		sb.append('\t');
		sb.append(fetchProperty.getPageSize());	// 9
		sb.append('\t');
		sb.append(fetchProperty.getPageDigest());	// 10
		sb.append('\t');
		sb.append(fetchProperty.getFailureFirstTime());	// 11
		sb.append('\t');
		sb.append(fetchProperty.getFailureRetryCount());	// 12
		sb.append('\t');
		sb.append(fetchProperty.getFailureReasonGroup());	// 13
		sb.append('\t');
		sb.append(fetchProperty.getFailureReasonCode());	// 14
		sb.append('\t');
		sb.append(fetchProperty.getFlags());	// 15
		sb.append('\t');

		// The origin column has no trailing tab, so the line ends with its value.
		sb.append(firstProperty.getOrigin());
		return sb.toString();
	}
	/**
	 * The flag values are distinct powers of two, so they combine with bitwise OR; for example
	 * FLAG_IS_ERROR | FLAG_HAS_HTTP_LAST_MODIFIED_TIME is 5.
	 */
	public static final short FLAG_IS_ERROR = 1;
	public static final short FLAG_IS_INACTIVE = 2;
	public static final short FLAG_HAS_HTTP_LAST_MODIFIED_TIME = 4;
	public static final short FLAG_IGNORE_HEAP = 8;

	public static final short FLAG_PRIORITY_VERYHIGH = 16;
	public static final short FLAG_PRIORITY_HIGH = 32;

	/**
	 * Reads fields in exactly the order write emits them. Fields that write skips keep whatever
	 * values this object already had.
	 */
	@Override
	public void readFields(DataInput in) throws IOException {
		in.readFully(docid);
		int b_url_len = in.readInt();
		// A length of zero or less reads no url bytes and leaves url as it was, so on a fresh
		// record an empty url written by write reads back as null.
		if(b_url_len > 0){
			byte[] b_url = new byte[b_url_len];
			in.readFully(b_url);
			url = Bytes.toString(b_url);
		}

		// When a presence boolean is false, the field is set to null and no property bytes follow;
		// when true, getFromDataInput must consume exactly the bytes that property's toBytes
		// wrote, since there is no length prefix.
		boolean hasFirstProperty = in.readBoolean();
		if(hasFirstProperty)
			firstProperty = FirstProperty.getFromDataInput(in);
		else
			firstProperty = null;

		boolean hasFetchProperty = in.readBoolean();
		if(hasFetchProperty)
			fetchProperty = FetchProperty.getFromDataInput(in);
		else
			fetchProperty = null;

		boolean hasUserProperty = in.readBoolean();
		if(hasUserProperty)
			userProperty = UserProperty.getFromDataInput(in);
		else
			userProperty = null;

		boolean hasLaProperty = in.readBoolean();
		if(hasLaProperty)
			laProperty = LaProperty.getFromDataInput(in);
		else
			laProperty = null;

		boolean hasPaProperty = in.readBoolean();
		if(hasPaProperty){
			paProperty = PaProperty.getFromDataInput(in);
		}else
			paProperty = null;

		// The four timestamps come after all properties and are read whether or not their property
		// was present.
		firstPropertyTS = in.readLong();
		fetchPropertyTS = in.readLong();
		laPropertyTS = in.readLong();
		paPropertyTS = in.readLong();
	}

	/**
	 * Each property is copied into a byte array sized by getToBytesLength before being written,
	 * except PaProperty, which returns its own array.
	 */
	@Override
	public void write(DataOutput out) throws IOException {
		out.write(docid);
		// The url goes out as a 4-byte length followed by its bytes, so a 20-byte url takes 24
		// bytes.
		byte[] b_url = Bytes.toBytes(url);
		out.writeInt(b_url.length);
		out.write(b_url);

		if(firstProperty == null){
			out.writeBoolean(false);
		}else{
			out.writeBoolean(true);
			byte[] b = new byte[firstProperty.getToBytesLength()];
			firstProperty.toBytes(b, 0);
			out.write(b);
		}

		if(fetchProperty == null){
			out.writeBoolean(false);
		}else{
			out.writeBoolean(true);
			byte[] b = new byte[fetchProperty.getToBytesLength()];
			fetchProperty.toBytes(b, 0);
			out.write(b);
		}

		if(userProperty == null){
			out.writeBoolean(false);
		}else{
			out.writeBoolean(true);
			byte[] b = new byte[userProperty.getToBytesLength()];
			userProperty.toBytes(b, 0);
			out.write(b);
		}

		if(laProperty == null){
			out.writeBoolean(false);
		}else{
			out.writeBoolean(true);
			byte[] b = new byte[laProperty.getToBytesLength()];
			laProperty.toBytes(b, 0);
			out.write(b);
		}

		if(paProperty == null){
			out.writeBoolean(false);
		}else{
			out.writeBoolean(true);
			byte[] b = paProperty.toBytes();
			out.write(b);
		}

		// Timestamp order must match readFields: first, fetch, la, pa; the user property has none.
		out.writeLong(firstPropertyTS);
		out.writeLong(fetchPropertyTS);
		out.writeLong(laPropertyTS);
		out.writeLong(paPropertyTS);
	}

	/**
	 * Writes each property's serialized bytes as hex after a key, in the order first, fetch, la,
	 * user, pa, each followed by a tab including the last; all five properties must be non-null.
	 */
	public String toTextDumpString(){
		StringBuilder sb = new StringBuilder();
		sb.append(new StringBuilder("url=").append(url).append("\t").toString());
		byte[] b = new byte[firstProperty.getToBytesLength()];
		firstProperty.toBytes(b, 0);
		sb.append(new StringBuilder("first=").append(UrlLibrary.ToHexString(b)).toString());
		sb.append('\t');
		b = new byte[fetchProperty.getToBytesLength()];
		fetchProperty.toBytes(b, 0);
		sb.append(new StringBuilder("fetch=").append(UrlLibrary.ToHexString(b)).toString());
		sb.append('\t');
		b = new byte[laProperty.getToBytesLength()];
		laProperty.toBytes(b, 0);
		sb.append(new StringBuilder("la=").append(UrlLibrary.ToHexString(b)).toString());
		sb.append('\t');
		b = new byte[userProperty.getToBytesLength()];
		userProperty.toBytes(b, 0);
		sb.append(new StringBuilder("user=").append(UrlLibrary.ToHexString(b)).toString());
		sb.append('\t');
		b = paProperty.toBytes();
		sb.append(new StringBuilder("pa=").append(UrlLibrary.ToHexString(b)).toString());
		sb.append('\t');
		return sb.toString();
	}
}
