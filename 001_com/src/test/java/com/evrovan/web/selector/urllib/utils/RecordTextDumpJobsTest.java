/*
 * Runs two jobs over text dumps of url_lib records, where each input line is a prefix, a tab and a
 * record from toTextDumpString. dump builds such lines with a fixed first fetch time and fetch
 * count and a chosen last fetch time. run writes the lines into one input file and runs the tool
 * through ToolRunner with the input and output keys. It then returns every part- output line
 * sorted, so the order of output files does not matter.
 */
package com.evrovan.web.selector.urllib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrovan.web.selector.urllib.selector.mapreduce.ProcessRecord;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs on text dumps of url_lib records ("cycle-infoindex", a tab, the record's fields as hex).
 */
public class RecordTextDumpJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Only the url and the last fetch time vary between calls; the first fetch time and the fetch
	 * count of 2 are the same for every record.
	 */
	static String dump(String prefix, String url, int lastFetchTime) {
		ProcessRecord p = new ProcessRecord(true);
		p.getRecord().url = url;
		p.getRecord().firstProperty.setFirstFetchTime(1577966400);
		p.getRecord().firstProperty.setFetchCount((short) 2);
		p.getRecord().fetchProperty.setLastFetchTime(lastFetchTime);
		return prefix + "\t" + p.getRecord().toTextDumpString();
	}

	/**
	 * newFolder fails if the folder already exists, so run is called once per test.
	 */
	List<String> run(Tool tool, String... lines) throws Exception {
		File in = tmp.newFolder("in");
		Files.write(new File(in, "part-0").toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
		File out = new File(tmp.getRoot(), "out");
		Configuration conf = new Configuration();
		conf.set("input", in.getPath());
		conf.set("output", out.getPath());
		assertEquals(0, ToolRunner.run(conf, tool, new String[0]));
		List<String> got = new ArrayList<String>();
		for (File f : out.listFiles()) {
			if (f.getName().startsWith("part-")) {
				got.addAll(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
			}
		}
		// Lines from several part- files are merged and sorted, so the assertions do not depend on
		// the reducer that wrote them.
		Collections.sort(got);
		return got;
	}

	@Test
	public void pickKeepsTheUrlsNotFetchedSinceTheCutOff() throws Exception {
		// Two records with the same prefix that differ only in last fetch time; only the one at
		// 1300000000 is expected, followed by its fetch time and false.
		List<String> got = run(new PickFromRecordTextDump(),
				dump("7-3", "http://www.a.com/old.htm", 1300000000),
				dump("7-3", "http://www.a.com/new.htm", 1400000000));
		assertEquals(Arrays.asList("http://www.a.com/old.htm\t1300000000\tfalse"), got);
	}

	@Test
	public void rankWritesEachRecordsWeightUnderItsInfoIndex() throws Exception {
		File soft = tmp.newFile("title_seg_weight_soft");
		// Points the tool at an empty weight file; the property is cleared in finally so later
		// tests in the JVM do not see it.
		System.setProperty("title.seg.weight.soft", soft.toURI().toString());
		List<String> got;
		try {
			got = run(new RankFromRecordTextDump(),
					dump("7-3", "http://www.a.com/1.htm", 1577966400),
					dump("7-12", "http://www.b.com/", 1577966400),
					dump("x", "http://www.c.com/", 1577966400)); // no "-": no info index, dropped
		} finally {
			System.clearProperty("title.seg.weight.soft");
		}
		// The "x" line has no info index and is dropped, which leaves two lines.
		assertEquals(2, got.size());
		// info index, weight, flags (hex), user and title reweights, url
		String[] a = got.get(0).split("\t");
		String[] b = got.get(1).split("\t");
		assertEquals(Arrays.asList("12", "http://www.b.com/"), Arrays.asList(a[0], a[5]));
		assertEquals(Arrays.asList("3", "http://www.a.com/1.htm"), Arrays.asList(b[0], b[5]));
		assertTrue(Double.parseDouble(a[1]) > 0);
	}
}
