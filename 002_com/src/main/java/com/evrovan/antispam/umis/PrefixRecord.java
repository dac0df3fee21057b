/*
 * Holds one URL-prefix row with block, self-include and reversible tags, and turns it into the
 * column and value lists of an SQL INSERT, or builds it from a JDBC result row. Records come from
 * parameters, from another record or a DomainRecord, or from fromResultSet. isCompleteForInsert
 * and isCompleteForDelete tell a caller which statement the record has enough data for. Equality
 * and hash use only url, so two records with the same url match in sets and maps whatever their
 * other fields hold.
 */
package com.evrovan.antispam.umis;

import java.sql.ResultSet;
import java.sql.SQLException;

public class PrefixRecord {

	public int id;
	public String url;
	public int tag_block;
	public int tag_selfinclude;
	public int tag_reversible;
	public String reserve_id_str;
	public String extra_attr;
	public String user;
	public String sub_date;
	public String info;

	/**
	 * Sets the defaults: a tag of -1 marks it unset, and sub_date is the current local time
	 * formatted as year-month-day hour:minute:second.
	 */
	private PrefixRecord() {
		url = null;
		tag_block = -1;
		tag_selfinclude = -1;
		tag_reversible = -1;
		reserve_id_str = "";
		extra_attr = "\ufffd\ufffd\u0368";
		user = null;
		sub_date = String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS", System.currentTimeMillis());
		info = null;
	}

	public PrefixRecord(String url, int tag_block, int tag_selfinclude, String info, String user)
	{
		this();
		this.url = url;
		this.tag_block = tag_block;
		this.tag_selfinclude = tag_selfinclude;
		this.info = info;
		this.user = user;
	}
	
	/**
	 * Copies only the descriptive fields; this() is not called, so url stays null and id and all
	 * tags stay 0.
	 */
	public PrefixRecord(DomainRecord record)
	{
		reserve_id_str = record.reserve_id_str;
		extra_attr = record.extra_attr;
		user = record.user;
		sub_date = record.sub_date;
		info = record.info;
	}
	
	
	public PrefixRecord(PrefixRecord record)
	{
		id = record.id;
		url = record.url;
		tag_block = record.tag_block;
		tag_selfinclude = record.tag_selfinclude;
		reserve_id_str = record.reserve_id_str;
		extra_attr = record.extra_attr;
		user = record.user;
		sub_date = record.sub_date;
		info = record.info;
	}
	
	/**
	 * tag_block must be positive, so the -1 default fails this check; tag_selfinclude is not
	 * checked.
	 */
	public boolean isCompleteForInsert() {
		return (url != null && tag_block > 0 && info != null && user != null);
	}
	
	public boolean isCompleteForDelete() {
		return (url != null);
	}
	
	public String keysForInsert() {
		StringBuilder buf = new StringBuilder();
		buf.append("url").append(", ");
		buf.append("tag_block").append(", ");
		buf.append("tag_selfinclude").append(", ");
		buf.append("tag_reversible").append(", ");
		buf.append("reserve_id_str").append(", ");
		buf.append("extra_attr").append(", ");
		buf.append("user").append(", ");
		buf.append("sub_date").append(", ");
		buf.append("info");
		return buf.toString();
	}
	
	/**
	 * String.valueOf turns null into the text null. Backslashes are doubled before quotes are
	 * escaped, so the backslash added before a quote is not doubled again; for example, a'b
	 * becomes a\'b.
	 */
	static String escapeValue(String value) {
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
	}
	
	/**
	 * Values follow the column order of keysForInsert, and the numeric tags are written inside
	 * quotes too.
	 */
	public String valuesForInsert() {
		StringBuilder buf = new StringBuilder();
		buf.append("'").append(escapeValue(url)).append("', ");
		buf.append("'").append(tag_block).append("', ");
		buf.append("'").append(tag_selfinclude).append("', ");
		buf.append("'").append(tag_reversible).append("', ");
		buf.append("'").append(escapeValue(reserve_id_str)).append("', ");
		buf.append("'").append(escapeValue(extra_attr)).append("', ");
		buf.append("'").append(escapeValue(user)).append("', ");
		buf.append("'").append(escapeValue(sub_date)).append("', ");
		buf.append("'").append(escapeValue(info)).append("'");
		return buf.toString();
	}
	
	
	/**
	 * Starts from the private defaults and overwrites every column. On an SQLException the stack
	 * trace is printed and null is returned, so callers must check for null.
	 */
	public static PrefixRecord fromResultSet(ResultSet rs) {
		PrefixRecord record;
		try {
			record = new PrefixRecord();
			record.id = rs.getInt("id");
			record.url = rs.getString("url");
			record.tag_block = rs.getInt("tag_block");
			record.tag_selfinclude = rs.getInt("tag_selfinclude");
			record.tag_reversible = rs.getInt("tag_reversible");
			record.reserve_id_str = rs.getString("reserve_id_str");
			record.extra_attr = rs.getString("extra_attr");
			record.user = rs.getString("user");
			record.sub_date = rs.getString("sub_date");
			record.info = rs.getString("info");
			return record;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("UmisPrefixRecord [id=").append(id)
				.append(", url=").append(url)
				.append(", tag_block=").append(tag_block)
				.append(", tag_selfinclue=").append(tag_selfinclude)
				.append(", reserve_id_str=").append(reserve_id_str)
				.append(", extra_attr=").append(extra_attr)
				.append(", user=").append(user)
				.append(", sub_date=").append(sub_date)
				.append(", info=").append(info)
				.append("]");
		return builder.toString();
	}

	/**
	 * Hashes only url, to agree with equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PrefixRecord other = (PrefixRecord) obj;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		return true;
	}
}
