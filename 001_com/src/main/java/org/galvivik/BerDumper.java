/*
 * Prints an indented outline of a BER stream to standard output, with one line per element giving
 * its tag name and length, and recurses into constructed elements. Primitive contents are read and
 * discarded in chunks, so large values need no buffer of their full size.
 */
package org.galvivik;

import java.io.IOException;
import java.io.InputStream;

public class BerDumper {

	private BerInputStream in;
	
	public BerDumper(InputStream in) {
		this.in = new BerInputStream(in);
	}
	
	/**
	 * Children print at indent + 1. An indefinite length prints as the negative value decodeLength
	 * returns.
	 */
	public void dump(int indent) throws IOException {
		for (int i = 0; i < indent; i++) {
			System.out.print(" ");
		}
		if (in.isNextConstructed()) {
			int tag = in.decodeTag();
			int len = in.decodeLength();
			System.out.println(Tags.toString(tag) + " " + len);
			// Indefinite form: children are dumped until end-of-content, whose two bytes are then
			// skipped.
			if (len < 0) {
				while  (!in.isNextEndOfContent()) {
					dump(indent + 1);
				}
				in.skip(2);
			} else {
				long limit = len + in.getReadBytes();
				while (in.getReadBytes() < limit) {
					dump(indent + 1);
				}
			}
		} else {
			dumpSimple();
		}
	}
	
	private void dumpSimple() throws IOException {
		int tag = in.decodeTag();
		int len = in.decodeLength();
		if (len < 0) {
			throw new DecodingException("Invalid length: " + len);
		}
		// A length of 0 gives an empty chunk and the loop never runs.
		byte[] chunk = new byte[Math.min(len, 1024)];
		int remaining = len;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			in.readFully(chunk, 0, n);
			remaining -= n;
		}
		System.out.println(Tags.toString(tag) + " " + len);
	}
}
