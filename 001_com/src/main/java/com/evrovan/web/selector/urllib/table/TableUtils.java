package com.evrovan.web.selector.urllib.table;

/**
 * Row ranges of the URL library: its row keys are docids, MD5-based and so spread evenly over the
 * key space.
 */
public class TableUtils {

	/**
	 * Start and stop row of part "part" (0..total-1) of total equal ranges, by the first four bytes
	 * of the row key; the last part has no stop row.
	 */
	public static byte[][] GetScanStartEnd(int part, int total) {
		// Computed in long so that span * part cannot overflow an int for any part below total.
		long span = 1L << 32;
		// Part 1 of 4 starts at 2^32 * 1 / 4 = 0x40000000, the row bytes 40 00 00 00.
		byte[] start = toBytes(span * part / total);
		byte[] stop = part == total - 1 ? new byte[0] : toBytes(span * (part + 1) / total);
		return new byte[][] { start, stop };
	}

	private static byte[] toBytes(long v) {
		return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
	}
}
