/*
 * Represents one row of a domain table: it is built either from a URL, tag, info and user for
 * insertion, or read back from a JDBC ResultSet. keysForInsert and valuesForInsert produce a
 * column list and a quoted value list in the same order for an INSERT statement, leaving out id.
 * Equality and hashing use only the url, so records with the same url count as duplicates in sets
 * and maps.
 */
package com.evrovan.antispam.umis;

import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DomainRecord {
	public int id;
	public String url;
	public int tag_block;
	public int tag_reversible;
	public String reserve_id_str;
	public String extra_attr;
	public String user;
	public String sub_date;
	public String info;
	public boolean reserveHomePage = false;
	
	/**
	 * Supplies the defaults that the public constructor and fromResultSet then overwrite. id -1
	 * marks a record not read from the table, and tag_block -2 fails isCompleteForInsert until a
	 * positive tag is set.
	 */
	private DomainRecord(){
		id = -1;
		url = null;
		tag_block = -2;
		tag_reversible = 0;
		reserve_id_str = "";
		extra_attr = "\ufffd\ufffd\u0368";
		user = null;
		// Formats the current time as a long through Formatter date conversions, giving local time
		// such as "2000-01-31 13:05:09".
		sub_date = String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS", System.currentTimeMillis());
		info = null;
	}
	public DomainRecord(String url, int tag_block, String info, String user){
		this();
		this.url = url;
		this.tag_block = tag_block;
		this.info = info;
		this.user = user;
	}
	
	public DomainRecord(DomainRecord record){
		this.id = record.id;
		this.url = record.url;
		this.tag_block = record.tag_block;
		this.tag_reversible = record.tag_reversible;
		this.reserve_id_str = record.reserve_id_str;
		this.extra_attr = record.extra_attr;
		this.user = record.user;
		this.sub_date = record.sub_date;
		this.info = record.info;
	}
	
	/**
	 * Needs a positive tag_block, so both the default -2 and the 0 used in main are rejected.
	 */
	public boolean isCompleteForInsert(){
		boolean status = false;
		if(url!=null && tag_block>0 && info!=null && user!=null)
				status = true;
		return status;
	}
	
	public boolean isCompleteForDelete() {
		boolean status = false;
		if (url != null)
			status = true;
		return status;
	}
	
	/**
	 * The order here must match valuesForInsert one for one.
	 */
	public String keysForInsert(){
		StringBuilder buf = new StringBuilder();
		buf.append("url").append(", ");
		buf.append("tag_block").append(", ");
		buf.append("tag_reversible").append(", ");
		buf.append("reserve_id_str").append(", ");
		buf.append("extra_attr").append(", ");
		buf.append("user").append(", ");
		buf.append("sub_date").append(", ");
		buf.append("info");
		return buf.toString();
	}
	
	/**
	 * Every value is wrapped in single quotes, numbers included, and string fields first go
	 * through PrefixRecord.escapeValue.
	 */
	public String valuesForInsert(){
		StringBuilder buf = new StringBuilder();
		buf.append("'").append(PrefixRecord.escapeValue(url)).append("', ");
		buf.append("'").append(tag_block).append("', ");
		buf.append("'").append(tag_reversible).append("', ");
		buf.append("'").append(PrefixRecord.escapeValue(reserve_id_str)).append("', ");
		buf.append("'").append(PrefixRecord.escapeValue(extra_attr)).append("', ");
		buf.append("'").append(PrefixRecord.escapeValue(user)).append("', ");
		buf.append("'").append(PrefixRecord.escapeValue(sub_date)).append("', ");
		buf.append("'").append(PrefixRecord.escapeValue(info)).append("'"); 
		return buf.toString();
	}
	
	/**
	 * Reads columns by name. On any SQLException it prints the stack trace and returns null, so
	 * callers must check for null. reserveHomePage keeps its default false.
	 */
	public static DomainRecord fromResultSet(ResultSet rs) throws UnsupportedEncodingException{
		DomainRecord record = null;
		try{
			record = new DomainRecord();
			
			record.id = rs.getInt("id");
			record.url = rs.getString("url");
			record.tag_block = rs.getInt("tag_block");
			record.tag_reversible = rs.getInt("tag_reversible");
			
			record.reserve_id_str = rs.getString("reserve_id_str");
			record.extra_attr = rs.getString("extra_attr");
			record.user = rs.getString("user");
			record.sub_date = rs.getString("sub_date");
			record.info = rs.getString("info");
		}catch(SQLException e){
			e.printStackTrace();
			record = null;
		}
		return record;
	}
	public String toString(){
		StringBuilder builder = new StringBuilder();
		builder.append("UmisDomainRecord [id=").append(id)
		.append(", url=").append(url)
		.append(", tag_block=").append(tag_block)
		.append(", tag_reversible=").append(tag_reversible)
		.append(", reserve_id_str=").append(reserve_id_str)
		.append(", extra_attr=").append(extra_attr)
		.append(", user=").append(user)
		.append(", sub_date=").append(sub_date)
		.append(", info=").append(info)
		.append("]");
		
		return builder.toString();
	}
	
	/**
	 * Uses only url, matching equals: a null url hashes to 31 * 1 + 0 = 31.
	 */
	@Override
	public int hashCode(){
		final int prime = 31;
		int result = 1;
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj){
		if(this == obj)
			return true;
		if(obj == null)
			return false;
		if(getClass()!= obj.getClass())
			return false;
		DomainRecord other = (DomainRecord)obj;
		if(url == null){
			if(other.url!=null)
				return false;
		}else if(!url.equals(other.url))
			return false;
		return true;
	}
	
	/**
	 * Prints a record built with empty strings and tag 0, showing the default id, tag_reversible,
	 * extra_attr and the current sub_date.
	 */
	public static void main(String[] args){
		DomainRecord r = new DomainRecord("", 0, "", "");
		System.out.println(r);
	}
}
