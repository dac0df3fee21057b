/*
 * Turns one HBase row of a URL library into a UrlRecordV2 plus its site and domain, or into an
 * ExtraData entry when the row key is 44 bytes long. For URL rows, fromHBaseResult runs cheap
 * checks first: URL size, ASCII round-trip, no whitespace, and site and domain parsing. It then
 * keeps the raw latest property bytes and copies of every cell version on the instance.
 * buildProperty decodes those bytes into properties, right away or later when lazy, and then drops
 * the raw data. A negative return code names the reason a row was rejected. FromUrlRecordTextDump
 * rebuilds a record from a tab-separated text dump of hex-encoded properties instead.
 */
package com.evrovan.web.selector.urllib.selector.mapreduce;

import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.URLUtils;
import com.evrovan.web.selector.urllib.UrlInfo;
import com.evrovan.web.selector.urllib.UrlLibrary;
import com.evrovan.web.selector.urllib.UrlRecordV2;
import com.evrovan.web.selector.urllib.property.FetchProperty;
import com.evrovan.web.selector.urllib.property.FirstProperty;
import com.evrovan.web.selector.urllib.property.LaProperty;
import com.evrovan.web.selector.urllib.property.PaProperty;
import com.evrovan.web.selector.urllib.property.UserProperty;
import com.evrovan.web.selector.urllib.selector.HostPatStats;
import com.evrovan.web.selector.urllib.selector.PatStatWritable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.KeyValueUtil;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;

public class ProcessRecord {
	/**
	 * Splits a dump line into its key=value fields in FromUrlRecordTextDump.
	 */
	static Pattern TabPat = Pattern.compile("\t");
	// flag if use offline library
	static boolean useOffline = false;

	/**
	 * Raw row key and raw cell value of an extra (rule or runtime) row; nothing is decoded here.
	 */
	public static class ExtraData {
		public byte[] key = null;
		public byte[] val = null;
	}

	/**
	 * URL bytes are decoded and re-encoded with this charset to prove they are pure ASCII.
	 */
	public static final Charset CHARSET_URL_ASCII = Charset
			.forName("US-ASCII");
	/**
	 * After fromHBaseResult it holds only the URL and property timestamps; buildProperty fills in
	 * the properties.
	 */
	UrlRecordV2 record = null;
	private String site = null;
	private String domain = null;
	private HostPatStats hostPatStats = null;
	private PatStatWritable patStatForSite = null;
	private PatStatWritable patStatForDomain = null;

	ExtraData extra = null;
	/**
	 * Set only for 44-byte keys; maps each cell timestamp to that version, in ascending order, and
	 * a repeated timestamp replaces the earlier entry.
	 */
	public Map<Long, ExtraData> extraHistory = null;

	/**
	 * A URL whose parsed domain equals one of these entries is rejected with -6.
	 */
	static Set<String> BadDomainSet = new HashSet<String>();
	static {
		BadDomainSet.add("gov.cn");
		BadDomainSet.add("cn");
		BadDomainSet.add("com");
		BadDomainSet.add("com.cn");
		BadDomainSet.add("edu.cn");
		BadDomainSet.add("com.tw");
		BadDomainSet.add("tw");
	}
	public static final long TS_7_DAY = 7L * 24 * 60 * 60 * 1000;
	/**
	 * The 30L keeps the arithmetic in long: 30*24*60*60*1000 = 2,592,000,000 exceeds
	 * Integer.MAX_VALUE (2,147,483,647).
	 */
	public static final long TS_1_MON = 30L * 24 * 60 * 60 * 1000;
	public static final long TS_3_MON = 30L * 24 * 60 * 60 * 1000 * 3;

	/**
	 * 0xfff = 4095 characters for the decoded URL; because it is ASCII, this is also the effective
	 * byte limit.
	 */
	public static final int URL_LENGTH_LIMIT = 0xfff;
	/**
	 * 0x1fff = 8191 bytes, checked on the raw cell before any decoding so huge values are dropped
	 * cheaply.
	 */
	public static final int URL_ARRAY_LENGTH_LIMIT = 0x1fff;

	// use lazy parse
	boolean lazy = false;

	/**
	 * Latest raw property bytes waiting for buildProperty; first_b and fetch_b are never null
	 * after fromHBaseResult, while la_b and pa_b may be.
	 */
	byte[] first_b = null;
	byte[] fetch_b = null;
	byte[] pa_b = null;
	byte[] la_b = null;

	/**
	 * Copies of every cell version; buildProperty treats index 0 as the latest and indexes 1 and
	 * up as history.
	 */
	List<KeyValue> fetchKVList = null;
	List<KeyValue> userKVList = null;
	List<KeyValue> paKVList = null;

	/**
	 * Leaves record null; fill it through fromHBaseResult or FromUrlRecordTextDump.
	 */
	public ProcessRecord() {
	}

	/**
	 * With doInit, builds a placeholder record with default properties so readers find no null
	 * property fields.
	 */
	public ProcessRecord(boolean doInit) {
		if (doInit) {
			record = new UrlRecordV2();
			record.url = "__NOT_EXIST__";

			record.firstProperty = FirstProperty.createLastestVersion();
			record.fetchProperty = FetchProperty.createLastestVersion();
			record.laProperty = LaProperty.createLastVersion();
			record.paProperty = PaProperty.createLastVersion();
			record.userProperty = UserProperty.createLastVersion();

			record.userProperty7Days = UserProperty.createLastVersion();
			record.userProperty1Month = UserProperty.createLastVersion();
			record.userProperty3Months = UserProperty.createLastVersion();
		}
	}

	/**
	 * Passes lazy=false, so the properties are decoded before returning.
	 */
	public static int fromHBaseResult(byte[] key, Result values,
			ProcessRecord record) {
		return fromHBaseResult(key, values, record, false);
	}

	/**
	 * Returns 0 on success, -8 for a key that is neither 32 nor 44 bytes, -1 for a missing or
	 * oversized URL, -3 for a non-ASCII or whitespace URL, -4 when there is no site, -5 when there
	 * is no domain and -6 for a listed domain. Otherwise it returns buildProperty's code when not
	 * lazy. Results are written into the passed record.
	 */
	public static int fromHBaseResult(byte[] key, Result values,
			ProcessRecord record, boolean lazy) {
		if (key.length != 32) {
			if (key.length == 44) { // extra data
				// Reads the 4-byte big-endian int at offsets 32..35 of the key; the last 8 bytes
				// are not read here.
				int type = Bytes.toInt(key, 32);
				// Types 0 and 1 read the rule property; any other type reads the runtime property.
				if (type == 0 || type == 1) { // rule row
					record.extra = new ExtraData();
					record.extra.key = key;
					List<KeyValue> ruleKvList = null;
					if (useOffline) {
						// Latest version of the cell, or null when the column is absent.
						record.extra.val = values.getValue(
								MetaConst.CF_URL_LIB_IO,
								MetaConst.QF_URL_LIB_I_RULE_PROPERTY);
						ruleKvList = values.getColumn(MetaConst.CF_URL_LIB_IO,
								MetaConst.QF_URL_LIB_I_RULE_PROPERTY);
					} else {
						record.extra.val = values.getValue(
								MetaConst.CF_URL_LIB_I,
								MetaConst.QF_URL_LIB_I_RULE_PROPERTY);
						ruleKvList = values.getColumn(MetaConst.CF_URL_LIB_I,
								MetaConst.QF_URL_LIB_I_RULE_PROPERTY);
					}
					record.extraHistory = new TreeMap<Long, ExtraData>();
					for (KeyValue ruleKV : ruleKvList) {
						ExtraData extra = new ExtraData();
						extra.key = ruleKV.getRow();
						extra.val = ruleKV.getValue();
						record.extraHistory.put(ruleKV.getTimestamp(), extra);
					}
				} else { // runtime row
					record.extra = new ExtraData();
					record.extra.key = key;
					List<KeyValue> ruleKvList = null;
					if (useOffline) {
						record.extra.val = values.getValue(
								MetaConst.CF_URL_LIB_IO,
								MetaConst.QF_URL_LIB_I_RUNTIME_PROPERTY);
						ruleKvList = values.getColumn(MetaConst.CF_URL_LIB_IO,
								MetaConst.QF_URL_LIB_I_RUNTIME_PROPERTY);
					} else {
						record.extra.val = values.getValue(
								MetaConst.CF_URL_LIB_I,

								MetaConst.QF_URL_LIB_I_RUNTIME_PROPERTY);
						ruleKvList = values.getColumn(MetaConst.CF_URL_LIB_I,
								MetaConst.QF_URL_LIB_I_RUNTIME_PROPERTY);
					}
					record.extraHistory = new TreeMap<Long, ExtraData>();
					for (KeyValue ruleKV : ruleKvList) {
						ExtraData extra = new ExtraData();
						extra.key = ruleKV.getRow();
						extra.val = ruleKV.getValue();
						record.extraHistory.put(ruleKV.getTimestamp(), extra);
					}
				}
				// Extra rows leave record, site and domain untouched, so callers must look at
				// extra.
				return 0;
			}
			return -8;
		}

		byte[] urlByteArray = values.getValue(MetaConst.CF_URL_LIB_1,
				MetaConst.QF_URL_LIB_1_URL);
		if (urlByteArray == null) {
			return -1;
		}
		// A raw array over 8191 bytes is rejected before any string is built.
		if (urlByteArray.length > URL_ARRAY_LENGTH_LIMIT) {
			return -1;
		}
		byte[] first_b = null;
		KeyValue firstKV = values.getColumnLatest(MetaConst.CF_URL_LIB_1,
				MetaConst.QF_URL_LIB_1_FIRST_PROPERTY);
		if (firstKV != null)
			first_b = firstKV.getValue();

		// A missing first property is replaced by a serialized default so buildProperty has bytes
		// to decode; firstPropertyTS still becomes -1.
		if (first_b == null) {
			// fall back to an empty first property
			FirstProperty firstProperty = FirstProperty.createLastestVersion();
			first_b = new byte[firstProperty.getToBytesLength()];
			firstProperty.toBytes(first_b, 0);
		}
		KeyValue fetchKV = values.getColumnLatest(MetaConst.CF_URL_LIB_0,
				MetaConst.QF_URL_LIB_0_FETCH_PROPERTY);
		byte[] fetch_b = null;
		if (fetchKV != null)
			fetch_b = fetchKV.getValue();

		if (fetch_b == null) {
			// fall back to an empty fetch property
			FetchProperty fetchProperty = FetchProperty.createLastestVersion();
			fetch_b = new byte[fetchProperty.getToBytesLength()];
			fetchProperty.toBytes(fetch_b, 0);
		}

		// check url is ascii
		String url = null;
		try {
			// Non-ASCII bytes decode to U+FFFD and re-encode as '?', so the comparison below
			// fails; for example, byte 0xC3 comes back as 0x3F.
			url = new String(urlByteArray, CHARSET_URL_ASCII);
			if (url.contains("\n"))
				throw new Exception("error url");
			if (url.contains("\t"))
				throw new Exception("error url");
			if (url.contains(" "))
				throw new Exception("error url");
			if (url.length() > URL_LENGTH_LIMIT)
				throw new Exception("error url");

			byte[] decoded = url.getBytes(CHARSET_URL_ASCII);
			if (Bytes.compareTo(urlByteArray, decoded) != 0)
				throw new Exception("error url");
		} catch (Exception e) {
			// Every reason for rejection in the block above maps to -3.
			return -3;
		}

		// parse host
		String site = URLUtils.getDomainWithoutPort(url);
		if (site == null)
			return -4;
		// parse domain
		UrlInfo ui = new UrlInfo(url);

		String domain = ui.getDomain();
		if (domain == null)
			return -5;

		// The exact-match lookup runs only after a non-null domain is found.
		if (BadDomainSet.contains(domain))
			return -6;

		KeyValue laKV = values.getColumnLatest(MetaConst.CF_URL_LIB_2,
				MetaConst.QF_URL_LIB_2_LA_PROPERTY);
		// la and pa may stay null here; buildProperty substitutes defaults for them.
		byte[] la_b = null;
		if (laKV != null)
			la_b = laKV.getValue();

		KeyValue paKV = values.getColumnLatest(MetaConst.CF_URL_LIB_0,
				MetaConst.QF_URL_LIB_0_PA_PROPERTY);
		byte[] pa_b = null;
		if (paKV != null)
			pa_b = paKV.getValue();

		// The sizes of these lists are read directly below, so getColumn must return a list, not
		// null.
		List<KeyValue> fetchKVList = values.getColumn(MetaConst.CF_URL_LIB_0,
				MetaConst.QF_URL_LIB_0_FETCH_PROPERTY);
		List<KeyValue> userKVList = values.getColumn(MetaConst.CF_URL_LIB_3,
				MetaConst.QF_URL_LIB_3_USER_PROPERTY);
		List<KeyValue> paKVList = values.getColumn(MetaConst.CF_URL_LIB_0,
				MetaConst.QF_URL_LIB_0_PA_PROPERTY);

		// only cheap stuff are done above
		// lazy parse
		record.lazy = true;
		// Setting lazy here is what lets buildProperty do its work.
		record.first_b = first_b;
		record.fetch_b = fetch_b;
		record.la_b = la_b;
		record.pa_b = pa_b;
		record.fetchKVList = new ArrayList<KeyValue>(fetchKVList.size());
		for (KeyValue kv : fetchKVList) {
			// Each cell is copied with copyToNewKeyValue, so the stored cells do not share the
			// Result's backing buffer.
			record.fetchKVList.add(KeyValueUtil.copyToNewKeyValue(kv));
		}
		record.userKVList = new ArrayList<KeyValue>(userKVList.size());
		for (KeyValue kv : userKVList) {
			record.userKVList.add(KeyValueUtil.copyToNewKeyValue(kv));
		}
		record.paKVList = new ArrayList<KeyValue>(paKVList.size());
		for (KeyValue kv : paKVList) {
			record.paKVList.add(KeyValueUtil.copyToNewKeyValue(kv));
		}
		// set property ts
		record.record = new UrlRecordV2();
		record.record.url = url;
		record.setSite(site);
		record.domain = domain;
		// -1 marks an absent cell, even when a default property was substituted for it.
		record.record.firstPropertyTS = firstKV == null ? -1 : firstKV
				.getTimestamp();
		record.record.fetchPropertyTS = fetchKV == null ? -1 : fetchKV
				.getTimestamp();
		record.record.laPropertyTS = laKV == null ? -1 : laKV.getTimestamp();
		record.record.paPropertyTS = paKV == null ? -1 : paKV.getTimestamp();

		if (!lazy) {
			// With lazy=false, the return code is buildProperty's: 0, -2 or -7.
			return record.buildProperty();
		}
		return 0;
	}

	public UrlRecordV2 getRecord() {
		return record;
	}

	public void setRecord(UrlRecordV2 record) {
		this.record = record;
	}

	public ExtraData getExtra() {
		return extra;
	}

	public void setExtra(ExtraData extra) {
		this.extra = extra;
	}

	public String getSite() {
		return site;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public HostPatStats getHostPatStats() {
		return hostPatStats;
	}

	public void setHostPatStats(HostPatStats hostPatStats) {
		this.hostPatStats = hostPatStats;
	}

	public PatStatWritable getPatStatForSite() {
		return patStatForSite;
	}

	public void setPatStatForSite(PatStatWritable patStatForSite) {
		this.patStatForSite = patStatForSite;
	}

	public PatStatWritable getPatStatForDomain() {
		return patStatForDomain;
	}

	public void setPatStatForDomain(PatStatWritable patStatForDomain) {
		this.patStatForDomain = patStatForDomain;
	}

	/**
	 * Returns 0 without work when lazy is false, meaning it was already built or was loaded from a
	 * text dump; clearing lazy first makes a second call a no-op. A later failure overwrites an
	 * earlier code, so if both first and fetch fail to decode the result is -7.
	 */
	public int buildProperty() {
		if (!lazy)
			return 0;
		int ret = 0;
		lazy = false;
		// do actual parse of properties
		// first property latest version
		record.firstProperty = FirstProperty.getFromBytes(first_b);
		if (record.firstProperty == null)
			ret = -2;
		// fetch property latest version
		record.fetchProperty = FetchProperty.getFromBytes(fetch_b);
		if (record.fetchProperty == null)
			ret = -7;
		// fetch property history
		if (fetchKVList.size() > 1) {
			record.fetchPropertyHistory = new ArrayList<FetchProperty>(
					fetchKVList.size() - 1);
			for (int i = 1; i < fetchKVList.size(); i++) {
				FetchProperty fp = FetchProperty
						.getFromBytes(fetchKVList.get(i).getValue());
				if (fp != null) {
					record.fetchPropertyHistory.add(fp);
				}
			}
		}
		// user property; merged below, which only version 0x30 (V3) implements
		record.userProperty = UserProperty.createByVersion((byte) 0x30);
		record.userProperty7Days = UserProperty.createByVersion((byte) 0x30);
		record.userProperty1Month = UserProperty.createByVersion((byte) 0x30);
		record.userProperty3Months = UserProperty.createByVersion((byte) 0x30);
		// upList gets every decodable version; the three windowed lists are disjoint.
		List<UserProperty> upList = new ArrayList<UserProperty>();
		List<UserProperty> upList7Day = new ArrayList<UserProperty>();
		List<UserProperty> upList1Mon = new ArrayList<UserProperty>();
		List<UserProperty> upList3Mon = new ArrayList<UserProperty>();
		for (KeyValue userKV : userKVList) {
			UserProperty up = UserProperty
					.getFromBytes(userKV.getValue());
			if (up != null) {
				upList.add(up);
				long ts = userKV.getTimestamp();
				long cur = System.currentTimeMillis();
				// Example: a version 10 days old fails the 7-day test but passes the 30-day test,
				// so it goes only into upList1Mon. Versions older than 90 days land only in
				// upList. Note that cur is read again for each version.
				if (ts > cur - TS_7_DAY) {
					upList7Day.add(up);
				} else if (ts > cur - TS_1_MON) {
					upList1Mon.add(up);
				} else if (ts > cur - TS_3_MON) {
					upList3Mon.add(up);
				}
			}
		}
		record.userProperty.mergeToSelf(upList);
		record.userProperty7Days.mergeToSelf(upList7Day);
		record.userProperty1Month.mergeToSelf(upList1Mon);
		record.userProperty3Months.mergeToSelf(upList3Mon);
		// la property
		if (la_b != null) {
			// Unlike first and fetch, a null decode result here does not change ret.
			record.laProperty = LaProperty.getFromBytes(la_b);
		} else {
			record.laProperty = LaProperty.createLastVersion();
		}
		// pa property
		if (pa_b != null) {
			record.paProperty = PaProperty.getFromBytes(pa_b);
		} else {
			record.paProperty = PaProperty.createLastVersion();
		}
		// pa property history
		if (paKVList.size() > 1) {
			record.paPropertyHistory = new ArrayList<PaProperty>(
					paKVList.size() - 1);
			for (int i = 1; i < paKVList.size(); i++) {
				PaProperty pp = PaProperty.getFromBytes(paKVList.get(i)
						.getValue());
				if (pp != null) {
					// Each history entry takes the timestamp of its own cell version.
					pp.timestamp = paKVList.get(i).getTimestamp();
					record.paPropertyHistory.add(pp);
				}
			}
		}
		if (paKVList.size() > 0 && record.paProperty != null) {
			// The latest pa property takes the timestamp of the newest cell, index 0.
			record.paProperty.timestamp = paKVList.get(0).getTimestamp();
		}
		// release raw buffers
		first_b = null;
		fetch_b = null;
		pa_b = null;
		la_b = null;
		fetchKVList = null;
		userKVList = null;
		paKVList = null;
		// The raw data is gone now; only a new fromHBaseResult call makes buildProperty do work
		// again.
		return ret;
	}

	/**
	 * Reads key=value fields split on tabs, using the text after the first '=' as the value;
	 * fields without '=' and unknown keys are ignored, and missing keys leave their fields null.
	 * Property values are hex strings. It does not set lazy, site or domain, so a later
	 * buildProperty returns 0, and this method itself always returns 0.
	 */
	public static int FromUrlRecordTextDump(String text, ProcessRecord record) {
		record.record = new UrlRecordV2();
		for (String split : TabPat.split(text)) {
			int pos_eq = split.indexOf('=');
			if (pos_eq >= 0) {
				String key = split.substring(0, pos_eq);
				String val = split.substring(pos_eq + 1);
				if (key.equals("url")) {
					record.record.url = new String(val);
				} else if (key.equals("first")) {
					byte[] b = UrlLibrary.HexStringToBytes(val, 1);
					record.record.firstProperty = FirstProperty
							.getFromBytes(b);
				} else if (key.equals("fetch")) {
					byte[] b = UrlLibrary.HexStringToBytes(val, 1);
					record.record.fetchProperty = FetchProperty
							.getFromBytes(b);
				} else if (key.equals("la")) {
					byte[] b = UrlLibrary.HexStringToBytes(val, 1);
					record.record.laProperty = LaProperty.getFromBytes(b);
				} else if (key.equals("user")) {
					byte[] b = UrlLibrary.HexStringToBytes(val, 1);
					record.record.userProperty = UserProperty
							.getFromBytes(b);
				} else if (key.equals("pa")) {
					byte[] b = UrlLibrary.HexStringToBytes(val, 1);
					record.record.paProperty = PaProperty.getFromBytes(b);
				}
			}
		}
		// Dumps carry no windowed history, so these three are fresh objects of version byte 32
		// (0x20).
		record.record.userProperty7Days = UserProperty.createByVersion((byte) 32);
		record.record.userProperty1Month = UserProperty.createByVersion((byte) 32);
		record.record.userProperty3Months = UserProperty.createByVersion((byte) 32);
		return 0;
	}

	/**
	 * Reads dump lines from standard input and prints each URL; a line with no url field prints
	 * "null".
	 */
	public static void main(String[] args) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		String line = null;
		while ((line = br.readLine()) != null) {
			ProcessRecord record = new ProcessRecord();
			ProcessRecord.FromUrlRecordTextDump(line, record);
			System.out.println(record.record.url);
		}
	}
}
