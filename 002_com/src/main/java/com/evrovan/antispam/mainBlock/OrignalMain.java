/*
 * Walks every record of a local page file given as the first argument and parses each page's HTML
 * with Jsoup on one background thread, waiting at most two seconds per page. The parsed documents
 * are not kept. Each URL is printed, along with a progress message after every 10000 records.
 * Records whose value is null, or whose value does not turn into a Page, are skipped before any
 * parse.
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

public class OrignalMain {
	public static void main(String args[]) throws IOException, InterruptedException {

		OffsumPageInputFormatV3.OffsumPageRecordReader reader = new OffsumPageInputFormatV3.OffsumPageRecordReader();

		FileSystem fs = FileSystem.getLocal(new Configuration());
		String fn = null;

		fn = args[0];
		FSDataInputStream fdis = fs.open(new Path(fn));
		File file = new File(fn);

		fdis.available();

		// Setting the stream, fileLength and end by hand makes the reader treat the whole file as
		// its range.
		reader.dis = fdis;
		reader.fileLength = file.length();
		reader.end = file.length();

		int progress = 0;

		OffsumPageWritableV3 opw = null;
		Page page = null;
		new StringBuffer();

		// A single-thread executor keeps parses strictly one after another.
		final ExecutorService executor = Executors.newSingleThreadExecutor();
		while (reader.nextKeyValue()) {
			progress++;
			// progress also counts the records skipped below, so it is a count of records read.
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
				// The Document returned is ignored. On a timeout nothing is cancelled, so that
				// parse goes on and delays the next task.
				future.get(2, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Both failure branches cancel with interruption before moving to the next record.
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
