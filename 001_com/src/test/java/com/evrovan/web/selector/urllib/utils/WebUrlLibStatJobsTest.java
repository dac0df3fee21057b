/*
 * Runs the older web_url_lib statistics jobs against the test HBase cluster and checks their text
 * output. A class-level setup puts rows into the shared web_url_lib table, each describing one URL
 * by its fetch times, error flag and origin. Each test passes a Tool and its settings to run,
 * which clears the table's snapshot before and after the job and returns the output lines. Tests
 * that need many rows, or rows split over two regions, fill a table of their own and call
 * ToolRunner directly. The expected lines fix each job's field layout.
 */
package com.evrovan.web.selector.urllib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrovan.testutil.HBaseTestCluster;
import com.evrovan.web.selector.urllib.DocId;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.property.UrlPropertyV0;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.MapFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The older web_url_lib snapshot statistics (UrlLibPatStat, UrlLibStatComp, UrlLibStatTmp, UrlLibStatTmp2,
 * UrlLibScanWithUP) on webb- rows of the test HBase's web_url_lib.
 */
public class WebUrlLibStatJobsTest {
	/**
	 * Each test gets a fresh root, so output folders such as "pat" or "tmp" never collide across
	 * tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final int BASE = 1325347200; // the jobs' base time, 2012-01-01 UTC+8
	/**
	 * Seconds in a day. A row at BASE - 3 * DAY is three days before the base time, and the jobs
	 * report it under day 3.
	 */
	static final int DAY = 86400;
	/**
	 * The "old" row below uses FIRST - 1, one second before this cutoff, to show the cutoff is
	 * exclusive of earlier rows.
	 */
	static final int FIRST = 1312128000; // UrlLibStatTmp2's first-fetch cutoff

	/**
	 * Builds one web_url_lib row keyed by the URL's docid, holding the URL text and the serialized
	 * property in CF_V. Error rows carry retry count 2, reason group 3 and code 404, the three
	 * middle fields of UrlLibStatTmp's expected lines.
	 */
	static Put row(String url, int lastFetch, int firstFetch, boolean error, int origin) {
		UrlPropertyV0 p = new UrlPropertyV0();
		p.last_fetch_time = lastFetch;
		p.first_fetch_time = firstFetch;
		p.error = error;
		// The cast keeps the low eight bits, so origins 200 and 201 are stored as the Java bytes
		// -56 and -55. The jobs read back whatever byte this leaves.
		p.origin = (byte) origin;
		if (error) {
			p.failure_retry_count = 2;
			p.failure_reason_group = 3;
			p.failure_reason_code = 404;
		}
		return new Put(DocId.url2docId(url)).addColumn(MetaConst.CF_V, MetaConst.QF_URL, Bytes.toBytes(url))
				.addColumn(MetaConst.CF_V, MetaConst.QF_INFO, p.toBytes());
	}

	/**
	 * Runs once for the class, so every test that reads web_url_lib sees the same fourteen rows.
	 * Each job picks out its own rows by site, error flag or host.
	 */
	@BeforeClass
	public static void rows() throws Exception {
		Table t = UrlLibScanJobsTest.table("web_url_lib");
		// The webbdir row, ten days old, falls under block 9101, and the two webb- pages under
		// 9102. The error row's last fetch is 100 seconds into day 15000.
		t.put(Arrays.asList(
				// UrlLibPatStat reads only the site news.sohu.com
				row("http://news.sohu.com/webb-1.html", BASE - 3 * DAY, FIRST, false, 0),
				row("http://news.sohu.com/webb-2.html?x=1", BASE - 3 * DAY - 5, FIRST, false, 0),
				row("http://news.sohu.com/webbdir/x.html", BASE - 10 * DAY, FIRST, false, 0),
				row("http://news.sohu.com/webb-err.html", 15000 * DAY + 100, FIRST, true, 0),
				row("http://www.webb-tmp2.com/a", BASE, FIRST, false, 0),
				row("http://www.webb-tmp2.com/b", BASE, FIRST, false, 64),
				row("http://www.webb-tmp2.com/c", BASE, FIRST, false, 200),
				row("http://www.webb-tmp2.com/d", BASE, FIRST, false, 201),
				row("http://www.webb-tmp2.com/e", BASE, FIRST, false, 7),
				row("http://www.webb-tmp2.com/old", BASE, FIRST - 1, false, 0),
				row("http://www.webb-up.com/ok/1.html", BASE, FIRST, false, 0),
				row("http://www.webb-up.com/no/1.html", BASE, FIRST, false, 0),
				row("http://www.webb-up.com/other.html", BASE, FIRST, false, 0),
				row("http://www.webb-up0.com/ok/1.html", BASE, FIRST, false, 0)));
		HBaseTestCluster.get().flush(TableName.valueOf("web_url_lib"));
	}

	/** A MapFile of Text pairs (keys in order), as the jobs' rule and info library files. */
	String mapFile(String name, String... kv) throws Exception {
		// MapFile.Writer needs keys appended in ascending order, so callers pass the pairs already
		// sorted. The result is a local file URI the jobs can open.
		Configuration conf = new Configuration();
		String dir = new File(tmp.getRoot(), name).getPath();
		MapFile.Writer w = new MapFile.Writer(conf, FileSystem.getLocal(conf), dir, Text.class, Text.class);
		for (int i = 0; i < kv.length; i += 2) {
			w.append(new Text(kv[i]), new Text(kv[i + 1]));
		}
		w.close();
		return new File(dir).toURI().toString();
	}

	/** The info library of news.sohu.com: root block 9101, block 9102 for the webb-<n>.html pages. */
	String infolib() throws Exception {
		// The value holds one record per block (id, host and pattern separated by tabs), with the
		// records joined by "|^||^|".
		return mapFile("infolib", "news.sohu.com", "9101\tnews.sohu.com\t/|^||^|9102\tnews.sohu.com\t/webb_[0-9]+.html");
	}

	/** Runs the job on web_url_lib with its output in out; returns its lines (read through gzip when the parts are .gz). */
	List<String> run(Tool tool, Configuration conf, File out) throws Exception {
		conf.set("sogou.output.dir", out.toURI().toString());
		conf.setInt("mapreduce.local.reduce.tasks.maximum", 8); // 16 to 256 reducers
		// The finally clears the snapshot even when the job or the assertion fails, so the next
		// test's job can take the snapshot again.
		UrlLibScanJobsTest.clearSnapshot("web_url_lib");
		try {
			assertEquals(0, ToolRunner.run(conf, tool, new String[] {"web_url_lib"}));
		} finally {
			UrlLibScanJobsTest.clearSnapshot("web_url_lib");
		}
		List<String> lines = new ArrayList<String>();
		// Only .gz parts are read here. If there are none, the output is taken as plain text and
		// read through lines(out).
		for (File f : out.listFiles()) {
			if (f.getName().endsWith(".gz")) {
				try (BufferedReader r = new BufferedReader(new InputStreamReader(
						new GZIPInputStream(new FileInputStream(f)), StandardCharsets.UTF_8))) {
					for (String l; (l = r.readLine()) != null;) {
						lines.add(l);
					}
				}
			}
		}
		return lines.isEmpty() ? UrlLibScanJobsTest.lines(out) : lines;
	}

	/**
	 * Worked trace: webbdir is 10 days old, so block 9101 gets "10:1". Both webb- pages are 3 days
	 * old, since the extra 5 seconds do not reach a fourth day, so 9102 gets "3:2". The ?x=1 page
	 * is the 1 after the block key.
	 */
	@Test
	public void patStatCountsFetchDaysAndDynamicUrlsPerBlockOfTheSite() throws Exception {
		Configuration conf = HBaseTestCluster.conf();
		conf.set("com.evrovan.web.selector.urllib.utils.UrlLibPatStat.infolib", infolib());
		// days from the last fetch to the base time; the error row is left out; one dynamic url
		assertEquals(Arrays.asList("9101-news.sohu.com\t0\t10:1\t", "9102-news.sohu.com\t1\t3:2\t"),
				run(new UrlLibPatStat(), conf, new File(tmp.getRoot(), "pat")));
	}

	@Test
	public void patStatSumsTheStatsItWritesEvery1024RowsOfADomain() throws Exception {
		// A separate table, so the 1030 rows are the only rows of the site and the count has to be
		// exactly 1030.
		Table t = UrlLibScanJobsTest.table("webb_patstat");
		List<Put> puts = new ArrayList<Put>();
		for (int i = 0; i < 1030; i++) {
			puts.add(row("http://news.sohu.com/webb-big/" + i + ".html", BASE - DAY, FIRST, false, 0));
		}
		t.put(puts);
		HBaseTestCluster.get().flush(TableName.valueOf("webb_patstat"));
		Configuration conf = HBaseTestCluster.conf();
		conf.set("com.evrovan.web.selector.urllib.utils.UrlLibPatStat.infolib", infolib());
		File out = new File(tmp.getRoot(), "big");
		conf.set("sogou.output.dir", out.toURI().toString());
		conf.setInt("mapreduce.local.reduce.tasks.maximum", 8);
		assertEquals(0, ToolRunner.run(conf, new UrlLibPatStat(), new String[] {"webb_patstat"}));
		// More than 1024 rows give more than one partial stat for the domain. A single "1:1030"
		// shows the parts are summed into one line.
		assertEquals(Arrays.asList("9101-news.sohu.com\t0\t1:1030\t"), UrlLibScanJobsTest.lines(out));
	}

	@Test
	public void patStatCountsEachFetchDayOnceWhenADomainIsWrittenInParts() throws Exception {
		Table t = UrlLibScanJobsTest.table("webb_patstat2");
		// Finds the URL with the greatest docid, which the scan reaches last, so it alone forms
		// the second part after 1024 + 1 rows.
		int last = 0; // the last row of the scan, written alone after the first 1025
		for (int i = 1; i < 1026; i++) {
			if (Bytes.compareTo(DocId.url2docId("http://news.sohu.com/webb-two/" + i + ".html"),
					DocId.url2docId("http://news.sohu.com/webb-two/" + last + ".html")) > 0) {
				last = i;
			}
		}
		List<Put> puts = new ArrayList<Put>();
		for (int i = 0; i < 1026; i++) {
			// Only that last row is 3 days old, and the other 1025 are 1 day old. The expected
			// "1:1025\t3:1" shows each day counted once across the two parts.
			puts.add(row("http://news.sohu.com/webb-two/" + i + ".html", BASE - (i == last ? 3 : 1) * DAY, FIRST, false, 0));
		}
		t.put(puts);
		HBaseTestCluster.get().flush(TableName.valueOf("webb_patstat2"));
		Configuration conf = HBaseTestCluster.conf();
		conf.set("com.evrovan.web.selector.urllib.utils.UrlLibPatStat.infolib", infolib());
		File out = new File(tmp.getRoot(), "two");
		conf.set("sogou.output.dir", out.toURI().toString());
		conf.setInt("mapreduce.local.reduce.tasks.maximum", 8);
		assertEquals(0, ToolRunner.run(conf, new UrlLibPatStat(), new String[] {"webb_patstat2"}));
		assertEquals(Arrays.asList("9101-news.sohu.com\t0\t1:1025\t3:1\t"), UrlLibScanJobsTest.lines(out));
	}

	@Test
	public void statCompCountsFetchDaysPerInfoIndex() throws Exception {
		Configuration conf = HBaseTestCluster.conf();
		conf.set("com.evrovan.web.selector.urllib.utils.UrlLibStatComp.infolib", infolib());
		List<String> lines = run(new UrlLibStatComp(), conf, new File(tmp.getRoot(), "comp"));
		// the url's path picks the block; the index in decimal
		assertTrue(lines.toString(), lines.contains("9101\t10:1\t"));
		assertTrue(lines.toString(), lines.contains("9102\t3:2\t"));
	}

	@Test
	public void statTmpCountsErrorRowsByDayRetriesAndReason() throws Exception {
		// Only one row of web_url_lib has its error flag set, so exactly one line has a count of
		// 1.
		List<String> lines = run(new UrlLibStatTmp(), HBaseTestCluster.conf(), new File(tmp.getRoot(), "tmp"));
		// last fetch day, retry count, reason group, reason code, rows
		assertTrue(lines.toString(), lines.contains("15000\t2\t3\t404\t1"));
	}

	@Test
	public void statTmpCountsEqualErrorRowsOfTwoRegionsOnOneLine() throws Exception {
		Put a = row("http://www.webb-tmp-a.com/x", 15001 * DAY, FIRST, true, 0);
		Put b = row("http://www.webb-tmp-b.com/x", 15001 * DAY, FIRST, true, 0);
		// Puts the lower row key in a, so that splitting at b's key leaves a and b in different
		// regions.
		if (Bytes.compareTo(a.getRow(), b.getRow()) > 0) {
			Put c = a;
			a = b;
			b = c;
		}
		// a region each: two map tasks
		HBaseTestCluster.get().createTable(TableName.valueOf("webb_stattmp"), UrlLibScanJobsTest.FAMILIES,
				new byte[][] {b.getRow()}).put(Arrays.asList(a, b));
		HBaseTestCluster.get().flush(TableName.valueOf("webb_stattmp"));
		Configuration conf = HBaseTestCluster.conf();
		File out = new File(tmp.getRoot(), "tmp-regions");
		conf.set("sogou.output.dir", out.toURI().toString());
		conf.setInt("mapreduce.local.reduce.tasks.maximum", 8);
		assertEquals(0, ToolRunner.run(conf, new UrlLibStatTmp(), new String[] {"webb_stattmp"}));
		// Each of the two map tasks sees one equal error row, and the reducer merges them into a
		// single line with count 2.
		assertEquals(Arrays.asList("15001\t2\t3\t404\t2"), UrlLibScanJobsTest.lines(out));
	}

	@Test
	public void statTmp2CountsOriginsOfTheUrlsFirstFetchedSinceAugust2011() throws Exception {
		// Rows a to e have origins 0, 64, 200, 201 and 7, one per column, with 7 landing in the
		// last column. The row first fetched before the cutoff adds nothing.
		List<String> lines = run(new UrlLibStatTmp2(), HBaseTestCluster.conf(), new File(tmp.getRoot(), "tmp2"));
		// origins 0, 64, 200, 201, other; the row first fetched before the cutoff is not counted
		assertTrue(lines.toString(), lines.contains("www.webb-tmp2.com\t1\t1\t1\t1\t1"));
	}

	@Test
	public void scanWithUpWritesTheUrlsOneProcessorAcceptsAndTheOtherDoesNotReject() throws Exception {
		Configuration conf = HBaseTestCluster.conf();
		// domain rules cover the hosts under them: 2 neither accepts nor rejects, 0 rejects
		conf.set("com.evrovan.web.selector.urllib.utils.UrlLibScanWithUP.domain",
				mapFile("domain", "webb-up.com", "2", "webb-up0.com", "0"));
		conf.set("com.evrovan.web.selector.urllib.utils.UrlLibScanWithUP.prefix", mapFile("prefix",
				"www.webb-up.com", "http://www.webb-up.com/ok\t1|^||^|http://www.webb-up.com/no\t0",
				"www.webb-up0.com", "http://www.webb-up0.com/ok\t1"));
		List<String> got = new ArrayList<String>();
		// Keeps only this test's hosts and cuts each line at the first ';', leaving the tab and
		// the URL part of the record.
		for (String line : run(new UrlLibScanWithUP(), conf, new File(tmp.getRoot(), "up"))) {
			if (line.contains("url:http://www.webb-up")) {
				got.add(line.substring(0, line.indexOf(';')));
			}
		}
		// /no/1.html is rejected by its prefix and other.html matches no prefix. The webb-up0 page
		// is rejected by its domain, which leaves one URL.
		assertEquals(Arrays.asList("\tUrlRecord: url:http://www.webb-up.com/ok/1.html"), got);
	}

	@Test
	public void aMissingInfoLibraryFailsTheJobAndFreesTheTableForTheNext() throws Exception {
		Configuration conf = HBaseTestCluster.conf();
		conf.set("com.evrovan.web.selector.urllib.utils.UrlLibStatComp.infolib",
				new File(tmp.getRoot(), "none").toURI().toString());
		conf.set("sogou.output.dir", new File(tmp.getRoot(), "failed").toURI().toString());
		UrlLibScanJobsTest.clearSnapshot("web_url_lib");
		try {
			// Exit code 1 is the failure on the missing info library. The snapshot is still
			// cleared at the end by the outer finally.
			assertEquals(1, ToolRunner.run(conf, new UrlLibStatComp(), new String[] {"web_url_lib"}));
			// run() dropped the snapshot copy and its lock: the next job takes them anew
			conf = HBaseTestCluster.conf();
			File out = new File(tmp.getRoot(), "tmp");
			conf.set("sogou.output.dir", out.toURI().toString());
			conf.setInt("mapreduce.local.reduce.tasks.maximum", 8);
			// A second job on the same table must succeed and find the error row, which it can
			// only do if the failed run released the snapshot.
			assertEquals(0, ToolRunner.run(conf, new UrlLibStatTmp(), new String[] {"web_url_lib"}));
			assertTrue(UrlLibScanJobsTest.lines(out).contains("15000\t2\t3\t404\t1"));
		} finally {
			UrlLibScanJobsTest.clearSnapshot("web_url_lib");
		}
	}
}
