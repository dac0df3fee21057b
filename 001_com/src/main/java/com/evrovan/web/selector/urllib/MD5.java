package com.evrovan.web.selector.urllib;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * An MD5 digester that can be reused for many inputs; used for the signatures of DupDetor.
 */
public class MD5 {

	private final MessageDigest md;

	public MD5() {
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The 16-byte digest of len bytes of b from off. */
	public byte[] digest(byte[] b, int off, int len) {
		// All calls share one MessageDigest, so one MD5 must not be used by two threads at once.
		md.reset();
		md.update(b, off, len);
		// A new 16-byte array each call.
		return md.digest();
	}

	public byte[] digest(byte[] b) {
		return digest(b, 0, b.length);
	}
}
