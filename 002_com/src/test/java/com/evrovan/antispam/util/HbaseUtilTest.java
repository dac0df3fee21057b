package com.evrovan.antispam.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrovan.antispam.testutil.WebkitRows;
import com.evrovan.testutil.HBaseTestCluster;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** HbaseUtil's main prints the regions of antispam:webkitdb with their server, as ./run does. */
public class HbaseUtilTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void table() throws Exception {
		WebkitRows.ensureTable();
	}

	@AfterClass
	public static void dropTable() throws Exception {
		WebkitRows.drop();
	}

	@Test
	public void mainPrintsTheRegionNameAndIdOfTheWebkitTableWithItsServer() throws Exception {
		String server = HBaseTestCluster.get().getHBaseCluster().getRegionServer(0).getServerName().getServerName();
		String out = HBaseTestCluster.runMain(tmp.getRoot(), HbaseUtil.class);
		String[] lines = out.split("\n");
		assertEquals(out, 2, lines.length);
		assertTrue(out, lines[0].matches("antispam:webkitdb,,\\d+\\.[0-9a-f]+\\.\t\\Q" + server + "\\E"));
		assertTrue(out, lines[1].matches("\\d+\t\\Q" + server + "\\E"));
	}
}
