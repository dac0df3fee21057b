/*
 * Runs the page.task Hadoop tools through ToolRunner on inputs in a per-test temporary folder and
 * compares their sorted output. Before any test, AdModel.make is given a class-level folder and
 * writes adblock.model into the working folder, where the ad jobs open it by that relative name.
 * The model is deleted after the last test. Page inputs come from OffsumPages: a home page that
 * loads a script from junk.example, and an inner page from AdModel with five ads. run gathers
 * every part- file of the output folder, decodes it as GBK and sorts the lines, so results do not
 * depend on which task wrote them.
 */
package com.evrovan.antispam.page.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrovan.antispam.testutil.AdModel;
import com.evrovan.antispam.testutil.OffsumPages;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The page.task jobs that read page files and text, each through ToolRunner. */
public class PageTaskJobsTest {
	@ClassRule
	public static TemporaryFolder models = new TemporaryFolder();
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The ad jobs open adblock.model in the working folder. */
	static final File MODEL = new File("adblock.model");

	@BeforeClass
	public static void model() throws Exception {
		AdModel.make(models.getRoot(), MODEL);
	}

	@AfterClass
	public static void dropModel() {
		// AfterClass removes adblock.model from the working folder once all tests are done. A
		// failed delete goes unnoticed.
		MODEL.delete();
	}

	static final String HOME = "<html><head><script src=\"http://junk.example/x.js\"></script></head><body>home</body></html>";

	String out() {
		// The folder is not created here; the job creates it. A second run to the same path needs
		// it deleted first, as webPageAdTestListsThePages does.
		return tmp.getRoot() + "/out";
	}

	String file(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	/**
	 * Writes both pages as records into the file orig/p and returns its parent folder, which the
	 * jobs take as input.
	 */
	String origPages() throws Exception {
		return OffsumPages.writeOriginal(new File(tmp.getRoot(), "orig/p"), "http://www.aspage1.com/", HOME,
				"http://www.aspage1.com/news/1.html", AdModel.fiveAdsPage()).getParent();
	}

	/** Lines of the part files, sorted. */
	String run(Tool tool, String... args) throws Exception {
		assertEquals(0, ToolRunner.run(new Configuration(), tool, args));
		File dir = new File(out());
		StringBuilder all = new StringBuilder();
		// Only part- files are read, so _SUCCESS and the dot-named checksum files are skipped.
		for (File f : dir.listFiles()) {
			if (f.getName().startsWith("part-")) {
				all.append(new String(Files.readAllBytes(f.toPath()), Charset.forName("GBK")));
			}
		}
		String[] lines = all.toString().split("\n");
		// Sorting makes the result independent of task order. An empty output gives the single
		// empty string, which the SampleUrl_WithNodeArch test expects.
		Arrays.sort(lines);
		return String.join("\n", lines);
	}

	/**
	 * The five ad areas of AdModel.fiveAdsPage as WebPageAD writes them, each an XPath with four
	 * numbers appended, joined by #.
	 */
	static final String ADS = "/html/body/div_900_100_160_600#/html/body/div_900_800_160_600#/html/body/div_900_1500_160_600#"
			+ "/html/body/div_900_2200_160_600#/html/body/div_900_2900_160_600#";

	@Test
	public void frameWorkCountsReferencesToTargetDomains() throws Exception {
		String target = file("target", "junk.example\n");
		// The page host aspage1.com is reported with a count of 1 and the referenced junk.example
		// script.
		assertEquals("aspage1.com\t1\thttp://junk.example/x.js", run(new WebPageFrameWork(), origPages(), target, out(), "1"));
	}

	@Test
	public void webPageAdWritesInnerPagesWithFiveAdsOrMore() throws Exception {
		String target = file("target", "junk.example\n");
		String result = run(new WebPageAD(), origPages(), target, out(), "1");
		// Only the inner page with five ads gets a line; the home page has none.
		assertTrue(result, result.startsWith("http://www.aspage1.com/news/1.html\t0.08296296\t"));
		assertTrue(result, result.endsWith("\t" + ADS + "\t"));
	}

	@Test
	public void webPageAdTestListsThePages() throws Exception {
		String target = file("target", "junk.example\n");
		String pages = origPages();
		assertEquals("http://www.aspage1.com/\nhttp://www.aspage1.com/news/1.html",
				run(new WebPageADTest(), pages, target, out(), "0"));
		// with a reducer the same lines, the key alone
		FileUtil.fullyDelete(new File(out()));
		assertEquals("http://www.aspage1.com/\nhttp://www.aspage1.com/news/1.html",
				run(new WebPageADTest(), pages, target, out(), "1"));
	}

	/**
	 * Builds nine lines, three pages under each of the folders x, y and z. The given column holds
	 * 0.9 for the x pages and 0.0 for the others; the rest are filler, and a trailing c field ends
	 * each line.
	 */
	static String adLines(int column) {
		StringBuilder lines = new StringBuilder();
		for (String dir : new String[] {"x", "y", "z"}) {
			for (int i = 0; i < 3; i++) {
				String[] fields = {"http://a.com/" + dir + "/" + i + ".htm", "t", "b", "c"};
				fields[column] = dir.equals("x") ? "0.9" : "0.0";
				lines.append(String.join("\t", fields)).append("\tc\n");
			}
		}
		return lines.toString();
	}

	@Test
	public void adPrefixFindsTheDirectoryOfAdPages() throws Exception {
		// This tool takes the output folder first and the input file last. Only folder x, where
		// all three pages hold 0.9, is reported.
		String result = run(new WebADPrefix(), out(), "1", file("in", adLines(3)));
		assertTrue(result, result.startsWith("http://a.com/x/\t2\t3\t3\t0.9\t"));
		assertEquals(1, result.split("\n").length);
	}

	@Test
	public void adPrefixNewReadsTheRatioOneColumnEarlier() throws Exception {
		// With the value moved from column 3 to column 2, the same x folder line comes out.
		String result = run(new WebADPrefixNew(), out(), "1", file("in", adLines(2)));
		assertTrue(result, result.startsWith("http://a.com/x/\t2\t3\t3\t0.9\t"));
	}

	@Test
	public void fastUniqueKeepsOneLinePerUrl() throws Exception {
		// Two lines share the URL before the space, so only one of them survives. Which one is not
		// checked, only the shared URL.
		String result = run(new FastUnique(), out(), "2", file("in", "http://a.com/1 x\nhttp://a.com/1 y\nhttp://b.com/2\n"));
		assertEquals(2, result.split("\n").length);
		assertTrue(result, result.contains("http://b.com/2"));
		assertTrue(result, result.contains("http://a.com/1 "));
	}

	@Test
	public void fastUniqueDropsABlankLineItCannotRoute() throws Exception {
		// The empty line appears in no part file; only the two URL lines come out.
		String result = run(new FastUnique(), out(), "2", file("in", "http://a.com/1 x\n\nhttp://b.com/2\n"));
		assertEquals("http://a.com/1 x\nhttp://b.com/2", result);
	}

	@Test
	public void sampleUrlWithNodeArchDiscardsRulesUnderAThinBranch() throws Exception {
		String rules = file("rules", "http://a.com/x/1.htm\nhttp://a.com/x/2.htm\nhttp://a.com/y/1.htm\nhttp://auction1.paipai.com/a.htm\n");
		String base = file("base", "http://a.com/x/1.htm\nhttp://a.com/x/2.htm\nhttp://a.com/x/3.htm\nhttp://a.com/y/1.htm\nhttp://a.com/z/1.htm\n");
		// Nothing reaches the part files; discarded rules go to a separate DISCARD output. 0.6 is
		// passed as the last argument.
		assertEquals("", run(new SampleUrl_WithNodeArch(), rules, base, out(), "1", "0.6"));
		String discard = OffsumPages.read(new File(out(), "DISCARD-r-00000"));
		// Each of the three a.com rules is discarded, and x/1.htm is listed with the value 5.
		assertEquals(3, discard.split("\n").length);
		assertTrue(discard, discard.contains("http://a.com/x/1.htm\t5\n"));
	}

	@Test
	public void lastModifyCheckDumpsTimesThenCountsOldPagesPerHost() throws Exception {
		// Every record carries the same xpage metadata: a last-modified value and the title T1.
		String xml = "<xpage><pageinfo last-modified=\"5f5e1000\"/><abstract><title>T1</title></abstract></xpage>";
		java.io.ByteArrayOutputStream records = new java.io.ByteArrayOutputStream();
		File pages = new File(tmp.getRoot(), "pages/p");
		pages.getParentFile().mkdirs();
		for (int i = 1; i <= 7; i++) {
			records.write(OffsumPages.record("http://lm.com/" + i + ".html", "<html><body>p</body></html>", xml));
		}
		Files.write(pages.toPath(), records.toByteArray());
		String dump = tmp.getRoot() + "/dump";
		// First pass: output folder, then "0", then the input folder. It writes one map line per
		// page with URL, time, a readable date ending in 2020, and the title.
		assertEquals(0, ToolRunner.run(new Configuration(), new LastModifyCheck(), new String[] {dump, "0", pages.getParent()}));
		String first = OffsumPages.read(new File(dump, "part-m-00000")).split("\n")[0];
		assertTrue(first, first.matches("http://lm.com/\\d.html\t1600000000\t.* 2020\tT1"));
		Configuration conf = new Configuration();
		// delt_date is later than each page's time of 1600000000. In the second pass, over the
		// dump, the host line therefore starts lm.com, 7, 0, 1.0.
		conf.set("delt_date", "1700000000");
		assertEquals(0, ToolRunner.run(conf, new LastModifyCheck(), new String[] {out(), "1", dump}));
		assertTrue(OffsumPages.read(new File(out(), "part-r-00000")).startsWith("lm.com\t7\t0\t1.0\thttp://lm.com/"));
	}
}
