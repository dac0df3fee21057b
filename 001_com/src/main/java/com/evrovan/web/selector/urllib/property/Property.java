package com.evrovan.web.selector.urllib.property;

import java.io.DataInput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the versioned property records of the URL library. Every record starts with its version
 * byte; each version (the *PropertyV* classes) writes its own fields after the part its parent
 * writes, and reads them back in the same order.
 */
public abstract class Property {

	/**
	 * Names of fetch failure groups and codes for the decoded dumps; a value not in them prints as
	 * null.
	 */
	public static final Map<Byte, String> failure_reason_groups = new HashMap<Byte, String>();
	public static final Map<Short, String> failure_reason_codes = new HashMap<Short, String>();

	public byte version;

	int fromBytes(byte[] b, int offset) {
		// Returns the offset after the version byte, so a version's own fields are read from
		// there.
		this.version = b[offset];
		return offset + 1;
	}

	public int toBytes(byte[] b, int offset) {
		b[offset] = this.version;
		return offset + 1;
	}

	public int getToBytesLength() {
		// Covers only the version byte; each version adds the sizes of its fields.
		return 1;
	}

	public byte[] toBytes() {
		byte[] b = new byte[getToBytesLength()];
		toBytes(b, 0);
		return b;
	}

	public abstract String toHtmlTable();

	/** Fills p, made for the version byte just read, from the rest of its fixed-size record. */
	static <P extends Property> P readRest(DataInput in, byte version, P p) throws IOException {
		if (p == null) {
			throw new IOException("Unknown property version: " + version);
		}
		byte[] b = new byte[p.getToBytesLength()];
		// The caller has already read the version byte, so it is put back at b[0] and only the
		// rest of the fixed size is read.
		b[0] = version;
		in.readFully(b, 1, b.length - 1);
		p.fromBytes(b, 0);
		return p;
	}

	static <P extends Property> P read(byte[] b, P p) {
		// A null p, from an unknown version, comes back as null with b left unread.
		if (p != null) {
			p.fromBytes(b, 0);
		}
		return p;
	}
}
