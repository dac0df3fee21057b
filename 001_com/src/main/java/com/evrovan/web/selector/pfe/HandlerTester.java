/*
 * Runnable holding a page queue and its own stop flag; its run method always throws an Error
 * without reading the queue.
 */
package com.evrovan.web.selector.pfe;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class HandlerTester implements Runnable {
	BlockingQueue<OriginalPage> pageQueue = null;
	public static final AtomicBoolean TERMINATED = new AtomicBoolean(false);

	public void run() {
		throw new Error("Unresolved compilation problems: \n\tThe constructor ArrayContentParser(String, ArrayList<String>) is undefined\n\tThe method anaArray(String, ArrayList<String>) in the type ArrayContentParser is not applicable for the arguments ()\n");
	}
}
