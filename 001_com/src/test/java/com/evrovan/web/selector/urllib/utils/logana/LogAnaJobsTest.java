/*
 * Runs the log analysis jobs on a few hand-written lines and checks their output files. run writes
 * the lines into one named file of a fresh "in" folder and sets the standard FileInputFormat and
 * FileOutputFormat directory keys. It then runs the Tool with no arguments and returns the output
 * folder for read. The site daily job and the coverage calculation take their inputs as arguments
 * instead, and are driven directly.
 */
package com.evrovan.web.selector.urllib.utils.logana;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The page analyser's and the spider's log analyses on a few log lines.
 */
public class LogAnaJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The file name is part of the input. The spider and selector analyses take the cycle number
	 * from it (3 from "spider03", 7 from "spider07"). Since newFolder("in") fails a second time,
	 * run is called once per test.
	 */
	File run(Tool tool, String fileName, String... lines) throws Exception {
		File in = tmp.newFolder("in");
		Files.write(new File(in, fileName).toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
		File out = new File(tmp.getRoot(), "out");
		Configuration conf = new Configuration();
		conf.set("mapreduce.input.fileinputformat.inputdir", in.getPath());
		conf.set("mapreduce.output.fileoutputformat.outputdir", out.getPath());
		assertEquals(0, ToolRunner.run(conf, tool, new String[0]));
		return out;
	}

	static List<String> read(File out, String name) throws Exception {
		return Files.readAllLines(new File(out, name).toPath(), StandardCharsets.UTF_8);
	}

	@Test
	public void paLogAnaSortsUrlsByTheirFinalState() throws Exception {
		// The lines are split into output files by final state: DELETE goes to del, APPEND to app,
		// and a URL with only a RCV line goes to part with an empty state. The malformed line is
		// dropped.
		File out = run(new PaLogAna(), "pa.log",
				"[web_pa:LM_INFO] [20200102 03:04:05] 11 [RCV] http://www.a.com/1.htm OK x 10.0.0.1",
				"[web_pa:LM_INFO] [20200102 03:05:05] 11 [FIN] http://www.a.com/1.htm DELETE 404",
				"[web_pa:LM_INFO] [20200102 03:04:06] 11 [RCV] http://www.a.com/2.htm OK x 10.0.0.2",
				"[web_pa:LM_INFO] [20200102 03:05:06] 11 [FIN] http://www.a.com/2.htm APPEND",
				"[web_pa:LM_INFO] [20200102 03:04:07] 11 [RCV] http://www.b.com/ OK x 10.0.0.3",
				"not a log line");
		// url, fetch ip, receive state, final state, the spider's failure type (none here)
		assertEquals(Arrays.asList("http://www.a.com/1.htm\t10.0.0.1\tOK\tDELETE\t__NA__"), read(out, "del-r-00000"));
		assertEquals(Arrays.asList("http://www.a.com/2.htm\t10.0.0.2\tOK\tAPPEND\t__NA__"), read(out, "app-r-00000"));
		assertEquals(Arrays.asList("http://www.b.com/\t10.0.0.3\tOK\t\t__NA__"), read(out, "part-r-00000"));
	}

	@Test
	public void spiderLogAnaSumsFetchResultsPerSite() throws Exception {
		String t = "\t";
		// Field 6 after the timestamp is the retry count (1 and 0). The s= speeds 13.5 and 10.5
		// sum to 24.0. The rv= bytes 1000, 3000 and 10 sum to 4010, including the failed fetch.
		// The FEEDBACK line is not counted.
		File out = run(new SpiderLogAna(), "x.spider03.log",
				"[2020-01-02 03:04:05] SUCCESS" + t + "http://www.a.com/1.htm" + t + "10.0.0.1" + t + "k" + t + "0" + t
						+ "1" + t + "p=32" + t + "s=13.5" + t + "sk1" + t + "sm" + t + "rv=1000",
				"[2020-01-02 03:04:06] SUCCESS" + t + "http://www.a.com/2.htm" + t + "10.0.0.1" + t + "k" + t + "0" + t
						+ "0" + t + "p=30" + t + "s=10.5" + t + "sk1" + t + "sm" + t + "rv=3000",
				"[2020-01-02 03:04:07] FAILURE" + t + "COLD_ARC_ERR" + t + "http://www.a.com/3.htm" + t + "desc" + t
						+ "p=31" + t + "sk2" + t + "sm" + t + "rv=10",
				"[2020-01-02 03:04:08] FEEDBACK x");
		List<String> lines = read(out, "part-r-00000");
		assertEquals(1, lines.size());
		String[] f = lines.get(0).split("\t");
		// site, cycle (from the file name), then the counts, retries, speeds and bytes summed
		assertEquals("www.a.com", f[0]);
		assertEquals("3", f[1]);
		assertEquals(Arrays.asList("succ=2", "fail=1", "cncl=0", "redr=0", "rtry=1"), Arrays.asList(f).subList(3, 8));
		assertEquals("sped=24.0", f[9]);
		assertEquals("recv=4010", f[10]);
	}

	@Test
	public void spiderLogAnaSumsTheRetriesOfASite() throws Exception {
		String line = "[2020-01-02 03:04:05] SUCCESS\thttp://www.a.com/%d.htm\t10.0.0.1\tk\t0\t%d\tp=1\ts=1.0\tsk\tsm\trv=1";
		// Retries 2, 3 and 0 sum to 5.
		File out = run(new SpiderLogAna(), "x.spider03.log", String.format(line, 1, 2), String.format(line, 2, 3),
				String.format(line, 3, 0));
		assertEquals("rtry=5", read(out, "part-r-00000").get(0).split("\t")[7]);
	}

	@Test
	public void selectorLogAnaKeepsTheLatestHeapStatePerBlockAndSumsPerSite() throws Exception {
		File out = run(new SelectorLogAna(), "selector.log.spider07",
				"[2020-01-02 03:04:05] main_thread: unfetch 1 a b 12 c http://www.a.com/1.htm",
				"[2020-01-02 03:04:05] handle: st=0 id=0 idx=12 lim=100 siz=3 hlm=50 hsz=7 http://www.a.com/2.htm",
				"[2020-01-02 03:04:06] handle: st=1 id=5 idx=12 lim=90 siz=2 hlm=40 hsz=5 http://www.a.com/3.htm",
				"[2020-01-02 03:04:07] pas_thrd: n idx=12 lim=100 siz=4 hlm=50 hsz=6 http://www.a.com/4.htm",
				"[2020-01-02 03:04:08] handle: st=0 id=0 idx=13 lim=10 siz=1 hlm=5 hsz=1 http://www.b.com/");
		String counts = "uf0=0\tuf1=1\tuf2=0\tppn=1\tppo=0\thdn=1\thns=1\thdo=1\thos=0"
				// the new heap as of the pop at 03:04:07, the old heap as of the handle at 03:04:06
				+ "\tnhs=6\tnhl=50\tnss=4\tnsl=100\tohs=5\tohl=40\toss=2\tosl=90\tncs=0\tncl=0";
		List<String> lines = read(out, "part-r-00000");
		assertEquals(4, lines.size());
		// block 12 of www.a.com in cycle 7 (from the file name), then the site's total under block 0
		assertEquals("12\twww.a.com\t7\t" + (int) (new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.parse("2020-01-02 03:04:07").getTime() / 1000) + "\t0.0\t" + counts, lines.get(0));
		assertEquals("0\twww.a.com\t0\t" + Integer.MAX_VALUE + "\t0.0\t" + counts, lines.get(2));
		assertEquals("13\twww.b.com", lines.get(1).substring(0, 12));
	}

	@Test
	public void sogourankAnaCountsDistinctUsersPerHostOfMoreThanOne() throws Exception {
		File out = run(new SogourankAna(), "sogourank.log",
				"x=1&ur=http%3A%2F%2Fwww.a.com%2F1.htm&yy=m1&z=2",
				"x=1&ur=http%3A%2F%2Fwww.a.com%2F2.htm&yy=m1&z=2",
				"x=1&ur=http%3A%2F%2Fwww.a.com%2F1.htm&yy=m2&z=2",
				"x=1&ur=http%3A%2F%2Fwww.b.com%2F&yy=m3&z=2",
				"x=1&ur=https%3A%2F%2Fwww.b.com%2F&yy=m4&z=2", // not http: dropped
				"x=1&ur=http%3A%2F%2Fwww.c.com%2F&yy=m5&z=2",
				"x=1&yy=m6&z=2");
		// www.b.com and www.c.com have one user each and are left out, the reducer's last host too
		assertEquals(Arrays.asList("www.a.com\t2"), read(out, "part-r-00000"));
	}

	@Test
	public void paLogAnaWithNiDeleteKeepsTheDeletedUrlsThatUsersClicked() throws Exception {
		// URL 1 has clicks 3 and 2, summing to 5. URL 2 has only a zero-click line and is left
		// out.
		File out = run(new PaLogAnaWithNiDelete(), "del",
				// PaLogAna's lines: url, fetch ip, receive state, final state, failure type
				"http://www.a.com/1.htm\t10.0.0.1\tOK\tDELETE\t__NA__",
				"http://www.a.com/2.htm\t10.0.0.2\tOK\tDELETE\t__NA__",
				// index lines: x, increment, clicks, x, url, alias
				"x\t1\t3\tx\thttp://www.a.com/1.htm\t-",
				"x\t1\t2\tx\thttp://www.a.com/1.htm\t-",
				"x\t1\t0\tx\thttp://www.a.com/2.htm\t-");
		// url, clicks summed, fetch ip, failure type, receive and final state
		assertEquals(Arrays.asList("http://www.a.com/1.htm\t5\t10.0.0.1\t__NA__\tOK\tDELETE"),
				read(out, "part-r-00000"));
	}

	@Test
	public void selectorLogAnaSiteDailySumsTheHourlySiteRows() throws Exception {
		File prefix = tmp.newFolder("daily");
		// The job is given a prefix holding all 24 hourly folders 00 to 23, and only 03 and 17
		// hold rows.
		for (int h = 0; h < 24; h++) {
			new File(prefix, String.format("%02d", h)).mkdir();
		}
		// SelectorLogAna's site rows (block 0) of two hours
		String a = "0\twww.a.com\t0\t2147483647\t0.0\tuf0=0\tuf1=1\tuf2=0\tppn=1\tppo=0\thdn=1\thns=1\thdo=1\thos=0\tnhs=6";
		String b = "0\twww.b.com\t0\t2147483647\t0.0\tuf0=2\tuf1=0\tuf2=0\tppn=0\tppo=0\thdn=1\thns=1\thdo=0\thos=0\tnhs=1";
		// Row a appears in two hours, so its counts double (uf1 becomes 2 and ppn becomes 2). The
		// block-12 row is ignored. The nhs field is not part of the daily output.
		Files.write(new File(prefix, "03/part-r-00000").toPath(), Arrays.asList(a, b, "12\twww.a.com\tblock row"),
				StandardCharsets.UTF_8);
		Files.write(new File(prefix, "17/part-r-00000").toPath(), Arrays.asList(a), StandardCharsets.UTF_8);
		File out = new File(tmp.getRoot(), "out");
		Configuration conf = new Configuration();
		conf.set("mapreduce.output.fileoutputformat.outputdir", out.getPath());
		assertEquals(0, ToolRunner.run(conf, new SelectorLogAnaSiteDaily(), new String[] {prefix.getPath()}));
		assertEquals(Arrays.asList("www.a.com\tuf0=0\tuf1=2\tuf2=0\tppn=2\tppo=0\thdn=2\thns=2\thdo=2\thos=0",
				"www.b.com\tuf0=2\tuf1=0\tuf2=0\tppn=0\tppo=0\thdn=1\thns=1\thdo=0\thos=0"), read(out, "part-r-00000"));
	}

	@Test
	public void spiderLogCovCalcCountsIndexHitsOfFailedUrls() throws Exception {
		File logs = tmp.newFile("logs");
		// URL 1 failed in the spider and URL 2 was deleted by the analyser. URL 3 was received OK
		// and is not counted.
		Files.write(logs.toPath(), Arrays.asList(
				"[2020-01-02 03:04:05] FAILURE\tCOLD_ARC_ERR\thttp://www.a.com/1.htm\tdesc",
				"[web_pa:LM_INFO] [20200102 03:04:05] 11 [RCV] http://www.a.com/2.htm DELETE x 10.0.0.1",
				"[web_pa:LM_INFO] [20200102 03:04:05] 11 [RCV] http://www.a.com/3.htm OK x 10.0.0.1"),
				StandardCharsets.UTF_8);
		File ni = tmp.newFile("ni");
		// engine, flag, hits, x, url, alias
		Files.write(ni.toPath(), Arrays.asList("baidu\t1\t5\tx\thttp://www.a.com/1.htm\t-",
				"google\t0\t2\tx\thttp://www.a.com/1.htm\t-", "baidu\t1\t3\tx\tx\thttp://www.a.com/2.htm",
				"baidu\t1\t4\tx\thttp://www.a.com/3.htm\t-", "other\t1\t9\tx\thttp://www.a.com/1.htm\t-"),
				StandardCharsets.UTF_8);
		File out = new File(tmp.getRoot(), "out");
		com.evrovan.web.selector.urllib.utils.SpiderLogCovCalc
				.main(new String[] {logs.getPath(), ni.getPath(), out.getPath()});
		List<String> got = new java.util.ArrayList<String>();
		for (File f : out.listFiles((d, n) -> n.startsWith("part-"))) {
			got.addAll(read(out, f.getName()));
		}
		// The parts may come from several reducers in listing order, so the lines are sorted
		// before comparing.
		java.util.Collections.sort(got);
		// failed urls (spider failure or analyser delete) with their index lines and hits summed
		assertEquals(Arrays.asList("http://www.a.com/1.htm\t2\t7", "http://www.a.com/2.htm\t1\t3"), got);
	}
}
