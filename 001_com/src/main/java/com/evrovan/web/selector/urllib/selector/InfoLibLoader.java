/*
 * Loads URL-pattern rule libraries (InfoLibrary) and per-pattern runtime statistics (PropBase) for
 * sites and domains, reading HBase header rows, in-memory caches and two Hadoop MapFiles. Rows
 * scanned from the "url_lib" table become ProcessRecord.ExtraData, and pushToCache sorts them by a
 * type read from the row key. Rule text goes into ruleCache, grouped by an 8-byte domain key, and
 * runtime statistics go into runtimeCache, grouped by type. loadInfoLib, loadInfoLibsForDomain and
 * refineWithRuntime then check these caches first and remove each entry they use, so a cached
 * value is served once. They fall back to the MapFile readers, which must be set beforehand.
 * buildHostPatStatForHostPat runs the whole sequence for one site.
 */
package com.evrovan.web.selector.urllib.selector;

import com.evrovan.web.selector.infolib.InfoEntry;
import com.evrovan.web.selector.infolib.InfoLibrary;
import com.evrovan.web.selector.infolib.PropBase;
import com.evrovan.web.selector.infolib.PropEntry;
import com.evrovan.web.selector.infolib.UrlPattern;
import com.evrovan.web.selector.infolib.utils.InfolibUtility;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.URLUtils;
import com.evrovan.web.selector.urllib.UrlInfo;
import com.evrovan.web.selector.urllib.UrlLibrary;
import com.evrovan.web.selector.urllib.selector.mapreduce.ProcessRecord;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.RetriesExhaustedException;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.io.MapFile;
import org.apache.hadoop.io.Text;

/**
 * One loader holds one MD5 digest and both caches as instance state, so each of its calls shares
 * them; MessageDigest keeps internal state between updates.
 */
public class InfoLibLoader {
	/**
	 * Keyed by the reversed host name, so all sites of a domain sort next to each other; must be
	 * set before any non-cache lookup.
	 */
	public MapFile.Reader infolibReader = null;
	/**
	 * Keyed by the hex form of a runtime key; when null, runtime lookups that miss the cache yield
	 * the PropBase built from an empty line.
	 */
	public MapFile.Reader infolibRuntimeReader = null;
	MessageDigest md = null;
	/**
	 * type -> (long pattern index key -> statistics), filled by pushToCache and drained by
	 * refineWithRuntime.
	 */
	Map<Integer, Map<Long, PropBase>> runtimeCache = new TreeMap<Integer, Map<Long, PropBase>>();
	/**
	 * 8-byte domain key -> (full HBase rule key -> raw rule text); entries are removed as soon as
	 * a load uses them.
	 */
	Map<ImmutableBytesWritable, Map<ImmutableBytesWritable, Text>> ruleCache = new TreeMap<ImmutableBytesWritable, Map<ImmutableBytesWritable, Text>>();
	boolean verbose = false;
	HTable htable = null;
	//use history rules or online rules 

	public static boolean useOfflineRules = false;
	/**
	 * Uses a table opened by the caller; close() will close it.
	 */
	public InfoLibLoader(HTable table) {
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		htable = table;
	}
	/**
	 * Opens "url_lib" on a copy of the configuration; if that fails the error is only printed and
	 * htable stays null, so later scans return empty lists.
	 */
	public InfoLibLoader(Configuration conf) {
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		try {
			Configuration newconf = new Configuration(conf);
			htable = new HTable(newconf, "url_lib");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same as the three-argument form with rule type 0.
	 */
	public InfoLibrary loadInfoLib(String site, boolean cacheOnly) {
		return loadInfoLib(site, cacheOnly, 0);	
	}
	public InfoLibrary loadInfoLib(String site, boolean cacheOnly, int rule_type) {
		Text infolibValue = new Text();
		InfoLibrary infolib = null;
		// The domain key selects the cache group; the site's own key within it is built from the
		// site, position 0 and the rule type.
		ImmutableBytesWritable key_domain = InfolibUtility.getKeyDomain(md, site);
		Map<ImmutableBytesWritable, Text> subMap = this.ruleCache.get(key_domain);
		if (subMap != null) {
			byte[] byte_key_site = InfolibUtility.getKeyForHBase(md, site, 0, rule_type);
			Text rule_text = subMap.get(new ImmutableBytesWritable(byte_key_site));
			if (rule_text != null) {
				infolibValue = rule_text;
				if (verbose) {
					System.err.println( "GOT from rule cache: " + site);
				}				
				// A cached rule is consumed once; a second call for the same site falls through to
				// the MapFile unless the cache was refilled.
				subMap.remove(new ImmutableBytesWritable(byte_key_site));
			}
		}

		// Values shorter than 10 characters count as absent, so an empty Text from a cache miss
		// triggers the MapFile lookup with the reversed site name, e.g. "news.example.com" becomes
		// "moc.elpmaxe.swen".
		if (infolibValue.getLength() < 10 && !cacheOnly) {
			try {
				this.infolibReader.get(new Text(new StringBuffer(site).reverse().toString()), infolibValue);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		String value = infolibValue.toString();
		// The same 10-character threshold decides the result: a short or empty value returns null
		// instead of a library.
		if (value.length() < 10) {
			if (verbose) {
				System.err.println(site + " no entry");
			}
			infolib = null;
		}
		else {
			infolib = InfolibUtility.buildFromValue(site, value);
		}
		return infolib;
	}
	/*
	 * returns the number of sites whose rules were only put into the rule cache
	 * (their entries in infolibs are null)
	 */
	public int loadInfoLibsForDomain(String domain, Map<String, InfoLibrary> infolibs, boolean cacheOnly) {
		int nullValue = 0;
		// Returns the count of null placeholders added to infolibs; each such site has its raw
		// rule text parked in ruleCache, and a later loadInfoLib call with rule type 0 picks it
		// up.
		ImmutableBytesWritable key_domain = InfolibUtility.getKeyDomain(md, domain);
		Map<ImmutableBytesWritable, Text> subMap = this.ruleCache.get(key_domain);
		if (subMap != null) {
			// Keys are collected and removed after the loop because removing from a TreeMap while
			// iterating its entry set would break the iteration.
			Set<ImmutableBytesWritable> toRemove = new TreeSet<ImmutableBytesWritable>();
			for (Map.Entry<ImmutableBytesWritable, Text> entry: subMap.entrySet()) {
				// Only wildcard-domain pattern keys are built here; other cached rules for the
				// domain stay in the cache.
				if (!InfolibUtility.isKeyWildDomainPat(entry.getKey().copyBytes())) {
					continue;
				}
				InfoLibrary infolib = InfolibUtility.buildFromValue("UNKNOWN", entry.getValue().toString());
				if (infolib != null && infolib.getRootPattern() != null) {
					// The host of the root pattern's entry becomes the map key, since the rule was
					// built without knowing its site.
					InfoEntry rootEntry = infolib.getInfoEntry(infolib.getRootPattern().getInfoidx());
					if (rootEntry == null) {
						continue;
					}
					infolib.key = rootEntry.host;
					infolibs.put(infolib.key, infolib);
					if (verbose) {
						System.err.println( "GOT from rule cache: " + infolib.key);
					}
					toRemove.add(entry.getKey());
				}
			}
			for (ImmutableBytesWritable key: toRemove) {
				subMap.remove(key);
			}
		}
		
		// The MapFile is read only when the cache produced nothing for this domain; with cacheOnly
		// set it is never read.
		if (infolibs.isEmpty() && !cacheOnly) { // all lookups missed
			String domain_s = domain;
			Text infolibValue = new Text();
			String domain_reverse = new StringBuilder(domain_s).reverse().toString();
			Text keyText = new Text(domain_reverse);
			try {
				if (this.infolibReader == null) {
					throw new IOException("NULL infolibReader");
				}
				// An exact hit on the reversed domain is the domain's own rule; the scan below
				// then walks the following keys in sorted order.
				boolean seek = infolibReader.seek(keyText);
				if (seek) {
					infolibReader.get(keyText, infolibValue);
					InfoLibrary infolib = InfolibUtility.buildFromValue(keyText.toString(), infolibValue.toString());
					if (infolib != null) {
						infolib.key = new StringBuilder(keyText.toString()).reverse().toString();
						infolibs.put(infolib.key, infolib);
					}
				}
				// For "example.com" the reversed prefix is "moc.elpmaxe" and the subdomain prefix
				// is "moc.elpmaxe."; sorted keys leave the prefix range at the first key that does
				// not start with the reversed domain.
				String check_string = domain_reverse + ".";
				while (infolibReader.next(keyText, infolibValue)) {
					String keyText_s = keyText.toString();
					// Past the domain's key range, so no later key can belong to it.
					if (!keyText_s.startsWith(domain_reverse)) {
						break;
					}
					// Skips keys such as "moc.elpmaxeb", which share the characters but name a
					// different domain.
					if (!keyText_s.startsWith(check_string)) {
						continue;
					}
					// A key without a trailing dot is a concrete site: its rule is cached raw and
					// the map gets a null entry instead of a built library, which defers the
					// parse.
					if (!keyText_s.endsWith(".")) {
						// LOAD rule
						infolibs.put(new StringBuilder(keyText.toString()).reverse().toString(), null);
						nullValue++;
						if (subMap == null) {
							subMap = new TreeMap<ImmutableBytesWritable, Text>();
							ruleCache.put(key_domain, subMap);
						}
						{ // ruleCache
							// Stored under the same site key (position 0, rule type 0) that
							// loadInfoLib computes by default, so that call can find it.
							byte[] byte_key_site = InfolibUtility.getKeyForHBase(md, new StringBuilder(keyText_s).reverse().toString(), 0, 0);
							// Copied because the reader reuses infolibValue for the next record.
							Text rule_text = new Text(infolibValue);
							subMap.put(new ImmutableBytesWritable(byte_key_site), rule_text);
						}
						System.err.println( "LOAD rule from mapfile: " + new StringBuilder(keyText_s).reverse().toString());

					} else {
						// Keys ending with a dot are built at once and stored under the
						// un-reversed key.
						InfoLibrary infolib = InfolibUtility.buildFromValue(keyText.toString(), infolibValue.toString());
						if (infolib != null) {
							infolib.key = new StringBuilder(keyText.toString()).reverse().toString();
							infolibs.put(infolib.key, infolib);
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				System.err.println("Error loading infolib domain " + domain_s);
			}
		}		
		return nullValue;
	}
	/**
	 * Drops the whole cached rule group for a domain, keyed by the first 8 bytes of its HBase key
	 * built with position 0 and rule type 1.
	 */
	public void removeDomainFromRuleCache(String domain) {
		ImmutableBytesWritable key_domain = new ImmutableBytesWritable();
		byte[] byte_key_domain = InfolibUtility.getKeyForHBase(md, domain, 0, 1);
		// Only the 8-byte prefix is the group key, matching how pushToCache groups rule rows.
		key_domain.set(byte_key_domain, 0, 8); 
		ruleCache.remove(key_domain);
	}
	public void clearCache() {
		this.ruleCache.clear();
		this.runtimeCache.clear();
	}
	/**
	 * Builds a one-entry library whose single pattern is "/" for the domain, with an ID derived
	 * from the domain by the digest.
	 */
	public InfoLibrary buildDefaultInfoLibForDomain(String domain) {
		InfoLibrary infolib = new InfoLibrary();
		int id = InfolibUtility.getDefaultID(md, domain);
		// The entry line is tab-separated: ID, host, path.
		InfoEntry info_entry = new InfoEntry(id + "\t" + domain + "\t" + "/");
		ArrayList<InfoEntry> info_entries = new ArrayList<InfoEntry>();
		info_entries.add(info_entry);
		infolib.buildFromEntries(info_entries);
		infolib.key = domain; //FIXME domain or site?
		return infolib;
	}
	/**
	 * Fills runtimeResults with one PropBase per pattern index of the library and returns how many
	 * came from runtimeCache rather than the runtime MapFile.
	 */
	public int refineWithRuntime(InfoLibrary infolib, int type, Map<Integer, PropBase> runtimeResults) {
		int fromCache = 0;
		Map<Long, PropBase> subMap = runtimeCache.get(type);
		for (int index: infolib.getAllIndices()) {
			long key_long = index;
			byte[] key_b = new byte[8];
			// The index is written into the first four bytes, the other four are cleared, and the
			// eight bytes are read back as a long; this long is the form used as the cache key and
			// inside the runtime key.
			UrlLibrary.fromInt(key_b, 0, index);
			key_b[7] = 0; key_b[6] = 0; key_b[5] = 0; key_b[4] = 0;
			key_long = UrlLibrary.toLong(key_b, 0);
			
			PropBase pb = null;
			if (subMap != null) {
				pb = subMap.get(key_long);
				if (pb != null) {
					// Removed on use, so a second refinement of the same pattern and type goes to
					// the MapFile.
					subMap.remove(key_long);
					++fromCache;
				}
			}
			if (pb == null) { // lookup from mapfile, not found in cache
				// The runtime key combines the library key, the pattern key and the type; the
				// MapFile stores it as a hex string.
				byte[] key_byte = InfolibUtility.getRuntimeKey(md, infolib.key, key_long, type);
				Text runtime_val = new Text();
				try {
					if (this.infolibRuntimeReader != null) {
						this.infolibRuntimeReader.get(new Text(UrlLibrary.ToHexString(key_byte)), runtime_val);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				String value = runtime_val.toString();
				pb = PropBase.buildFromLine(value);
			}
			// Every index gets an entry, whatever buildFromLine returned.
			runtimeResults.put(index, pb);
		}
		return fromCache;
	}
	/**
	 * Without a type set, isRuntimeCacheType alone decides which types are runtime statistics.
	 */
	public void pushToCacheAndClear(List<ProcessRecord.ExtraData> extraList) {
		pushToCacheAndClear(extraList, null);
	}
	public void pushToCacheAndClear(List<ProcessRecord.ExtraData> extraList, Set<Integer> types) {
		for (ProcessRecord.ExtraData extraData: extraList) {
			pushToCache(extraData, types);
		}
		// The list is emptied after all entries are cached, so the caller's list cannot be pushed
		// twice.
		extraList.clear();
	}
	/**
	 * Entries with a null record, key or value are ignored; other entries must have keys of at
	 * least 44 bytes, since the type is read at offset 32 and the index at offset 36.
	 */
	public void pushToCache(ProcessRecord.ExtraData extra, Set<Integer> types) {
		if (extra == null) {
			return;
		}
		if (extra.key == null || extra.val == null) {
			return;
		}
		// Read big-endian by the HBase Bytes helpers: 4 bytes of type, then 8 bytes of index.
		int type = Bytes.toInt(extra.key, 32);
		long infoidx = Bytes.toLong(extra.key, 36);
		// Runtime types take precedence; rule types are checked only when the type is not a
		// runtime type, and all other types are dropped.
		if (InfolibUtility.isRuntimeCacheType(type, types)) {
			Map<Long, PropBase> subMap = runtimeCache.get(type);
			if (subMap == null) {
				subMap = new TreeMap<Long, PropBase>();
				runtimeCache.put(type, subMap);
			}
			PropBase pb = new PropBase();
			try {
				// A failed decode is only printed, and the PropBase is still cached in whatever
				// state fromBytes left it.
				pb.fromBytes(extra.val);
			} catch (IOException e) {
				e.printStackTrace();
			}
			subMap.put(infoidx, pb);
		} else if (InfolibUtility.isRuleType(type)) {
			ImmutableBytesWritable key_rule = new ImmutableBytesWritable(extra.key);
			Text val = new Text(extra.val);
			// Groups rules by the first 8 bytes of the row key, the same prefix the domain scan
			// uses.
			ImmutableBytesWritable key_domain = new ImmutableBytesWritable(key_rule.copyBytes(), 0, 8);
			Map<ImmutableBytesWritable, Text> subMap = this.ruleCache.get(key_domain);
			if (subMap == null) {
				subMap = new TreeMap<ImmutableBytesWritable, Text>();
				ruleCache.put(key_domain, subMap);
			}
			subMap.put(key_rule, val);
		}
		if (verbose) {
			System.err.println("PUSH to cache: " + type + "\t" + infoidx);			
		}
	}

	public MapFile.Reader getInfolibReader() {
		return infolibReader;
	}
	public void setInfolibReader(MapFile.Reader infolibReader) {
		this.infolibReader = infolibReader;
	}
	public MapFile.Reader getInfolibRuntimeReader() {
		return infolibRuntimeReader;
	}
	public void setInfolibRuntimeReader(MapFile.Reader infolibRuntimeReader) {
		this.infolibRuntimeReader = infolibRuntimeReader;
	}
	
	/**
	 * Uses this loader's table and digest; returns an empty list when the table could not be
	 * opened.
	 */
	public List<ProcessRecord.ExtraData> scanDomainHeader(String domain) throws RetriesExhaustedException, IOException {
		return ScanDomainHeader(htable, md, domain);
	}
	/**
	 * Reads the domain's header rows from the rule column family chosen by useOfflineRules.
	 */
	public static List<ProcessRecord.ExtraData> ScanDomainHeader(HTable htable, MessageDigest md, String domain) throws RetriesExhaustedException, IOException {
		ImmutableBytesWritable domain_key = InfolibUtility.getKeyDomain(md, domain);
		// Start row is the 8-byte domain prefix plus 24 zero bytes; stop row is the same with its
		// last byte set to 1, so only rows whose first 32 bytes are the prefix followed by zeros
		// fall in the range.
		byte[] scan_begin = new byte[32];
		byte[] scan_end = new byte[32];
		System.arraycopy(domain_key.copyBytes(), 0, scan_begin, 0, 8);
		System.arraycopy(domain_key.copyBytes(), 0, scan_end, 0, 8);
		for (int i = 8; i < 32; ++i) {
			scan_begin[i] = 0;
			scan_end[i] = 0;
		}
		scan_end[scan_end.length - 1] = 1;
		Scan scan = new Scan();
		if(useOfflineRules)
			scan.addFamily(MetaConst.CF_URL_LIB_IO);	
		else
			scan.addFamily(MetaConst.CF_URL_LIB_I);	
		System.out.println("ScanDomainHeader useOfflineRules: " + useOfflineRules);
		scan.setStartRow(scan_begin);
		scan.setStopRow(scan_end);
		return ScanToExtraData(htable, scan);
	}
	public List<ProcessRecord.ExtraData> scanSiteHeader(String site) throws RetriesExhaustedException, IOException {
		return ScanSiteHeader(htable, md, site);
	}
	/**
	 * Same as the domain scan but with a 16-byte site prefix and 16 zero bytes, e.g. start
	 * prefix+00..00 and stop prefix+00..01.
	 */
	public static List<ProcessRecord.ExtraData> ScanSiteHeader(HTable htable, MessageDigest md, String site) throws RetriesExhaustedException, IOException {
		ImmutableBytesWritable site_key = InfolibUtility.getKeySite(md, site);
		byte[] scan_begin = new byte[32];
		byte[] scan_end = new byte[32];
		System.arraycopy(site_key.copyBytes(), 0, scan_begin, 0, 16);
		System.arraycopy(site_key.copyBytes(), 0, scan_end, 0, 16);
		for (int i = 16; i < 32; ++i) {
			scan_begin[i] = 0;
			scan_end[i] = 0;
		}
		scan_end[scan_end.length - 1] = 1;
		Scan scan = new Scan();
		if(useOfflineRules)
			scan.addFamily(MetaConst.CF_URL_LIB_IO);	
		else
			scan.addFamily(MetaConst.CF_URL_LIB_I);	
		System.out.println("ScanSiteHeader useOfflineRules: " + useOfflineRules);
		scan.setStartRow(scan_begin);
		scan.setStopRow(scan_end);
		return ScanToExtraData(htable, scan);
	}
	/**
	 * Closes the table; errors are only printed.
	 */
	public void close() {
		try {
			if (htable != null) {
				htable.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Prints each pattern's index, path and runtime values, depth first from the root.
	 */
	public static void Dump(InfoLibrary infolib, Map<Integer,PropBase> runtimeResults) {
		class Item {
			UrlPattern pat;
			String path;
		}
		// Items are both taken from and added at the tail, so the deque works as a stack.
		Deque<Item> itemStack = new LinkedList<Item>();
		Item rootItem = new Item();
		rootItem.pat = infolib.getRootPattern();
		rootItem.path = "";
		itemStack.push(rootItem);
		while (!itemStack.isEmpty()) {
			Item item = itemStack.pollLast();
			List<UrlPattern> childList = new ArrayList<UrlPattern>();
			childList.addAll(item.pat.getChildren());
			// Children are reversed before being pushed so the first child is popped first, giving
			// pre-order output in child order.
			Collections.reverse(childList);
			for (UrlPattern child: childList) {
				Item childItem = new Item();
				childItem.pat = child;
				// A child's path is the parent's path plus "/" and its original pattern text.
				childItem.path = item.path + "/" + child.pat_ori;
				itemStack.addLast(childItem);
			}
			if (rootItem.path.length() == 0) {
				item.path = "/";
			}
			System.out.println(item.pat.getInfoidx() + "\t" + item.path + "\t" + runtimeResults.get(item.pat.getInfoidx()).toRuntimeString());
		}
	}
	/**
	 * Turns each scanned row into its ExtraData; rows that fail to parse (negative code) or carry
	 * no extra data are skipped.
	 */
	static List<ProcessRecord.ExtraData> ScanToExtraData(HTable htable, Scan scan) throws IOException, RetriesExhaustedException {
		List<ProcessRecord.ExtraData> extraList = new LinkedList<ProcessRecord.ExtraData>();
		if (htable != null) {
			ResultScanner rs = htable.getScanner(scan);
			Result r = null;
			int rc = 0;
			while ((r = rs.next()) != null) {
				ProcessRecord procRecord = new ProcessRecord();
				rc = ProcessRecord.fromHBaseResult(r.getRow(), r, procRecord);
				if (rc < 0 || procRecord.getExtra() == null) {
					continue;
				}
				extraList.add(procRecord.getExtra());
			}
			return extraList;
		} else {
			return extraList;
		}
	}
	/**
	 * Manual check: reads a domain's rules from the rule MapFile and the runtime MapFile, loads
	 * any deferred site rule and prints runtime values per pattern.
	 */
	static void test1() throws IOException {
		Configuration conf = new Configuration();
		InfoLibLoader loader = new InfoLibLoader(conf);
		String uri = "hdfs://namenode.example:6230/user/someuser/infolib/infolib_mapfile";
		FileSystem fs = FileSystem.get(URI.create(uri), conf);
		loader.infolibReader = new MapFile.Reader(fs, uri, conf);
		loader.infolibRuntimeReader = new MapFile.Reader(fs, "hdfs://namenode.example:6230/user/someuser/test/infolib_runtime/infolib_mapfile", conf);
		Map<String, InfoLibrary> infolibs = new TreeMap<String, InfoLibrary>();
		loader.loadInfoLibsForDomain("youku.com", infolibs, true);
		for (Map.Entry<String, InfoLibrary> entryInfoLib: infolibs.entrySet()) {
			if (!entryInfoLib.getKey().equals("v.youku.com")) {
				continue;
			}
			if(entryInfoLib.getValue() == null) {
				entryInfoLib.setValue(loader.loadInfoLib(entryInfoLib.getKey(), false));
			}
			InfoLibrary infolib = entryInfoLib.getValue();
			Map<Integer,PropBase> props = new TreeMap<Integer, PropBase>();
			loader.refineWithRuntime(infolib, 0, props);
			for (Map.Entry<Integer,PropBase> entry: props.entrySet()) {
				System.out.println(entry.getKey() + "\t" + infolib.key + "\t" + infolib.getPattern(entry.getKey()) + "\t" + entry.getValue().toRuntimeString());
			}
		}
	}
	/**
	 * Manual check: builds pattern statistics for the host of a sample URL, prints summed URL
	 * counts below each refinable pattern and the exhaustive matches for that URL.
	 */
	static void test2() throws RetriesExhaustedException, IOException {
		Configuration conf = HBaseConfiguration.create();
		InfoLibLoader loader = new InfoLibLoader(conf);
		String site = "book.douban.com";
		String url = "http://book.douban.com/series/6028";
		url = "http://data.auto.qq.com/car_public/1/piclib_disp_nl.shtml#cqpid=8038&pid=803789";
		url = "http://news.qq.com/photon/record/cqtv.htm";
		url = "http://detail.taobao.com/meal_detail.htm?meal_id=6059777&item_num_id=12485128954";
		url = "http://newspic.cn.yahoo.com/newspic/bbs/3539/3/";
		url = "http://www.efeihu.com/Products/1085-0-0-0-0-0-40--1.html";
		url = "http://www.qianjiao.cn/tuku/xiezhen/20120320/22394-10.html";
		url = "http://finance.sina.com.cn/stock/hyyj/20120407/082611767823.shtml";
		site = URLUtils.getDomainWithoutPort(url);
		// Returns null when no cached rule exists for the site; this method does not check for
		// that before using the result.
		HostPatStats hps = loader.buildHostPatStatForHostPat(site);
		Set<Integer> ids = hps.getIdsCapableOfFutureRefine();
		for (Integer id: ids) {
			Set<Integer> childIds = new TreeSet<Integer>();
			hps.getInfolib().getAllChildrenIndices(id, childIds);
			long countUrlCount = 0;
			for (Integer childId: childIds) {
				countUrlCount += hps.getPatStats().get(childId).getLastProp().getNumOfUrls();
			}
			System.out.println(hps.getInfolib().getPath(id) + "\t" + countUrlCount);
		}
		List<InfoLibrary.ExhaustResult> exhaustMatches = hps.getInfolib().getInfoidxForUrlExhaust(url);
		for (InfoLibrary.ExhaustResult er: exhaustMatches) {
			System.out.println(er.infoidx + "\t" + er.flags + "\t" + er.depth + "\t" + er.urlDepth + "\t" + er.literal_count + "\t" 
					+ er.wildpart_count + "\t" + er.wildpart_length + "\t"
				+ hps.getInfolib().getPath(er.infoidx));
		}
	}
	/**
	 * Reads tab-separated lines of "index-site", exact count and non-exact count, groups them by
	 * site, copies the counts into each site's pattern statistics, then prints the summed URL
	 * counts of refinable patterns.
	 */
	public static void test3() throws RetriesExhaustedException, IOException{
		Configuration conf = HBaseConfiguration.create();
		InfoLibLoader loader = new InfoLibLoader(conf);
		Map<String, TreeMap<Integer, Pair<Long, Long>>> countMap = new HashMap<String, TreeMap<Integer, Pair<Long, Long>>> ();
		// The input path comes from a system property, with a built-in default.
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(System.getProperty(
				"com.evrovan.web.selector.urllib.selector.InfoLibLoader.sites", "/search/someuser/workspace/recommend/recommend.sample.infoidx.counts/sites"))));
		String line = null;
		while ((line = br.readLine()) != null) {
			String[] splits = line.split("\t");
			String infoidx_site = splits[0];
			long exact = Long.parseLong(splits[1]);
			long non_exact = Long.parseLong(splits[2]);
			// Lines whose first field has no '-' after its first character are skipped, but the
			// two counts are parsed before this check.
			int bar_pos = infoidx_site.indexOf('-');
			if (bar_pos <= 0)
				continue;
			int infoidx = Integer.parseInt(infoidx_site.substring(0, bar_pos));
			String site = infoidx_site.substring(bar_pos + 1);
			TreeMap<Integer, Pair<Long, Long>> siteMap = countMap.get(site);
			if (siteMap == null) {
				siteMap = new TreeMap<Integer, Pair<Long, Long>>();
				countMap.put(site, siteMap);
			}
			// A repeated index for the same site replaces the earlier counts.
			siteMap.put(infoidx, new Pair<Long,Long>(exact, non_exact));
		}
		for (Map.Entry<String, TreeMap<Integer, Pair<Long, Long>>> entry: countMap.entrySet()) {
			String site = entry.getKey();
			TreeMap<Integer, Pair<Long, Long>> siteMap = entry.getValue();
			HostPatStats hps = loader.buildHostPatStatForHostPat(site);
			if (hps == null)
				continue;
			for (Map.Entry<Integer, Pair<Long, Long>> entryInfoidx: siteMap.entrySet()) {
				int infoidx = entryInfoidx.getKey();
				long exact = entryInfoidx.getValue().getFirst();
				long non_exact = entryInfoidx.getValue().getSecond();
				PatStatWritable patStat = hps.getPatStats().get(infoidx);
				if (patStat == null)
					continue;
				// The file's counts replace the latest statistics: successes become exact plus
				// non-exact, failures and filtered counts become zero.
				PropEntry propEntry = patStat.getLastProp().baseEntry;
				propEntry.oldSuccNum.set(exact + non_exact);
				propEntry.oldFailNum.set(0);
				propEntry.oldFiltNum.set(0);
				propEntry.matchExact.set(exact);
				propEntry.matchNotExact.set(non_exact);
			}
			// Refinable IDs are read only after all counts are overwritten, so they reflect the
			// file's numbers.
			Set<Integer> ids = hps.getIdsCapableOfFutureRefine();
			for (Integer id: ids) {
				Set<Integer> childIds = new TreeSet<Integer>();
				hps.getInfolib().getAllChildrenIndices(id, childIds);
				long countUrlCount = 0;
				for (Integer childId: childIds) {
					countUrlCount += hps.getPatStats().get(childId).getLastProp().getNumOfUrls();
				}
				long exact = hps.getPatStats().get(id).getLastProp().baseEntry.matchExact.get();
				long non_exact = hps.getPatStats().get(id).getLastProp().baseEntry.matchNotExact.get();
				System.out.println(site + "\t" + id + "\t" + hps.getInfolib().getPath(id) + "\t" + countUrlCount + "\t" + exact + "\t" + non_exact);
			}
		}
	}
    /**
     * Runs only the third manual check.
     */
    public static void main(String[] args) throws Exception{
    	test3();
    }
    
	/**
	 * Returns null if no rule for the site is in the rule cache after the two header scans.
	 */
	public HostPatStats buildHostPatStatForHostPat(String site) throws RetriesExhaustedException, IOException {
		String url = "http://"+site+"/";
		UrlInfo ui = new UrlInfo(url);
		String domain = ui.getDomain();
		// The scans must run first because both loads below are cache-only; domain rows are pushed
		// before site rows.
		pushToCacheAndClear(scanDomainHeader(domain));
		pushToCacheAndClear(scanSiteHeader(site));
		Map<String, InfoLibrary> domainInfolibs = new TreeMap<String, InfoLibrary>();	
		// Consumes the domain's wildcard rules from the cache; the resulting map is not used
		// further.
		loadInfoLibsForDomain(domain, domainInfolibs, true);
		//	使用子站规则匹配
		InfoLibrary infolib = loadInfoLib(site,true);
		if(null == infolib)
			return null;
		HostPatStats hps = new HostPatStats(infolib,16);
		Map<Integer,PropBase> refinement = new TreeMap<Integer, PropBase>();
		// Refines with the statistics type held by the new HostPatStats, then marks it refined and
		// hands it the results.
		refineWithRuntime(hps.getInfolib(), hps.getType(), refinement);
		hps.setInfolibRefined(true);
		hps.afterInfolibRefined(refinement);
		return hps;
	}
}
