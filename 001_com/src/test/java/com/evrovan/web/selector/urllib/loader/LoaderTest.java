/*
 * Runs the loader's workers against a journal file and a check-point log in the temporary folder,
 * then reads the rows they wrote from url_lib on the shared test HBase cluster. The static
 * Loader.parent and Loader.prefix fields choose the check-point log, and a configuration key names
 * the journal. initWorkers starts the workers and adds their futures to the list. The test waits
 * for the first Counter before shutting the pool down, and only then inspects the table.
 */
package com.evrovan.web.selector.urllib.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.evrovan.testutil.HBaseTestCluster;
import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.UrlRecordV2;
import com.evrovan.web.selector.urllib.property.FetchProperty;
import com.evrovan.web.selector.urllib.property.FirstProperty;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The loader's producer reads the spider's journal from its last check-point and its consumer puts
 * the records into url_lib (Loader.run ends with System.exit, so the test starts its workers).
 */
public class LoaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A journal line: three fields, the url, and the colon-separated hex values. */
	static String journal(String url, String error, int fetchCount) {
		// Integer.toHexString writes the fetch count in hex like the other values: 3 gives "3" and
		// 17 gives "11". The assertions below find 5E0DC940, 5E0F1AC0 and 194 again in the stored
		// properties.
		return "a\tb\tc\t" + url + "\t" + error + ":0:1:" + Integer.toHexString(fetchCount)
				+ ":0:5E0DC940:5E0F1AC0:0:10:20:30:5E0F1AC0:1:2:194";
	}

	@Test
	public void recordsAfterTheCheckPointGoIntoTheLibrary() throws Exception {
		HBaseTestingUtility util = HBaseTestCluster.get();
		TableName name = TableName.valueOf("url_lib");
		HBaseTestCluster.urlLib().close();
		// This line comes before the check-point, so it is never loaded.
		String done = journal("http://www.loader-a.com/", "0", 2);
		List<String> lines = Arrays.asList(done,
				journal("http://www.loader-b.com/", "1", 3), // failed, fetched before: kept
				journal("http://www.loader-c.com/", "1", 1), // failed on its first fetch: dropped
				journal("ftp://www.loader-d.com/", "0", 2), // not http: dropped
				"a\tb\tc");
		File journalFile = tmp.newFile("journal");
		Files.write(journalFile.toPath(), lines, StandardCharsets.UTF_8);
		// Together these name the log loader_1.log in the temporary folder.
		Loader.parent = new File(tmp.getRoot(), "loader").getPath();
		Loader.prefix = "1";
		// the check-point log (<parent>_<prefix>.log): the last positive offset wins
		Files.write(new File(tmp.getRoot(), "loader_1.log").toPath(),
				Arrays.asList("7 checkpoint", (done.length() + 1) + " checkpoint", "x checkpoint"),
				StandardCharsets.UTF_8);
		Configuration conf = HBaseTestCluster.conf();
		conf.set("com.evrovan.web.selector.journal.file", journalFile.getPath());

		// Records pass from the producer to the consumer through this bounded queue of 400.
		BlockingQueue<UrlRecordV2> queue = new LinkedBlockingQueue<UrlRecordV2>(400);
		List<Future<Counter>> futures = new LinkedList<Future<Counter>>();
		ThreadPoolExecutor exec = Loader.initWorkers(1, 1, futures, queue, conf);
		try {
			// After the check-point, only the loader-b line both parses and is kept, so exactly
			// one record is counted.
			assertEquals(1, futures.get(0).get().count);
		} finally {
			// shutdownNow in finally interrupts any worker still running, so a failed assertion
			// leaves no threads behind.
			exec.shutdownNow();
		}

		Table table = util.getConnection().getTable(name);
		assertFalse(table.exists(new Get(DocId256.url2docId("http://www.loader-a.com/"))));
		assertFalse(table.exists(new Get(DocId256.url2docId("http://www.loader-c.com/"))));
		Result r = table.get(new Get(DocId256.url2docId("http://www.loader-b.com/")));
		FetchProperty fetch = FetchProperty.getFromBytes(
				r.getValue(MetaConst.CF_URL_LIB_0, MetaConst.QF_URL_LIB_0_FETCH_PROPERTY));
		FirstProperty first = FirstProperty.getFromBytes(
				r.getValue(MetaConst.CF_URL_LIB_1, MetaConst.QF_URL_LIB_1_FIRST_PROPERTY));
		assertEquals(0x5E0F1AC0, fetch.getLastFetchTime());
		assertEquals(0x194, fetch.getFailureReasonCode());
		assertEquals(3, first.getFetchCount());
		assertEquals(0x5E0DC940, first.getFirstFetchTime());
		// every cell is stamped with the fetch time
		assertEquals(0x5E0F1AC0 * 1000L,
				r.getColumnLatestCell(MetaConst.CF_URL_LIB_1, MetaConst.QF_URL_LIB_1_URL).getTimestamp());
	}
}
