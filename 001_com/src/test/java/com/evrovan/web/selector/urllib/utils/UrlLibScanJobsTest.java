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
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final byte[][] FAMILIES = {MetaConst.CF_URL_LIB_0, MetaConst.CF_URL_LIB_1, MetaConst.CF_URL_LIB_2,
			MetaConst.CF_URL_LIB_3, MetaConst.CF_URL_LIB_I, MetaConst.CF_URL_LIB_IO, MetaConst.CF_V};

	/**
	 * Many tools open their own HBaseConfiguration.create(), which names ZooKeeper's default port:
	 * a default resource, loaded before hbase-default.xml, fixes the port to the test cluster's.
	 */
	static synchronized void pointToolsAtTestCluster() throws Exception {
		File dir = new File(HBaseTestCluster.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File site = new File(dir, "urlsel-test-zk.xml");
		if (!site.exists()) {
			String xml = "<configuration><property><name>hbase.zookeeper.property.clientPort</name><value>"
					+ HBaseTestCluster.get().getZkCluster().getClientPort() + "</value><final>true</final></property>"
					+ "</configuration>";
			Files.write(site.toPath(), xml.getBytes(StandardCharsets.UTF_8));
			site.deleteOnExit();
		}
		Configuration.addDefaultResource(site.getName());
	}

	static Table table(String name) throws Exception {
		HBaseTestingUtility util = HBaseTestCluster.get();
		pointToolsAtTestCluster();
		TableName tn = TableName.valueOf(name);
		if (util.getHBaseAdmin().tableExists(tn)) {
			return util.getConnection().getTable(tn);
		}
		return util.createTable(tn, FAMILIES, 3);
	}

	/** A url_lib row: the url and a first property with its first fetch time. */
	static Put urlRow(String url, int firstFetchTime) {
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
	static final int JAN3 = 1578052800;

	@Test
	public void statsCountFirstFetchDaysPerSiteAndBlock() throws Exception {
		table("url_lib"); // the loader reads the pattern rows from url_lib
		Table t = table("urlsel_stats");
		t.put(Arrays.asList(urlRow("http://www.a.com/1.htm", JAN2), urlRow("http://www.a.com/2.htm", JAN2),
				urlRow("http://news.a.com/x.htm", JAN3), urlRow("http://www.b.com/", JAN3)));
		Configuration conf = HBaseTestCluster.conf();
		File out = new File(tmp.getRoot(), "stats");
		conf.set("sogou.output.dir", out.toURI().toString());
		Field factory = urlFactory();
		try {
			assertEquals(0, ToolRunner.run(conf, new UrlLibScanToStats(), new String[] {"urlsel_stats"}));
		} finally {
			factory.set(null, null);
		}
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
		HBaseTestCluster.get().flush(TableName.valueOf("urlsel_scan"));
		Configuration conf = HBaseTestCluster.conf();
		File out = new File(tmp.getRoot(), "scan");
		conf.set("sogou.output.dir", out.toURI().toString());
		assertEquals(0, ToolRunner.run(conf, new UrlLibScan(), new String[] {"urlsel_scan"}));
		assertEquals(Arrays.asList("http://www.a.com/1.htm\t", "http://www.b.com/\t"), lines(out));
	}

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
		Files.write(soft.toPath(), "2.0\tnews\n".getBytes(StandardCharsets.UTF_8));
		System.setProperty("title.seg.weight.soft", soft.toURI().toString());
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
		assertTrue(out.contains("keyvalues={" + Bytes.toStringBinary(DocId256.url2docId(url)) + "/1:first/"));
		int rows = out.split("keyvalues=").length - 1;
		assertTrue(out.endsWith("COUNT: " + rows + "\n"));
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
