/*
 * Turns keys of the form "x:domainKey\tnameKey" into blacklist decisions for URLs, all through one
 * BlackListFilter that lives for the whole reduce task. Keys whose domainKey starts with "0_" load
 * global domain entries. The first key whose domainKey starts with "1_" builds the global domain
 * set once. Within a "1_" group, "0_" name keys add that group's domains, and "1_" name keys build
 * the group's domain set once, add a prefix, and test the attached URLs. The code needs each
 * group's domain entries to arrive before its "1_" name keys, because the group sets are built
 * only on the first such key.
 */
package com.evrovan.antispam.blacklist.online;

import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.antispam.blacklist.bean.online.BlackListUrl;
import com.evrovan.antispam.blacklist.util.online.BlackListFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class BlackListReducer extends Reducer<Text, Text, Text, Text> {

	/**
	 * One filter holds the domain and prefix state for every reduce call in this task; setup
	 * creates it.
	 */
	BlackListFilter bl = null;
	/**
	 * Set on the first "1_" domain key and never reset, so the global domain set is built only
	 * once per task.
	 */
	boolean topBuilt = false;
	/**
	 * Reset whenever the domain group changes, so each group's own domain set is built once.
	 */
	boolean domainBuilt = false;
	/**
	 * Starts as "" so the first "1_" group always differs from it and triggers the per-group
	 * reset.
	 */
	String lastDomainKey = "";

	/**
	 * When a URL is a hit, output is chosen in this order: outputBlackReason, then
	 * outputPrecision, then the docid or plain "black" form.
	 */
	boolean outputBlackReason = false;
	boolean outputUrlReason = false;
	boolean outputPrecision = false;
	boolean showDocid = false;
	/**
	 * When true, hits write nothing and misses are written together with their extra field.
	 */
	boolean print_no_goal = false;

	LinkedList<String> log_list = new LinkedList<String>();
	/**
	 * log_list is cut back to at most this many entries at the end of every reduce call.
	 */
	int log_num = 100;
	/**
	 * Debug dumps fire only for a URL equal to this value; when it is null, equals never matches.
	 */
	String log_url = null;

	@Override
	protected void setup(Context context) throws IOException,
			InterruptedException {
		bl = new BlackListFilter();
		topBuilt = false;

		outputBlackReason = context.getConfiguration().getBoolean(
				"output.black.reason", false);
		outputUrlReason = context.getConfiguration().getBoolean(
				"output.url.reason", false);
		outputPrecision = context.getConfiguration().getBoolean(
				"output.precison.reason", false);
		showDocid = context.getConfiguration().getBoolean("showDocid", false);

		print_no_goal = context.getConfiguration().getBoolean("print_no_goal",
				false);
		log_url = context.getConfiguration().get("showUrl", null);
	}

	@Override
	public void reduce(Text key, Iterable<Text> values, Context context)
			throws IOException, InterruptedException {
		try {
			String keyStr = key.toString();
			// For example "x:1_a.com\t1_a.com/p" gives domainKey "1_a.com" and nameKey
			// "1_a.com/p"; a key with no tab throws here and the exception is caught below.
			String domainKey = keyStr.substring(keyStr.indexOf(":") + 1,
					keyStr.indexOf("\t"));
			String nameKey = keyStr.substring(keyStr.indexOf("\t") + 1);

			if (domainKey.startsWith("0_")) {
				String info = "";
				int rank = 0, cRank = 0;
				String cInfo = "";
				String strValue = null;

				// Each value is "rank\tinfo"; the info with the highest rank is kept, and the >=
				// lets a later value win a tie, so "5\tb","5\tc" keep "c"; with rank starting at
				// 0, negative ranks are never chosen.
				for (Text value : values) {
					strValue = value.toString();
					cRank = Integer.parseInt(strValue.substring(0,
							strValue.indexOf("\t")));
					cInfo = strValue.substring(strValue.indexOf("\t") + 1);
					if (cRank >= rank) {
						info = cInfo;
						rank = cRank;
					}
				}
				bl.addDomain(nameKey + "\t" + info, rank);
				// strValue here is the last value read, not necessarily the one chosen by rank.
				bl.addDomain(nameKey, strValue);
			}

			if (domainKey.startsWith("1_")) {
				if (!topBuilt) {
					bl.buildDomainSet(true);
					bl.buildDomain(true);
					topBuilt = true;
				}
				// A new domain group begins, so the previous group's domain and prefix state is
				// cleared before anything is added.
				if (!domainKey.equals(lastDomainKey)) {
					bl.domainSet.clear();
					bl.domainList.clear();
					bl.prefixSet.clear();
					bl.prefixMaxLength = 0;
					bl.prefixMinLength = 0;
					domainBuilt = false;
					lastDomainKey = domainKey;
					bl.clear_domain();
				}

				// Removes the two-character "0_" or "1_" marker from the name key.
				String realNameKey = nameKey.substring(2);
				if (nameKey.startsWith("0_")) {
					String info = "";
					int rank = 0, cRank = 0;
					String cInfo = "";
					String strValue = null;

					for (Text value : values) {
						strValue = value.toString();
						cRank = Integer.parseInt(strValue.substring(0,
								strValue.indexOf("\t")));
						cInfo = strValue.substring(strValue.indexOf("\t") + 1);
						if (cRank >= rank) {
							info = cInfo;
							rank = cRank;
						}
					}
					bl.addDomain(realNameKey + "\t" + info, rank);
					bl.addDomain(realNameKey, strValue);
				}

				if (nameKey.startsWith("1_")) {
					if (!domainBuilt) {
						bl.buildDomainSet(false);
						bl.buildDomain(false);
						domainBuilt = true;
					}
					String prefixInfo = "";
					int rank = 0, cRank = 0;
					String cInfo = "";

					ArrayList<BlackListUrl> urlList = new ArrayList<BlackListUrl>();
					String strValue = null;
					String prefixValue = null;
					for (Text value : values) {
						strValue = value.toString();
						// Values prefixed "url:" are URLs to test; all other values are rank
						// entries for this prefix.
						if (strValue.startsWith("url:")) {
							BlackListUrl black_url = new BlackListUrl(
									strValue.substring(4));
							urlList.add(black_url);
							continue;
						}
						cRank = Integer.parseInt(strValue.substring(0,
								strValue.indexOf("\t")));
						cInfo = strValue.substring(strValue.indexOf("\t") + 1);
						if (cRank >= rank) {
							prefixInfo = cInfo;
							rank = cRank;
							// The full raw value of the chosen entry is kept for buildPrefix.
							prefixValue = value.toString();
						}
					}

					// A prefix is added only when the chosen entry has non-empty info.
					if (prefixInfo.length() != 0) {
						// drop prefixes that are not ancestors of the current one
						for (int i = bl.prefixList.size() - 1; i >= 0; i--) {
							// Walking from the end means remove(i) shifts only entries that have
							// already been checked.
							if (!realNameKey.startsWith(bl.prefixList.get(i))) {
								bl.prefixSet.remove(bl.prefixList.get(i));
								bl.prefixList.remove(i);
							}
						}
						bl.addPrefix(realNameKey + "\t" + prefixInfo);
						bl.buildPrefix(realNameKey, prefixValue);
					}

					for (int i = 0; i < urlList.size(); i++) {
						BlackListUrl black_url = urlList.get(i);
						// For the debug URL, the buffered log and the current prefix and domain
						// sets are printed before it is tested.
						if (black_url.getUrl().equals(log_url)) {
							while (!log_list.isEmpty()) {
								System.out.println(log_list.removeFirst());
							}
							bl.printPrefix_set();
							bl.printDomain_set();
						}
						// A true result is a hit; the reason text is then read from the filter's
						// deal bean and hitItem.
						if (bl.dealBlackList(black_url.getUrl())) {
							if (!print_no_goal) {
								if (black_url.getUrl().equals(log_url)) {
									System.out.println("1 "
											+ black_url.getUrl() + "\t"
											+ bl.hitItem);
								}
								if (outputBlackReason) {
									StringBuffer reason = new StringBuffer();
									reason.append(bl.getDealbean()
											.getFormatOutput());
									// An empty reason means nothing is written for this hit.
									if (reason.length() > 0) {
										if (outputUrlReason) {
											reason.append("\t").append(
													black_url.getOther());
										}
										context.write(
												new Text(black_url.getUrl()),
												new Text(reason.toString()));
									}
								} else if (outputPrecision) {
									StringBuffer reason = new StringBuffer();
									reason.append(bl.getDealbean()
											.getFormatPrecisionOutput());
									if (reason.length() > 0) {
										if (outputUrlReason) {
											reason.append("\t").append(
													black_url.getOther());
										}
										context.write(
												new Text(black_url.getUrl()),
												new Text(reason.toString()));
									}
								} else {
									if (showDocid) {
										String url = black_url.getUrl();
										// Only URLs starting with "http" are written as docid/URL
										// pairs; other hits produce no output.
										if (url.startsWith("http")) {
											String docId = DocId256
													.bytesToDocid(DocId256
															.url2docId(url));
											context.write(new Text(docId),
													new Text(url));
										}
									} else {
										context.write(
												new Text(black_url.getUrl()),
												new Text("black"));
									}
								}
							}
						} else {
							if (black_url.getUrl().equals(log_url)) {
								System.out.println("0 " + black_url.getUrl());
							}
							if (print_no_goal) {
								context.write(new Text(black_url.getUrl()),
										new Text(black_url.getOther()));
							}
						}

					}
				}
			}
			// Drops the oldest entries until log_list holds at most log_num.
			while (log_list.size() > log_num) {
				log_list.pollFirst();
			}

		} catch (Exception e) {
			// Any failure for a key is printed with the key and swallowed, so the task goes on but
			// the rest of that key's URLs yield no output.
			e.printStackTrace();
			System.err.println(key.toString());
		}
	}

	/**
	 * Prints "a " through "e " in the order they were offered, draining the list.
	 */
	public static void main(String[] args) {
		LinkedList<String> linkedlist = new LinkedList<String>();
		linkedlist.offer("a ");
		linkedlist.offer("b ");
		linkedlist.offer("c ");
		linkedlist.offer("d ");
		linkedlist.offer("e ");
		while (!linkedlist.isEmpty()) {
			System.out.println(linkedlist.removeFirst());
		}
	}

}
