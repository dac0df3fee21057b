/*
 * Interns user and note strings into process-wide static tables and hands back a short encoded
 * index in their place. It also packs timestamps as encoded epoch milliseconds. Each kind keeps a
 * map from string to index and a list from index to string. set* appends unseen strings, and get*
 * decodes the index and reads the list. Encoding goes through ByteUtil: the value's bytes are
 * trimmed and turned into chars. None of this is synchronized.
 */
package com.evrovan.antispam.blacklist.util.online;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class StringCache {

	private static HashMap<String, Integer> user_map = new HashMap<String, Integer>();
	private static ArrayList<String> user_list = new ArrayList<String>();

	private static HashMap<String, Integer> note_map = new HashMap<String, Integer>();
	private static ArrayList<String> note_list = new ArrayList<String>();

	/**
	 * An index at or past the list size yields an empty string instead of an exception.
	 */
	public static String getUser(String idx_str) {
		int idx = decodeInt(idx_str);
		if (idx < user_list.size())
			return user_list.get(idx);
		else {
			return "";
		}
	}

	public static String info() {
		StringBuffer sb = new StringBuffer();
		sb.append("user_map.size=").append(user_map.size())
				.append(" user_list.size=").append(user_list.size())
				.append(" note_map.size=").append(note_map.size())
				.append(" note_list.size=").append(note_list.size());
		return sb.toString();
	}

	/**
	 * A repeated user returns its first index; a new one gets index list size, so
	 * list.get(map.get(u)) is u.
	 */
	public static String setUser(String user) {

		Integer idx = user_map.get(user);
		if (idx != null) {
			return encode(idx.intValue());
		}
		idx = user_list.size();
		user_map.put(user, idx);
		user_list.add(user);
		return encode(idx.intValue());
	}

	public static String getNote(String idx_str) {
		int idx = decodeInt(idx_str);
		if (idx < note_list.size())
			return note_list.get(idx);
		else {
			return "";
		}
	}

	/**
	 * Same interning as setUser, over the separate note tables.
	 */
	public static String setNote(String note) {
		Integer idx = note_map.get(note);
		if (idx != null) {
			return encode(idx.intValue());
		}
		idx = note_list.size();
		note_map.put(note, idx);
		note_list.add(note);
		return encode(idx.intValue());
	}

	// 这些是为了压缩空间的code
	public static String getTime(String time) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		long l = decodeLong(time);
		Date di = new Date(l);

		return f.format(di);
	}

	/**
	 * Input must match yyyy-MM-dd HH:mm:ss and is read in the default time zone.
	 */
	public static String setTime(String time) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d = null;
		try {
			d = f.parse(time);

		} catch (ParseException e) {
			e.printStackTrace();
		}

		long l = d.getTime();
		return encode(l);
	}

	public static String encode(long time) {

		byte[] bytes = ByteUtil.getBytes(time);
		byte[] trim_bytes = ByteUtil.trim2(bytes);
		char[] chars = ByteUtil.getChars(trim_bytes);
		return new String(chars);
	}

	public static long decodeLong(String encode) {
		int len = encode.length();
		char[] dst = new char[len];
		encode.getChars(0, len, dst, 0);
		byte[] newbyte = ByteUtil.getBytes(dst);
		return ByteUtil.getLong(newbyte);
	}

	public static int decodeInt(String encode) {
		int len = encode.length();
		char[] dst = new char[len];
		encode.getChars(0, len, dst, 0);
		byte[] newbyte = ByteUtil.getBytes(dst);
		return ByteUtil.getInt(newbyte);
	}

	public static String encode(int idx) {

		byte[] bytes = ByteUtil.getBytes(idx);
		byte[] trim_bytes = ByteUtil.trim2(bytes);
		char[] chars = ByteUtil.getChars(trim_bytes);
		return new String(chars);
	}

	public static void main(String[] argv) throws ParseException {
		String d1 = "nobody";
		String k = setUser(d1);
		String d2 = getUser(k);
		System.out.println(d2);
	}
}
