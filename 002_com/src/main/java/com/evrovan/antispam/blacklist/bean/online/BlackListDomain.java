/*
 * Parses a domain blacklist entry, either from a tab-separated line or from a URL key and value
 * pair. It records whether the entry covers the domain itself or its subdomains, and whether that
 * side is allowed. The line constructor reads a full record and reports success through isLoop.
 * mapValue packs every field except URL, so the key/value constructor can rebuild the entry from
 * its URL key. The number in the first field ranks entries through compareTo, and the three
 * overridden methods render the stored fields.
 */
package com.evrovan.antispam.blacklist.bean.online;

import java.util.Iterator;
import java.util.LinkedList;

public class BlackListDomain extends BlackListBean implements
		Comparable<BlackListDomain> {
	private enum ITEM {
		NU, URL, BLACK, MAX_LEN
	}

	/**
	 * Fields printed by getFormatPrecisionOutput, in this order; BLACK appears twice.
	 */
	private final static ITEM[] show_format_precison = { ITEM.URL, ITEM.BLACK,
			ITEM.BLACK };
	private final static ITEM[] show_format = { ITEM.URL };
	/**
	 * True only when the line constructor found at least MAX_LEN (three) tab-separated fields.
	 */
	private boolean loop = false;
	/**
	 * Holds NU, URL and BLACK at their ordinals; MAX_LEN only sizes the array.
	 */
	private String[] items;
	private boolean sub = false;
	private boolean self = false;
	/**
	 * Both allow flags start true, so the side not named by the key does not block isAllow.
	 */
	private boolean selfAllow = true;
	private boolean subAllow = true;

	private void setItems(int i, String value) {
		items[i] = value;
	}

	private String getItems(int i) {
		return items[i];
	}

	/**
	 * Splitting without a limit drops trailing empty fields, which can push the count below three;
	 * fields past the third are ignored. For example, "1\tabc.com" gives two parts, so loop stays
	 * false and every slot stays null.
	 */
	public BlackListDomain(String line) {
		String[] splits = line.split("\t");
		items = new String[ITEM.MAX_LEN.ordinal()];
		if (splits.length >= ITEM.MAX_LEN.ordinal()) {
			for (int i = 0; i < ITEM.MAX_LEN.ordinal(); i++) {
				setItems(i, splits[i]);
			}
			loop = true;
		} else {
			loop = false;
		}
	}

	/**
	 * Fills the non-URL slots in order from value; the -1 limit keeps trailing empty fields. For
	 * example, key ".a.com" with value "5\tALLOWED" sets NU to "5" and BLACK to "ALLOWED", then
	 * marks sub with subAllow true. Value needs at least two fields so that BLACK is set before it
	 * is read below.
	 */
	public BlackListDomain(String key, String value) {
		items = new String[ITEM.MAX_LEN.ordinal()];
		setItems(ITEM.URL.ordinal(), key);
		String[] splits = value.split("\t", -1);
		int j = 0;
		for (int i = 0; i < ITEM.MAX_LEN.ordinal() && j < splits.length; i++) {
			if (i == ITEM.URL.ordinal()) {
				continue;
			}
			setItems(i, splits[j++]);
		}

		sub = false;
		self = false;
		// Only the exact text ALLOWED counts as allowed. A leading dot on the key makes a
		// subdomain rule; any other key makes a rule for the domain itself.
		boolean allow = getItems(ITEM.BLACK.ordinal()).equals(ALLOWED);
		if (key.startsWith(".")) {
			sub = true;
			subAllow = allow;
		} else {
			self = true;
			selfAllow = allow;
		}
	}

	/**
	 * Strips one leading dot, so ".a.com" and "a.com" give the same text.
	 */
	public String getFormatUrl() {
		String formatUrl = getUrl();
		if (formatUrl.startsWith(".")) {
			formatUrl = formatUrl.substring(1);
		}
		return formatUrl;
	}

	public boolean isSub() {
		return sub;
	}

	public boolean isSelf() {
		return self;
	}

	public boolean isSelfAllow() {
		return selfAllow;
	}

	/**
	 * Subdomains are allowed only when neither flag blocks, so a blocked domain also blocks its
	 * subdomains.
	 */
	public boolean isSubAllow() {
		return subAllow && selfAllow;
	}

	public void setSub(boolean sub) {
		this.sub = sub;
	}

	public void setSelf(boolean self) {
		this.self = self;
	}

	public void setSelfAllow(boolean selfAllow) {
		this.selfAllow = selfAllow;
	}

	public void setSubAllow(boolean subAllow) {
		this.subAllow = subAllow;
	}

	public boolean isAllow() {
		return selfAllow && subAllow;
	}

	/**
	 * Lists each field as NAME : value, joined by tabs, e.g. "NU : 1\tURL : a.com\tBLACK :
	 * ALLOWED".
	 */
	public String showItem() {
		StringBuffer sb = new StringBuffer();
		int i = 0;
		sb.append(ITEM.values()[i]).append(" : ").append(getItems(i));
		if ((++i) < ITEM.MAX_LEN.ordinal()) {
			for (; i < ITEM.MAX_LEN.ordinal(); i++) {
				sb.append("\t").append(ITEM.values()[i]).append(" : ")
						.append(getItems(i));
			}
		}
		return sb.toString();
	}

	public String showMatch() {
		StringBuffer sb = new StringBuffer();
		sb.append(sub).append("\t").append(subAllow).append("\t").append(self)
				.append("\t").append(selfAllow);
		return sb.toString();
	}

	@Override
	public int compareTo(BlackListDomain o) {
		return this.getRank() - o.getRank();
	}

	/**
	 * Parses the NU field; any failure, including a missing or non-numeric value, gives rank 0.
	 */
	public int getRank() {
		int rank = 0;
		try {
			rank = Integer.parseInt(getItems(ITEM.NU.ordinal()));
		} catch (Exception e) {
		}
		return rank;
	}

	public boolean isLoop() {
		return loop;
	}

	public String getUrl() {
		return getItems(ITEM.URL.ordinal());
	}

	/**
	 * Joins NU and BLACK with a tab and skips URL; this is the value the key/value constructor
	 * reads back.
	 */
	public String mapValue() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < ITEM.MAX_LEN.ordinal(); i++) {
			if (i == ITEM.URL.ordinal()) {
				continue;
			}
			if (sb.length() == 0) {
				sb.append(getItems(i));
			} else {
				sb.append("\t").append(getItems(i));
			}
		}
		return sb.toString();
	}

	/**
	 * Demo: parses a sample line, prints its fields, round-trips it through mapValue, and then
	 * keeps only the last 100 numbers in a bounded queue.
	 */
	public static void main(String[] args) {
		BlackListDomain bd = new BlackListDomain(
				"2117062\twww.120biyan.com\t\tALLOWED\t");
		System.out.println(bd.showItem());
		StringBuffer sb = new StringBuffer();
		System.out.print(sb.length());
		sb.append("a");
		System.out.print(sb.length());

		System.out.println(bd.mapValue());
		new BlackListDomain(bd.getUrl(), bd.mapValue());
		System.out.println(bd.showItem());

		LinkedList<String> log_list = new LinkedList<String>();
		int log_num = 100;
		for (int i = 0; i < 10000; i++) {
			log_list.offer("" + i);
			while (log_list.size() > log_num) {
				log_list.pollFirst();
			}
			if (i == 1000) {
				Iterator<String> it = log_list.iterator();
				while (it.hasNext()) {
					System.out.print(it.next() + " ");
				}
			}
		}
	}

	@Override
	public String getShowAll() {
		return showItem();
	}

	@Override
	public String getFormatOutput() {
		StringBuffer sb = new StringBuffer();
		sb.append("domain");
		for (int i = 0; i < show_format.length; i++) {
			sb.append(SPLIT).append(getItems(show_format[i].ordinal()));
		}
		return sb.toString();
	}

	@Override
	public String getFormatPrecisionOutput() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < show_format_precison.length; i++) {
			if (i == 0) {
				sb.append(getItems(show_format_precison[i].ordinal()));
			} else {
				sb.append(PRECISION_SPLIT).append(
						getItems(show_format_precison[i].ordinal()));
			}
		}
		return sb.toString();
	}
}
