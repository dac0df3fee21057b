package com.evrovan.antispam.mapreduce.fileformat;

import com.evrovan.antispam.page.Page;
import com.evrovan.web.selector.offsum.OffsumPageWritableV2;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.jsoup.Jsoup;

/**
 * An offline summary page (record layout in {@link OffsumPageWritableV2}) that also gives its
 * snapshot, the fetched HTTP response, and turns into a {@link Page}.
 */
public class OffsumPageWritableV3 extends OffsumPageWritableV2 {
	/**
	 * Caps the inflate buffer at 4 MiB, that is 4,194,304 bytes.
	 */
	private static final int MAX_ORIGINAL_SIZE = 4 * 1024 * 1024;
	private static final Pattern CHARSET = Pattern
			.compile("charset=(?:\"|'|)([a-zA-Z0-9][a-zA-Z0-9\\.:_-]*)");

	public OffsumPageWritableV3() {
	}

	public OffsumPageWritableV3(String url, boolean isDeleted, List<String> attributes) {
		this.url = url;
		this.isDeleted = isDeleted;
		this.attributes = attributes;
	}

	/** The inflated content of the first item of this type, or null if none or it fails. */
	private byte[] inflate(String type) {
		for (ContentItem ci : contentItems) {
			if (!ci.type.equals(type)) {
				continue;
			}
			// Only the first item of the type is tried; a later one is never looked at, even when
			// this one fails.
			if (ci.originalSize > MAX_ORIGINAL_SIZE) {
				return null;
			}
			byte[] output = new byte[ci.originalSize];
			Inflater inflater = new Inflater();
			// The first storeSize bytes of content are the compressed data.
			inflater.setInput(ci.content, 0, ci.storeSize);
			try {
				int length = inflater.inflate(output);
				// A short result, from truncated data or an overstated originalSize, gives null
				// rather than a partly filled buffer.
				return length == output.length ? output : null;
			} catch (DataFormatException e) {
				return null;
			} finally {
				// end frees the inflater's native memory on every path.
				inflater.end();
			}
		}
		return null;
	}

	/**
	 * The snapshot's HTTP response decoded in charset; the header block is left off. Null
	 * without a snapshot.
	 */
	public String getSnapshot(String charset) {
		byte[] response = inflate("snapshot");
		if (response == null) {
			return null;
		}
		// Charset.forName throws for an unknown or illegal name; getSnapshot() checks isSupported
		// first.
		String snapshot = new String(response, Charset.forName(charset));
		// The first blank line ends the headers; without one the whole response is returned.
		int i = snapshot.indexOf("\r\n\r\n");
		return i >= 0 ? snapshot.substring(i + 4) : snapshot;
	}

	/**
	 * The snapshot decoded in the charset that its first 2000 bytes name (a Content-Type header
	 * or a meta tag), GBK if they name none that Java knows.
	 */
	public String getSnapshot() {
		byte[] response = inflate("snapshot");
		if (response == null) {
			return null;
		}
		// ISO-8859-1 maps each byte to one char, so the head decodes whatever the real encoding
		// is; lower-casing lets the pattern also match "Charset=".
		String head = new String(response, 0, Math.min(2000, response.length),
				Charset.forName("ISO-8859-1")).toLowerCase();
		Matcher m = CHARSET.matcher(head);
		while (m.find()) {
			if (Charset.isSupported(m.group(1))) {
				return getSnapshot(m.group(1));
			}
		}
		return getSnapshot("gbk");
	}

	/**
	 * The page with its url, the snapshot's HTML and document, the xmlpage (UTF-16LE) if there is
	 * one, the attributes as spider headers and the snapshot's HTTP header lines as response
	 * headers. Null when the page has no snapshot.
	 */
	public Page toPage() {
		String html = getSnapshot();
		if (html == null) {
			return null;
		}
		Page page = new Page();
		page.setUrl(url);
		page.setHtml(html);
		page.setDocument(Jsoup.parse(html));
		byte[] xml = inflate("xmlpage");
		if (xml != null) {
			page.setXmlPage(new String(xml, Charset.forName("UTF-16LE")));
		}
		// attributes must not be null here.
		page.setSpiderHeaders(attributes.toArray(new String[0]));
		// Inflated a second time, which cannot be null once getSnapshot succeeded; decoding byte
		// for byte lets header lines split at CRLF whatever the body's charset.
		String response = new String(inflate("snapshot"), Charset.forName("ISO-8859-1"));
		int end = response.indexOf("\r\n\r\n");
		List<String> headers = new ArrayList<String>();
		// Without a blank line there are no response headers; empty lines are dropped.
		for (String line : (end >= 0 ? response.substring(0, end) : "").split("\r\n")) {
			if (!line.isEmpty()) {
				headers.add(line);
			}
		}
		page.setResponseHeaders(headers.toArray(new String[0]));
		return page;
	}
}
