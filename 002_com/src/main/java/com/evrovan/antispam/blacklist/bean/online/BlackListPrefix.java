/*
 * Parses a URL-prefix blacklist entry, carrying an inclusive flag and an allow flag, from either a
 * tab-separated line or a key/value pair. The line constructor requires a scheme in the URL and
 * completes a bare site with a trailing slash. mapValue packs the fields other than URL, so the
 * key/value constructor can rebuild the entry and derive both flags from them.
 */
package com.evrovan.antispam.blacklist.bean.online;

public class BlackListPrefix extends BlackListBean {
	private enum ITEM {
		NU, URL, INCLUSIVE, BLACK, MAX_LEN
	}

	/**
	 * URL, INCLUSIVE and BLACK, printed tab-joined by getFormatPrecisionOutput.
	 */
	private final static ITEM[] show_format_precison = { ITEM.URL,
			ITEM.INCLUSIVE, ITEM.BLACK };
	private final static ITEM[] show_format = { ITEM.URL };
	private String[] items;
	/**
	 * Stays false unless the line had at least four fields and its URL contained "://".
	 */
	private boolean loop = false;
	private boolean inclusive;
	private boolean allow;

	private void setItems(int i, String value) {
		items[i] = value;
	}

	private String getItems(int i) {
		return items[i];
	}

	/**
	 * Needs at least four tab-separated fields, and extra fields are ignored. On the early return
	 * below, loop stays false and the slots after NU stay null.
	 */
	public BlackListPrefix(String line) {
		loop = false;
		String[] splits = line.split("\t");
		items = new String[ITEM.MAX_LEN.ordinal()];
		if (splits.length >= ITEM.MAX_LEN.ordinal()) {
			for (int i = 0; i < ITEM.MAX_LEN.ordinal(); i++) {
				if (i == ITEM.URL.ordinal()) {
					// 不含 "://" 的数据视为无效；只有站点部分的补上结尾的 "/"
					String prefix = splits[1];
					int pos1 = prefix.indexOf("://");
					if (pos1 < 0)
						return;
					int pos2 = prefix.indexOf("/", pos1 + 3);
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

	/**
	 * Fills NU, INCLUSIVE and BLACK in order from value, keeping trailing empty fields; value
	 * needs all three before the flags are read. The flags use prefix matches, so "ALLOWED_X"
	 * still counts as allowed.
	 */
	public BlackListPrefix(String key, String value) {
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

		allow = getItems(ITEM.BLACK.ordinal()).startsWith(ALLOWED);
		inclusive = getItems(ITEM.INCLUSIVE.ordinal()).startsWith(INCLUSIVE);
	}

	public boolean isInclusive() {
		return inclusive;
	}

	public boolean isAllow() {
		return allow;
	}

	/**
	 * Gives inclusive, then allow, joined by a tab, e.g. "true\tfalse".
	 */
	public String showMatch() {
		StringBuffer sb = new StringBuffer();
		sb.append(inclusive).append("\t").append(allow);
		return sb.toString();
	}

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

	public boolean isLoop() {
		return loop;
	}

	public String getUrl() {
		return getItems(ITEM.URL.ordinal());
	}

	/**
	 * Joins NU, INCLUSIVE and BLACK with tabs, which is the form the key/value constructor reads
	 * back.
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

	@Override
	public String getShowAll() {
		return showItem();
	}

	@Override
	public String getFormatOutput() {
		StringBuffer sb = new StringBuffer();
		sb.append("prefix");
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
