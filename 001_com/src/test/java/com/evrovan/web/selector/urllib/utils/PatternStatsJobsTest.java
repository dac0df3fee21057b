package com.evrovan.web.selector.urllib.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Statistics of the URL patterns (blocks): over the pattern runtime lines ("reversed host||infoidx||type", a tab, the counters:
 * clicks, views, index, meta, old successes, ...), and the count of matched URLs per block.
 */
public class PatternStatsJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String[] LINES = {
			"moc.a.www||12||33\t1\t2\t3",
			"moc.b.www||13||33\t4\t5\t6",
			"moc.a.www||14||16\t10\t400\t100\t0\t100", // index value 0.5
			"moc.c.www||15||32\t0\t0\t1\t0\t20000", // index value 0.00005
			"moc.d.www||16||16\t0\t0\t1\t0\t200", // index value 0.005
			"bad\t1"};

	/** The output lines, each cut to its first fields. */
	List<String> run(Tool tool, int fields) throws Exception {
		// The tools read four inputs, input_p0 to input_p3. Only the first holds lines; the other
		// three are empty files.
		Configuration conf = new Configuration();
		for (int i = 0; i < 4; i++) {
			File in = tmp.newFile("p" + i);
			Files.write(in.toPath(), i == 0 ? Arrays.asList(LINES) : new ArrayList<String>(), StandardCharsets.UTF_8);
			conf.set("input_p" + i, in.getPath());
		}
		File out = new File(tmp.getRoot(), "out");
		conf.set("output", out.getPath());
		assertEquals(0, ToolRunner.run(conf, tool, new String[0]));
		List<String> got = new ArrayList<String>();
		for (String line : Files.readAllLines(new File(out, "part-r-00000").toPath(), StandardCharsets.UTF_8)) {
			// subList fails on a line with fewer than the asked fields, so every output line must
			// have at least that many.
			got.add(String.join("\t", Arrays.asList(line.split("\t")).subList(0, fields)));
		}
		return got;
	}

	@Test
	public void statsSumPerTypeAndBucketIndexValuesByMagnitude() throws Exception {
		// types 33/41/44 under their type; 16 counts up from 257, 32 down from 255, a step per power of ten below 1
		assertEquals(Arrays.asList("33\t5\t7\t9", "250\t0\t0\t1", "258\t10\t400\t100", "260\t0\t0\t1"),
				run(new RuntimeStats(), 4));
	}

	@Test
	public void newStatsBucketFromOneAndMinusOne() throws Exception {
		// The same steps, counted from 1 and -1: 0.5 gives 2, 0.005 gives 4 and 0.00005 gives -6.
		// Type 33 lines get no line here.
		assertEquals(Arrays.asList("-6\t0\t0\t1", "2\t10\t400\t100", "4\t0\t0\t1"), run(new RuntimeStatsNew(), 4));
	}

	@Test
	public void lowQualityStatsKeepBlocksFetchedMuchButHardlyIndexed() throws Exception {
		// infoidx, host, then the block's selector info: only www.c.com (20000 fetched, 1 indexed)
		assertEquals(Arrays.asList("15\twww.c.com\twww.c.com\t/\t0\t0\t1\t20000\t5.0E-5"),
				run(new RuntimeStatsLowQ(), 9));
	}

	@Test
	public void builderCountCountsExactAndOtherMatchesPerBlock() throws Exception {
		File in = tmp.newFile("matches");
		// infoidx, match type (0 exact), three fields, url
		Files.write(in.toPath(), Arrays.asList("12\t0\tx\tx\tx\thttp://www.a.com/1.htm",
				"12\t1\tx\tx\tx\thttp://www.a.com/2.htm", "12\t0\tx\tx\tx\thttp://www.a.com/3.htm",
				"7\t0\tx\tx\tx\thttp://www.b.com/", "12\t0\tshort"), StandardCharsets.UTF_8);
		File out = new File(tmp.getRoot(), "out");
		Configuration conf = new Configuration();
		conf.set("input.urls", in.getPath());
		conf.set("output.dir", out.getPath());
		assertEquals(0, ToolRunner.run(conf, new InfolibBuilderV3_Count(), new String[0]));
		assertEquals(Arrays.asList("12-www.a.com\t2\t1", "7-www.b.com\t1\t0"),
				Files.readAllLines(new File(out, "part-r-00000").toPath(), StandardCharsets.UTF_8));
	}
}
