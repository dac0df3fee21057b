package com.evrovan.web.selector.urllib;

import com.evrovan.web.selector.urllib.selector.mapreduce.ProcessRecord;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;

/**
 * Helpers of the URL library: numbers to and from bytes (little-endian, least significant byte
 * first, the order its callers and the fetcher's frames read; not HBase's Bytes order), hex text of
 * bytes, and time stamps for logs and dumps.
 */
public class UrlLibrary {

	public static int toInt(byte[] b, int offset) {
		return (int) toNumber(b, offset, 4);
	}

	/** Writes v at offset; returns the number of bytes written. */
	public static int fromInt(byte[] b, int offset, int v) {
		return writeData(v, b, offset, 4);
	}

	public static short toShort(byte[] b, int offset) {
		return (short) toNumber(b, offset, 2);
	}

	public static int fromShort(byte[] b, int offset, short v) {
		return writeData(v, b, offset, 2);
	}

	public static long toLong(byte[] b, int offset) {
		return toNumber(b, offset, 8);
	}

	public static int fromLong(byte[] b, int offset, long v) {
		return writeData(v, b, offset, 8);
	}

	public static float toFloat(byte[] b, int offset) {
		return Float.intBitsToFloat(toInt(b, offset));
	}

	public static int fromFloat(byte[] b, int offset, float v) {
		return fromInt(b, offset, Float.floatToIntBits(v));
	}

	public static double toDouble(byte[] b, int offset) {
		return Double.longBitsToDouble(toLong(b, offset));
	}

	public static int fromDouble(byte[] b, int offset, double v) {
		return fromLong(b, offset, Double.doubleToLongBits(v));
	}

	/** Writes the low len bytes of v at offset, least significant first; returns len. */
	public static int writeData(long v, byte[] b, int offset, int len) {
		for (int i = 0; i < len; i++) {
			// The cast keeps the low 8 bits, and the unsigned shift then brings the next byte
			// down.
			b[offset + i] = (byte) v;
			v >>>= 8;
		}
		return len;
	}

	private static long toNumber(byte[] b, int offset, int len) {
		long v = 0;
		for (int i = len - 1; i >= 0; i--) {
			// Reads from the last byte back, so b[offset] ends up lowest: 01 00 00 00 reads as 1.
			v = v << 8 | (b[offset + i] & 0xff);
		}
		// sign of the narrower types
		int shift = 64 - 8 * len;
		// Shifting up and back copies the top bit of the bytes read: ff ff as a short gives -1,
		// not 65535.
		return v << shift >> shift;
	}

	/** Lowercase hex, two digits a byte. */
	public static String ToHexString(byte[] b) {
		return ByteArrayUtils.BytesToHexString(b, 0);
	}

	/**
	 * The bytes of a hex string such as ToHexString writes, two digits a byte. Both modes (0 for
	 * hex from outside, 1 for hex this library wrote) read the digits in order.
	 */
	public static byte[] HexStringToBytes(String hex, int mode) {
		return DocId256.hexToBytes(hex.trim());
	}

	/** The time now, "yyyy-MM-dd HH:mm:ss", for log lines. */
	public static String getCurTS() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** Seconds since 1970 as "yyyy-MM-dd HH:mm:ss" local time. */
	public static String sec2date(int sec) {
		// sec * 1000L is computed as a long. In int, 2,000,000,000 seconds would overflow.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(sec * 1000L));
	}

	/** Seconds since 1970 as the day "yyyyMMdd" local time. */
	public static String sec2day(int sec) {
		return new SimpleDateFormat("yyyyMMdd").format(new Date(sec * 1000L));
	}

	/** Whether the URL is a site's home page: nothing, or only "/", after the host. */
	public static boolean urlIsHomepage(String url) {
		UrlInfo ui = new UrlInfo(url);
		// Compares in bytes, since the host tail is a byte offset.
		int rest = url.getBytes().length - ui.getHostTail();
		if (rest == 0) {
			return true;
		}
		String tail = new String(url.getBytes(), ui.getHostTail(), rest);
		return tail.equals("/") || tail.matches(":\\d+/?");
	}

	/**
	 * Scans the url_lib rows of one site (the rows whose docid starts with the site's 16-byte id)
	 * and hands each url row to the reaction; rule and runtime rows, and rows that don't parse, are
	 * skipped.
	 */
	public static void ScanSiteSimple(String site, Configuration conf, IReAction reaction) throws IOException {
		// The rows of a site share the first 16 bytes of the docid of its home page URL, which is
		// the scan's row prefix.
		byte[] site_id = Arrays.copyOf(DocId256.url2docId("http://" + site + "/"), 16);
		HTable table = new HTable(conf, "url_lib");
		try {
			Scan scan = new Scan();
			scan.setRowPrefixFilter(site_id);
			ResultScanner rs = table.getScanner(scan);
			for (Result r : rs) {
				ProcessRecord procRecord = new ProcessRecord();
				// A negative result, or a row with no url record (rule and runtime rows), is
				// skipped.
				if (ProcessRecord.fromHBaseResult(r.getRow(), r, procRecord) < 0 || procRecord.getRecord() == null) {
					continue;
				}
				reaction.doSomething(procRecord);
			}
			rs.close();
		} finally {
			// The table is closed even when the scan or the reaction throws.
			table.close();
		}
	}
}
