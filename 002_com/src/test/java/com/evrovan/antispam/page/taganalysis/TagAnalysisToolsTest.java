/*
 * Runs two tag-analysis tools on small inputs in a temporary folder and checks which pages they
 * keep. TagAnalysis runs as a Hadoop tool over a page file that OffsumPages builds from
 * WebkitTableJobsTest's home and inner pages. AD_Area_Calculator's main reads a tab-separated ad
 * list and writes the kept URLs to a text file.
 */
package com.evrovan.antispam.page.taganalysis;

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

/** TagAnalysis on original page files, and AD_Area_Calculator on a junk iframe list. */
public class TagAnalysisToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void tagAnalysisWritesTheTagStatisticsOfHomePagesOnly() throws Exception {
		String pages = OffsumPages.writeOriginal(new File(tmp.getRoot(), "orig/p"), "http://www.aspage1.com/",
				WebkitTableJobsTest.HOME, "http://www.aspage1.com/news/1.html", WebkitTableJobsTest.INNER).getParent();
		File out = new File(tmp.getRoot(), "out");
		// ToolRunner returns the tool's exit code, 0 on success. All output is then read from the
		// single file part-r-00000.
		assertEquals(0, ToolRunner.run(new Configuration(), new TagAnalysis(), new String[] {pages, out.getPath(), "1"}));
		String[] lines = OffsumPages.read(new File(out, "part-r-00000")).split("\n");
		assertEquals(1, lines.length);
		assertTrue(lines[0], lines[0].startsWith("URL:http://www.aspage1.com/\tIFRAME_STA1:"));
		// The home page's script on junk.example shows up as an OUTLINK field, between the iframe
		// statistics and DetailInfo.
		assertTrue(lines[0], lines[0].contains("\tOUTLINK:http://junk.example/x.js\tDetailInfo:"));
	}

	@Test
	public void adAreaCalculatorListsPagesWithFewAdsCoveringMuchOfTheScreen() throws Exception {
		String ad = "http://ads.example/a ads.example position:absolute;top:10px;left:0px;";
		File in = new File(tmp.getRoot(), "junk.txt");
		// Each line holds a URL, an ad count and an ad field (URL, host, then CSS position and
		// size), followed by an empty field. d.com has two more fields, x and y.
		Files.write(in.toPath(), ("http://a.com/\t1\t" + ad + "width:720px;height:500px;\t\n"
				+ "http://b.com/\t1\t" + ad + "width:100px;height:100px;\t\n"
				+ "http://c.com/\t3\t" + ad + "width:720px;height:500px;\t\n"
				+ "http://d.com/\t1\t" + ad + "width:400px;height:300px;\tx\ty\n").getBytes(StandardCharsets.UTF_8));
		File out = new File(tmp.getRoot(), "ads.txt");
		// The first argument is the ad list and the second is the file that receives the kept
		// URLs.
		AD_Area_Calculator.main(new String[] {in.getPath(), out.getPath()});
		// a.com: 720x500 over 1440x1000; b.com too small; c.com has more than 2 ads; d.com's
		// 400x300 counts once, not again for the fields after it
		assertEquals("http://a.com/\n", OffsumPages.read(out));
	}
}
