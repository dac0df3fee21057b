package com.evrovan.web.selector.urllib.selector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evrovan.testutil.HBaseTestCluster;
import com.evrovan.web.selector.infolib.InfoLibrary;
import com.evrovan.web.selector.infolib.PropBase;
import com.evrovan.web.selector.infolib.utils.InfolibUtility;
import com.evrovan.web.selector.urllib.DocId;
import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.property.UrlPropertyV0;
import com.evrovan.web.selector.urllib.table.TableSnapshotMapReduceUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.mapreduce.TableInputFormat;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.MapFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The selectors: which URLs of a site each pattern of its info library keeps for update, and which
 * patterns of a site are worth refining.
 */
public class SelectorJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A map file of the given key, value pairs (keys in order), as the info library tools write it. */
	File mapFile(String name, String... keyValues) throws Exception {
		File dir = new File(tmp.getRoot(), name);
		Configuration conf = new Configuration();
		MapFile.Writer w = new MapFile.Writer(conf, FileSystem.getLocal(conf), dir.getPath(), Text.class, Text.class);
		for (int i = 0; i < keyValues.length; i += 2) {
			w.append(new Text(keyValues[i]), new Text(keyValues[i + 1]));
		}
		w.close();
		return dir;
	}

	/** A row of the older URL library table: url and info record with its fetch count and last fetch days ago. */
	static Put webRow(String url, int fetchCount, int lastFetchDaysAgo) {
		UrlPropertyV0 p = new UrlPropertyV0();
		p.fetch_count = fetchCount;
		p.last_fetch_time = (int) (System.currentTimeMillis() / 1000) - lastFetchDaysAgo * 86400;
		return new Put(DocId.url2docId(url)).addColumn(MetaConst.CF_V, MetaConst.QF_URL, Bytes.toBytes(url))
				.addColumn(MetaConst.CF_V, MetaConst.QF_INFO, p.toBytes());
	}

	static String rules(String... entries) {
		return String.join("|^||^|", entries);
	}

	@Test
	public void selectToUpdateKeepsEachPatternsHeaviestUrlsOfTheSite() throws Exception {
		HBaseTestingUtility util = HBaseTestCluster.get();
		TableName name = TableName.valueOf("select_web_url_lib");
		Table t = util.getHBaseAdmin().tableExists(name) ? util.getConnection().getTable(name)
				: util.createTable(name, MetaConst.CF_V);
		// the job scans the site news.sohu.com only
		t.put(Arrays.asList(webRow("http://news.sohu.com/", 3, 2), webRow("http://news.sohu.com/a/1.shtml", 3, 400),
				webRow("http://news.sohu.com/a/2.shtml", 3, 40), webRow("http://news.sohu.com/a/3.shtml", 3, 2),
				webRow("http://news.sohu.com/a/b/c.html", 3, 400), webRow("http://news.sohu.com/z.htm", 3, 400),
				webRow("http://sports.sohu.com/x.html", 3, 400)));
		util.flush(name);
		Configuration conf = HBaseTestCluster.conf();
		conf.set(UrlLibSelectToUpdateMP.INFOLIB_RULE_MAPFILE, mapFile("rule", "moc.uhos.swen",
				rules("1\tnews.sohu.com\t/", "2\tnews.sohu.com\t/a")).toURI().toString());
		conf.set(UrlLibSelectToUpdateMP.INFOLIB_RUNTIME_MAPFILE, mapFile("runtime").toURI().toString());
		File out = new File(tmp.getRoot(), "out");
		conf.set("sogou.output.dir", out.toURI().toString());
		conf.setInt("mapreduce.local.reduce.tasks.maximum", 8); // the job has 4096 reducers
		TableSnapshotMapReduceUtil.main(new String[] {"clear", "select_web_url_lib"});
		try {
			assertEquals(0, ToolRunner.run(conf, new UrlLibSelectToUpdate(), new String[] {"select_web_url_lib"}));
		} finally {
			TableSnapshotMapReduceUtil.main(new String[] {"clear", "select_web_url_lib"});
		}
		List<String> upd = new ArrayList<String>();
		for (String line : lines(out, "upd-")) {
			String[] f = line.split("\t");
			upd.add(f[0] + " " + f[2].substring(f[2].indexOf("url:") + 4, f[2].indexOf(';')));
		}
		// /a keeps its two heaviest (a/2.shtml was fetched more recently); pages fetched two days ago
		// weigh under 0.5 and are never kept; sports.sohu.com is not scanned
		assertEquals(Arrays.asList("1-news.sohu.com http://news.sohu.com/z.htm",
				"2-news.sohu.com http://news.sohu.com/a/1.shtml", "2-news.sohu.com http://news.sohu.com/a/b/c.html"), upd);
		List<String> info = new ArrayList<String>();
		for (String line : lines(out, "info-")) {
			String[] f = line.split("\t");
			info.add(f[0] + " " + f[2] + " " + f[6]);
		}
		assertEquals(Arrays.asList("1-news.sohu.com / 2", "2-news.sohu.com /a 4"), info);
	}

	static List<String> lines(File dir, String prefix) throws Exception {
		List<String> out = new ArrayList<String>();
		for (File f : dir.listFiles((d, n) -> n.startsWith(prefix))) {
			out.addAll(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
		}
		Collections.sort(out);
		return out;
	}

	@Test
	public void loaderPrintsThePatternsWhoseNonExactMatchesAreSignificant() throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		// the site's rules, and the runtime counts of pattern 3 (1 URL, not matched exactly)
		PropBase runtime = new PropBase();
		runtime.baseEntry.oldSuccNum.set(1);
		runtime.baseEntry.matchNotExact.set(1);
		HBaseTestCluster.urlLib().put(Arrays.asList(new Put(InfolibUtility.getKeyForHBase(md, "select-a.com", 0, 0)).addColumn(
				MetaConst.CF_URL_LIB_I, MetaConst.QF_URL_LIB_I_RULE_PROPERTY, Bytes.toBytes(rules(
						"1\tselect-a.com\t/", "2\tselect-a.com\t/news", "3\tselect-a.com\t/news/x.html"))),
				new Put(InfolibUtility.getKeyForHBase(md, "select-a.com", 3, 16)).addColumn(MetaConst.CF_URL_LIB_I,
						MetaConst.QF_URL_LIB_I_RUNTIME_PROPERTY, runtime.toBytes())));
		File sites = tmp.newFile("sites");
		Files.write(sites.toPath(), Arrays.asList("1-select-a.com\t3\t2", "2-select-a.com\t1\t4",
				"nodash\t1\t1", "-select-a.com\t1\t1", "1-select-b.com\t5\t5"), StandardCharsets.UTF_8);
		System.setProperty("com.evrovan.web.selector.urllib.selector.InfoLibLoader.sites", sites.getPath());
		PrintStream stdout = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			InfoLibLoader.main(new String[0]);
		} finally {
			System.setOut(stdout);
			System.clearProperty("com.evrovan.web.selector.urllib.selector.InfoLibLoader.sites");
		}
		List<String> got = new ArrayList<String>();
		for (String line : buf.toString("UTF-8").split("\n")) {
			if (line.startsWith("select-")) {
				got.add(line);
			}
		}
		// /news counts its child's runtime URL; the root's 2 non-exact of 11 URLs (with its children) are not
		// significant; select-b.com has no rules
		assertEquals(Arrays.asList("select-a.com\t2\t/news\t6\t1\t4", "select-a.com\t3\t/news/x\\.html\t1\t0\t1"), got);
	}

	@Test
	public void domainLoadBuildsItsOwnRulesAndCachesEachSitesRuleForOneLookup() throws Exception {
		InfoLibLoader loader = new InfoLibLoader((HTable) null);
		loader.setInfolibReader(new MapFile.Reader(FileSystem.getLocal(new Configuration()), mapFile("rules",
				"moc.b-tceles", rules("1\tselect-b.com\t/"),
				"moc.b-tceles.swen", rules("2\tnews.select-b.com\t/", "3\tnews.select-b.com\t/a"),
				"moc.b-tcelesx", rules("4\txselect-b.com\t/")).getPath(), new Configuration()));
		Map<String, InfoLibrary> libs = new TreeMap<String, InfoLibrary>();
		// the site's rule is only cached (counted, null in the map); xselect-b.com is another domain
		assertEquals(1, loader.loadInfoLibsForDomain("select-b.com", libs, false));
		assertEquals(Arrays.asList("news.select-b.com", "select-b.com"), new ArrayList<String>(libs.keySet()));
		assertNull(libs.get("news.select-b.com"));
		assertEquals(Arrays.asList(1), new ArrayList<Integer>(libs.get("select-b.com").getAllIndices()));
		assertEquals(2, loader.loadInfoLib("news.select-b.com", true).getAllIndices().size());
		// the cached rule is used once: a cache-only lookup now finds nothing
		assertNull(loader.loadInfoLib("news.select-b.com", true));
	}

	/** The newer selector's job (its mapper throws Error as written): a site or a domain narrows the scanned rows. */
	@Test
	public void mpJobScansTheRowsOfTheNamedSiteOrDomain() throws Exception {
		Configuration conf = HBaseTestCluster.conf();
		conf.set("sogou.output.dir", tmp.getRoot().toURI().toString());
		conf.set(UrlLibSelectToUpdateMP.REDUCER_NUMBER, "2");
		conf.set("sogou.scan.site", "news.select-c.com");
		byte[] site = DocId256.url2docId("http://news.select-c.com/");
		Scan scan = TableMapReduceUtil.convertStringToScan(UrlLibSelectToUpdateMP.createSubmittableJob(conf,
				new String[] {"url_lib"}).getConfiguration().get(TableInputFormat.SCAN));
		assertEquals(Bytes.toHex(Arrays.copyOf(site, 16)) + "00000000000000000000000000000000", Bytes.toHex(scan.getStartRow()));
		assertEquals(Bytes.toHex(Arrays.copyOf(site, 16)) + "ffffffffffffffffffffffffffffffff", Bytes.toHex(scan.getStopRow()));
		conf.set("sogou.scan.domain", "select-c.com"); // the domain wins over the site
		scan = TableMapReduceUtil.convertStringToScan(UrlLibSelectToUpdateMP.createSubmittableJob(conf,
				new String[] {"url_lib"}).getConfiguration().get(TableInputFormat.SCAN));
		assertEquals(Bytes.toHex(Arrays.copyOf(site, 8)) + "000000000000000000000000000000000000000000000000",
				Bytes.toHex(scan.getStartRow()));
	}
}
