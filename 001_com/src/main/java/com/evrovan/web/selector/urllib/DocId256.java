package com.evrovan.web.selector.urllib;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

/**
 * The 256-bit docid of a URL, the row key of the URL library: 8 bytes of the MD5 of the domain,
 * 8 bytes of the MD5 of the host, then the 16-byte MD5 of the URL (the url id). Its text form is
 * lowercase hex, "domain-host-url": 16, 16 and 32 digits. The first 16 bytes are the site id.
 * Cycles (partition numbers) are taken from the url id, so a site's pages spread over all of them.
 */
public class DocId256 {

	public static final int LENGTH = 32;

	/**
	 * Either case of hex passes; bytesToDocid writes lowercase, and getUrlId lowercases.
	 */
	private static final Pattern DOCID = Pattern.compile("^[0-9a-fA-F]{16}-[0-9a-fA-F]{16}-[0-9a-fA-F]{32}$");

	/**
	 * A MessageDigest must not be shared by threads, so each thread gets its own.
	 */
	private static final ThreadLocal<MessageDigest> MD = new ThreadLocal<MessageDigest>() {
		@Override
		protected MessageDigest initialValue() {
			try {
				return MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				// Every Java platform must provide MD5, so this is not expected to happen.
				throw new IllegalStateException(e);
			}
		}
	};

	public static byte[] newOne() {
		return new byte[LENGTH];
	}

	/** Fills docid (at least 32 bytes) with the docid of url. */
	public static void Url2DocId(String url, MessageDigest md, byte[] docid) {
		UrlInfo ui = new UrlInfo(url);
		try {
			// By the layout, bytes 0..7 take the domain signature and 8..15 the host's.
			ui.getDomainSign(md, docid, 0, 16);
			ui.getHostSign(md, docid, 8, 16);
			// md may hold state from the signatures; reset so the url id is the MD5 of the url
			// alone.
			md.reset();
			// getBytes uses the platform default charset, so the ids of non-ASCII urls depend on
			// it.
			md.update(url.getBytes());
			md.digest(docid, 16, 16);
		} catch (DigestException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static byte[] url2docId(String url, MessageDigest md) {
		byte[] docid = newOne();
		Url2DocId(url, md, docid);
		return docid;
	}

	public static byte[] url2docId(String url) {
		return url2docId(url, MD.get());
	}

	/**
	 * Text form of a docid: hex of bytes 0..7, "-", hex of bytes 8..15, and for a longer id "-"
	 * and the hex of the rest. So a 128-bit docid prints as "16-16" and a 256-bit one as "16-16-32".
	 */
	public static String bytesToDocid(byte[] docid) {
		StringBuilder sb = new StringBuilder(docid.length * 2 + 2);
		for (int i = 0; i < docid.length; i++) {
			// e.g. 16 bytes give "16-16" digits, 32 bytes "16-16-32".
			if (i == 8 || i == 16) {
				sb.append('-');
			}
			// A negative byte prints as its unsigned value, e.g. -1 as ff.
			sb.append(String.format("%02x", docid[i]));
		}
		return sb.toString();
	}

	/** The bytes of a docid in text form; the dashes are skipped. */
	public static byte[] docidToBytes(String docid) {
		return hexToBytes(docid.replace("-", ""));
	}

	static byte[] hexToBytes(String hex) {
		// An odd count throws, so "abc" is rejected rather than read as one byte.
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("odd number of hex digits: " + hex);
		}
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			// Character.digit gives -1 for a character that is not hex; either case passes.
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("not hex: " + hex);
			}
			b[i] = (byte) (hi << 4 | lo);
		}
		return b;
	}

	static boolean isDocId(String s) {
		return DOCID.matcher(s).matches();
	}

	/** The 16-byte url id of a docid. */
	public static byte[] getUrlId(byte[] docid) {
		byte[] urlid = new byte[16];
		System.arraycopy(docid, 16, urlid, 0, 16);
		return urlid;
	}

	/** The url id (32 hex digits) of the docid that starts the line, or null if none does. */
	public static String getUrlId(String line) {
		int tab = line.indexOf('\t');
		String docid = (tab < 0 ? line : line.substring(0, tab)).trim();
		if (!isDocId(docid)) {
			return null;
		}
		// 34 is 16 digits, a dash, 16 digits and a dash: the url id starts there.
		return docid.substring(34).toLowerCase();
	}

	public static byte[] urlidToBytes(String urlid) {
		return hexToBytes(urlid);
	}

	/** Cycle in 0..number-1 of a url id: its first 8 bytes as an unsigned number, modulo number. */
	public static int getUrlIdCycleByNumber(byte[] urlid, int number) {
		return cycle(urlid, 0, number);
	}

	/** Cycle in 0..number-1 of a docid, by its url id. */
	public static int getDocIdCycleByNumber(byte[] docid, int number) {
		return cycle(docid, 16, number);
	}

	static int cycle(byte[] b, int off, int number) {
		long v = 0;
		for (int i = off; i < off + 8; i++) {
			// Eight bytes from off, most significant first, as one 64-bit number.
			v = v << 8 | (b[i] & 0xff);
		}
		// Unsigned remainder keeps the cycle in 0..number-1 when the top bit is set; e.g. all ff
		// mod 10 is 5. number 0 throws ArithmeticException.
		return (int) Long.remainderUnsigned(v, number);
	}
}
