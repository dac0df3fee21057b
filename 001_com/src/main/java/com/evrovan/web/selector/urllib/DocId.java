package com.evrovan.web.selector.urllib;

import java.util.Arrays;

/**
 * A docid as an object, for partitioners and page stores: it holds the 256-bit docid of DocId256
 * (site id = domain and host signatures, then the url id) and gives its text forms and the
 * partition ("circle") of the doc, of its site, or of its site scattered over a few partitions.
 * The static url2docId gives the older 128-bit docid of table web_url_lib: 6 bytes of the domain
 * signature, 5 of the host signature, 5 of the url id, so the rows of a domain share the first 6
 * bytes and those of a site the first 11 (the tools scan a site or domain by that prefix).
 */
public class DocId {

	/**
	 * All zero until a docid, site id or url id is set.
	 */
	private byte[] docid = DocId256.newOne();

	public DocId() {
	}

	/** The docid of a URL or host, or the docid given in text form ("16-16-32" hex). */
	public DocId(String urlOrDocId) {
		if (DocId256.isDocId(urlOrDocId)) {
			setDocId(urlOrDocId);
		} else {
			// Text that is not a docid is hashed as a url or host.
			System.arraycopy(DocId256.url2docId(urlOrDocId), 0, docid, 0, 32);
		}
	}

	/**
	 * The docid in text form that starts at offset of the string; a text that is no docid gives
	 * null bytes (getDocIdBytes), which the callers count and skip.
	 */
	public DocId(String docid, int offset) {
		// From offset on the text must be a whole docid; anything after it makes it none.
		if (DocId256.isDocId(docid.substring(offset))) {
			setDocId(docid.substring(offset));
		} else {
			// With docid null, every getter but getDocIdBytes, and every cycle method, throws
			// NullPointerException.
			this.docid = null;
		}
	}

	/** The 16-byte docid of a URL. */
	public static byte[] url2docId(String url) {
		byte[] d256 = DocId256.url2docId(url);
		byte[] d128 = new byte[16];
		// Bytes 0..5 of the domain signature, 8..12 of the host signature and 16..20 of the url
		// id; the rest is dropped.
		System.arraycopy(d256, 0, d128, 0, 6);
		System.arraycopy(d256, 8, d128, 6, 5);
		System.arraycopy(d256, 16, d128, 11, 5);
		return d128;
	}

	public static String bytesToDocid(byte[] docid) {
		return DocId256.bytesToDocid(docid);
	}

	/** Sets the docid from its text form, "16-16-32" hex digits. */
	public void setDocId(String s) {
		// Checks first, so a bad text leaves the docid as it was.
		if (!DocId256.isDocId(s)) {
			throw new IllegalArgumentException("not a docid: " + s);
		}
		System.arraycopy(DocId256.docidToBytes(s), 0, docid, 0, 32);
	}

	/** Sets the site id (domain and host signatures) from its text form, "16-16" hex digits. */
	public void setSiteId(String s) {
		// 33 is 16 digits, the dash and 16 more; docidToBytes throws on anything not hex.
		if (s.length() != 33 || s.charAt(16) != '-') {
			throw new IllegalArgumentException("not a site id: " + s);
		}
		// Only bytes 0..15 change; the url id stays.
		System.arraycopy(DocId256.docidToBytes(s), 0, docid, 0, 16);
	}

	/** Sets the url id from its 32 hex digits. */
	public void setUrlId(String s) {
		byte[] b = DocId256.urlidToBytes(s);
		// 32 hex digits give 16 bytes; an odd count already throws in urlidToBytes.
		if (b.length != 16) {
			throw new IllegalArgumentException("not a url id: " + s);
		}
		System.arraycopy(b, 0, docid, 16, 16);
	}

	/** Sets the url id from its 32 hex digits written with the bytes in reverse order. */
	public void setReverseUrId(String s) {
		setUrlId(s);
		// Swaps the 16 url id bytes end for end; e.g. 00 01 .. 0f becomes 0f .. 01 00.
		for (int i = 0; i < 8; i++) {
			byte t = docid[16 + i];
			docid[16 + i] = docid[31 - i];
			docid[31 - i] = t;
		}
	}

	/** Sets the docid, from its text form, that getCircleNumberByScatterDocIdBySiteId places. */
	public void setScatterDocIdBySiteId(String s) {
		setDocId(s);
	}

	public String getDocId() {
		return DocId256.bytesToDocid(docid);
	}

	public byte[] getDocIdBytes() {
		// A copy, so callers cannot change this docid; null stays null.
		return docid == null ? null : docid.clone();
	}

	/** The site id in text form, "16-16" hex digits: the domain and host signatures. */
	public String getHostId() {
		return DocId256.bytesToDocid(Arrays.copyOf(docid, 16));
	}

	/** Partition 0..number-1 of the doc, by its url id. */
	public int getCircleNumberByDocId(int number) {
		return DocId256.getDocIdCycleByNumber(docid, number);
	}

	/** Partition 0..number-1 of the doc's site, by its host signature. */
	public int getCircleNumberBySiteId(int number) {
		// Offset 8 is the host signature, so every doc of a host gets the same partition.
		return DocId256.cycle(docid, 8, number);
	}

	/**
	 * Partition of the doc when each site is spread over scatterLevel neighbouring partitions: the
	 * site's partition plus the doc's cycle among scatterLevel, wrapped at number.
	 */
	public int getCircleNumberByScatterDocIdBySiteId(int number, int scatterLevel) {
		int site = getCircleNumberBySiteId(number);
		// e.g. number 100, site partition 98 and scatter 3 give 1, wrapped past the end.
		int scatter = DocId256.getDocIdCycleByNumber(docid, scatterLevel);
		return (site + scatter) % number;
	}
}
