/*
 * Drives several command-line look-up tools through their main methods and asserts on the text
 * they print. Standard input is fed in and standard output is captured by the stdout helper of
 * UrlLibScanJobsTest. outWith puts the needed rows into a shared table before the run and deletes
 * them afterwards, even when the tool fails. The region test writes a one-cell HFile, compares the
 * tool's answer with the region the cluster reports for that row, and clears the JVM-wide URL
 * stream handler factory before and after the tool runs.
 */
package com.evrovan.web.selector.urllib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrovan.testutil.HBaseTestCluster;
import com.evrovan.web.selector.infolib.PropBase;
import com.evrovan.web.selector.infolib.utils.InfolibUtility;
import com.evrovan.web.selector.urllib.DocId;
import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.property.FetchProperty;
import com.evrovan.web.selector.urllib.property.UrlPropertyV0;

import java.io.File;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.io.hfile.CacheConfig;
import org.apache.hadoop.hbase.io.hfile.HFile;
import org.apache.hadoop.hbase.io.hfile.HFileContextBuilder;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The url_lib / web_url_lib debug look-ups (CheckUrl2, CheckUrl3, SampleUrl, CheckAllInOne) and
 * RegionFinder, each through its main on rows put into the test HBase.
 */
public class CheckToolsTest {
	/**
	 * Holds the one-cell HFile of the region test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Lets a main method that declares checked exceptions be passed as a lambda.
	 */
	interface Main {
		void run() throws Exception;
	}

	/**
	 * Runnable cannot throw checked exceptions, so they are wrapped in RuntimeException; stdout
	 * still restores the standard streams in its finally block.
	 */
	static String out(Main main, String stdin) {
		return UrlLibScanJobsTest.stdout(() -> {
			try {
				main.run();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, stdin);
	}

	/** Runs the main with the rows in the table, and deletes them after (other tests scan whole tables). */
	static String outWith(String table, List<Put> rows, Main main, String stdin) throws Exception {
		// Rows are put before the run and deleted by row key in the finally block, so they are
		// removed even if the tool throws.
		Table t = UrlLibScanJobsTest.table(table);
		t.put(rows);
		try {
			return out(main, stdin);
		} finally {
			for (Put p : rows) {
				t.delete(new Delete(p.getRow()));
			}
		}
	}

	/**
	 * A row in the older layout, keyed by DocId's docid, which the printed ",16," and the 16-byte
	 * pattern below show is 16 bytes long. Its info cell is a default UrlPropertyV0, which prints
	 * with fetch_count:0.
	 */
	static Put olderRow(String url) throws Exception {
		return new Put(DocId.url2docId(url)).addColumn(MetaConst.CF_V, MetaConst.QF_URL, Bytes.toBytes(url))
				.addColumn(MetaConst.CF_V, MetaConst.QF_INFO, new UrlPropertyV0().toBytes());
	}

	@Test
	public void checkUrl2PrintsTheLibrarysRecordOfEachUrl() throws Exception {
		String url = "http://www.checks-a.com/a.htm";
		FetchProperty fetch = FetchProperty.createLastestVersion();
		// The page size is set to a distinct value that the assertion below looks for in the
		// printed fetch property.
		fetch.setPageSize(4096);
		Put row = UrlLibScanJobsTest.urlRow(url, UrlLibScanJobsTest.JAN2)
				.addColumn(MetaConst.CF_URL_LIB_0, MetaConst.QF_URL_LIB_0_FETCH_PROPERTY, fetch.toBytes());
		// Standard input holds one url that is in the table and one that is not, and each url
		// yields one line.
		String[] lines = outWith("url_lib", Arrays.asList(row), () -> CheckUrl2.main(new String[0]),
				url + "\nhttp://www.checks-a.com/missing.htm\n").trim().split("\n");
		assertEquals(2, lines.length);
		// looked up by the 256-bit docid, the row key of url_lib
		String docid = Bytes.toHex(DocId256.url2docId(url)).replaceAll("..", "$0 ").trim();
		assertTrue(lines[0], lines[0].startsWith("url:" + url + ", docid: " + docid + ",32,UrlRecord: url:" + url
				+ "; firstProperty:first_fetch_time:" + UrlLibScanJobsTest.JAN2 + " "));
		assertTrue(lines[0], lines[0].contains("page_size: 4096"));
		// The missing url still prints a line, with its url and properties shown as null.
		assertTrue(lines[1], lines[1].contains(",32,UrlRecord: url:null; firstProperty:null; fetchProperty:null"));
	}

	@Test
	public void checkUrl3PrintsTheRecordOfItsUrl() throws Exception {
		String url = "http://www.miaiyuan.com/xinli/nvxxl/200908/267.html"; // the tool's own URL
		String out = outWith("web_url_lib", Arrays.asList(olderRow(url)), () -> CheckUrl3.main(new String[0]), "");
		assertTrue(out, out.startsWith("url:" + url + ", docid: "));
		assertTrue(out, out.contains(",16,UrlRecord: url:" + url + "; url_property: fetch_count:0 "));
	}

	@Test
	public void sampleUrlPrintsAHundredRowsOfTheOlderLibrary() throws Exception {
		// the domain signature of this host starts with three zero bytes: (almost) every random key
		// has a row at or before it
		String url = "http://www.checks-s10866356.com/";
		// Empty input: the tool takes its own samples, and exactly 100 lines must come back.
		String[] lines = outWith("web_url_lib", Arrays.asList(olderRow(url)), () -> SampleUrl.main(new String[0]), "")
				.trim().split("\n");
		assertEquals(100, lines.length);
		for (String line : lines) {
			// Fifteen hex pairs each followed by a space, then a last pair: a 16-byte docid.
			assertTrue(line, line.matches("docid: ([0-9a-f]{2} ){15}[0-9a-f]{2},16,UrlRecord: url:.*"));
		}
	}

	@Test
	public void checkAllInOneShowsTheRuntimeValuesOfTheHostsPatterns() throws Exception {
		String host = "www.sample-host.example"; // the host the tool checks
		// Separates the entries of the rule cell; each entry is infoidx, host and pattern, joined
		// by tabs.
		String sep = "|^||^|";
		MessageDigest md = MessageDigest.getInstance("MD5");
		PropBase pb = new PropBase();
		// Worked numbers: 30 + 10 + 10 = 50 old, of which 25 are not exact; 5 were fetched on day
		// 0, and 5 of 50 is the 10.0% asserted below.
		pb.baseEntry.oldSuccNum.set(30);
		pb.baseEntry.oldFailNum.set(10);
		pb.baseEntry.oldFiltNum.set(10);
		pb.baseEntry.fetchCntDays[0].set(5);
		pb.baseEntry.matchNotExact.set(25);
		// The rule row is keyed with infoidx 0 and type 0; the runtime row is keyed with pattern
		// 101's id converted by idIntToLong, and type 16.
		List<Put> rows = Arrays.asList(
				new Put(InfolibUtility.getKeyForHBase(md, host, 0, 0)).addColumn(MetaConst.CF_URL_LIB_I,
						MetaConst.QF_URL_LIB_I_RULE_PROPERTY,
						Bytes.toBytes("101\t" + host + "\t/" + sep + "102\t" + host + "\t/news")),
				// the host's runtime values (type 16) of pattern 101
				new Put(InfolibUtility.getKeyForHBase(md, host, InfolibUtility.idIntToLong(101), 16))
						.addColumn(MetaConst.CF_URL_LIB_I, MetaConst.QF_URL_LIB_I_RUNTIME_PROPERTY, pb.toBytes()));
		String out = outWith("url_lib", rows, () -> CheckAllInOne.main(new String[0]), "");
		// Only the INFOLIB table of the HTML output is searched, so matches in earlier sections do
		// not count.
		String infolib = out.substring(out.indexOf("<caption>INFOLIB</caption>"));
		// significant: 25 not-exact of 50 old (succ + fail + filt of it and its child); 5 of 50 fetched
		assertTrue(infolib, infolib.contains("<tr><td>101</td><td class=\"pat\">/</td><td>0.020000</td><td>0.0</td>"
				+ "<td>true</td><td>0</td><td>0</td><td>0</td><td>0</td><td>30</td><td>10</td><td>10</td><td>0</td>"
				+ "<td>25</td>"));
		assertTrue(infolib, infolib.contains("<td>5(10.0%)</td>"));
		// Pattern 102 has no runtime row but is still listed, with its own pattern.
		assertTrue(infolib, infolib.contains("<tr><td>102</td><td class=\"pat\">/news</td>"));
	}

	@Test
	public void regionFinderNamesTheRegionOfAnHFilesFirstRow() throws Exception {
		HBaseTestCluster.urlLib().close();
		Configuration conf = HBaseTestCluster.conf();
		byte[] row = DocId256.url2docId("http://www.checks-region.com/");
		// A single cell keyed by the 32-byte docid, so the file's first row is that docid.
		Path hfile = new Path(new File(tmp.getRoot(), "one").toURI());
		FileSystem fs = hfile.getFileSystem(conf);
		HFile.Writer w = HFile.getWriterFactory(conf, new CacheConfig(conf)).withPath(fs, hfile)
				.withFileContext(new HFileContextBuilder().build()).create();
		w.append(new KeyValue(row, MetaConst.CF_URL_LIB_1, MetaConst.QF_URL_LIB_1_URL, Bytes.toBytes("x")));
		w.close();
		HRegionInfo region;
		try (RegionLocator locator = HBaseTestCluster.get().getConnection()
				.getRegionLocator(org.apache.hadoop.hbase.TableName.valueOf("url_lib"))) {
			// The expected answer comes from the cluster's own locator for the same row.
			region = locator.getRegionLocation(row).getRegionInfo();
		}
		// Clears the JVM-wide URL stream handler factory so the tool can set it again; the finally
		// block clears it once more for later tests.
		Field factory = UrlLibScanJobsTest.urlFactory();
		String out;
		try {
			// The HFile path is the tool's only argument.
			out = out(() -> RegionFinder.main(new String[] {hfile.toString()}), "");
		} finally {
			factory.set(null, null);
		}
		// a one-cell file; the region holding its row (the only one of a one-region url_lib: empty bounds)
		assertTrue(out, out.startsWith("REGION: " + region.toString() + "\nSERVER: "));
		// Exactly two lines: the REGION line and the SERVER line.
		assertEquals(out, 2, out.trim().split("\n").length);
	}
}
