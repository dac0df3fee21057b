package com.evrovan.web.selector.urllib.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evrovan.testutil.HBaseTestCluster;
import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.web.selector.urllib.DupDetor;
import com.evrovan.web.selector.urllib.MD5;
import com.evrovan.web.selector.urllib.UrlCycle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The URL library scans UrlLibScanThroughPut, UrlLibScanToDupDetor, UrlLibScanToDupDetorV2 and UrlLibScanToUrlListPF on
 * small tables in the test HBase (tables, hosts and paths named scans-*).
 */
public class UrlLibScanMoreJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void throughPutRecordsTheTimeOfEach10000RowsOfAMapTask() throws Exception {
		Table t = UrlLibScanJobsTest.table("scans_tp");
		List<Put> puts = new ArrayList<Put>();
		// With 10001 rows the sample is taken at 10000, and the one extra row doesn't reach a
		// second sample.
		for (int i = 0; i < 10001; i++) {
			puts.add(UrlLibScanJobsTest.urlRow("http://www.scans-tp.com/" + i, UrlLibScanJobsTest.JAN2));
		}
		t.put(puts);
		HBaseTestCluster.get().flush(TableName.valueOf("scans_tp"));
		Configuration conf = HBaseTestCluster.conf();
		File out = new File(tmp.getRoot(), "tp");
		// This tool takes its output folder from the standard output property, not from
		// sogou.output.dir.
		conf.set("mapreduce.output.fileoutputformat.outputdir", out.toURI().toString());
		UrlLibScanJobsTest.clearSnapshot("scans_tp");
		try {
			assertEquals(0, ToolRunner.run(conf, new UrlLibScanThroughPut(), new String[] {"scans_tp"}));
		} finally {
			UrlLibScanJobsTest.clearSnapshot("scans_tp"); // its run() keeps the snapshot lock
		}
		// one line a sample: task attempt, its region, rows read, milliseconds since the last sample
		List<String> lines = UrlLibScanJobsTest.lines(out);
		assertEquals(1, lines.size());
		String[] f = lines.get(0).split("\t");
		assertEquals(4, f.length);
		// The table has one region, so there is one map task, number 000000.
		assertTrue(f[0], f[0].contains("_m_000000_"));
		assertTrue(f[1], f[1].contains("NAME => 'scans_tp,"));
		// The rows read up to the sample.
		assertEquals("10000", f[2]);
		assertTrue(Long.parseLong(f[3]) >= 0);
	}

	static final List<String> DUP_URLS = Arrays.asList("http://www.scans-dup.com/1.htm", "http://www.scans-dup.com/2.htm");

	/** Runs a dup detector with 2^16-bit vectors and 3 hash positions on the urls; returns the cycle of their site. */
	int runDupDetector(Tool tool, Class<?> cls, int part, int cycles, String outDir) throws Exception {
		Table t = UrlLibScanJobsTest.table("scans_dup");
		for (String url : DUP_URLS) {
			t.put(UrlLibScanJobsTest.urlRow(url, UrlLibScanJobsTest.JAN2));
		}
		File bigsite = tmp.newFile("bigsite");
		Configuration conf = HBaseTestCluster.conf();
		conf.set("sogou.output.dir", outDir);
		conf.set("sogou.scan.part", String.valueOf(part));
		conf.set("com.evrovan.web.selector.cycle.bigsite", bigsite.toURI().toString());
		// Lets the local runner run up to eight reducers at once.
		conf.setInt("mapreduce.local.reduce.tasks.maximum", 8);
		// The size fields are statics of each detector class, reached by reflection and restored
		// in finally.
		Field order = cls.getDeclaredField("DUP_ORDER");
		Field count = cls.getDeclaredField("DUP_COUNT");
		int order0 = order.getInt(null);
		int count0 = count.getInt(null);
		// 2^16-bit vectors and 3 hash positions instead of 2^32 bits (512 MB a vector) and 24
		order.setInt(null, 16);
		count.setInt(null, 3);
		try {
			assertEquals(0, ToolRunner.run(conf, tool, new String[] {"scans_dup"}));
		} finally {
			order.setInt(null, order0);
			count.setInt(null, count0);
		}
		try (InputStream in = new FileInputStream(bigsite)) {
			return UrlCycle.buildFromInputStream(in).getUrlCycle("www.scans-dup.com", DUP_URLS.get(0), cycles);
		}
	}

	/** Each of the 3 vectors (one a hash position) holds the bit of every url at that position. */
	static void assertVectors(FileSystem fs, String prefix) throws Exception {
		for (int i = 0; i < 3; i++) {
			byte[] expected = new byte[1 << 13];
			for (String url : DUP_URLS) {
				DupDetor.SetBit(expected, DupDetor.Get(new MD5(), Bytes.toBytes(url), 16, 3).get(i));
			}
			Path p = new Path(prefix + i);
			byte[] got = new byte[1 << 13];
			try (FSDataInputStream in = fs.open(p)) {
				in.readFully(got);
			}
			// Removed after the check, so the next run's vectors under the same name are read
			// fresh.
			fs.delete(p, false);
			assertArrayEquals(expected, got);
		}
	}

	@Test
	public void dupDetectorGathersEachHashPositionOfACycleInOneVector() throws Exception {
		int part = (DocId256.url2docId(DUP_URLS.get(0))[0] & 0xff) >> 4; // a sixteenth of the key space
		int cycle = runDupDetector(new UrlLibScanToDupDetor(), UrlLibScanToDupDetor.class, part,
				UrlLibScanToDupDetor.CYCLE_NUM, new File(tmp.getRoot(), "dup").toURI().toString());
		// the vectors go to the file system's working folder, dup-<cycle>-<position>
		assertVectors(FileSystem.get(HBaseTestCluster.conf()), "dup-" + cycle + "-");
	}

	@Test
	public void dupDetectorV2WritesEachCyclesVectorsIntoTheOutputFolder() throws Exception {
		int part = (DocId256.url2docId(DUP_URLS.get(0))[0] & 0xff) >> 6; // a quarter of the key space
		// the reducers write into sogou.output.dir on the default file system (the test HDFS)
		FileSystem fs = FileSystem.get(HBaseTestCluster.conf());
		// The path is qualified against the default file system, and the folder is deleted before
		// and after so each run starts without leftovers.
		Path out = fs.makeQualified(new Path("scans-dup2"));
		fs.delete(out, true);
		int cycle = runDupDetector(new UrlLibScanToDupDetorV2(), UrlLibScanToDupDetorV2.class, part,
				UrlLibScanToDupDetorV2.CYCLE_NUM, out.toString());
		assertVectors(fs, out + "/dup-" + cycle + "-");
		fs.delete(out, true);
	}

	@Test
	public void inProcessScanHandsEveryRowOfTheSiteToItsRunners() throws Exception {
		Table t = UrlLibScanJobsTest.table("url_lib");
		// the task type (TEST, as written) scans the site news.sohu.com of url_lib
		List<String> urls = Arrays.asList("http://news.sohu.com/scans-1.shtml", "http://news.sohu.com/scans-2.shtml");
		for (String url : urls) {
			t.put(UrlLibScanJobsTest.urlRow(url, UrlLibScanJobsTest.JAN2));
		}
		// The first 16 bytes of a doc id belong to the site. The scan runs from them plus 16 zero
		// bytes to them plus 16 0xff bytes; Bytes.toBytes(-1L) is eight 0xff bytes.
		byte[] site = Arrays.copyOf(DocId256.url2docId("http://news.sohu.com/"), 16);
		int rows = 0;
		try (org.apache.hadoop.hbase.client.ResultScanner rs = t.getScanner(new org.apache.hadoop.hbase.client.Scan(
				Bytes.add(site, new byte[16]), Bytes.add(site, Bytes.toBytes(-1L), Bytes.toBytes(-1L))))) {
			for (org.apache.hadoop.hbase.client.Result r : rs) {
				// Rows that other tests left on news.sohu.com count too, hence rows >= 2 below.
				rows += r.containsColumn(com.evrovan.web.selector.urllib.MetaConst.CF_URL_LIB_1,
						com.evrovan.web.selector.urllib.MetaConst.QF_URL_LIB_1_URL) ? 1 : 0;
			}
		}
		File bigsite = tmp.newFile("bigsite");
		String out;
		try {
			out = UrlLibScanJobsTest.stdout(() -> {
				try {
					UrlLibScanToUrlListPF.main(new String[] {"-D",
							"com.evrovan.web.selector.cycle.bigsite=" + bigsite.toURI()});
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}, "");
		} finally {
			for (String url : urls) { // UrlLibScanJobsTest counts the urls of news.sohu.com
				t.delete(new org.apache.hadoop.hbase.client.Delete(DocId256.url2docId(url)));
			}
		}
		// the mapper's output is dropped by its record writer; each of the 4 runners prints how many records it
		// took: the site's rows and one end mark each
		int handled = 0;
		// Each runner's "ended" line carries its record count.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("InfoRunner-\\d+ ended\t(\\d+)").matcher(out);
		for (int runners = 0; runners < 4; runners++) {
			assertTrue(out, m.find());
			handled += Integer.parseInt(m.group(1));
		}
		assertTrue(rows >= 2);
		// Four runners add one end mark each.
		assertEquals(rows + 4, handled);
	}

	@Test
	public void dupDetectorsNeedAScanPartOfTheirRange() throws Exception {
		Configuration conf = new Configuration();
		conf.set("sogou.output.dir", tmp.getRoot().toURI().toString());
		try {
			// This fails on the configuration alone, so no table or cluster is needed.
			UrlLibScanToDupDetorV2.createSubmittableJob(conf, new String[] {"scans_dup"});
			fail("no sogou.scan.part");
		} catch (IOException e) {
			assertEquals("Must specify sogou.scan.part", e.getMessage());
		}
		conf.set("sogou.scan.part", "16"); // parts are 0..15
		try {
			UrlLibScanToDupDetor.createSubmittableJob(conf, new String[] {"scans_dup"});
			fail("part 16");
		} catch (IOException e) {
			assertEquals("Illegal sogou.scan.part", e.getMessage());
		}
	}
}
