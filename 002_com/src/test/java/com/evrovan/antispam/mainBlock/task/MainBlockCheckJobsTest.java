/*
 * Runs the main-block check and cluster Tools through ToolRunner, each on a few lines made in the
 * test. Each tool here takes the output folder first, then "1", then one or more input paths; run
 * asserts exit code 0 and returns part-r-00000's text, or an empty string when the job left no
 * such file. Page inputs are written with OffsumPages into pages/part-0 and the folder is passed;
 * the other inputs are plain tab-separated UTF-8 files. The dictionary tests write a GBK side file
 * into the process's working folder, where the extractors open it, and delete it in finally.
 */
package com.evrovan.antispam.mainBlock.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrovan.antispam.testutil.OffsumPages;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The main-block check and cluster jobs, each through ToolRunner on small made input. */
public class MainBlockCheckJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The dictionary side files and ExpirePageCheck's output are both GBK.
	 */
	static final Charset GBK = Charset.forName("GBK");

	String run(Tool tool, String... args) throws Exception {
		assertEquals(0, ToolRunner.run(new Configuration(), tool, args));
		// args[0] is the output folder for every tool in this class.
		File part = new File(args[0], "part-r-00000");
		return part.exists() ? OffsumPages.read(part) : "";
	}

	String out() {
		// The same path in every test; the rule gives each test a new root, so the job never finds
		// it already there.
		return tmp.getRoot() + "/out";
	}

	String file(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	String pages(String... urlsAndHtml) throws Exception {
		// getParent returns the pages folder, which holds only part-0.
		return OffsumPages.write(new File(tmp.getRoot(), "pages/part-0"), urlsAndHtml).getParent();
	}

	/** A side file the extractors open in the working folder; deleted again by the caller. */
	File sideFile(String name, String word) throws Exception {
		// A relative path, so the file lands in the working folder where the extractors look for
		// it.
		File f = new File(name);
		Files.write(f.toPath(), (word + "\n").getBytes(GBK));
		return f;
	}

	@Test
	public void digMainBlockFeatureWritesBlockAndPageCounts() throws Exception {
		String in = pages("http://a.com/1.html", MainBlockFeaJobsTest.P1);
		// The line begins with the cluster id c1, then the url and the counts; FEATURES below
		// reuses this exact line for 1.html.
		assertEquals("c1\thttp://a.com/1.html\t2\t95\t3\t1\t0\t99\t9\t0\t1\t1\t0\n",
				run(new DigMainBlockFeature(), out(), "1", in));
	}

	@Test
	public void singlePageCheckWritesTheChosenBlocksXpath() throws Exception {
		String p = "<p>A paragraph of text that is well over twenty characters long.</p>";
		// 2.html's div holds four copies of a paragraph over twenty characters; the expected xpath
		// names it by id in the form [@id=m ], trailing space included.
		String in = pages("http://a.com/1.html", MainBlockFeaJobsTest.P2,
				"http://a.com/2.html", "<html><body><div id=\"m\">" + p + p + p + p + "</div></body></html>");
		// 1.html has a single text block, so no block is chosen as the goal and the page is skipped
		assertEquals("http://a.com/2.html\t/html/body/div[@id=m ]\n", run(new SinglePageCheck(), out(), "1", in));
	}

	@Test
	public void expirePageCheckFindsTheDictionaryWord() throws Exception {
		File dict = sideFile("expire.dict", "已过期");
		try {
			String in = pages("http://b.com/4.html", "<html><body><div>此信息已过期</div><div>normal text</div></body></html>",
					"http://b.com/5.html", "<html><body><div>fresh</div></body></html>");
			File outDir = new File(out());
			// Run directly rather than through run, because this output is read back as GBK.
			assertEquals(0, ToolRunner.run(new Configuration(), new ExpirePageCheck(), new String[] {out(), "1", in}));
			String result = new String(Files.readAllBytes(new File(outDir, "part-r-00000").toPath()), GBK);
			// Only 4.html contains the dictionary word; its line gives the url, 1 and the text of
			// the block holding the word.
			assertEquals("http://b.com/4.html\t1\t此信息已过期\n", result);
		} finally {
			dict.delete();
		}
	}

	@Test
	public void lowBbsPageCheckFlagsThreadsWithOnlyShortReplies() throws Exception {
		// Thread 1 has a dictionary word in its title and only the short reply 顶, thread 2 has a
		// reply over eighteen characters, thread 3 has only the short reply 好; 1 and 3 are
		// flagged.
		File dict = sideFile("question.dict", "问题");
		try {
			String in = pages("http://f.com/thread-1-1-1.html",
					"<html><body><h1 class=\"ts\">问题</h1><div class=\"pcb\">请问这个软件怎么安装</div><div class=\"pcb\">顶</div></body></html>",
					"http://f.com/thread-2-1-1.html",
					"<html><body><h1 class=\"ts\">分享</h1><div class=\"pcb\">内容</div>"
							+ "<div class=\"pcb\">这是一条很长的回复，说了很多很多有用的话，超过十八个字</div></body></html>",
					"http://f.com/thread-3-1-1.html",
					"<html><body><h1 class=\"ts\">分享</h1><div class=\"pcb\">内容</div><div class=\"pcb\">好</div></body></html>");
			// every page gets parsed, not only the first one
			assertEquals("http://f.com/thread-1-1-1.html\t\nhttp://f.com/thread-3-1-1.html\t\n",
					run(new LowBBSPageCheck(), out(), "1", in));
		} finally {
			dict.delete();
		}
	}

	@Test
	public void lowTiebaPageCheckFlagsListsWithFewThreads() throws Exception {
		// kw=a gets five thread items and is not flagged, kw=b has one and is flagged, and kw=c,
		// with tp=1 and no items, is not flagged either.
		StringBuilder list = new StringBuilder("<html><body><ul>");
		for (int i = 0; i < 5; i++) {
			list.append("<li class=\"j_thread_list clearfix\">t").append(i).append("</li>");
		}
		String in = pages("http://tieba.com/f?kw=a", list + "</ul></body></html>",
				"http://tieba.com/f?kw=b", "<html><body><li class=\"j_thread_list\">x</li></body></html>",
				"http://tieba.com/f?kw=c&tp=1", "<html><body></body></html>");
		assertEquals("http://tieba.com/f?kw=b\t\n", run(new LowTiebaBBSPageCheck(), out(), "1", in));
	}

	@Test
	public void mainPagePrefixMeansTheLeafValuesPerDirectory() throws Exception {
		// Each line is a url, two text fields and four numbers; the two news pages share the news/
		// directory.
		String in = file("in.txt", "http://a.com/news/1.html\tf\tp\t10\t2\t3\t4\n"
				+ "http://a.com/news/2.html\tf\tp\t20\t4\t1\t0\n" + "http://a.com/blog/x.html\tf\tp\t5\t5\t5\t5\n");
		String result = run(new MainPagePrefix(), out(), "1", in);
		assertEquals(2, result.split("\n").length);
		// news/ means (10+20)/2 = 15, (2+4)/2 = 3, (3+1)/2 = 2 and (4+0)/2 = 2; blog/ has one
		// page, so its values stay 5.
		assertTrue(result.contains("http://a.com/news/\t15.0\t3.0\t2.0\t2.0\t\n"));
		assertTrue(result.contains("http://a.com/blog/\t5.0\t5.0\t5.0\t5.0\t\n"));
	}

	/**
	 * Three pages of cluster c1; the last is the line digMainBlockFeature produced for 1.html.
	 */
	static final String FEATURES = "c1\thttp://a.com/3.html\t1\t0\t5\t0\t0\t0\t8\t5\t0\t0\t0\t0\n"
			+ "c1\thttp://a.com/2.html\t1\t0\t79\t0\t0\t0\t82\t5\t0\t0\t0\t0\n"
			+ "c1\thttp://a.com/1.html\t2\t0\t95\t3\t1\t0\t99\t9\t0\t1\t1\t0\n";

	@Test
	public void mainPageClusterMeansColumnsFiveToEight() throws Exception {
		// Counting fields from 1: fifth 5, 79, 95 gives 179/3 = 59.666668 as a float; sixth 0, 0,
		// 3 gives 1.0; seventh 0, 0, 1 gives 0.33333334; eighth is all 0.
		assertEquals("c1\t3\t59.666668\t1.0\t0.33333334\t0.0\n",
				run(new MainPageCluster(), out(), "1", file("feat", FEATURES)));
	}

	/**
	 * c2's lines carry x in the unused fields and stop at the sixth, so only the cluster id and
	 * that field are read.
	 */
	@Test
	public void clusterMainPageGivesCountMeanAndMinimumOfColumnSix() throws Exception {
		// node counts 0, 0, 3: mean 1, minimum 0; and 4, 0, 2: mean 2, minimum 0
		assertEquals("c1\t3\t1.0\t0.0\nc2\t3\t2.0\t0.0\n", run(new ClusterMainPage(), out(), "1",
				file("feat", FEATURES + "c2\tu4\tx\tx\tx\t4\nc2\tu5\tx\tx\tx\t0\nc2\tu6\tx\tx\tx\t2\n")));
	}

	@Test
	public void pageCheck3KeysTheFeatureLineByItsCluster() throws Exception {
		// The cluster file maps url to cluster id; a.com/9 has no features line, so only a.com/1's
		// line comes out, prefixed by c7.
		String cluster = file("cluster", "http://a.com/1\tc7\tx\nhttp://a.com/9\tc9\tx\n");
		String features = file("features", "http://a.com/1\tx\ty\t30\t2\t0\t0\n");
		assertEquals("c7\thttp://a.com/1\tx\ty\t30\t2\t0\t0\n", run(new MainBlockPageCheck3(), out(), "1", cluster, features));
	}

	@Test
	public void pageCheck2_2FlagsShortChunksOfInnerPages() throws Exception {
		// Only 1.html is flagged: 2.html's chunk of 80 is not short, and a.com/ is the root page
		// rather than an inner one.
		String total = file("total", "c1\tx\t200\t10\t2\t0\n");
		String chunks = file("chunks", "c1\thttp://a.com/1.html\tx\ty\t30\t2\t0\t0\n"
				+ "c1\thttp://a.com/2.html\tx\ty\t80\t2\t0\t0\n" + "c1\thttp://a.com/\tx\ty\t30\t2\t0\t0\n"
				// c2 has no total line: its chunk is not compared with c1's
				+ "c2\thttp://a.com/3.html\tx\ty\t30\t2\t0\t0\n");
		// The url, the total's 200 and the chunk's 30, 2 and 0 as doubles, then the chunk line and
		// the total line, all joined by tabs.
		assertEquals("http://a.com/1.html\t200.0\t30.0\t2.0\t0.0\tc1\thttp://a.com/1.html\tx\ty\t30\t2\t0\t0\tc1\tx\t200\t10\t2\t0\n",
				run(new MainBlockPageCheck2_2(), out(), "1", total, chunks));
	}

	@Test
	public void pageCheck2RunsOnUrlKeyedLines() throws Exception {
		// Here neither input has a cluster field: each line starts with the url, and the page line
		// holds its counts straight after it.
		String total = file("total", "http://a.com/1\t200\t10\t2\t0\n");
		String chunks = file("chunks", "http://a.com/1\tx\ty\t30\t2\t0\t0\n");
		// the page line and its chunk line meet in one reduce call and are compared there
		assertEquals("http://a.com/1\t200.0\t30.0\thttp://a.com/1\tx\ty\t30\t2\t0\t0\thttp://a.com/1\t200\t10\t2\t0\n",
				run(new MainBlockPageCheck2(), out(), "1", total, chunks));
	}
}
