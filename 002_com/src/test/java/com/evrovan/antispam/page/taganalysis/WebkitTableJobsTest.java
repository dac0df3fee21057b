/*
 * Runs the page-analysis jobs against the webkit page table in an HBase test cluster. The table
 * holds three rows for one site: a home page with an error reason, an ad script and an iframe; an
 * inner article page; and a five-ad page. Each test runs a tool through ToolRunner with the
 * cluster's configuration and writes output to the local filesystem. Assertions keep only lines
 * mentioning aspage1.com, so other rows in the shared table do not affect them. The ad model file
 * and the junk domain list are read from the working folder and are deleted afterwards.
 */
package com.evrovan.antispam.page.taganalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrovan.antispam.hbase.webkitdb.Meta;
import com.evrovan.antispam.page.task.WebPageADFromHbase;
import com.evrovan.antispam.page.task.WebPageMainBlock;
import com.evrovan.antispam.page.task.WebPageMainBlockFromHbase;
import com.evrovan.antispam.testutil.AdModel;
import com.evrovan.antispam.testutil.WebkitRows;
import com.evrovan.testutil.HBaseTestCluster;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The page-analysis jobs that scan the webkit page table, in the minicluster. */
public class WebkitTableJobsTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The home page loads a script from an outside domain and shows a 300 by 250 iframe from
	 * ads.example.
	 */
	static final String HOME = "<html><head><title>home</title><script src=\"http://junk.example/x.js\"></script></head>"
			+ "<body><div id=\"main\">home text</div><iframe src=\"http://ads.example/a\" width=\"300\" height=\"250\"></iframe>"
			+ "</body></html>";
	/**
	 * The inner page has a small nav block and a main div whose long text should win as the main
	 * content.
	 */
	static final String INNER = "<html><body><div id=\"nav\"><a href=\"/\">home</a></div><div id=\"main\">"
			+ "This is the article body, long enough to be the main content of the page by far. It says a lot more."
			+ "</div></body></html>";

	@BeforeClass
	public static void rows() throws Exception {
		WebkitRows.ensureTable();
		// Only the home row carries an Error-Reason attribute.
		WebkitRows.put("http://www.aspage1.com/", HOME, "Error-Reason=moved", "Fetch-Time=2020-01-02 03:04:05");
		WebkitRows.put("http://www.aspage1.com/news/1.html", INNER, "Fetch-Time=2020-01-02 03:04:05");
		WebkitRows.put("http://www.aspage1.com/news/2.html", AdModel.fiveAdsPage(), "Fetch-Time=2020-01-02 03:04:05");
	}

	@AfterClass
	public static void drop() throws Exception {
		// Drops the shared table, then the model file written into the working folder.
		WebkitRows.drop();
		MODEL.delete();
	}

	/** The ad jobs open adblock.model in the working folder. */
	static final File MODEL = new File("adblock.model");

	/** The lines of the given output files that are about this test's site. */
	static List<String> lines(File dir, String prefix) throws Exception {
		List<String> lines = new ArrayList<String>();
		for (File f : dir.listFiles()) {
			// Skips files without the prefix, such as committer markers or the other named output.
			if (!f.getName().startsWith(prefix)) {
				continue;
			}
			for (String line : new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\n")) {
				if (line.contains("aspage1.com")) {
					lines.add(line);
				}
			}
		}
		return lines;
	}

	static File run(Tool tool, String name, String reducers) throws Exception {
		File out = new File(tmp.getRoot(), name);
		Configuration conf = HBaseTestCluster.conf();
		// The jobs read from HBase but write their output to the local temporary folder.
		conf.set("fs.defaultFS", "file:///");
		// Arguments: output folder and reducer count.
		assertEquals(0, ToolRunner.run(conf, tool, new String[] {out.getPath(), reducers}));
		return out;
	}

	@Test
	public void scanErrorReasonFlagsHomePagesWithAFreshErrorReason() throws Exception {
		// Zero reducers, so the map output is written directly.
		List<String> lines = lines(run(new ScanErrorReasonUrlsWebkitHbase(), "scan", "0"), "part-");
		assertEquals(1, lines.size());
		assertTrue(lines.get(0), lines.get(0).startsWith("http://www.aspage1.com/\tERROR-REASON:"));
		// The home page is flagged as an error page and not as an HTML page.
		assertTrue(lines.get(0), lines.get(0).endsWith("\tERROR FLAG:true\tHTML FLAG:false"));
	}

	@Test
	public void scanErrorReasonWithProcessUrlReadsOnlyThatRow() throws Exception {
		File out = new File(tmp.getRoot(), "scan1");
		Configuration conf = HBaseTestCluster.conf();
		conf.set("fs.defaultFS", "file:///");
		// With processUrl set, the scan starts and stops at that row, so only the home row is
		// read.
		conf.set("processUrl", "http://www.aspage1.com/");
		assertEquals(0, ToolRunner.run(conf, new ScanErrorReasonUrlsWebkitHbase(), new String[] {out.getPath(), "0"}));
		// start row = stop row is a single-row scan in HBase 1.x
		assertEquals(1, lines(out, "part-").size());
	}

	@Test
	public void junkJsAnalysisFindsIframesFromListedDomains() throws Exception {
		File list = new File("junkDomainScript.domain");
		// The job reads the domain list from the working folder; the line starting with "#" must
		// be skipped.
		Files.write(list.toPath(), "# junk\nads.example\n".getBytes(StandardCharsets.UTF_8));
		try {
			File out = run(new HbaseJunkJsAnalysis(), "junk", "1");
			// The home page has one iframe from a listed domain, given as its src followed by the
			// domain.
			assertEquals("[http://www.aspage1.com/\t1\thttp://ads.example/a ads.example \t]", lines(out, "home-").toString());
			// Inner pages have no such iframe, so the inner- output has no lines for this site.
			assertEquals("[]", lines(out, "inner-").toString());
		} finally {
			list.delete();
		}
	}

	@Test
	public void tagAnalysisWritesOneLineOfTagStatisticsPerPage() throws Exception {
		List<String> lines = lines(run(new HbaseTagAnalysis(), "tags", "1"), "part-");
		// One line per stored row of the site, and the home page's line comes first.
		assertEquals(3, lines.size());
		assertTrue(lines.get(0), lines.get(0).startsWith("D:aspage1.com\tURL:http://www.aspage1.com/\tFETCH_TIME:2020-01-02 03:04:05\t"));
		// The script's src is recorded as an out link.
		assertTrue(lines.get(0), lines.get(0).contains("\tOUTLINK:http://junk.example/x.js\t"));
	}

	@Test
	public void adJobsFindTheAdBlocksOfInnerPages() throws Exception {
		// The ad jobs load adblock.model from the working folder, so it is built before they run.
		AdModel.make(new File(tmp.getRoot(), "model"), MODEL);
		// a row with a body but no url is skipped
		byte[] noUrl = Bytes.toBytes("no-url-row");
		Table t = HBaseTestCluster.get().getConnection().getTable(Meta.TN_WEBKITDB);
		// A row with only a body cell and no url, which both ad jobs must skip without failing.
		t.put(new Put(noUrl).addColumn(Meta.CF_WEBKITDB_Body, Meta.QF_WEBKITDB_Body_Html, Bytes.toBytes("x")));
		try {
			List<String> lines = lines(run(new WebPageADFromHbase(), "ads", "1"), "part-");
			assertEquals(1, lines.size());
			// Only the five-ad page is reported, with its score right after the url.
			assertTrue(lines.get(0), lines.get(0).startsWith("http://www.aspage1.com/news/2.html\t0.08296296\t"));
			lines = lines(run(new WebPageMainBlockFromHbase(), "adblocks", "1"), "part-");
			assertEquals(1, lines.size());
			assertTrue(lines.get(0), lines.get(0).startsWith("http://www.aspage1.com/news/2.html\t"));
			// The line ends with an xpath, four numbers joined by "_", and a "#" separator.
			assertTrue(lines.get(0), lines.get(0).endsWith("/html/body/div_900_2900_160_600#"));
		} finally {
			t.delete(new Delete(noUrl));
			t.close();
		}
	}

	@Test
	public void homeMapJoinsBaselineHomePagesWithTheirRows() throws Exception {
		File base = new File(tmp.getRoot(), "base.txt");
		// One home page held in the table, and one that is not held.
		Files.write(base.toPath(), "http://www.aspage1.com/\nhttp://www.aspage-none.com/\n".getBytes(StandardCharsets.UTF_8));
		File out = new File(tmp.getRoot(), "home");
		Configuration conf = HBaseTestCluster.conf();
		conf.set("fs.defaultFS", "file:///");
		assertEquals(0, ToolRunner.run(conf, new TagAnalysis_HbaseMap_AND_HomeMap(),
				new String[] {"hbase", base.getPath(), out.getPath(), "1"}));
		List<String> lines = lines(out, "part-");
		// The home page missing from the table produces no line.
		assertEquals(1, lines.size());
		assertTrue(lines.get(0), lines.get(0).startsWith("D:aspage1.com\tURL:http://www.aspage1.com/\tIFRAME_STA1:"));
		assertTrue(lines.get(0), lines.get(0).contains("\tOUTLINK:http://junk.example/x.js"));
	}

	@Test
	public void webPageMainBlockGivesTheMainContentXpathOfInnerPages() throws Exception {
		// Only the inner article page gets a main-content xpath, which is the div with id main.
		assertEquals("[http://www.aspage1.com/news/1.html\t/html/body/div[@id='main']]",
				lines(run(new WebPageMainBlock(), "main", "1"), "part-").toString());
	}
}
