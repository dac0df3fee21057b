/*
 * An HBase TableMapper that reads table rows and emits PatStatWritable statistics under Text keys.
 * Its state covers two MapFile readers, queues of Runner, HostPatStats and ProcessRecord objects,
 * a thread count, a progress value and a separate thread.
 */
package com.evrovan.web.selector.urllib.selector.mapreduce;

import com.evrovan.web.selector.urllib.selector.HostPatStats;
import com.evrovan.web.selector.urllib.selector.PatStatWritable;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.io.MapFile;
import org.apache.hadoop.io.Text;

public class SelectMapper extends TableMapper<Text, PatStatWritable> {

	private boolean hasError;
	/**
	 * MapFile.Reader gives lookup by key in a sorted Hadoop MapFile; two such files are held open
	 * here.
	 */
	MapFile.Reader infolibRuleReader;
	MapFile.Reader infolibRuntimeReader;
	Queue<Runner> runnerQueue;
	MapInfoLoader mapInfoLoader;
	/**
	 * A BlockingQueue lets one thread hand objects to another, with take blocking while the queue
	 * is empty.
	 */
	BlockingQueue<HostPatStats> hostPatStatQueue;
	BlockingQueue<ProcessRecord> recordInfolibQueue;
	int numOfRunnerThread;
	long progress;
	Thread gcThread;

	public SelectMapper() throws IOException {
		throw new Error(
				"Unresolved compilation problem: \n\tThe import com.google.common.base.Service cannot be resolved\n");
	}

	/**
	 * A Thread subclass with a private constructor, so only SelectMapper can create it.
	 */
	private static class GcThread extends Thread {
		private GcThread() {
			throw new Error(
					"Unresolved compilation problem: \n\tThe import com.google.common.base.Service cannot be resolved\n");
		}

		@Override
		public void run() {
			throw new Error("Unresolved compilation problem: \n");
		}
	}

	//
	// map
	//
	public void map(ImmutableBytesWritable row, Result values, Context context)
			throws IOException, InterruptedException {
		throw new Error("Unresolved compilation problem: \n");
	}

	void waitForMapInfoLoader() throws InterruptedException {
		throw new Error("Unresolved compilation problem: \n");
	}

	void waitForRunners() throws InterruptedException {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Hadoop calls cleanup once, after the last map call of the task.
	 */
	protected void cleanup(Context context) throws IOException,
			InterruptedException {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Hadoop calls setup once, before the first map call of the task.
	 */
	protected void setup(Context context) throws IOException,
			InterruptedException {
		throw new Error("Unresolved compilation problem: \n");
	}

	void writeCurPatStat(Context context, HostPatStats p) throws IOException,
			InterruptedException {
		throw new Error("Unresolved compilation problem: \n");
	}
}
