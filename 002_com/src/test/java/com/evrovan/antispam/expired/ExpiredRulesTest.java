/*
 * Checks the rule lookups behind the expiry jobs directly, without Hadoop: keyword rules in
 * ExpiredExtractor, the scope list in UrlExtractor, and the docid partitioner. Both lists are
 * written to the working folder before each test and deleted after it, so each extractor is
 * created inside the test, after its files exist.
 */
package com.evrovan.antispam.expired;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evrovan.antispam.expired.task.MergeHistoryAndNewCrawlResult;
import com.evrovan.antispam.expired.util.ExpiredExtractor;
import com.evrovan.antispam.expired.util.UrlExtractor;
import com.evrovan.antispam.mainBlock.bean.ExpireResult;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.apache.hadoop.io.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules the expiry jobs rest on: keyword list precedence, the url scope list, the partitioner. */
public class ExpiredRulesTest {
	final File keywords = new File("host.keyword.list");
	final File hosts = new File("host.dis.list");

	@Before
	public void lists() throws Exception {
		// There are three keyword rules, one for each expression type (host, prefix, regex), each
		// followed by its keyword; the file is written in GBK.
		Files.write(keywords.toPath(), ("www.job.com\thost\t已过期\n" + "http://www.job.com/old/\tprefix\t停止招聘\n"
				+ "http://bbs\\.job\\.com/.*\tregex\t已关闭\n").getBytes(Charset.forName("GBK")));
		// The scope rules cover a domain, a host and a whole-url regex.
		Files.write(hosts.toPath(), ("job.com\tdomain\nwww.job.com\thost\nhttp://x\\.org/a/\\d+\tregex\n").getBytes());
	}

	@After
	public void cleanUp() {
		keywords.delete();
		hosts.delete();
	}

	@Test
	public void aHostRuleThatMissesOverridesALaterKeywordHit() throws Exception {
		ExpiredExtractor extractor = new ExpiredExtractor();
		ExpireResult hit = extractor.checkExpire("http://www.job.com/1.html", "<html><body><div>已过期</div></body></html>");
		assertTrue(hit.isExpire());
		assertEquals(1, hit.getCount());
		// the prefix keyword is there, but the host rule came first and missed
		ExpireResult blocked = extractor.checkExpire("http://www.job.com/old/2.html",
				"<html><body><div>停止招聘</div></body></html>");
		assertFalse(blocked.isExpire());
		assertNull(blocked.getTemplate());
		ExpireResult regex = extractor.checkExpire("http://bbs.job.com/t/3", "<html><body><p>已关闭</p></body></html>");
		assertTrue(regex.isExpire());
		// no rule: the generic checks run and the template is set
		ExpireResult none = extractor.checkExpire("http://a.org/4", "<html><body><div>text</div></body></html>");
		assertFalse(none.isExpire());
		assertEquals("DIV()[body]()[div]()", none.getTemplate());
	}

	@Test
	public void urlScopeTriesHostThenDomainThenWholeUrlRegex() {
		UrlExtractor scope = new UrlExtractor();
		assertEquals("www.job.com", scope.getHitExpression("http://www.job.com/1"));
		// m.job.com is not listed as a host, so the domain rule job.com matches it.
		assertEquals("job.com", scope.getHitExpression("http://m.job.com/1"));
		assertEquals("http://x\\.org/a/\\d+", scope.getHitExpression("http://x.org/a/12"));
		// The regex has to match the whole url, so the trailing /b fails; the ftp url gets null
		// even though its host is listed.
		assertNull(scope.getHitExpression("http://x.org/a/12/b"));
		assertNull(scope.getHitExpression("ftp://www.job.com/1"));
	}

	@Test
	public void partitionerKeepsPartitionZeroForKeysThatAreNoDocid() {
		MergeHistoryAndNewCrawlResult.OpDocIdPartitioner p = new MergeHistoryAndNewCrawlResult.OpDocIdPartitioner();
		// With three partitions, a url key lands in 1 or 2, while "not-a-docid" lands in 0.
		int url = p.getPartition(new Text("http://a.com/1"), null, 3);
		assertTrue(String.valueOf(url), url == 1 || url == 2);
		assertEquals(0, p.getPartition(new Text("not-a-docid"), null, 3));
	}
}
