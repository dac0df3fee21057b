/*
 * Runs Dom4jLocalTest's main in a child JVM whose working folder is a temp folder, so the fixed
 * path it reads falls inside that folder. The XML fixture holds each field the main prints, and
 * the child's stdout goes to a file that is compared whole against the expected five lines.
 */
package com.evrovan.antispam.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Dom4jLocalTest's main reads the fixed D:/eee.xml: a child JVM in a temp folder holding D:/. */
public class Dom4jLocalToolTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainPrintsTheDisplayFieldsOfThePageXml() throws Exception {
		// On a file system where D: is an ordinary name, D:/eee.xml relative to the child's
		// working folder finds this file.
		File d = tmp.newFolder("D:");
		Files.write(new File(d, "eee.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<doc><abstract><title>Page title</title>"
				+ "<meta>kw1 kw2</meta></abstract><flags outanchor=\"12\"/><content><major>Main text</major>"
				+ "<othertext>Other text</othertext></content></doc>\n").getBytes(StandardCharsets.UTF_8));
		File out = tmp.newFile("stdout");
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), Dom4jLocalTest.class.getName()).directory(tmp.getRoot())
				.redirectOutput(out).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// The wait is bounded, and destroyForcibly ends the child in every case, so a main that
		// hangs fails the test instead of leaving a process behind.
		boolean ended = p.waitFor(60, TimeUnit.SECONDS);
		p.destroyForcibly();
		assertTrue("still running after 60 s", ended);
		assertEquals("title:Page title\nmeta:kw1 kw2\noutanchor:12\ncontent:Other text\nmajor:Main text\n",
				new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
	}
}
