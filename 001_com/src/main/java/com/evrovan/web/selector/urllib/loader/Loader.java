/*
 * Entry point that loads url records into HBase through a producer and a consumer sharing one
 * bounded queue. run applies Hadoop generic options, sets the static parent and prefix from the
 * leftover arguments, and sizes the queue from configuration. It then starts the workers on a
 * thread pool, waits for each consumer's future, prints its count and exits the JVM.
 */
package com.evrovan.web.selector.urllib.loader;

import com.evrovan.web.selector.urllib.UrlRecordV2;

import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.util.GenericOptionsParser;

public class Loader {
	public int count = 0;
	/**
	 * parent and prefix are static and set by run from the first two leftover arguments, or
	 * otherwise to "loader" and "1".
	 */
	public static String parent;
	public static String prefix;
    public final static String LOADER_TAG = "loader";

	/**
	 * Initialize producer and consumer
	 * @param  conf
	 * @return exec
	 */
	public static ThreadPoolExecutor initWorkers(int producerNum, int consumerNum,
		List<Future<Counter>> futureList, BlockingQueue<UrlRecordV2> jobQueue,
		Configuration conf)
	throws NoSuchAlgorithmException {
		// With a SynchronousQueue the pool holds no waiting tasks: each submission goes straight
		// to a thread, new threads are created up to 200, and any submission beyond that is
		// rejected.
		BlockingQueue<Runnable> workingThreadQueue = new SynchronousQueue<Runnable>(true);
		ThreadPoolExecutor exec = new ThreadPoolExecutor(5, 200, 10000, TimeUnit.SECONDS, workingThreadQueue);

		// Producers run through execute, so only the consumers' futures are collected and waited
		// on.
		for(int i=0; i<producerNum; i++)
			exec.execute(ProducerFactory.producer(conf, jobQueue));
		for(int i=0; i<consumerNum; i++)
			futureList.add(exec.submit(ConsumerFactory.consumer(conf, jobQueue)));

		return exec;
	}

	public static void main(String[] args) throws Exception{
		Loader loader = new Loader();
		loader.run(args);
	}

	public void run(String[] args) throws Exception{
		Configuration conf = HBaseConfiguration.create();
		GenericOptionsParser parser = new GenericOptionsParser(conf, args);
		args = parser.getRemainingArgs();
		// Both values are taken only when at least two arguments remain after the generic options;
		// a single argument is ignored and the defaults apply.
		if(args.length > 1) {
			parent = args[0];
			prefix = args[1];
		} else {
			parent = LOADER_TAG;
			prefix = "1";
		}

		int defaultQueueSize = 400;
		// An app.queue.size of zero or less falls back to 400; the queue holds at most that many
		// records at once.
		int tmpQueueSize = conf.getInt("app.queue.size", defaultQueueSize);
		int queueSize = tmpQueueSize > 0 ? tmpQueueSize : defaultQueueSize;


		BlockingQueue<UrlRecordV2> jobQueue = new LinkedBlockingQueue<UrlRecordV2>(queueSize);
		List<Future<Counter>> futureList = new LinkedList<Future<Counter>>();
		ThreadPoolExecutor exec = null;
		exec = initWorkers(1, 1, futureList, jobQueue, conf);
		exec.getActiveCount();

		// future.get blocks until a consumer sees the end-of-input record and flushes its last
		// batch; an exception from one consumer is printed and the loop moves on.
		for(Future<Counter> future : futureList){
			try{
				Counter l = future.get();
				System.out.println(new StringBuilder("count: ").append(l.count).toString());
			}catch(Exception e){
				e.printStackTrace();
			}

		}
		// The pool is never shut down and its non-daemon core threads stay alive, so the JVM is
		// ended explicitly.
		System.exit(0);
	}
}
