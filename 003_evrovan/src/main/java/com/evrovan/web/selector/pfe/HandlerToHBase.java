/*
 * Polls pages from its queue once a second until its own TERMINATED flag is set, after first
 * building an HBase configuration; a null poll result or an interrupt just leads to the next poll.
 */
package com.evrovan.web.selector.pfe;

import com.evrovan.web.selector.offsum.OriginalPage;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hadoop.hbase.HBaseConfiguration;

public class HandlerToHBase implements Runnable {

	BlockingQueue<OriginalPage> pageQueue = null;

	public static final AtomicBoolean TERMINATED = new AtomicBoolean(false);

	public void run() {

		HBaseConfiguration.create();

		while (!TERMINATED.get()) {
			OriginalPage page = null;
			try {
				page = pageQueue.poll(1, TimeUnit.SECONDS);
				if (page == null) {
					continue;
				}
			} catch (InterruptedException e) {

			}
		}

	}

}
