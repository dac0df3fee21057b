package com.evrovan.web.selector.urllib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrovan.testutil.HBaseTestCluster;
import com.evrovan.web.selector.urllib.DocId;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.property.LaProperty;
import com.evrovan.web.selector.urllib.property.PaProperty;
import com.evrovan.web.selector.urllib.property.UrlPropertyV0;
import com.evrovan.web.selector.urllib.property.UserProperty;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.hadoop.conf.Configuration;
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
 * The older web_url_lib snapshot jobs (UrlLibScanAll, UrlLibScanDiff, UrlLibScanDiffUser, UrlLibSampleScan) on rows
 * of hosts weba-* (and pic.evrovan.com/weba-*, the site UrlLibScanAll reads), and the file jobs with fixed /user/...
 * paths (UrlLibScanDiffStepTwo, User_to_Plain) through a viewfs mount of /user.
 */
public class WebUrlLibScanJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A web_url_lib row of the url with the columns named in cols: i info, e info flagged error, p pa, l la, u user. */
	static Put webRow(String url, String cols) {
		// The row key is the url's docid; the url column is written whatever cols holds.
		Put p = new Put(DocId.url2docId(url)).addColumn(MetaConst.CF_V, MetaConst.QF_URL, Bytes.toBytes(url));
		// "e" alone also writes the info column, with its error flag set.
		if (cols.contains("i") || cols.contains("e")) {
			UrlPropertyV0 info = new UrlPropertyV0();
			info.fetch_count = 3;
			info.error = cols.contains("e");
			p.addColumn(MetaConst.CF_V, MetaConst.QF_INFO, info.toBytes());
		}
		if (cols.contains("p")) {
			PaProperty pa = PaProperty.createLastVersion();
			pa.setTitle("title");
			p.addColumn(MetaConst.CF_V, MetaConst.QF_PA, pa.toBytes());
		}
		if (cols.contains("l")) {
			p.addColumn(MetaConst.CF_V, MetaConst.QF_LA, LaProperty.createLastVersion().toBytes());
		}
		if (cols.contains("u")) {
			p.addColumn(MetaConst.CF_V, MetaConst.QF_USER, UserProperty.createLastVersion().toBytes());
		}
		return p;
	}

	static void put(Put... rows) throws Exception {
		Table t = UrlLibScanJobsTest.table("web_url_lib");
		t.put(Arrays.asList(rows));
		HBaseTestCluster.get().flush(TableName.valueOf("web_url_lib"));
	}

	/** Runs a snapshot job on web_url_lib (its lock cleared before and after); its output folder. */
	File runSnapshotJob(Tool tool, String name) throws Exception {
		Configuration conf = HBaseTestCluster.conf();
		File out = new File(tmp.getRoot(), name);
		conf.set("sogou.output.dir", out.toURI().toString());
		conf.setInt("mapreduce.local.reduce.tasks.maximum", 8);
		fast(conf);
		// Cleared first so a snapshot or lock left by an earlier test cannot stop this run, and
		// again in finally so a failing run cannot stop the next.
		UrlLibScanJobsTest.clearSnapshot("web_url_lib");
		try {
			assertEquals(0, ToolRunner.run(conf, tool, new String[] {"web_url_lib"}));
		} finally {
			UrlLibScanJobsTest.clearSnapshot("web_url_lib");
		}
		return out;
	}

	/** The lines of the part files (gzip or plain) that contain the text, sorted. */
	static List<String> lines(File dir, String containing) throws Exception {
		List<String> out = new ArrayList<String>();
		// Only part- files are read, so marker files such as _SUCCESS are skipped.
		for (File f : dir.listFiles((d, n) -> n.startsWith("part-"))) {
			java.io.InputStream in = new FileInputStream(f);
			if (f.getName().endsWith(".gz")) {
				in = new GZIPInputStream(in);
			}
			try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				for (String line; (line = r.readLine()) != null;) {
					if (line.contains(containing)) {
						out.add(line);
					}
				}
			}
		}
		// Sorted so the assertions do not depend on which reducer wrote a line.
		Collections.sort(out);
		return out;
	}

	static String hexKey(String url) {
		String hex = Bytes.toHex(DocId.url2docId(url));
		// The 16-byte docid as 32 hex digits, split after the first 16: 16 digits, "-", 16 digits.
		return hex.substring(0, 16) + "-" + hex.substring(16);
	}

	static String record(String url, String info, String la, String pa, String user) {
		return "UrlRecord: url:" + url + "; url_property: " + info + "; la_property: " + la + "; pa_property: " + pa
				+ "; user_property: " + user;
	}

	/**
	 * Decoded from the bytes webRow writes, so it is the text the job prints after reading the
	 * column back, title included.
	 */
	static final String PA = PaProperty.getFromBytes(webRow("x", "p").get(MetaConst.CF_V, MetaConst.QF_PA).get(0)
			.getValue()).toString();
	static final String LA = LaProperty.createLastVersion().toString();
	static final String USER = UserProperty.createLastVersion().toString();

	static String info(boolean error) {
		UrlPropertyV0 info = new UrlPropertyV0();
		info.fetch_count = 3;
		info.error = error;
		return info.toString();
	}

	@Test
	public void scanAllWritesTheRecordsOfTheSitesRowsWithUrlAndInfo() throws Exception {
		// One row of the site with info, one of the site without info, one of another host; only
		// the first is expected.
		put(webRow("http://pic.evrovan.com/weba-1.jpg", "ip"), webRow("http://pic.evrovan.com/weba-noinfo.jpg", "p"),
				webRow("http://www.weba-all.com/weba-other-site", "i"));
		File out = runSnapshotJob(new UrlLibScanAll(), "all");
		// only the site pic.evrovan.com; only the url and info go into the record; the key is empty
		assertEquals(Arrays.asList("\t" + record("http://pic.evrovan.com/weba-1.jpg", info(false), null, null, null)),
				lines(out, "weba-"));
	}

	@Test
	public void scanDiffWritesTheRowsWithPaButNoInfo() throws Exception {
		// Kept: pa and la without info. Dropped: info with pa, and a row with neither.
		put(webRow("http://www.weba-diff.com/pa-la", "pl"), webRow("http://www.weba-diff.com/info-pa", "ip"),
				webRow("http://www.weba-diff.com/bare", ""));
		File out = runSnapshotJob(new UrlLibScanDiff(), "diff");
		assertEquals(Arrays.asList(hexKey("http://www.weba-diff.com/pa-la") + "\t"
				+ record("http://www.weba-diff.com/pa-la", null, LA, PA, null)), lines(out, "weba-diff.com"));
	}

	@Test
	public void scanDiffUserWritesTheRowsWithoutGoodInfoThatHaveLaUserOrPa() throws Exception {
		// a row key of 4 bytes (8 hex digits) fails in the reducer's split of the key: left out, the job goes on
		Put shortKey = new Put(Bytes.toBytes("weba")).addColumn(MetaConst.CF_V, MetaConst.QF_URL,
				Bytes.toBytes("http://www.weba-du.com/short")).addColumn(MetaConst.CF_V, MetaConst.QF_LA,
				LaProperty.createLastVersion().toBytes());
		// Expected: the pa row without info, and the error row with a user column. Dropped: good
		// info with pa, and an error row with none of la, user or pa.
		put(webRow("http://www.weba-du.com/err-user", "eu"), webRow("http://www.weba-du.com/pa", "p"),
				webRow("http://www.weba-du.com/ok-pa", "ip"), webRow("http://www.weba-du.com/err-alone", "e"), shortKey);
		File out;
		try {
			out = runSnapshotJob(new UrlLibScanDiffUser(), "diffuser");
		} finally {
			// (other tests' scans of the table expect 16-byte keys)
			UrlLibScanJobsTest.table("web_url_lib").delete(new org.apache.hadoop.hbase.client.Delete(Bytes.toBytes("weba")));
		}
		assertEquals(Arrays.asList(
				hexKey("http://www.weba-du.com/pa") + "\t" + record("http://www.weba-du.com/pa", null, null, PA, null),
				hexKey("http://www.weba-du.com/err-user") + "\t"
						+ record("http://www.weba-du.com/err-user", info(true), null, null, USER)),
				lines(out, "weba-du.com"));
	}

	@Test
	public void sampleScanWritesOnlyRecordsOfTheTableIntoItsReducersFiles() throws Exception {
		put(webRow("http://www.weba-sample.com/1", "i"), webRow("http://www.weba-sample.com/2", "l"));
		File out = runSnapshotJob(new UrlLibSampleScan(), "sample");
		// 256 reducers each leave a part file, even an empty one.
		assertEquals(256, out.list((d, n) -> n.startsWith("part-r-")).length);
		// a row is kept with a chance of 1e-5: the lines written, if any, are records of rows
		for (String line : lines(out, "")) {
			assertTrue(line, line.startsWith("\tUrlRecord: url:"));
		}
	}

	/**
	 * The local file system without the chmod it forks for every file it makes (no native Hadoop library here):
	 * 4096 reducers make some 20000 files.
	 */
	public static class NoChmodFileSystem extends org.apache.hadoop.fs.LocalFileSystem {
		/**
		 * setPermission does nothing, so making a file forks no chmod.
		 */
		public NoChmodFileSystem() {
			super(new org.apache.hadoop.fs.RawLocalFileSystem() {
				@Override
				public void setPermission(org.apache.hadoop.fs.Path p, org.apache.hadoop.fs.permission.FsPermission permission) {
				}
			});
		}
	}

	static void fast(Configuration conf) {
		conf.set("fs.file.impl", NoChmodFileSystem.class.getName());
		// Without this, a file system cached earlier in the JVM for the file scheme would be
		// reused and the class above ignored.
		conf.setBoolean("fs.file.impl.disable.cache", true);
	}

	/** A configuration whose /user is the temp folder's user (viewfs), the rest the local file system. */
	Configuration viewfs() throws Exception {
		Configuration conf = new Configuration();
		conf.set("fs.defaultFS", "viewfs://weba/");
		// Only /user goes to the temp folder; the fallback sends every other path to the local
		// file system.
		conf.set("fs.viewfs.mounttable.weba.link./user", new File(tmp.getRoot(), "user").toURI().toString());
		conf.set("fs.viewfs.mounttable.weba.linkFallback", "file:///");
		// Uncached, so each configuration's mount table is used rather than one cached from
		// another test.
		conf.setBoolean("fs.viewfs.impl.disable.cache", true);
		conf.setInt("mapreduce.local.reduce.tasks.maximum", 8);
		fast(conf);
		return conf;
	}

	static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void diffStepTwoKeepsDocidsWithPrOfFiveAndUpFetchedByJuly2011() throws Exception {
		File jdoe = new File(tmp.getRoot(), "user/jdoe");
		write(new File(jdoe, "urllibscandiff/part-r-00000"), "d1\tla_property: VERSION:10;PR:7;UR:3;BR:0.5;\n"
				+ "d2\tla_property: VERSION:10;PR:4;UR:9;BR:1.5;\n" // PR below 5
				+ "d3\tla_property: VERSION:10;PR:6;UR:1;BR:2.0;\n" // fetched after 2011-06-30 16:00 UTC
				+ "d4\tla_property: VERSION:10;PR:9;UR:2;BR:3.0;\n" // no fetch record: fetch time 0
				+ "d5\tla_property: VERSION:30;FLAG:0;PR:8;UR:2;BR:3.0;IR:1.0;\n"); // not ending in BR: not read
		// The fifth field is the fetch time. d1's is the cutoff itself and is kept; d3's is one
		// second later; d4's line has only four fields and counts as no record; d6 has no la line.
		write(new File(jdoe, "offsum/part-00000"), "d1\tx\ty\t1309449600\tz\nd3\tx\ty\t1309449601\tz\n"
				+ "d5\tx\ty\t1300000000\tz\nd6\tx\ty\t1200000000\tz\nd4\tfour\tfields\t1400000000\n");
		assertEquals(0, ToolRunner.run(viewfs(), new UrlLibScanDiffStepTwo(), new String[0]));
		// Each line is docid, PR, UR, BR, fetch time.
		assertEquals(Arrays.asList("d1\t7\t3\t0.5\t1309449600", "d4\t9\t2\t3.0\t0"),
				lines(new File(jdoe, "urllibscandifftwo"), ""));
	}

	@Test
	public void userToPlainCountsClicksViewsAndIndexOfEachLine() throws Exception {
		File data = new File(tmp.getRoot(), "user/datauser");
		// every input folder must be there
		for (int i = 1; i <= 288; i++) {
			new File(data, String.format("log_index/%03d", i)).mkdirs();
		}
		// Days 1 to 31 in both months, made by number and not by calendar.
		for (String month : new String[] {"201107", "201108"}) {
			for (int d = 1; d <= 31; d++) {
				new File(data, String.format("log_clicks/%s%02d", month, d)).mkdirs();
				new File(data, String.format("log_views/%s%02d", month, d)).mkdirs();
			}
		}
		write(new File(data, "log_index/001/p"), "http://www.weba-u.com/a\nhttp://www.weba-u.com/b\n");
		write(new File(data, "log_index/288/p"), "http://www.weba-u.com/a\n");
		write(new File(data, "log_clicks/20110705/p"), "http://www.weba-u.com/a\nhttp://www.weba-u.com/a\n");
		write(new File(data, "log_clicks/20110831/p"), "http://www.weba-u.com/c\n");
		write(new File(data, "log_views/20110701/p"), "http://www.weba-u.com/a\n");
		assertEquals(0, ToolRunner.run(viewfs(), new User_to_Plain(), new String[0]));
		// Fields are url, clicks, views, index lines: a has two click lines, one view line and a
		// line in each of index 001 and 288; c has only a click.
		assertEquals(Arrays.asList("http://www.weba-u.com/a\t2\t1\t2", "http://www.weba-u.com/b\t0\t0\t1",
				"http://www.weba-u.com/c\t1\t0\t0"), lines(new File(data, "user_plain"), ""));
	}
}
