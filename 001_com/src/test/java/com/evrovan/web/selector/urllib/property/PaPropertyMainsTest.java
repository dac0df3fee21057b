package com.evrovan.web.selector.urllib.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/**
 * The page-record demo mains: each writes a record, reads it back and prints what it read.
 */
public class PaPropertyMainsTest {
	interface Main {
		void run() throws Exception;
	}

	/**
	 * split drops trailing empty strings, so the array has one entry per printed line.
	 */
	static String[] out(Main main) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			main.run();
		} finally {
			System.setOut(old);
		}
		return new String(buf.toByteArray(), StandardCharsets.UTF_8).split("\n");
	}

	@Test
	public void paPropertyReadsTheLastVersionBackFromBytesAndFromAStream() throws Exception {
		String[] lines = out(() -> PaProperty.main(new String[0]));
		assertEquals(2, lines.length);
		// the record read from the byte array and the one read from the stream are the same
		assertEquals(lines[0], lines[1]);
		// The line itself is the failure message; only the prefix up to TS is compared, not the TS
		// value.
		assertTrue(lines[0], lines[0].startsWith("<table border=\"1\"><tr><td>TITLE</td><td>title_test123</td></tr>"
				+ "<tr><td>TITLE2</td><td>title2_test456</td></tr><tr><td>PC1</td><td>0102030405060708</td></tr>"
				+ "<tr><td>PC2</td><td>0b0c0d0e0f101112</td></tr><tr><td>SS</td><td>15161718191a1b1c</td></tr>"
				+ "<tr><td>TS</td>"));
	}

	@Test
	public void versionOneAndTwoListTheCharsetsAndReadTheTitleBack() throws Exception {
		for (Main main : Arrays.<Main>asList(() -> PaPropertyV1.main(new String[0]),
				() -> PaPropertyV2.main(new String[0]))) {
			// Lines are read from the end, since the charset listing before them has no fixed
			// length. A byte array prints as "[B@" plus an identity hash, so only that prefix is
			// checked.
			String[] lines = out(main);
			assertTrue(Arrays.asList(lines).contains("UTF-16BE"));
			// the empty title's bytes, then the title of the record written and read back
			assertTrue(lines[lines.length - 2], lines[lines.length - 2].startsWith("[B@"));
			assertEquals("test one two three", lines[lines.length - 1]);
		}
	}
}
