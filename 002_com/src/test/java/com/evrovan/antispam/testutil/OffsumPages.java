package com.evrovan.antispam.testutil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.Deflater;

/**
 * Writes offsum page records (the framing OffsumPageInputFormatV3 reads): url, Fetch-Time,
 * Content-Type and Original-Size lines, an empty line, then the deflated HTTP response as the
 * "snapshot" item.
 */
public class OffsumPages {

	/** urlsAndHtml: url, html, url, html, ... (the html is sent as UTF-8). */
	public static File write(File file, String... urlsAndHtml) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Arguments come in url, html pairs; an odd count fails on the last url.
		for (int i = 0; i < urlsAndHtml.length; i += 2) {
			out.write(record(urlsAndHtml[i], urlsAndHtml[i + 1], null));
		}
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), out.toByteArray());
		return file;
	}

	/** One record; with xml not null it also holds the "xmlpage" item (UTF-16LE). */
	public static byte[] record(String url, String html, String xml) throws IOException {
		// The snapshot item is the whole HTTP response, header and html, deflated as one.
		byte[] snapshot = ("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\n\r\n" + html)
				.getBytes(StandardCharsets.UTF_8);
		byte[] stored = deflate(snapshot);
		// Content-Type lists each item with its deflated length and Original-Size with its raw
		// length; the stored items follow in the same order.
		String types = "snapshot, " + stored.length + ";";
		String sizes = "snapshot, " + snapshot.length + ";";
		byte[] storedXml = null;
		if (xml != null) {
			byte[] xmlBytes = xml.getBytes(StandardCharsets.UTF_16LE);
			storedXml = deflate(xmlBytes);
			types += "xmlpage, " + storedXml.length + ";";
			sizes += "xmlpage, " + xmlBytes.length + ";";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write((url + "\nFetch-Time: 2020-01-02 03:04:05\nContent-Type: " + types + "\nOriginal-Size: " + sizes + "\n\n")
				.getBytes(StandardCharsets.UTF_8));
		out.write(stored);
		if (storedXml != null) {
			out.write(storedXml);
		}
		// A newline ends each record.
		out.write('\n');
		return out.toByteArray();
	}

	/**
	 * Original page records (OriginPageInputFormatV3): url, Fetch-Time, Store-Size and
	 * Original-Size lines, an empty line, HTTP header lines, an empty line, the deflated body.
	 */
	public static File writeOriginal(File file, String... urlsAndHtml) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < urlsAndHtml.length; i += 2) {
			byte[] body = urlsAndHtml[i + 1].getBytes(StandardCharsets.UTF_8);
			byte[] stored = deflate(body);
			// Store-Size is the deflated body length and Original-Size the raw one. Here only the
			// body is deflated, and the HTTP header lines use \n.
			String head = urlsAndHtml[i] + "\nFetch-Time: 2020-01-02 03:04:05\nStore-Size: " + stored.length
					+ "\nOriginal-Size: " + body.length + "\n\nHTTP/1.1 200 OK\nContent-Type: text/html\n\n";
			out.write(head.getBytes(StandardCharsets.UTF_8));
			out.write(stored);
			out.write('\n');
		}
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), out.toByteArray());
		return file;
	}

	static byte[] deflate(byte[] data) {
		Deflater deflater = new Deflater();
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// deflate fills at most 4096 bytes per call, so loop until the stream is finished; end()
		// then frees the native state.
		while (!deflater.finished()) {
			out.write(buffer, 0, deflater.deflate(buffer));
		}
		deflater.end();
		return out.toByteArray();
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
