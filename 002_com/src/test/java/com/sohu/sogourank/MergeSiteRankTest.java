/*
 * Builds a site-rank file and a candidate-host file, runs MergeSiteRank on them through
 * ToolRunner, and reads the single reduce output. One case checks which hosts are written and with
 * which rank; the other checks that a rank that is not a number makes the run return 2.
 */
package com.sohu.sogourank;

import static org.junit.Assert.assertEquals;

import com.evrovan.antispam.testutil.OffsumPages;
import com.evrovan.web.selector.urllib.DocId;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** MergeSiteRank through ToolRunner: site rank records joined with candidate hosts by site id. */
public class MergeSiteRankTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Returns the tool's exit code rather than its output, so each test checks the code first.
	 */
	int run(String siterank, String hosts, String out) throws Exception {
		File sr = tmp.newFile();
		Files.write(sr.toPath(), siterank.getBytes(StandardCharsets.UTF_8));
		File tb = tmp.newFile();
		Files.write(tb.toPath(), hosts.getBytes(StandardCharsets.UTF_8));
		return ToolRunner.run(new Configuration(), new MergeSiteRank(),
				new String[] {sr.getPath(), tb.getPath(), out, "1"});
	}

	static String rank(String host, String rank) {
		// The join key is "sr_" plus the DocId host id of the host, so rank records and hosts meet
		// by id; "|12|x" fills the fields after the rank.
		return "sr_" + new DocId(host).getHostId() + "\t" + rank + "|12|x\n";
	}

	@Test
	public void writesEachCandidateHostWithItsRankUnlessTheRankIsNegative() throws Exception {
		String out = tmp.getRoot() + "/out";
		// A host line may carry tab-separated fields after the host, but the output keeps only the
		// host and its rank.
		assertEquals(0, run(rank("www.a.com", "0.75") + rank("shop.b.com", "-1") + rank("www.other.com", "3.5"),
				"www.a.com\tx\nshop.b.com\nwww.c.com\ty\n", out));
		// shop.b.com is dropped (negative rank), www.c.com has no rank, www.other.com is no candidate
		assertEquals("www.a.com\t0.75\nwww.c.com\t0.0\n", OffsumPages.read(new File(out, "part-r-00000")));
	}

	@Test
	public void aRankThatIsNoNumberFailsTheJob() throws Exception {
		assertEquals(2, run(rank("www.a.com", "high"), "www.a.com\n", tmp.getRoot() + "/out"));
	}
}
