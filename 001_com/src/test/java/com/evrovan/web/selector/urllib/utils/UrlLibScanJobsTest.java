/*
 * Runs the URL-library scan jobs and console tools against tables in the shared test HBase cluster
 * and checks their file or console output. The other tests of the package also use these helpers.
 * table gets or creates a table, and urlRow builds a row keyed by the 32-byte docid. stdout runs
 * code with swapped standard streams, urlFactory clears the JVM-wide URL handler factory,
 * clearSnapshot drops a job's snapshot state, and lines gathers the sorted part- output. Every
 * test shares one JVM and the same tables, so static fields a test changes on the tools are
 * restored in finally blocks.
 */
package com.evrovan.web.selector.urllib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrovan.testutil.HBaseTestCluster;
import com.evrovan.web.selector.infolib.utils.InfolibUtility;
import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.property.FirstProperty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The URL library scans on a small url_lib-style table in the test HBase.
 */
public class UrlLibScanJobsTest {
	/**
	 * Holds the output directories and side files of each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The families of a table created by table(), covering the url_lib families and the older
	 * layout's family.
	 */
	static final byte[][] FAMILIES = {MetaConst.CF_URL_LIB_0, MetaConst.CF_URL_LIB_1, MetaConst.CF_URL_LIB_2,
			MetaConst.CF_URL_LIB_3, MetaConst.CF_URL_LIB_I, MetaConst.CF_URL_LIB_IO, MetaConst.CF_V};

	/** The table in the test HBase (whose cluster the tools' own configurations reach too). */
	static Table table(String name) throws Exception {
		// url_lib comes from the cluster helper rather than being created here.
		if (name.equals("url_lib")) {
			return HBaseTestCluster.urlLib();
		}
		HBaseTestingUtility util = HBaseTestCluster.get();
		TableName tn = TableName.valueOf(name);
		// An existing table is reused, so rows put by earlier tests in the same JVM may still be
		// in it.
		if (util.getHBaseAdmin().tableExists(tn)) {
			return util.getConnection().getTable(tn);
		}
		// Three versions per cell.
		return util.createTable(tn, FAMILIES, 3);
	}

	/** The first tab-separated field of each line, sorted. */
	static List<String> sortedFirstFields(String out) {
		// Each line must contain a tab: the first field is everything before the first tab.
		List<String> got = new ArrayList<String>();
		for (String line : out.trim().split("\n")) {
			got.add(line.substring(0, line.indexOf('\t')));
		}
		Collections.sort(got);
		return got;
	}

	/** A url_lib row: the url and a first property with its first fetch time. */
	static Put urlRow(String url, int firstFetchTime) {
		// The fetch count is fixed at 2; only the url and the first fetch time vary. The row key
		// is the 32-byte DocId256 docid.
		FirstProperty fp = FirstProperty.createLastestVersion();
		fp.setFirstFetchTime(firstFetchTime);
		fp.setFetchCount((short) 2);
		return new Put(DocId256.url2docId(url))
				.addColumn(MetaConst.CF_URL_LIB_1, MetaConst.QF_URL_LIB_1_URL, Bytes.toBytes(url))
				.addColumn(MetaConst.CF_URL_LIB_1, MetaConst.QF_URL_LIB_1_FIRST_PROPERTY, fp.toBytes());
	}

	static Field urlFactory() throws Exception {
		// the tools set the JVM-wide URL stream handler factory, which a JVM takes once
		Field factory = URL.class.getDeclaredField("factory");
		factory.setAccessible(true);
		factory.set(null, null);
		return factory;
	}

	/**
	 * Only part- files are read, so marker and checksum files are skipped; sorting removes any
	 * dependence on file order.
	 */
	static List<String> lines(File dir) throws Exception {
		List<String> out = new ArrayList<String>();
		for (File f : dir.listFiles()) {
			if (f.getName().startsWith("part-")) {
				out.addAll(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
			}
		}
		Collections.sort(out);
		return out;
	}

	static final int JAN2 = 1577966400; // 2020-01-02 12:00 UTC
	/**
	 * JAN2 + 86400: exactly one day later.
	 */
	static final int JAN3 = 1578052800;

	@Test
	public void statsCountFirstFetchDaysPerSiteAndBlock() throws Exception {
		table("url_lib"); // the loader reads the pattern rows from url_lib
		// four regions: four map tasks in this JVM, each setting the URL stream handler factory
		Table t = HBaseTestCluster.get().createTable(TableName.valueOf("urlsel_stats"), FAMILIES,
				new byte[][] {{0x40}, {(byte) 0x80}, {(byte) 0xc0}});
		t.put(Arrays.asList(urlRow("http://www.a.com/1.htm", JAN2), urlRow("http://www.a.com/2.htm", JAN2),
				urlRow("http://news.a.com/x.htm", JAN3), urlRow("http://www.b.com/", JAN3)));
		Configuration conf = HBaseTestCluster.conf();
		File out = new File(tmp.getRoot(), "stats");
		// The output-directory key takes a file URI, so the job writes to the local file system.
		conf.set("sogou.output.dir", out.toURI().toString());
		// The table name is the job's only argument.
		assertEquals(0, ToolRunner.run(conf, new UrlLibScanToStats(), new String[] {"urlsel_stats"}));
		MessageDigest md = MessageDigest.getInstance("MD5");
		// no pattern rows: every URL goes to its site's default block
		assertEquals(Arrays.asList(
				"news.a.com\t" + InfolibUtility.getDefaultID(md, "news.a.com") + "\t20200103\t1",
				"www.a.com\t" + InfolibUtility.getDefaultID(md, "www.a.com") + "\t20200102\t2",
				"www.b.com\t" + InfolibUtility.getDefaultID(md, "www.b.com") + "\t20200103\t1"), lines(out));
	}

	@Test
	public void snapshotScanWritesEveryUrlOfTheTable() throws Exception {
		Table t = table("urlsel_scan");
		t.put(Arrays.asList(urlRow("http://www.a.com/1.htm", JAN2), urlRow("http://www.b.com/", JAN3)));
		// Flushes the rows to store files before the snapshot-based scan runs.
		HBaseTestCluster.get().flush(TableName.valueOf("urlsel_scan"));
		Configuration conf = HBaseTestCluster.conf();
		File out = new File(tmp.getRoot(), "scan");
		conf.set("sogou.output.dir", out.toURI().toString());
		assertEquals(0, ToolRunner.run(conf, new UrlLibScan(), new String[] {"urlsel_scan"}));
		// Each line is a url, a tab and an empty value.
		assertEquals(Arrays.asList("http://www.a.com/1.htm\t", "http://www.b.com/\t"), lines(out));
	}

	/**
	 * Drops the snapshot copy of a table and its lock: some jobs' run() keep them (the lock's ZooKeeper
	 * session lasts as long as the JVM), which would block the next job on the table in this JVM.
	 */
	static void clearSnapshot(String table) throws Exception {
		// Runs the tool's clear command on the table.
		com.evrovan.web.selector.urllib.table.TableSnapshotMapReduceUtil.main(new String[] {"clear", table});
	}

	@Test
	public void bulkCf0CopiesTheFetchCellsOfZeroEndingRowsIntoHFiles() throws Exception {
		String zeroUrl = null;
		// Tries suffixes 0, 1, 2, ... until a docid's last byte is zero, which happens about once
		// in 256 tries; the loop ends only when one is found.
		for (int i = 0; zeroUrl == null; i++) {
			if (DocId256.url2docId("http://cf0.urlsel.com/" + i)[31] == 0) {
				zeroUrl = "http://cf0.urlsel.com/" + i;
			}
		}
		byte[] zero = DocId256.url2docId(zeroUrl);
		byte[] other = DocId256.url2docId("http://cf0.urlsel.com/other");
		Table t = table("url_lib");
		for (byte[] row : new byte[][] {zero, other}) {
			// (url_lib may have been made by another test with one version a cell)
			t.put(new Put(row).addColumn(MetaConst.CF_URL_LIB_0, MetaConst.QF_URL_LIB_0_FETCH_PROPERTY, 5L,
					Bytes.toBytes("fetch5")).addColumn(MetaConst.CF_URL_LIB_1, MetaConst.QF_URL_LIB_1_URL,
					Bytes.toBytes("url")));
		}
		HBaseTestCluster.get().flush(TableName.valueOf("url_lib"));
		Configuration conf = HBaseTestCluster.conf();
		File out = new File(tmp.getRoot(), "cf0");
		conf.set("sogou.output.dir", out.toURI().toString());
		// Clearing before and after keeps a snapshot left by another test, or by this run, from
		// blocking the job.
		clearSnapshot("url_lib");
		try {
			assertEquals(0, ToolRunner.run(conf, new HBase_to_HBase_New_Bulk_CF_0(), new String[0]));
		} finally {
			clearSnapshot("url_lib");
		}
		// the HFiles of family 0: the fetch cells of the row ending in a zero byte
		List<String> got = new ArrayList<String>();
		org.apache.hadoop.fs.FileSystem local = org.apache.hadoop.fs.FileSystem.getLocal(conf);
		// Skips hidden files such as checksum files.
		for (File f : new File(out, "0").listFiles((d, n) -> !n.startsWith("."))) {
			org.apache.hadoop.hbase.io.hfile.HFile.Reader r = org.apache.hadoop.hbase.io.hfile.HFile.createReader(local,
					new org.apache.hadoop.fs.Path(f.toURI()), new org.apache.hadoop.hbase.io.hfile.CacheConfig(conf), conf);
			org.apache.hadoop.hbase.io.hfile.HFileScanner sc = r.getScanner(false, false);
			// seekTo returns false for a file with no cells, which is then skipped.
			if (sc.seekTo()) {
				do {
					org.apache.hadoop.hbase.Cell c = sc.getKeyValue();
					got.add(Bytes.toHex(org.apache.hadoop.hbase.CellUtil.cloneRow(c)) + "@" + c.getTimestamp() + "="
							+ Bytes.toString(org.apache.hadoop.hbase.CellUtil.cloneValue(c)));
				} while (sc.next());
			}
			r.close();
		}
		// Exactly one cell across all family-0 files: the fetch cell of the row ending in zero, at
		// timestamp 5.
		assertEquals(Arrays.asList(Bytes.toHex(zero) + "@5=fetch5"), got);
		// Family 1 gets no HFiles: the directory is either absent or has no visible files.
		assertTrue(!new File(out, "1").exists() || new File(out, "1").list((d, n) -> !n.startsWith(".")).length == 0);
	}

	@Test
	public void newIndexCountsUrlsPerOriginAndFirstFetchDay() throws Exception {
		Table t = table("url_lib");
		// Three urls of one site: two first fetched on JAN2 and one on JAN3.
		t.put(Arrays.asList(urlRow("http://news.sohu.com/", JAN2), urlRow("http://news.sohu.com/a.shtml", JAN2),
				urlRow("http://news.sohu.com/b.shtml", JAN3)));
		HBaseTestCluster.get().flush(TableName.valueOf("url_lib"));
		Configuration conf = HBaseTestCluster.conf();
		File out = new File(tmp.getRoot(), "newindex");
		conf.set("sogou.output.dir", out.toURI().toString());
		// A static switch on the job; it is reset in finally so later runs scan normally.
		UrlLibScanToNewIndex.TEST = true; // the site news.sohu.com only
		clearSnapshot("url_lib");
		try {
			assertEquals(0, ToolRunner.run(conf, new UrlLibScanToNewIndex(), new String[0]));
		} finally {
			UrlLibScanToNewIndex.TEST = false;
			clearSnapshot("url_lib");
		}
		// origin-day (days since 1970), normally indexed, normally selected, all
		assertEquals(Arrays.asList("0-" + JAN2 / 86400 + "\t0\t0\t2", "0-" + JAN3 / 86400 + "\t0\t0\t1"), lines(out));
	}

	@Test
	public void dupDetectorSetsEachUrlsHashBitsInItsCyclesVectors() throws Exception {
		List<String> urls = Arrays.asList("http://www.urlsel-dup.com/1.htm", "http://www.urlsel-dup.com/2.htm");
		Table t = table("urlsel_dup");
		for (String url : urls) {
			t.put(urlRow(url, JAN2));
		}
		File bigsite = tmp.newFile("bigsite");
		Configuration conf = HBaseTestCluster.conf();
		conf.set("sogou.output.dir", new File(tmp.getRoot(), "dup").toURI().toString());
		// the part of the key space (first 4 bits) that holds the site
		conf.set("sogou.scan.part", String.valueOf((DocId256.url2docId(urls.get(0))[0] & 0xff) >> 4));
		// An empty file from newFile; it is read back below to find the cycle the job used for the
		// site.
		conf.set("com.evrovan.web.selector.cycle.bigsite", bigsite.toURI().toString());
		// The original sizes are saved so the finally block can put them back for other tests.
		int order = UrlLibScanToDupDetorV3.DUP_ORDER;
		int count = UrlLibScanToDupDetorV3.DUP_COUNT;
		// 2^16-bit vectors and 3 hash positions instead of 2^32 bits (512 MB a file) and 24
		UrlLibScanToDupDetorV3.DUP_ORDER = 16;
		UrlLibScanToDupDetorV3.DUP_COUNT = 3;
		try {
			assertEquals(0, ToolRunner.run(conf, new UrlLibScanToDupDetorV3(), new String[] {"urlsel_dup"}));
		} finally {
			UrlLibScanToDupDetorV3.DUP_ORDER = order;
			UrlLibScanToDupDetorV3.DUP_COUNT = count;
		}
		int cycle;
		try (InputStream in = new java.io.FileInputStream(bigsite)) {
			// one site: one cycle
			cycle = com.evrovan.web.selector.urllib.UrlCycle.buildFromInputStream(in)
					.getUrlCycle("www.urlsel-dup.com", urls.get(0), 64);
		}
		org.apache.hadoop.fs.FileSystem fs = org.apache.hadoop.fs.FileSystem.get(conf);
		for (int i = 0; i < 3; i++) {
			// 1 << 13 = 8192 bytes = 65536 bits, one bit for each position of a 2^16-bit vector.
			byte[] expected = new byte[1 << 13];
			for (String url : urls) {
				// The expected vector is built with the same hash helper and the same order (16)
				// and count (3) given to the job, taking the i-th position of each url.
				com.evrovan.web.selector.urllib.DupDetor.SetBit(expected, com.evrovan.web.selector.urllib.DupDetor
						.Get(new com.evrovan.web.selector.urllib.MD5(), Bytes.toBytes(url), 16, 3).get(i));
			}
			// the vectors go to the file system's working folder, one a cycle and hash position
			org.apache.hadoop.fs.Path p = new org.apache.hadoop.fs.Path("dup-" + cycle + "-" + i);
			byte[] got = new byte[1 << 13];
			try (org.apache.hadoop.fs.FSDataInputStream in = fs.open(p)) {
				in.readFully(got);
			}
			// The vector files land in the file system's working folder rather than the temporary
			// folder, so each one is removed after it is read.
			fs.delete(p, false);
			org.junit.Assert.assertArrayEquals(expected, got);
		}
	}

	/**
	 * Swaps System.out and System.in for the run and restores both in finally, even if r throws.
	 * Output is collected through an autoflushing PrintStream and decoded as UTF-8, the same
	 * charset used to encode stdin.
	 */
	static String stdout(Runnable r, String stdin) {
		PrintStream oldOut = System.out;
		InputStream oldIn = System.in;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		System.setIn(new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8)));
		try {
			r.run();
		} finally {
			System.setOut(oldOut);
			System.setIn(oldIn);
		}
		return new String(buf.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	public void urlCheckerRanksTheUrlsFoundInTheLibrary() throws Exception {
		table("url_lib").put(urlRow("http://www.urlsel-check.com/a.htm", JAN2));
		File soft = tmp.newFile("title_seg_weight_soft");
		// A weight file with one tab-separated entry, named to the tool through a system property
		// that is cleared in finally.
		Files.write(soft.toPath(), "2.0\tnews\n".getBytes(StandardCharsets.UTF_8));
		System.setProperty("title.seg.weight.soft", soft.toURI().toString());
		// The tool sets the URL stream handler factory, so it is cleared before the run and again
		// in finally.
		Field factory = urlFactory();
		String out;
		try {
			out = stdout(() -> {
				try {
					MultiThreadUrlChecker.main(new String[0]);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}, "http://www.urlsel-check.com/a.htm\nhttp://www.urlsel-check.com/missing.htm\n");
		} finally {
			factory.set(null, null);
			System.clearProperty("title.seg.weight.soft");
		}
		// one line for the URL in the library: url, weight, flags, user and title reweights, record
		String[] lines = out.trim().split("\n");
		// Two urls go in, but only the one in the library produces a line.
		assertEquals(1, lines.length);
		String[] f = lines[0].split("\t");
		assertEquals("http://www.urlsel-check.com/a.htm", f[0]);
		assertTrue(Double.parseDouble(f[1]) > 0);
		assertTrue(f[5].startsWith("UrlRecord: url:http://www.urlsel-check.com/a.htm;"));
	}

	@Test
	public void scannerPrintsEveryRowOfTheLibraryAndTheirCount() throws Exception {
		String url = "http://www.urlsel-scanner.com/";
		table("url_lib").put(urlRow(url, JAN2));
		String out = stdout(() -> {
			try {
				HBaseScanner.main(new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, "");
		// Looks for the row's cells in the printed output, with the key rendered the way
		// Bytes.toStringBinary shows the 32-byte docid.
		assertTrue(out.contains("keyvalues={" + Bytes.toStringBinary(DocId256.url2docId(url)) + "/1:first/"));
		// The number of "keyvalues=" occurrences is the number of printed rows, for example four
		// pieces after the split mean three rows; the final COUNT line must match it.
		int rows = out.split("keyvalues=").length - 1;
		assertTrue(out.endsWith("COUNT: " + rows + "\n"));
	}

	@Test
	public void checkUrlPrintsTheOlderLibrarysRecordOfEachUrl() throws Exception {
		String url = "http://www.urlsel-checkurl.com/a.htm";
		// The older layout's 16-byte docid, used both as the row key and in the expected line.
		byte[] docid = com.evrovan.web.selector.urllib.DocId.url2docId(url);
		table("web_url_lib").put(new Put(docid).addColumn(MetaConst.CF_V, MetaConst.QF_URL, Bytes.toBytes(url))
				.addColumn(MetaConst.CF_V, MetaConst.QF_INFO,
						new com.evrovan.web.selector.urllib.property.UrlPropertyV0().toBytes()));
		String out = stdout(() -> {
			try {
				CheckUrl.main(new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, url + "\nhttp://www.urlsel-checkurl.com/missing.htm\n");
		String[] lines = out.trim().split("\n");
		assertEquals(2, lines.length);
		// The regular expression puts a space after each hex pair and trim drops the last one, so
		// "0a1b" becomes "0a 1b".
		assertTrue(lines[0], lines[0].startsWith("url:" + url + ", docid: " + Bytes.toHex(docid).replaceAll("..", "$0 ").trim()
				+ ",16,UrlRecord: url:" + url + "; url_property: "));
		// a url not in the table prints as UNKNOWN
		assertTrue(lines[1], lines[1].contains(",16,UrlRecord: url:UNKNOWN; url_property: null"));
	}

	@Test
	public void siteScannerPrintsEveryUrlOfTheSitesRead() throws Exception {
		Table t = table("url_lib");
		List<String> urls = Arrays.asList("http://www.urlsel-site.com/", "http://www.urlsel-site.com/1.htm",
				"http://www.urlsel-site.com/2.htm", "http://www.urlsel-site.com/3.htm");
		for (String url : urls) {
			t.put(urlRow(url, JAN2));
		}
		t.put(urlRow("http://news.urlsel-site.com/", JAN2)); // another host of the domain
		String out = stdout(() -> {
			try {
				MultiThreadSiteScanner.main(new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, "www.urlsel-site.com\n");
		assertEquals(urls, sortedFirstFields(out));
	}

	@Test
	public void scannerInDomainModeCoversEveryHostOfTheDomain() throws Exception {
		Table t = table("url_lib");
		List<String> urls = Arrays.asList("http://news.urlsel-dom.com/2.htm", "http://www.urlsel-dom.com/1.htm");
		for (String url : urls) {
			t.put(urlRow(url, JAN2));
		}
		// The main sets IsDomain and SLICE_NUM from its arguments, so both are put back in finally
		// for later tests.
		int slices = MultiThreadScanner.SLICE_NUM;
		String out;
		try {
			out = stdout(() -> {
				try {
					MultiThreadScanner.main(new String[] {"1", "4"}); // domain mode, 4 slices
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}, "urlsel-dom.com\n");
		} finally {
			MultiThreadScanner.IsDomain = false;
			MultiThreadScanner.SLICE_NUM = slices;
		}
		assertEquals(urls, sortedFirstFields(out));
	}

	@Test
	public void checkRuntimePrintsTheStoredRuntimeOfABlockAndItsLimits() throws Exception {
		// A runtime property built from a line of five counters; its runtime string is the first
		// part expected in the output.
		com.evrovan.web.selector.infolib.PropBase pb = com.evrovan.web.selector.infolib.PropBase
				.buildFromLine("5\t7\t9\t0\t100");
		// Keyed by host, infoidx 12 and type 16, the same three values given to the tool as one
		// tab-separated input line.
		byte[] key = InfolibUtility.getKeyForHBase(MessageDigest.getInstance("MD5"), "www.urlsel-rt.com", 12L, 16);
		table("url_lib").put(new Put(key).addColumn(MetaConst.CF_URL_LIB_I, MetaConst.QF_URL_LIB_I_RUNTIME_PROPERTY,
				pb.toBytes()));
		String out = stdout(() -> {
			try {
				CheckRuntime.main(new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, "www.urlsel-rt.com\t12\t16\n");
		// The output is the runtime string followed by three limit entries, each named before its
		// colon, all joined by "; ".
		String[] parts = out.trim().split("; ");
		assertEquals(pb.toRuntimeString(), parts[0]);
		assertEquals(Arrays.asList("OldHeapHBase", "OldHeapSelector", "OldSentSelector"),
				Arrays.asList(parts[1].split(":")[0], parts[2].split(":")[0], parts[3].split(":")[0]));
	}

	@Test
	public void sampleFilterTravelsToTheRegionServerAndDropsAlmostEveryRow() throws Exception {
		Table t = table("urlsel_sample");
		List<Put> puts = new ArrayList<Put>();
		for (int i = 0; i < 200; i++) {
			puts.add(urlRow("http://www.a.com/" + i, JAN2));
		}
		t.put(puts);
		Scan scan = new Scan();
		// The filter runs on the region server during the scan, so rows it drops never reach the
		// client.
		scan.setFilter(new MySampleFilter());
		int rows = 0;
		try (ResultScanner rs = t.getScanner(scan)) {
			for (Result r : rs) {
				rows++;
			}
		}
		// a row passes with a chance of 1e-5
		assertEquals(0, rows);
	}
}
