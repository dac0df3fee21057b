/*
 * Reads page records from a local file named by the first argument and parses each page's HTML
 * with Jsoup under a two-second limit. Parsing runs on one worker thread, and the parsed document
 * is thrown away. The program prints every page URL and a progress line once every 10000 records.
 * Records with no value, or whose value gives no Page, are skipped.
 */
package com.evrovan.antispam.mainBlock;

import com.evrovan.antispam.mapreduce.fileformat.OffsumPageInputFormatV3;
import com.evrovan.antispam.mapreduce.fileformat.OffsumPageWritableV3;
import com.evrovan.antispam.page.Page;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class OffsumMain {
	public static void main(String args[]) throws IOException, InterruptedException {

		OffsumPageInputFormatV3.OffsumPageRecordReader reader = new OffsumPageInputFormatV3.OffsumPageRecordReader();

		FileSystem fs = FileSystem.getLocal(new Configuration());
		String fn = null;

		fn = args[0];
		FSDataInputStream fdis = fs.open(new Path(fn));

		File file = new File(fn);
		fdis.available();

		// The reader gets its stream and bounds set directly, so both its length and its end cover
		// the whole file.
		reader.dis = fdis;
		reader.fileLength = file.length();
		reader.end = file.length();

		int progress = 0;

		OffsumPageWritableV3 opw = null;
		Page page = null;
		new StringBuffer();
		// With a single worker, one parse runs at a time and each later task waits in its queue.
		final ExecutorService executor = Executors.newSingleThreadExecutor();
		while (reader.nextKeyValue()) {
			progress++;
			// The counter goes up before the null checks, so it counts records read, not pages
			// parsed.
			if (progress % 10000 == 0) {
				System.out.println("have process " + progress);
			}

			reader.getCurrentKey();
			opw = reader.getCurrentValue();
			if (opw == null) {
				continue;
			}
			page = opw.toPage();
			if (page == null) {
				continue;
			}
			final String htmlPage = page.getHtml();
			System.out.println(page.getUrl());
			

			FutureTask<Document> future = new FutureTask<Document>(
					new Callable<Document>() {
						@Override
						public Document call() throws Exception {
							return Jsoup.parse(htmlPage);
						}
					});
			executor.execute(future);
			try {
				// Only the wait matters here, not the result. A timeout leaves the task running,
				// and the next page's task queues behind it.
				future.get(2, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// cancel(true) interrupts the worker if the task is still running.
				future.cancel(true);
			} catch (ExecutionException e) {
				future.cancel(true);
			} catch (TimeoutException e) {

			}
		}
		// lets the JVM exit: the worker thread is not a daemon
		executor.shutdownNow();
	}
}
