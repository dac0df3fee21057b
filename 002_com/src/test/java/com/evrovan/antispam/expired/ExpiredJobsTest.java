package com.evrovan.antispam.expired;

import static org.junit.Assert.assertEquals;

import com.evrovan.antispam.expired.task.CheckExpired;
import com.evrovan.antispam.expired.task.IsExpired;
import com.evrovan.antispam.expired.task.MergeHistoryAndNewCrawlResult;
import com.evrovan.antispam.expired.task.MergeNewCrawlWithSelectdoc;
import com.evrovan.antispam.expired.norm.MergeHistoryNewDeleteExpired;
import com.evrovan.antispam.testutil.OffsumPages;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The expiry jobs through ToolRunner. The lists host.dis.list (urls in scope) and host.keyword.list
 * (GBK: expression, type, keyword) are read from the working folder; the tests write and delete them.
 */
public class ExpiredJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * GBK is needed for the Chinese keyword in host.keyword.list and for decoding job output.
	 */
	static final Charset GBK = Charset.forName("GBK");
	final File dis = new File("host.dis.list");
	final File keywords = new File("host.keyword.list");

	@Before
	public void writeLists() throws Exception {
		Files.write(dis.toPath(), "job.com\tdomain\n".getBytes(GBK));
		Files.write(keywords.toPath(), "www.job.com\thost\t已过期\n".getBytes(GBK));
	}

	@After
	public void deleteLists() {
		dis.delete();
		keywords.delete();
	}

	/**
	 * run() finds the output folder by searching the arguments for exactly this string, so every
	 * test must pass out() itself; if it is absent, indexOf gives -1 and indexing throws.
	 */
	String out() {
		return tmp.getRoot() + "/out";
	}

	String file(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	/** All part files of the output, lines sorted. */
	String run(Tool tool, String... args) throws Exception {
		assertEquals(0, ToolRunner.run(new Configuration(), tool, args));
		File dir = new File(args[Arrays.asList(args).indexOf(out())]);
		StringBuilder all = new StringBuilder();
		for (File f : dir.listFiles()) {
			if (f.getName().startsWith("part-") || f.getName().startsWith("dead-")) {
				all.append(new String(Files.readAllBytes(f.toPath()), GBK));
			}
		}
		String[] lines = all.toString().split("\n");
		Arrays.sort(lines);
		return String.join("\n", lines);
	}

	/**
	 * Makes two inner job.com pages, one of which holds the keyword, an other.com inner page that
	 * holds the keyword, and the job.com home page, then returns their folder.
	 */
	String pages() throws Exception {
		return OffsumPages.write(new File(tmp.getRoot(), "pages/part-0"),
				"http://www.job.com/1.html", "<html><body><div>此职位已过期</div></body></html>",
				"http://www.job.com/2.html", "<html><body><div>正在招聘</div></body></html>",
				"http://other.com/3.html", "<html><body><div>此职位已过期</div></body></html>",
				"http://www.job.com/", "<html><body><div>此职位已过期</div></body></html>").getParent();
	}

	/**
	 * The home page and the out-of-scope other.com page produce no row; 2.html misses the keyword,
	 * so its count is 0 and its template is "null".
	 */
	@Test
	public void checkExpiredLooksOnlyAtListedInnerPages() throws Exception {
		// keyword found: count 1 and the page template; keyword rule of the host missed: 0, no template
		assertEquals("http://www.job.com/1.html\t1\tDIV()[body]()[div]()\nhttp://www.job.com/2.html\t0\tnull",
				run(new CheckExpired(CheckExpired.ExtractReducer.class), pages(), out(), "1"));
	}

	/**
	 * other.com/3 is written with count 0 even though it contains the keyword, because no keyword
	 * rule covers it; its template is still extracted, and the home page remains absent.
	 */
	@Test
	public void isExpiredLooksAtEveryInnerPage() throws Exception {
		assertEquals("http://other.com/3.html\t0\tDIV()[body]()[div]()\nhttp://www.job.com/1.html\t1\tDIV()[body]()[div]()\n"
				+ "http://www.job.com/2.html\t0\tnull", run(new IsExpired(IsExpired.ExtractReducer.class), pages(), out(), "1"));
	}

	@Test
	public void extractUrlKeepsTheListedUrls() throws Exception {
		// The url may be followed by a space and a number; only job.com urls are kept, each with
		// an empty value, and other.com and ftp are dropped.
		String index = file("index", "http://www.job.com/1.html 3\nhttp://other.com/2.html\nftp://x\nhttp://a.job.com/9\n");
		assertEquals("http://a.job.com/9\t\nhttp://www.job.com/1.html\t",
				run(new com.evrovan.antispam.expired.task.ExtractUrlFromIndexRevision(), index, out(), "1"));
	}

	@Test
	public void mergeHistoryAndNewCrawlKeepsWhatIsStillExpired() throws Exception {
		String his = file("his", "http://a.com/1\nhttp://a.com/2\nhttp://a.com/3\n");
		// Trace: 1 has flag 0 and is dropped, 2 has flag 2 and is kept, 3 appears only in history
		// and is kept, 4 is new with flag 1 and is kept, and 5 is new with flag 0 and is dropped;
		// every kept url carries the last argument, 7.
		String crawl = file("new", "http://a.com/1 0\nhttp://a.com/2 2\nhttp://a.com/4 1\nhttp://a.com/5 0\n");
		// 1 crawled again and fine: dropped; 5 new and fine: not written
		assertEquals("http://a.com/2\t7\nhttp://a.com/3\t7\nhttp://a.com/4\t7",
				run(new MergeHistoryAndNewCrawlResult(), his, crawl, out(), "3", "7"));
	}

	@Test
	public void mergeNewCrawlWithSelectdocJoinsByDocid() throws Exception {
		String crawl = file("new", "http://a.com/1 1\nhttp://a.com/2 1\n");
		String select = file("select", "b3655bd7aad56513-b3655bd7aad56513-876f242d9b656eebbb807dad46e1c720 5\nbad line here\n");
		// The first argument joins two paths with "|", one of them missing, and the run still
		// succeeds; only a.com/1 joins with the select row, and the malformed line gives nothing.
		assertEquals("http://a.com/1", run(new MergeNewCrawlWithSelectdoc(), crawl + "|" + tmp.getRoot() + "/missing",
				select, out(), "1"));
	}

	@Test
	public void normExtractUrlSplitsChangedNewAndDroppedUrls() throws Exception {
		// The other.com line is out of scope and does not appear; the changed url 2, dropped url 3
		// and new url 4 are written.
		String old = file("old", "http://www.job.com/1 s1\nhttp://www.job.com/2 s2\nhttp://www.job.com/3 s3\nhttp://other.com/1 s\n");
		String fresh = file("fresh", "http://www.job.com/1 s1\nhttp://www.job.com/2 sX\nhttp://www.job.com/4 s4\n");
		// same signature: nothing; the dropped url goes to the "dead" output
		assertEquals("http://www.job.com/2\nhttp://www.job.com/3\nhttp://www.job.com/4",
				run(new com.evrovan.antispam.expired.norm.ExtractUrlFromIndexRevision(), old, fresh, out(), "1"));
		// run() merges this dead file into the result above, and it holds only url 3, which is
		// present in old but not in fresh.
		assertEquals("http://www.job.com/3\n", OffsumPages.read(new File(out(), "dead-r-00000")));
	}

	@Test
	public void mergeHistoryNewDeleteDropsDeletedHistory() throws Exception {
		String his = file("his", "http://a.com/1\nhttp://a.com/2\nhttp://a.com/3\n");
		// a new line with no flag is skipped
		String crawl = file("new", "http://a.com/1 0\nhttp://a.com/4 1\nhttp://a.com/5 0\nhttp://a.com/6\n");
		String delete = file("delete", "http://a.com/2\n");
		// Trace: 2 is removed by the delete list, 1 and 5 have flag 0, 6 has no flag, so only 3
		// from history and the new 4 remain, each with 9.
		assertEquals("http://a.com/3\t9\nhttp://a.com/4\t9", run(new MergeHistoryNewDeleteExpired(), his, crawl, delete, out(), "2", "9"));
	}
}
