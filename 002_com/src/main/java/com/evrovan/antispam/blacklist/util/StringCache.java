/*
 * Interns user and note strings in static lists and returns a short string token standing for each
 * one's list index; the same encoding also turns "yyyy-MM-dd HH:mm:ss" times into tokens for their
 * epoch milliseconds. Each encoder passes a number through ByteUtil.getBytes, trim2 and getChars,
 * and each decoder rebuilds bytes from the token's chars and reads an int or a long from them. All
 * state is static, so every caller in the JVM shares one set of tables.
 */
package com.evrovan.antispam.blacklist.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class StringCache {
	/**
	 * user_map and user_list move together: a new user is appended to the list and the map records
	 * that position, so user_list.get(user_map.get(s)) is s.
	 */
	private static HashMap<String, Integer> user_map  = new HashMap<String, Integer>();
	private static ArrayList<String>        user_list = new ArrayList<String>();
	
	private static HashMap<String, Integer> note_map  = new HashMap<String, Integer>();
	private static ArrayList<String>        note_list = new ArrayList<String>();
	
	public static String getUser(String idx_str){
		int idx = decodeInt(idx_str);
		
		// Only the upper bound is checked; an index at or past the list size gives "".
		if (idx < user_list.size()) 
			return user_list.get(idx);
		
		return "";
	}
	
	public static String info(){
		StringBuffer sb = new StringBuffer();
		sb.append("user_map.size=").append(user_map.size())
		  .append(" user_list.size=").append(user_list.size())
		  .append(" note_map.size=").append(note_map.size())
		  .append(" note_list.size=").append(note_list.size())
		  ;
		return sb.toString();
	}
	
	public static String setUser(String user){
		Integer idx = null;
		idx = user_map.get(user);
		// A repeated string returns its existing token, so each distinct user is stored once.
		if (idx != null) 
			return encode(idx.intValue());
		
		// The new index is the current list size, so the first user gets 0 and the second gets 1.
		idx = user_list.size();
		user_map.put(user, idx);
		user_list.add(user);
				
		return encode(idx.intValue());
	}
	
	
	public static String getNote(String idx_str){
		int idx = decodeInt(idx_str);
		
		if (idx < note_list.size()) 
			return note_list.get(idx);
		
		return "";
	}
	
	public static String setNote(String note){
		Integer idx = null;
		idx = note_map.get(note);
		if (idx != null) 
			return encode(idx.intValue());
		
		idx = note_list.size();
		note_map.put(note, idx);
		note_list.add(note);
				
		return encode(idx.intValue());
	}
	
	public static String getTime(String time){
		// Formatting uses the JVM's default time zone, as setTime's parsing does, so a round trip
		// gives back the same text.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long l = decodeLong(time);  
        Date di = new Date(l);  
        return f.format(di);
	}
	
	public static String setTime(String time){
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    Date d = null;
		try {
			d = f.parse(time);
		} catch (ParseException e) {
			// When parsing fails, the stack trace is printed and d stays null, so d.getTime()
			// below throws a NullPointerException.
			e.printStackTrace();
		}  
		
        long l = d.getTime();    
        return encode(l); 
	}
	
	/**
	 * Tokens from this long overload must be read back with decodeLong, and tokens from the int
	 * overload with decodeInt.
	 */
	public static String encode(long time){
		byte[] bytes = ByteUtil.getBytes(time);
		byte[] trim_bytes = ByteUtil.trim2(bytes);
		char[] chars = ByteUtil.getChars(trim_bytes);
		return new String(chars);
	}
	
	public static long decodeLong(String encode){
		int len = encode.length();
		char[] dst = new char[len];
		encode.getChars(0, len, dst, 0);
		byte[] newbyte = ByteUtil.getBytes(dst);
		return ByteUtil.getLong(newbyte);
	}
	
	public static int decodeInt(String encode){
		int len = encode.length();
		char[] dst = new char[len];
		encode.getChars(0, len, dst, 0);
		byte[] newbyte = ByteUtil.getBytes(dst);
		return ByteUtil.getInt(newbyte);
	}
	
	public static String encode(int idx){
		byte[] bytes = ByteUtil.getBytes(idx);
		byte[] trim_bytes = ByteUtil.trim2(bytes);
		char[] chars = ByteUtil.getChars(trim_bytes);
		return new String(chars);
	}
	
	/**
	 * Demonstrates a round trip: setUser returns a token and getUser turns it back into "nobody".
	 */
	public static void main(String[] argv) throws ParseException{
		String d1 = "nobody";
		String k = setUser(d1);
		
		String d2 = getUser(k);
		System.out.println(d2);
	}
}
