/*
 * Holds one row of a white-list table, built either from submitted values or from a JDBC result
 * row.
 */
package com.evrovan.antispam.umis;

import java.sql.ResultSet;
import java.sql.SQLException;

public class WhiteRecord {
	public int id = -1;
	public String url = null;
	public String type = "1";
	public String ip = null;
	public String user = null;
	/**
	 * Defaults the submit time to the creation moment, formatted as year-month-day
	 * hour:minute:second.
	 */
	public String sub_date = String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS",
			System.currentTimeMillis());
	public String info = null;
	
	private WhiteRecord() {}
	
	public WhiteRecord(String t_url, String t_user, String t_info, String t_ip) {
		this();
		url = t_url;
		user = t_user;
		ip = t_ip;
		info = t_info;
	}
	
	public boolean isAdWhite() {
		if (info == null)
			return false;
		// Any info text containing ad_white marks the record as an ad white entry.
		return info.contains("ad_white");
	}
	
	/**
	 * Reads columns by name from the current row; on an SQLException the trace is printed and null
	 * is returned.
	 */
	public static WhiteRecord fromResultSet(ResultSet rs) {
		try {
			WhiteRecord record = new WhiteRecord();
			record.id = rs.getInt("id");
			record.url = rs.getString("url");
			record.type = rs.getString("type");
			record.ip = rs.getString("ip");
			record.user = rs.getString("user");
			record.sub_date = rs.getString("sub_date");
			record.info = rs.getString("info");
			return record;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public static void main(String[] args) {
		WhiteRecord r = new WhiteRecord();
		System.out.println(r);
	}

}
