/*
 * Writes a behaviour log of two visits from the same refer page and runs DumpReferFeature on it
 * through ToolRunner with an empty sites file. It then checks the domain, host and prefix lines in
 * the single reduce output.
 */
package com.sohu.sogourank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrovan.antispam.testutil.OffsumPages;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** DumpReferFeature through ToolRunner on two behaviour-log visits from one refer page. */
public class DumpReferFeatureTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void countsTheReferDomainHostAndPrefixOfVisitsToTaobao() throws Exception {
		File log = tmp.newFile("log");
		String visit = "tp=base\turl=http%3A%2F%2Fitem.taobao.com%2F1.htm\trefer=http%3A%2F%2Fwww.ref.com%2Fab%2F\n";
		Files.write(log.toPath(), (visit + visit.replace("1.htm", "2.htm")).getBytes(StandardCharsets.UTF_8));
		File sites = tmp.newFile("sites");
		String out = tmp.getRoot() + "/out";
		// The arguments are the sites file, the log, the output directory and then "1"; 0 is the
		// tool's success code.
		assertEquals(0, ToolRunner.run(new Configuration(), new DumpReferFeature(),
				new String[] {sites.getPath(), log.getPath(), out, "1"}));
		String dump = OffsumPages.read(new File(out, "part-r-00000"));
		assertTrue(dump, dump.contains("D\tref.com\ttotal_domain:2\ttaobao_domain:2\ttaobao/total:1.0\ttotal_mainhost:2\t"
				+ "taobao_mainhost:2\ttaobao/total:1.0\thttp://www.ref.com/\t2\t"));
		assertTrue(dump, dump.contains("H\thttp://www.ref.com/\ttotal_host:2\ttaobao_host:2\t"));
		assertTrue(dump, dump.contains("P\thttp://www.ref.com/ab\ttotal_prefix:2\ttaobao_prefix:2\t"));
	}
}
