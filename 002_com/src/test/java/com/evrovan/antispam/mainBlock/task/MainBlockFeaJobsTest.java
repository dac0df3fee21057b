/*
 * Checks five main-block jobs end to end through ToolRunner. A shared fixture writes three pages
 * of cluster c1 into a temporary folder before each test. Some jobs read those pages, and others
 * read hand-written feature or cluster text files. Each test compares the text the job leaves in
 * its single part-r-00000 file. The FEA and CLUSTER constants are both an expected output and the
 * input of a later job, so changing one of them changes what several tests check.
 */
package com.evrovan.antispam.mainBlock.task;

import static org.junit.Assert.assertEquals;

import com.evrovan.antispam.testutil.OffsumPages;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The main-block feature jobs, each through ToolRunner on three pages of one cluster. */
public class MainBlockFeaJobsTest {
	/**
	 * A fresh temporary root for each test, so output folders named "out" never collide between
	 * tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Page 1 has two main-content blocks: x1 holds a long text with a link and an image, and x2
	 * holds a short text with a script.
	 */
	public static final String P1 = "<html blockfeature=\"clusterid:c1;\"><head><title>t1</title></head><body>"
			+ "<div blockfeature=\"ismaincontent:true xpathkey:x1;\">A long article text that goes on and on, well over"
			+ " fifty characters in length for sure.<a href=\"/a\">link</a><img src=\"i.png\"></div>"
			+ "<div blockfeature=\"ismaincontent:true xpathkey:x2;\">side<script>1</script></div></body></html>";
	public static final String P2 = "<html blockfeature=\"clusterid:c1;\"><head><title>t2</title></head><body>"
			+ "<div blockfeature=\"ismaincontent:true xpathkey:x1;\">Another long article text that is also longer than"
			+ " fifty characters, yes it is.</div></body></html>";
	/**
	 * Page 3's only block holds the five-character text "short", far below the length of the other
	 * pages' x1 blocks.
	 */
	public static final String P3 = "<html blockfeature=\"clusterid:c1;\"><head><title>t3</title></head><body>"
			+ "<div blockfeature=\"ismaincontent:true xpathkey:x1;\">short</div></body></html>";

	/**
	 * One line per page: url, cluster, three page totals, then six numbers for each main-block
	 * xpath. Page 1 is the only page with a second xpath group.
	 */
	static final String FEA = "http://a.com/1.html\tc1\t99.0\t9.0\t0.0\tx1\t91.0\t2.0\t1.0\t0.0\t1.0\t0.0\tx2\t4.0\t1.0\t0.0\t0.0\t0.0\t1.0\n"
			+ "http://a.com/2.html\tc1\t82.0\t5.0\t0.0\tx1\t79.0\t0.0\t0.0\t0.0\t0.0\t0.0\n"
			+ "http://a.com/3.html\tc1\t8.0\t5.0\t0.0\tx1\t5.0\t0.0\t0.0\t0.0\t0.0\t0.0\n";
	// page totals averaged over the 4 (page, xpath) pairs, each xpath's numbers over its pages
	static final String CLUSTER = "c1\t72.0\t7.0\t0.0\tx1\t58.333332\t0.6666667\t0.33333334\t0.0\t0.33333334\t0.0"
			+ "\tx2\t4.0\t1.0\t0.0\t0.0\t0.0\t1.0";

	/**
	 * The folder holding part-0, passed to the page-reading jobs as their input path.
	 */
	File pages;

	@Before
	public void writePages() throws Exception {
		// OffsumPages.write returns the part file it wrote, and its parent folder becomes the job
		// input.
		pages = OffsumPages.write(new File(tmp.getRoot(), "pages/part-0"), "http://a.com/1.html", P1,
				"http://a.com/2.html", P2, "http://a.com/3.html", P3).getParentFile();
	}

	/**
	 * The first argument must be the output folder, and all output is expected in the single file
	 * part-r-00000, which the caller's reducer argument of "1" makes possible.
	 */
	String run(Tool tool, String... args) throws Exception {
		assertEquals(0, ToolRunner.run(new Configuration(), tool, args));
		return OffsumPages.read(new File(args[0], "part-r-00000"));
	}

	File file(String name, String text) throws Exception {
		// Writes UTF-8 text under the temporary root and returns the file, so it can be passed as
		// a job input path.
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void feaDigWritesBlockItemsAndPageTotals() throws Exception {
		// The lines come out in url order, matching FEA byte for byte.
		assertEquals(FEA, run(new MainBlockFeaDig(), tmp.getRoot() + "/out", "1", pages.getPath()));
	}

	@Test
	public void feaClusterMeansTheFeaturesPerXpath() throws Exception {
		File fea = file("fea", FEA);
		// The cluster job ends its line with a tab, which the expected text adds after CLUSTER.
		assertEquals(CLUSTER + "\t\n", run(new MainPageFeaCluster(), tmp.getRoot() + "/out", "1", fea.getPath()));
	}

	@Test
	public void pagePredictReportsThePageWhoseBlockIsMuchShorter() throws Exception {
		// c2 has no cluster line: its page is not compared with c1's
		File fea = file("fea", FEA + "http://a.com/4.html\tc2\t8.0\t5.0\t0.0\tx1\t5.0\t0.0\t0.0\t0.0\t0.0\t0.0\n");
		// Written with the same trailing tab the cluster job produces, so this input matches real
		// output.
		File cluster = file("cluster", CLUSTER + "\t\n");
		// Only page 3 is reported: its x1 value 5.0 is far below the cluster mean of 58.33. The
		// output line is the page's feature line, a tab, then its cluster line. Page 4 has the
		// same numbers but no cluster line, so it is not reported.
		assertEquals("http://a.com/3.html\tc1\t8.0\t5.0\t0.0\tx1\t5.0\t0.0\t0.0\t0.0\t0.0\t0.0\t" + CLUSTER + "\n",
				run(new MainBlockPagePredict(), tmp.getRoot() + "/out", "1", cluster.getPath(), fea.getPath()));
	}

	@Test
	public void featureDigSumsTheMainBlocksPerPage() throws Exception {
		String out = run(new MainBlockFeatureDig(), tmp.getRoot() + "/out", "1", pages.getPath());
		// One line per page.
		assertEquals(3, out.split("\n").length);
		// Each line starts with the cluster and then the url, the reverse of the FEA order.
		assertEquals(true, out.contains("c1\thttp://a.com/1.html\t2\t0\t95\t3\t1\t0\t99\t9\t0\t1\t1\t0\n"));
	}

	@Test
	public void pageCheckFindsTheGivenXpathsAndListsTheMissingOnes() throws Exception {
		// Input line: url, cluster, the first xpath, a field "x", and a second xpath.
		File xpath = file("xpath", "http://a.com/1.html\tc1\t/html--[0]/body--[1]/div--[1]\tx\t/html--[0]/body--[1]/div--[2]\n");
		// Each found xpath is followed by its numbers, joined by "{]", and xpaths are separated by
		// "#". The field "x" is carried to the end of the line.
		assertEquals("http://a.com/1.html\t2\t1\t96\t3\t1\t0\t/html--[0]/body--[1]/div--[1]{]2{]91{]1{]0{]1"
				+ "#/html--[0]/body--[1]/div--[2]{]1{]5{]0{]0{]1\tx\n",
				run(new MainBlockPageCheck(), tmp.getRoot() + "/out", "1", xpath.getPath(), pages.getPath()));
	}
}
