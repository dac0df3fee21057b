package com.evrovan.antispam.dayflow.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The dayflow command-line tools, each main in its own JVM started in a temp folder that holds the
 * side file it reads from its working folder (UigsItem ./data/uigs.txt, UrlSelector rule.lst).
 */
public class DayflowToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Runs main in a child JVM in the temp folder, stdin from the given text; returns its stdout. */
	String ownJvm(Class<?> main, String stdin) throws Exception {
		File in = tmp.newFile();
		write(in, stdin);
		// stdin comes from a file, so a main that reads until end of input stops.
		File out = tmp.newFile();
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), main.getName()).directory(tmp.getRoot())
				.redirectInput(in).redirectOutput(out).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// The child is killed whether or not it ended, so a hung main can't outlive the test.
		boolean ended = p.waitFor(60, TimeUnit.SECONDS);
		p.destroyForcibly();
		assertTrue("still running after 60 s", ended);
		return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void uigsItemPrintsTheUuidAndFieldsOfEachPingbackLine() throws Exception {
		write(new File(tmp.getRoot(), "data/uigs.txt"),
				"10.0.0.1 [12/Dec/2026:10:00:00 +08001702345600] GET /pv.gif?uuid=u-1&query=a%2Bb+c&rn=10"
						+ "&uigs_cookie=SUID%3D%3Dabc&page=7 HTTP/1.1 \"http://s.com/web?query=x&page=3&y=\" m1 s1\n"
						+ "10.0.0.2 [12/Dec/2026:10:00:01 +08001702345601] GET /cl.gif?uuid=u-2&vr=301&uigs_cookie=short"
						+ "&rn=5 HTTP/1.1 \"http://s.com/web\" m2 s2\n");
		String[] lines = ownJvm(UigsItem.class, "").split("\n");
		assertEquals(2, lines.length);
		String[] f = lines[0].split("\t", -1);
		assertEquals(38, f.length);
		// key, ip, mid, time, seconds, referer, suv, log type, result number
		assertEquals("u-1 10.0.0.1 m1 12/Dec/2026:10:00:00 702345600 http://s.com/web?query=x&page=3&y= s1 pv 10",
				String.join(" ", Arrays.copyOf(f, 9)));
		// query as given, cookie without its first 7 characters, the decoded query, page from the referer
		assertEquals("a%2Bb+c", f[12]);
		// SUID%3D%3Dabc loses its first 7 characters, SUID%3D, leaving %3Dabc.
		assertEquals("%3Dabc", f[19]);
		// a%2Bb+c comes out as "a b c": both the encoded plus and the plain plus become spaces.
		assertEquals("a b c", f[36]);
		assertEquals("3", f[37]);
		// a cookie shorter than 7 characters ends the parsing: vr before it is kept, rn after it is not
		String[] g = lines[1].split("\t", -1);
		// Fields the parsing never reached are written as "-". "1" at the end comes from a referer
		// without a page parameter.
		assertEquals("u-2 cl - 301 1", g[0] + " " + g[7] + " " + g[8] + " " + g[31] + " " + g[37]);
	}

	@Test
	public void mySplitKeepsEmptyFieldsButNotATrailingOne() {
		// Two adjacent separators give an empty field. The trailing separator adds none.
		assertArrayEquals(new String[] {"a", "", "b"}, UigsItem.mySplit("a  b ", " "));
	}

	@Test
	public void urlSelectorPrintsTheInputLinesSelectedForAntispam() throws Exception {
		// Rule types are matched by case, so "Site" is no rule. The inclusive flag ignores case,
		// as imp.com's INCLUSIVE shows.
		write(new File(tmp.getRoot(), "rule.lst"),
				"b.com\tsite\texclusive\nimp.com\tsite\tINCLUSIVE\n/special/\tword\tinclusive\nc.com\tSite\tinclusive\n");
		String in = "http://www.a.com/1\t1\t2\t0\t0\t0\t5\n" // cl >= 2
				+ "http://www.a.com/2\t9\t1\t0\t0\t0\t5\n" // pv < 10, cl < 2
				+ "http://www.b.com/3\t50\t50\t0\t0\t0\t5000\n" // excluded site
				+ "http://www.imp.com/4\t2\t0\t0\t0\t0\t1500\n" // important site, rank > 1000, pv >= 2
				+ "http://www.imp.com/5\t2\t0\t0\t0\t0\t900\n" // rank too low to count as important
				+ "http://www.c.com/6\t2\t0\t0\t0\t0\t1500\n" // type "Site" is no rule
				+ "http://x.org/special/7\t3\t0\t0\t0\t0\t2000\n" // important word
				+ "http://x.org/8\tbad\t0\t0\t0\t0\t1\n" // skipped
				+ "http://x.org/9\t10\t0\n"; // too few columns, skipped
		assertEquals("http://www.a.com/1\t1\t2\t0\t0\t0\t5\nhttp://www.imp.com/4\t2\t0\t0\t0\t0\t1500\n"
				+ "http://x.org/special/7\t3\t0\t0\t0\t0\t2000\n", ownJvm(UrlSelector.class, in));
	}

	@Test
	public void dayflowListTakesImportantUrlsWithoutVisitsAndOthersWithPvOrBd() throws Exception {
		File rules = tmp.newFile();
		write(rules, "imp.com\tsite\tinclusive\n");
		UrlSelector s = new UrlSelector(rules.getPath());
		// The arguments are the URL, host, domain and four counts, the last being the rank. The
		// important site passes with no visits at rank 1001.
		assertTrue(s.selectToDayFlowInputList("http://www.imp.com/", "www.imp.com", "imp.com", 0, 0, 0, 1001));
		// At rank 1000 the important site fails, even with a nonzero count.
		assertFalse(s.selectToDayFlowInputList("http://www.imp.com/", "www.imp.com", "imp.com", 0, 5, 0, 1000));
		// An ordinary site passes on the third count alone, with rank 0.
		assertTrue(s.selectToDayFlowInputList("http://www.a.com/", "www.a.com", "a.com", 0, 0, 1, 0));
	}
}
