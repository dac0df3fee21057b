package com.evrovan.web.selector.urllib.selector.mapreduce;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Worker thread of the URL library scan mappers. MapInfoLoader offers each ProcessRecord to the
 * record queue of the runner at the head of its runner queue (rotating the runners while a queue
 * is full); a subclass's run() takes the records from its queue until one without a UrlRecord
 * arrives, the end marker.
 */
public abstract class Runner extends Thread {
	/**
	 * Bounded at 1024 records: once it is full, offers fail and the loader rotates on to the next
	 * runner.
	 */
	private BlockingQueue<ProcessRecord> recordQueue = new ArrayBlockingQueue<ProcessRecord>(1024);

	public BlockingQueue<ProcessRecord> getRecordQueue() {
		return recordQueue;
	}

	public void setRecordQueue(BlockingQueue<ProcessRecord> recordQueue) {
		this.recordQueue = recordQueue;
	}
}
