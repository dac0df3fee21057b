package com.evrovan.web.selector.urllib;

import java.security.DigestException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Where the host and the domain (the registered name, such as sohu.com for news.sohu.com or
 * sina.com.cn for www.sina.com.cn) stand in a URL. The head/tail offsets index the bytes of
 * url.getBytes(); the tail is exclusive. A URL without "scheme://" is read as starting with its
 * host. An IPv4 host is its own domain.
 */
public class UrlInfo {

	/** Second-level labels under a two-letter country code that are not a registered name. */
	private static final Set<String> GENERIC_SECOND_LEVEL = new HashSet<String>(Arrays.asList(
			"com", "net", "org", "gov", "edu", "ac", "co", "mil", "info", "biz", "name"));

	public String url;
	private final byte[] bytes;
	private int hostHead;
	private int hostTail;
	private int domainHead;
	private int domainTail;

	public UrlInfo(String url) {
		this.url = url;
		this.bytes = url.getBytes();
		int scheme = url.indexOf("://");
		int slash = url.indexOf('/');
		hostHead = (scheme > 0 && (slash < 0 || slash > scheme)) ? url.substring(0, scheme).getBytes().length + 3 : 0;
		hostTail = hostHead;
		// The host ends at the first '/', ':', '?' or '#', so a port is left out: "a.com:80/"
		// gives host "a.com".
		while (hostTail < bytes.length) {
			byte c = bytes[hostTail];
			if (c == '/' || c == ':' || c == '?' || c == '#') {
				break;
			}
			hostTail++;
		}
		findDomain();
	}

	private void findDomain() {
		domainHead = hostHead;
		domainTail = hostTail;
		String host = new String(bytes, hostHead, hostTail - hostHead);
		// A dotted IPv4 host is its own domain, so no labels are stripped from it.
		if (host.matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) {
			return;
		}
		int end = hostTail;
		// A trailing root dot is dropped from the domain but stays in the host.
		if (end > hostHead && bytes[end - 1] == '.') {
			end--;
		}
		domainTail = end;
		// the dots of the host, from the right
		int last = lastDot(hostHead, end);
		if (last < 0) {
			return;
		}
		int second = lastDot(hostHead, last);
		if (second < 0) {
			return;
		}
		String top = new String(bytes, last + 1, end - last - 1);
		String mid = new String(bytes, second + 1, last - second - 1).toLowerCase();
		int head = second + 1;
		if (top.length() == 2 && GENERIC_SECOND_LEVEL.contains(mid)) {
			int third = lastDot(hostHead, second);
			head = third + 1;
			// With no third dot, the whole host (for example sina.com.cn) is the domain.
			if (third < 0) {
				head = hostHead;
			}
		}
		domainHead = head;
	}

	private int lastDot(int from, int to) {
		for (int i = to - 1; i >= from; i--) {
			if (bytes[i] == '.') {
				return i;
			}
		}
		return -1;
	}

	public int getHostHead() {
		return hostHead;
	}

	public int getHostTail() {
		return hostTail;
	}

	public int getDomainHead() {
		return domainHead;
	}

	public int getDomainTail() {
		return domainTail;
	}

	public String getHost() {
		return new String(bytes, hostHead, hostTail - hostHead);
	}

	public String getDomain() {
		return new String(bytes, domainHead, domainTail - domainHead);
	}

	/**
	 * Writes the MD5 of the domain's bytes into buf at off; len is the room given there, at least
	 * the 16 bytes of the digest.
	 */
	public void getDomainSign(MessageDigest md, byte[] buf, int off, int len) throws DigestException {
		// Reset first so that bytes left in md by an earlier use don't enter the digest. digest
		// throws DigestException when len is below the digest's length.
		md.reset();
		md.update(bytes, domainHead, domainTail - domainHead);
		md.digest(buf, off, len);
	}

	/** As getDomainSign, over the host. */
	public void getHostSign(MessageDigest md, byte[] buf, int off, int len) throws DigestException {
		md.reset();
		md.update(bytes, hostHead, hostTail - hostHead);
		md.digest(buf, off, len);
	}
}
