/*
 * Checks the URL library's shared formats. These are the 256-bit DocId256 and 128-bit DocId ids
 * made from a URL, and the partition numbers taken from them. Also covered are the versioned
 * property records of UrlRecordV2, round-tripped through write and readFields. Last come the scan
 * ranges of TableUtils and the domain rules that FullyBloatedDomainUrlProcessor reads from a
 * MapFile. Only the last test touches the file system, under the temporary folder.
 */
package com.evrovan.web.selector.urllib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evrovan.web.selector.urllib.property.FetchProperty;
import com.evrovan.web.selector.urllib.property.FirstProperty;
import com.evrovan.web.selector.urllib.property.LaProperty;
import com.evrovan.web.selector.urllib.property.PaProperty;
import com.evrovan.web.selector.urllib.property.UserProperty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import com.evrovan.web.selector.urllib.table.TableUtils;
import com.evrovan.web.selector.urlprocessor.FullyBloatedDomainUrlProcessor;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.MapFile;
import org.apache.hadoop.io.Text;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import org.junit.Test;

/** The docid layout and the property records that every URL library job reads and writes. */
public class UrlLibraryRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void docidsOfOneSiteShareTheSiteIdAndTextFormRoundTrips() {
		byte[] a = DocId256.url2docId("http://news.sohu.com/a.html");
		byte[] b = DocId256.url2docId("http://news.sohu.com/b.html");
		byte[] c = DocId256.url2docId("http://sports.sohu.com/a.html");
		// Bytes 0 to 15 are shared by every page of one host, so they identify the site.
		assertArrayEquals(Arrays.copyOf(a, 16), Arrays.copyOf(b, 16));
		// Bytes 8 to 15 come from the host, so two hosts of one domain share bytes 0 to 7 and
		// differ in 8 to 15.
		assertArrayEquals(Arrays.copyOf(a, 8), Arrays.copyOf(c, 8)); // same domain sohu.com
		assertNotEquals(Arrays.toString(Arrays.copyOfRange(a, 8, 16)), Arrays.toString(Arrays.copyOfRange(c, 8, 16)));
		String text = DocId256.bytesToDocid(a);
		// The text form is 16, 16 and 32 hex digits, which is 8, 8 and 16 bytes: the full 32-byte
		// id.
		assertTrue(text.matches("[0-9a-f]{16}-[0-9a-f]{16}-[0-9a-f]{32}"));
		assertArrayEquals(a, DocId256.docidToBytes(text));
		// The two-argument constructor parses the text form; the one-argument constructor hashes a
		// URL.
		assertArrayEquals(a, new DocId(text, 0).getDocIdBytes());
		assertArrayEquals(a, new DocId("http://news.sohu.com/a.html").getDocIdBytes());
		// the 128-bit docid: domain, host and url signatures, 6, 5 and 5 bytes, so a site is an 11-byte prefix
		byte[] old = DocId.url2docId("http://news.sohu.com/a.html");
		// The old signatures are prefixes of the new ones. Old bytes 0 to 5 equal new bytes 0 to
		// 5, old 6 to 10 equal new 8 to 12, and old 11 to 15 equal new 16 to 20.
		assertArrayEquals(Arrays.copyOf(a, 6), Arrays.copyOf(old, 6));
		assertArrayEquals(Arrays.copyOfRange(a, 8, 13), Arrays.copyOfRange(old, 6, 11));
		assertArrayEquals(Arrays.copyOfRange(a, 16, 21), Arrays.copyOfRange(old, 11, 16));
		assertArrayEquals(Arrays.copyOf(old, 11), Arrays.copyOf(DocId.url2docId("http://news.sohu.com/b/c.html"), 11));
		// The port and the www host are stripped, leaving the main domain.
		assertEquals("sina.com.cn", new UrlInfo("http://www.sina.com.cn:8080/x").getDomain());
		assertNull(URLUtils.getMainDomain("not a url"));
	}

	@Test
	public void partitionsFollowTheIdsTheyAreNamedFor() {
		DocId byUrl = new DocId("http://news.sohu.com/a.html");
		DocId byUrlId = new DocId();
		// Skipping 34 characters (16 hex, a dash, 16 hex, a dash) leaves the 32-digit URL part. So
		// the docid partition depends on the URL part alone.
		byUrlId.setUrlId(byUrl.getDocId().substring(34));
		assertEquals(byUrl.getCircleNumberByDocId(97), byUrlId.getCircleNumberByDocId(97));
		DocId sameSite = new DocId("http://news.sohu.com/other.html");
		assertEquals(byUrl.getCircleNumberBySiteId(97), sameSite.getCircleNumberBySiteId(97));
		DocId bySiteId = new DocId();
		// Setting the site id from the host id gives the same site partition as the full docid.
		bySiteId.setSiteId(byUrl.getHostId());
		assertEquals(byUrl.getCircleNumberBySiteId(97), bySiteId.getCircleNumberBySiteId(97));
		int scattered = byUrl.getCircleNumberByScatterDocIdBySiteId(97, 4);
		int site = byUrl.getCircleNumberBySiteId(97);
		// The scattered partition falls within the 4 slots starting at the site's slot, wrapping
		// modulo 97. Adding 97 keeps the difference non-negative: with site 95 and scattered 1, (1
		// - 95 + 97) % 97 is 3.
		assertTrue((scattered - site + 97) % 97 < 4);
	}

	@Test
	public void recordWithEveryPropertyVersionSurvivesWriteAndRead() throws Exception {
		UrlRecordV2 r = new UrlRecordV2();
		r.url = "http://news.sohu.com/a.html";
		r.firstProperty = FirstProperty.createLastestVersion();
		r.firstProperty.setFetchCount((short) 3);
		r.firstProperty.setFirstFetchTime(1300000000);
		r.fetchProperty = FetchProperty.createLastestVersion();
		r.fetchProperty.setLastFetchTime(1300000500);
		r.fetchProperty.setFailureReasonCode((short) -2);
		r.userProperty = UserProperty.createByVersion((byte) 0x20);
		r.userProperty.setClickCnt(7);
		r.laProperty = LaProperty.createLastVersion();
		r.laProperty.setFlags(LaProperty.FLAG_FAST_INDEX);
		r.laProperty.setBrowserRank(0.5);
		r.paProperty = PaProperty.createLastVersion();
		r.paProperty.setTitle("标题");
		r.paPropertyTS = 42;

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Writes the whole record with every property set, then reads it into a fresh object.
		r.write(new DataOutputStream(bytes));
		UrlRecordV2 back = new UrlRecordV2();
		back.readFields(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

		assertEquals(r.url, back.url);
		assertEquals(3, back.firstProperty.getFetchCount());
		assertEquals(1300000000, back.firstProperty.getFirstFetchTime());
		assertEquals(1300000500, back.fetchProperty.getLastFetchTime());
		assertEquals(-2, back.fetchProperty.getFailureReasonCode());
		assertEquals(7, back.userProperty.getClickCnt());
		// The fast-index flag alone does not set the normal-index flag.
		assertTrue(back.laProperty.isFastIndex() && !back.laProperty.isNormIndex());
		assertEquals(0.5, back.laProperty.getBrowserRank(), 0);
		assertEquals("标题", back.paProperty.getTitle());
		assertEquals(42, back.paPropertyTS);
		// an unknown version byte is no record
		assertNull(LaProperty.getFromBytes(new byte[] { 0x7f, 0, 0 }));
	}

	@Test
	public void scanPartsTileTheKeySpaceAndDomainRulesCoverTheirHosts() throws Exception {
		// GetScanStartEnd(i, n) gives range i of n.
		byte[][] first = TableUtils.GetScanStartEnd(0, 3);
		byte[][] second = TableUtils.GetScanStartEnd(1, 3);
		byte[][] last = TableUtils.GetScanStartEnd(2, 3);
		// The first range starts at four zero bytes. Each end is the next range's start, and the
		// last end is empty, which scans to the end of the table.
		assertArrayEquals(new byte[4], first[0]);
		assertArrayEquals(first[1], second[0]);
		assertArrayEquals(second[1], last[0]);
		assertEquals(0, last[1].length);
		assertTrue(Bytes.compareTo(first[1], second[1]) < 0);

		Configuration conf = new Configuration();
		String dir = tmp.getRoot() + "/domain_mapfile";
		// The keys are appended in ascending order, as MapFile.Writer requires.
		MapFile.Writer w = new MapFile.Writer(conf, FileSystem.getLocal(conf), dir, Text.class, Text.class);
		w.append(new Text("news.sohu.com"), new Text("1"));
		w.append(new Text("sohu.com"), new Text("0"));
		w.close();
		FullyBloatedDomainUrlProcessor up = new FullyBloatedDomainUrlProcessor("file://" + dir, conf);
		// The subhost matches the more specific news-host rule (1). The sibling host falls back to
		// the domain rule (0). An unrelated domain gets -1.
		assertEquals(1, up.check("a.news.sohu.com", "http://a.news.sohu.com/"));
		assertEquals(0, up.check("sports.sohu.com", "http://sports.sohu.com/"));
		assertEquals(-1, up.check("sina.com", "http://sina.com/"));
	}
}
