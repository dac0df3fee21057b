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
		for (int i = 0; i < urlsAndHtml.length; i += 2) {
			byte[] snapshot = ("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\n\r\n" + urlsAndHtml[i + 1])
					.getBytes(StandardCharsets.UTF_8);
			byte[] stored = deflate(snapshot);
			String head = urlsAndHtml[i] + "\nFetch-Time: 2020-01-02 03:04:05\nContent-Type: snapshot, " + stored.length
					+ ";\nOriginal-Size: snapshot, " + snapshot.length + ";\n\n";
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
