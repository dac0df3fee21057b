/*
 * Worker loop for whole pages: until TERMINATED is set it polls the queue with a one-second
 * timeout, retrying on timeout or interrupt, and creates a fresh ByteArrayOutputStream for each
 * page received.
 */
package com.evrovan.web.selector.pfe;

import com.evrovan.antispam.mapreduce.fileformat.OriginPageWritable;
import com.evrovan.web.selector.offsum.OriginalPage;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hadoop.hbase.io.ImmutableBytesWritable;

public class HandlerHBase implements Runnable {

	BlockingQueue<OriginalPage> pageQueue = null;

	public static final AtomicBoolean TERMINATED = new AtomicBoolean(false);

	public void run() {

		// The 32-byte docid buffer and the page writable are created once per thread, before the
		// loop.
		byte[] docid256 = new byte[32];
		ImmutableBytesWritable docid = new ImmutableBytesWritable(docid256);
		OriginPageWritable pageWritable = new OriginPageWritable();

		while (!TERMINATED.get()) {
			OriginalPage page = null;
			try {
				page = pageQueue.poll(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {

			}
			if (page == null) {
				continue;
			}

			ByteArrayOutputStream bos = new ByteArrayOutputStream();

		}

	}

}
