package com.evrovan.antispam.blacklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** WhiteList's main reads the fixed D://domain.lst and D://site.lst: a child JVM in a temp folder holding D:/. */
public class WhiteListTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainFallsToThePrefixListWhenTheHostsOwnDomainEntryIsNotAllowed() throws Exception {
		File d = tmp.newFolder("D:");
		Files.write(new File(d, "domain.lst").toPath(), "a.1905.com\tFORBIDDEN\n1905.com\tALLOWED\n".getBytes());
		Files.write(new File(d, "site.lst").toPath(), "http://a.1905.com/\tINCLUSIVE\tALLOWED\n".getBytes());
		File out = tmp.newFile("stdout");
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), WhiteList.class.getName()).directory(tmp.getRoot())
				.redirectOutput(out).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		boolean ended = p.waitFor(60, TimeUnit.SECONDS);
		p.destroyForcibly();
		assertTrue("still running after 60 s", ended);
		// the host's own FORBIDDEN entry ends the domain walk before 1905.com's ALLOWED
		assertEquals("test:a.1905.com\nProduct Whitelist ALLOWED! prefix\thttp://a.1905.com/\ttrue\ttrue\thttp://a.1905.com/1.html\n",
				new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
	}
}
