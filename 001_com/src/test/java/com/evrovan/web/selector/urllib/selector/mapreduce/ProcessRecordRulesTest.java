/*
 * Builds url_lib Results cell by cell and checks ProcessRecord.fromHBaseResult. A usable row
 * returns 0 and fills the site, the domain and the user counters merged by age. Each kind of
 * unusable row gets its own negative code. row adds the URL cell with timestamp 1, then one
 * user-property version per timestamp.
 */
package com.evrovan.web.selector.urllib.selector.mapreduce;

import static org.junit.Assert.assertEquals;

import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.property.UserProperty;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

/**
 * How one url_lib row becomes the record every selector job works on: the row checks with their
 * return codes, and the user counters of all stored versions merged by age.
 */
public class ProcessRecordRulesTest {
	/**
	 * One day in milliseconds, matching HBase cell timestamps.
	 */
	static final long DAY = 24L * 3600 * 1000;

	static byte[] user(int views) {
		UserProperty up = UserProperty.createLastVersion();
		up.setViewCnt(views);
		return up.toBytes();
	}

	/**
	 * A null url leaves the URL cell out. userTs and userViews are parallel arrays of the same
	 * length.
	 */
	static Result row(byte[] key, String url, long[] userTs, int[] userViews) {
		List<Cell> cells = new ArrayList<Cell>();
		if (url != null) {
			cells.add(new KeyValue(key, MetaConst.CF_URL_LIB_1, MetaConst.QF_URL_LIB_1_URL, 1L, Bytes.toBytes(url)));
		}
		for (int i = 0; i < userTs.length; i++) { // newest first, as HBase returns versions
			cells.add(new KeyValue(key, MetaConst.CF_URL_LIB_3, MetaConst.QF_URL_LIB_3_USER_PROPERTY, userTs[i],
					user(userViews[i])));
		}
		return Result.create(cells);
	}

	@Test
	public void userCountersOfAllVersionsAreMergedPerAge() {
		String url = "http://www.a.com/1.htm";
		byte[] key = DocId256.url2docId(url);
		long now = System.currentTimeMillis();
		// views 8 (today) and 1 (ten days ago) count on a log scale: 4 and 1
		Result r = row(key, url, new long[] {now, now - 10 * DAY}, new int[] {8, 1});
		ProcessRecord pr = new ProcessRecord();
		assertEquals(0, ProcessRecord.fromHBaseResult(key, r, pr, false));
		assertEquals("www.a.com", pr.getSite());
		assertEquals("a.com", pr.getDomain());
		assertEquals(5, pr.getRecord().userProperty.getViewCnt());
		assertEquals(4, pr.getRecord().userProperty7Days.getViewCnt());
		assertEquals(1, pr.getRecord().userProperty1Month.getViewCnt());
		assertEquals(0, pr.getRecord().userProperty3Months.getViewCnt());
	}

	@Test
	public void rowsThatAreNoUsableUrlRowsGetTheirCodes() {
		long[] none = new long[0];
		int[] noViews = new int[0];
		byte[] key = DocId256.url2docId("http://www.a.com/");
		// The codes are: no URL cell gives -1, and a URL with a space gives -3. A host that is
		// only a public suffix gives -6, and a 20-byte key, shorter than the 32-byte docid, gives
		// -8.
		assertEquals(-1, ProcessRecord.fromHBaseResult(key, row(key, null, none, noViews), new ProcessRecord()));
		assertEquals(-3, ProcessRecord.fromHBaseResult(key, row(key, "http://www.a.com/a b", none, noViews),
				new ProcessRecord()));
		assertEquals(-6, ProcessRecord.fromHBaseResult(key, row(key, "http://com.cn/", none, noViews),
				new ProcessRecord()));
		byte[] shortKey = new byte[20];
		assertEquals(-8, ProcessRecord.fromHBaseResult(shortKey, row(shortKey, "http://www.a.com/", none, noViews),
				new ProcessRecord()));
	}
}
