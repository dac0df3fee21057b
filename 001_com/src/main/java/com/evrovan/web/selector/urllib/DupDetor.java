package com.evrovan.web.selector.urllib;

import java.util.ArrayList;
import java.util.List;

/**
 * Bit positions for duplicate detection over bit vectors, as in a Bloom filter: a key sets count
 * bits, one in each of count vectors of 2^order bits, and was seen before when all of them are
 * set.
 */
public class DupDetor {

	/**
	 * count positions of the key, each in 0..2^order-1 (order at most 63): position i is the first
	 * 8 bytes of the MD5 of the byte i followed by the key, as a number (UrlLibrary.toLong, least
	 * significant byte first), cut to order bits.
	 */
	public static List<Long> Get(MD5 md5, byte[] key, int order, int count) {
		List<Long> list = new ArrayList<Long>(count);
		// data[0] holds the index and the rest the key, so each position comes from its own
		// digest.
		byte[] data = new byte[key.length + 1];
		System.arraycopy(key, 0, data, 1, key.length);
		// order 63 gives 63 one bits; order 64 shifts by 0, giving mask 0.
		long mask = (1L << order) - 1;
		for (int i = 0; i < count; i++) {
			// (byte) i repeats after 256, so a count above 256 repeats positions.
			data[0] = (byte) i;
			list.add(UrlLibrary.toLong(md5.digest(data), 0) & mask);
		}
		return list;
	}

	/** Sets bit number bit of the vector; bit 0 is the lowest bit of byte 0. */
	public static void SetBit(byte[] vec, long bit) {
		// bit >>> 3 picks the byte and bit & 7 the bit in it; e.g. bit 10 sets 0x04 of byte 1.
		vec[(int) (bit >>> 3)] |= (byte) (1 << (bit & 7));
	}
}
