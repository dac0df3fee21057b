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
}
