package com.evrovan.web.selector.urllib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * InfolibBuilderV3: matches the urls of the inputs against each host's block rules (lines infoidx, host, pattern) and
 * the blocks' runtime lines, writing one line a url and a "stat" line a block.
 */
public class InfolibBuilderV3Test {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File out;

	List<String> run(String... options) throws Exception {
		File rules = tmp.newFile("rules");
		Files.write(rules.toPath(), Arrays.asList("1\twww.scans-ib.com\t/", "2\twww.scans-ib.com\t/news", "bad line"),
				StandardCharsets.UTF_8);
		File runtime = tmp.newFile("runtime");
		// block 2 (type 16): clicks, views, index, meta, old successes: index value 0.5; type 33 lines are not read
		Files.write(runtime.toPath(), Arrays.asList("moc.bi-snacs.www||2||16\t10\t400\t100\t0\t100",
				"moc.bi-snacs.www||1||33\t1\t2\t3"), StandardCharsets.UTF_8);
		File urls = tmp.newFile("urls");
		// a host without rules sorts before the one with rules
		Files.write(urls.toPath(), Arrays.asList("News one\thttp://www.scans-ib.com/news/1.html",
				"http://www.scans-ib.com/news/2.html", "http://www.scans-ib.com/about.html", "http://www.other-scans.com/x"),
				StandardCharsets.UTF_8);
		out = new File(tmp.getRoot(), "out");
		String[] args = {"-D", "infolib.partfile=" + rules.getPath(), "-D", "infolib.runtime=" + runtime.getPath(), "-D",
				"input.urls=" + urls.getPath(), "-D", "output.dir=" + out.getPath()};
		String[] all = Arrays.copyOf(args, args.length + options.length);
		System.arraycopy(options, 0, all, args.length, options.length);
		InfolibBuilderV3.main(all);
		return Files.readAllLines(new File(out, "part-r-00000").toPath(), StandardCharsets.UTF_8);
	}

	@Test
	public void buildsEachHostsBlocksAndPlacesItsUrls() throws Exception {
		// infoidx, host, block path, match flags, index value (0.02 without runtime), clicks, inc, title, attach, url
		assertEquals(Arrays.asList("0\twww.other-scans.com\t/\t0\t0.02\t0\t0\t__UNKNOWN__\t\thttp://www.other-scans.com/x",
				"1\twww.scans-ib.com\t/\t1\t0.02\t0\t0\t__UNKNOWN__\t\thttp://www.scans-ib.com/about.html",
				"2\twww.scans-ib.com\t/news\t1\t0.5\t0\t0\t__UNKNOWN__\t\thttp://www.scans-ib.com/news/2.html",
				"2\twww.scans-ib.com\t/news\t1\t0.5\t0\t0\tNews one\t\thttp://www.scans-ib.com/news/1.html"), run());
		// a block a line: host, path, [index value], clicks, urls, inc, exact, not exact[, runtime]; only for hosts
		// with rules (the count of www.other-scans.com's url is not carried into www.scans-ib.com's block 0)
		assertEquals(Arrays.asList("1\twww.scans-ib.com\t/\t0\t1\t0\t0\t1",
				"2\twww.scans-ib.com\t/news\t0.5\t0\t2\t0\t0\t2\t10\t400\t100\t0\t100"), stat(14));
	}

	/** The stat lines, each cut to its first fields. */
	List<String> stat(int fields) throws Exception {
		List<String> got = new ArrayList<String>();
		for (String line : Files.readAllLines(new File(out, "stat-r-00000").toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split("\t");
			got.add(String.join("\t", Arrays.asList(f).subList(0, Math.min(fields, f.length))));
		}
		return got;
	}

	@Test
	public void exhaustModeWritesEveryMatchingBlockOfTheUrlsOfHostsWithRules() throws Exception {
		// the blocks under the root that match a url, best first: infoidx, flags-depth-url depth-literals-wild
		// parts-wild length, 0, the url's fields; none for a url of the root or of a host without rules
		assertEquals(Arrays.asList("2\t1-1-2-4-0-0\t0\t0\t0\t__UNKNOWN__\t\thttp://www.scans-ib.com/news/2.html",
				"2\t1-1-2-4-0-0\t0\t0\t0\tNews one\t\thttp://www.scans-ib.com/news/1.html"), run("-D", "infolib.exhaust=true"));
		// the stat lines count the exact and not exact best matches
		assertEquals(Arrays.asList("1\twww.scans-ib.com\t/\t0\t1\t0\t0\t1", "2\twww.scans-ib.com\t/news\t0.5\t0\t2\t0\t0\t2"),
				stat(9));
	}

	@Test
	public void eachInputIsReadByItsOwnRulesAndCharset() throws Exception {
		File la = tmp.newFile("laurls");
		// GBK lines: url, 3 fields, clicks, 6 fields, title; a line of fewer than 6 fields is dropped
		Files.write(la.toPath(), ("http://www.scans-ib.com/news/3.html\ta\tb\tc\t7\td\te\tf\tg\th\ti\t\u65b0\u95fb\n"
				+ "http://www.scans-ib.com/x\tshort\n").getBytes("GBK"));
		File ni = tmp.newFile("niurls");
		// 6 fields: x, inc, clicks, x, url, url (when an http url)
		Files.write(ni.toPath(), Arrays.asList("x\t1\t5\ty\thttp://www.scans-ib.com/news/4.html\t-", "bad\tline"),
				StandardCharsets.UTF_8);
		List<String> lines = run("-D", "input.laurls=" + la.getPath(), "-D", "input.niurls=" + ni.getPath());
		assertTrue(lines.contains("2\twww.scans-ib.com\t/news\t1\t0.5\t7\t0\t\u65b0\u95fb\t\thttp://www.scans-ib.com/news/3.html"));
		assertTrue(lines.contains("2\twww.scans-ib.com\t/news\t1\t0.5\t5\t1\t__UNKNOWN__\t\thttp://www.scans-ib.com/news/4.html"));
		assertEquals(6, lines.size());
		// the niurls url's inclusion count goes into its block's inc column
		assertTrue(stat(9).contains("2\twww.scans-ib.com\t/news\t0.5\t5\t1\t1\t0\t1"));
	}

	@Test
	public void aBlankRuntimeLineAndAHeaderLineAreSkipped() throws Exception {
		File runtime = tmp.newFile("runtime2");
		// a blank line, and a key whose infoidx is not a number
		Files.write(runtime.toPath(), Arrays.asList("moc.bi-snacs.www||2||16\t10\t400\t100\t0\t100", "",
				"moc.bi-snacs.www||x2||16\t1"), StandardCharsets.UTF_8);
		File ni = tmp.newFile("niurls");
		Files.write(ni.toPath(), Arrays.asList("type\tinc\tclicks\tx\turl\turl"), StandardCharsets.UTF_8);
		assertEquals(4, run("-D", "infolib.runtime=" + runtime.getPath(), "-D", "input.niurls=" + ni.getPath()).size());
	}
}
