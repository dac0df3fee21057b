/*
 * Holds one prefix record the same way as the domain record, with an extra INCLUSIVE field. The
 * line constructor normalizes the URL so that it has a path slash. The key/value constructor
 * derives the inclusive and allow flags from the INCLUSIVE and BLACK codes, which only have to
 * start with "1" and "0". The other methods format the fields for display or for storage as a key
 * and value.
 */
package com.evrovan.antispam.blacklist.bean;

import com.evrovan.antispam.blacklist.util.StringCache;

public class BlackListPrefix extends BlackListBean {
	/**
	 * Fields are NU 0, URL 1, INCLUSIVE 2, BLACK 3, USER 4, NOTE 5 and TIME 6; MAX_LEN, at 7, is
	 * the field count.
	 */
	private enum ITEM {
		NU,
		URL,
		INCLUSIVE,
		BLACK,
		USER,
		NOTE,
		TIME,
		MAX_LEN
	};
	/**
	 * Precision output puts TIME before NOTE, unlike the order of the fields.
	 */
	private static final ITEM[] show_format_precison = {ITEM.URL, ITEM.INCLUSIVE, ITEM.BLACK, ITEM.USER, ITEM.TIME, ITEM.NOTE};
	private static final ITEM[] show_format = {ITEM.URL};
	private String[] items;
	private boolean loop;
	private boolean inclusive;
	private boolean allow;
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
	
	public BlackListPrefix(String line) {
		loop = false;
		String[] splits = line.split("\t");
		items = new String[ITEM.MAX_LEN.ordinal()];
		// A line needs all seven fields; the inclusive and allow flags stay false on this path.
		if ( splits.length >= ITEM.MAX_LEN.ordinal() ) {
			for ( int i = 0; i < ITEM.MAX_LEN.ordinal(); i ++) {				
				if ( i == ITEM.URL.ordinal() ) {
					String prefix = splits[1];
					int pos1 = prefix.indexOf("://");
					// Without "://" the constructor returns with only NU stored and loop still
					// false.
					if (pos1 < 0) {
						return;
					}
					int pos2 = prefix.indexOf("/", pos1+3);
					if (pos2 < 0) {
						prefix += "/";
					}
					setItems(i, prefix);
				} else {
				setItems(i, splits[i]);
				}
			}
			loop = true;
		} else {
			loop = false;
		}
	}
	
	public BlackListPrefix(String key, String value) {
		items = new String[ITEM.MAX_LEN.ordinal()];
		setItems(ITEM.URL.ordinal(), key);
		String[] splits = value.split("\t");
		for ( int i = 0, j = 0; i < ITEM.MAX_LEN.ordinal() && j < splits.length; i ++) {
			if ( i == ITEM.URL.ordinal()) { continue; }
			setItems(i, splits[j++]);
		}
		// These use startsWith, so "0x" counts as allowed and "1x" as inclusive.
		this.allow = getItems(ITEM.BLACK.ordinal()).startsWith(ALLOWED);
		this.inclusive = getItems(ITEM.INCLUSIVE.ordinal()).startsWith(INCLUSIVE);
	}

	public boolean isInclusive() {
		return inclusive;
	}

	public boolean isAllow() {
		return allow;
	}
	
	public String showMatch() {
		StringBuffer sb = new StringBuffer();
		sb.append(inclusive).append("\t").append(allow);
		return sb.toString();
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
	
	public boolean isLoop() {
		return loop;
	}
	
	public String getUrl() {
		return getItems(ITEM.URL.ordinal());
	}
	
	/**
	 * The inverse of the key/value constructor: it joins all fields except URL with tabs.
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

	@Override
	public String getShowAll() {
		return showItem();
	}

	@Override
	public String getFormatOutput() {
		StringBuffer sb = new StringBuffer();
		sb.append("prefix");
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
