/*
 * Holds one domain record as an array of text fields indexed by ITEM ordinal. USER, NOTE and TIME
 * values pass through StringCache both when stored and when read. A record is built either from a
 * raw tab-separated line or from a key and value pair, and getUrl and mapValue produce that key
 * and value. Only the key/value constructor sets the match flags, using the dot prefix and the
 * BLACK code. Records sort by the numeric NU field.
 */
package com.evrovan.antispam.blacklist.bean;

import com.evrovan.antispam.blacklist.util.StringCache;

import java.util.Iterator;
import java.util.LinkedList;

public class BlackListDomain extends BlackListBean implements Comparable<BlackListDomain> {
	/**
	 * The ordinals give the field positions NU 0, URL 1, BLACK 2, USER 3, NOTE 4 and TIME 5;
	 * MAX_LEN, at 6, is the field count.
	 */
	private enum ITEM {
		NU,
		URL,
		BLACK,
		USER,
		NOTE,
		TIME,
		MAX_LEN
	}
	private static final ITEM[] show_format_precison = {ITEM.URL, ITEM.BLACK, ITEM.BLACK, ITEM.USER, ITEM.TIME, ITEM.NOTE};
	private static final ITEM[] show_format = {ITEM.URL};
	/**
	 * Becomes true only when the line constructor found all six fields.
	 */
	private boolean loop = false;
	private String[] items;
	private boolean sub = false;
	private boolean self = false;
	private boolean selfAllow = true;
	private boolean subAllow = true;
	private  void setItems(int i, String value) {
		if(i == ITEM.USER.ordinal()) {
			value = StringCache.setUser(value);
		} else if(i == ITEM.NOTE.ordinal()) {
			value = StringCache.setNote(value);
		} else if (i == ITEM.TIME.ordinal()) {
			value = StringCache.setTime(value);
		}
		items[i] = value;
	}
	private String getItems(int i){
		String value = items[i];
		if(i == ITEM.USER.ordinal()) {
			value = StringCache.getUser(value);
		} else if(i == ITEM.NOTE.ordinal()) {
			value = StringCache.getNote(value);
		} else if (i == ITEM.TIME.ordinal()) {
			value = StringCache.getTime(value);
		}
		return value;
	}

	public BlackListDomain(String line) {
		String[] splits = line.split("\t");
		items = new String[ITEM.MAX_LEN.ordinal()];
		// String.split drops trailing empty fields, so a line ending in empty fields can count as
		// short; it then leaves every item null and loop false.
		if ( splits.length >= ITEM.MAX_LEN.ordinal() ) {
			for ( int i = 0; i < ITEM.MAX_LEN.ordinal(); i ++) {				
				setItems(i, splits[i]);
			}
			loop = true;
		} else {
			loop = false;
		}
	}
	
	public BlackListDomain(String key, String value) {
		items = new String[ITEM.MAX_LEN.ordinal()];
		setItems(ITEM.URL.ordinal(), key);
		String[] splits = value.split("\t");
		// i walks the slots and skips URL, while j walks the value fields. The value
		// "5\t0\tu\tn\tt" fills NU=5, BLACK=0, USER=u, NOTE=n and TIME=t. Slots left without a
		// field stay null.
		for ( int i = 0, j = 0; i < ITEM.MAX_LEN.ordinal() && j < splits.length; i ++) {
			if ( i == ITEM.URL.ordinal()) { continue; }
			setItems(i, splits[j++]);
		}
		this.sub = false;
		this.self = false;
		boolean allow = getItems(ITEM.BLACK.ordinal()).equals(ALLOWED);
		// A leading dot makes a subdomain entry; otherwise the entry is for the host itself. The
		// flags of the other kind keep their defaults.
		if ( key.startsWith(".") ) {
			this.sub = true;
			this.subAllow = allow;
		} else {
			this.self = true;
			this.selfAllow = allow;
		}
	}

	public String getFormatUrl() {
		String formatUrl = getUrl();
		if ( formatUrl.startsWith(".") ) {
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
	 * Because both allow flags start true, this returns the allow flag that the constructor set,
	 * for either kind of entry.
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
	
	public String showItem() {
		StringBuffer sb = new StringBuffer();
		int i = 0;
		sb.append(ITEM.values()[i]).append(" : ").append(getItems(i));
		if ( ++i < ITEM.MAX_LEN.ordinal()) {
			for ( ; i < ITEM.MAX_LEN.ordinal(); i++) {
				sb.append("\t").append(ITEM.values()[i]).append(" : ").append(getItems(i));
			}
		}
		return sb.toString();
	}

	public String showMatch() {
		StringBuffer sb = new StringBuffer();
		sb.append(sub).append("\t").append(subAllow).append("\t")
				.append(self).append("\t").append(selfAllow);
		return sb.toString();
	}
	
	@Override
	public int compareTo(BlackListDomain o) {
		return getRank()-o.getRank();
	}
	
	public int getRank() {
		int rank = 0;
		// A missing or non-numeric NU field gives rank 0.
		try{
			rank = Integer.parseInt(getItems(ITEM.NU.ordinal()));
		}catch( Exception e ) {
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
	 * The inverse of the key/value constructor: it joins every field except URL with tabs in ITEM
	 * order, and null fields are written as "null".
	 */
	public String mapValue() {
		StringBuffer sb = new StringBuffer();
		for( int i = 0; i < ITEM.MAX_LEN.ordinal(); i++ ) {
			if ( i == ITEM.URL.ordinal() ) { continue;}
			if ( sb.length() == 0 ) {
				sb.append(getItems(i));
			} else {
				sb.append("\t").append(getItems(i));
			}
		}
		return sb.toString();	
	}
	
	public static void main(String[] args) {
		BlackListDomain bd = new BlackListDomain("2117062\twww.120biyan.com\t\tALLOWED\t");
		System.out.println(bd.showItem());
		StringBuffer sb = new StringBuffer();
		System.out.print(sb.length());
		sb.append("a");
		System.out.print(sb.length());
		System.out.println(bd.mapValue());
		BlackListDomain bd1 = new BlackListDomain(bd.getUrl(), bd.mapValue());
		System.out.println(bd.showItem());
		LinkedList<String> log_list = new LinkedList<String>();
		int log_num = 100;
		// Keeps only the last 100 values, by dropping the oldest whenever the list grows past
		// log_num.
		for( int i = 0;  i < 10000; i++) {
			log_list.offer("" + i);
			while(log_list.size() > log_num) {
				log_list.pollFirst();
			}
			if ( i == 1000 ) {
				Iterator<String> it = log_list.iterator();
				while(it.hasNext()) {
					System.out.print(it.next()+" ");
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
		for(int i = 0; i < show_format.length; i++) {
			sb.append(SPLIT).append(getItems(show_format[i].ordinal()));
		}
		
		return sb.toString();
	}

	@Override
	public String getFormatPrecisionOutput() {
		StringBuffer sb = new StringBuffer();
		int i = 0;
		if(i < show_format_precison.length) {
			sb.append(getItems(show_format_precison[i].ordinal()));
			for(i = 1; i < show_format_precison.length; i++) {
				sb.append(PRECISION_SPLIT).append(getItems(show_format_precison[i].ordinal()));
			}
		}
		return sb.toString();
	}

}
