/*
 * Runs the main of WhiteList and of BlackList in a child JVM and compares what they print. The
 * child's working directory is the temp root, where a folder named D: holds the list files those
 * mains read. The helper main starts the child with the current java binary and class path and
 * returns its stdout.
 */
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

/** The list mains read fixed D:// files: each runs in a child JVM in a temp folder holding D:/. */
public class ListMainsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void whiteListMainFallsToThePrefixListWhenTheHostsOwnDomainEntryIsNotAllowed() throws Exception {
		// Where D: is not a drive, a path starting with D:/ is relative, so it resolves inside
		// this folder under the child's working directory.
		File d = tmp.newFolder("D:");
		Files.write(new File(d, "domain.lst").toPath(), "a.1905.com\tFORBIDDEN\n1905.com\tALLOWED\n".getBytes());
		Files.write(new File(d, "site.lst").toPath(), "http://a.1905.com/\tINCLUSIVE\tALLOWED\n".getBytes());
		// the host's own FORBIDDEN entry ends the domain walk before 1905.com's ALLOWED
		assertEquals("test:a.1905.com\nProduct Whitelist ALLOWED! prefix\thttp://a.1905.com/\ttrue\ttrue\thttp://a.1905.com/1.html\n",
				main(WhiteList.class));
	}

	@Test
	public void blackListMainPrintsTheDomainHitBeforeThePrefixHit() throws Exception {
		File d = tmp.newFolder("D:");
		Files.write(new File(d, "d.txt").toPath(), "yw2005.com\tFORBIDDEN\n".getBytes());
		Files.write(new File(d, "s.txt").toPath(), "http://www.yw2005.com/a/\tINCLUSIVE\tFORBIDDEN\n".getBytes());
		// The domain entry matches, and the prefix hit is not printed.
		assertEquals("domain\tyw2005.com\tfalse\n", main(BlackList.class));
		// A new child JVM reads the rewritten file; with no domain hit, the prefix hit is printed.
		Files.write(new File(d, "d.txt").toPath(), "other.com\tFORBIDDEN\n".getBytes());
		assertEquals("prefix\thttp://www.yw2005.com/a/\ttrue\tfalse\n", main(BlackList.class));
	}

	private String main(Class<?> tool) throws Exception {
		File out = new File(tmp.getRoot(), "stdout");
		// Stdout goes to a file in the root that each call overwrites; stderr shows in the test's
		// own output.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), tool.getName()).directory(tmp.getRoot())
				.redirectOutput(out).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// The child is killed whether or not it ended, so a hung child does not outlive the test;
		// only then does the timeout check fail the test.
		boolean ended = p.waitFor(60, TimeUnit.SECONDS);
		p.destroyForcibly();
		assertTrue("still running after 60 s", ended);
		return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
	}
}
