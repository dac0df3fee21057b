/*
 * Builds consumer tasks that drain a shared queue of UrlRecordV2 and write each record as an HBase
 * Put into the "url_lib" table. Each task keys rows by an MD5-derived doc id and stamps every cell
 * with the record's last fetch time. Puts are sent in batches, and a failed batch is retried after
 * a sleep. A record with a null url ends the task, which then flushes what is left and returns a
 * Counter of rows written.
 */
package com.evrovan.web.selector.urllib.loader;

import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.UrlRecordV2;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;

public class ConsumerFactory {
	/**
	 * Shared by all consumers, so each gets a distinct id starting at 1; the id is used only for
	 * its thread name.
	 */
	static AtomicLong consumerNum = new AtomicLong(0);
	static Charset cs = Charset.forName("GBK");


	/**
	 * Locks on the table so puts through one HTable object do not interleave. The counter rises
	 * only after put returns, so a batch that throws is not counted and stays in the list for
	 * retry.
	 */
	static final void sendData(HTable table, List<Put> sendList, Counter ret) throws IOException{
		synchronized(table){
			table.put(sendList);
		}
		ret.count += sendList.size();
	}

	/**
	 * consumer takes url records from queue and puts them to database
	 */
	public static Callable<Counter> consumer(final Configuration conf,
		BlockingQueue<UrlRecordV2> urlQueue) throws NoSuchAlgorithmException {
		// The id is taken when the factory is called, not when the task starts running.
		final long consumerId = consumerNum.incrementAndGet();
		return new Callable<Counter>(){
			BlockingQueue<UrlRecordV2> queue;
			MessageDigest md;
			{
				queue = urlQueue;
				md = MessageDigest.getInstance("MD5");
			}

			@Override
			public Counter call() throws IOException {
				int defaultBatchSize = 4000;
				int errorWaitPushBack = 10;
				final int errorWaitPushBackMax = 10 * 128;

				// A missing, zero or negative app.loader.batch value falls back to 4000; for
				// example, 0 gives batches of 4000 puts.
				int tmpBatchSize = conf.getInt("app.loader.batch", defaultBatchSize);
				int batchSize = tmpBatchSize > 0 ? tmpBatchSize : defaultBatchSize;

				Thread.currentThread().setName("Consumer" + consumerId);
				Counter ret = new Counter();
				HTable table = new HTable(conf, "url_lib");
				table.setAutoFlush(true);
				List<Put> sendList = new ArrayList<Put>(batchSize);
				while(true){
					UrlRecordV2 record = null;
					try{
						record = queue.take();
					}catch(InterruptedException e){}
					// A record whose url is null marks the end of input: the loop stops and any
					// partial batch is sent below.
					if(record.url == null)
						break;
					// fetchProperty is dereferenced here, before the null check further down, so
					// every real record must carry one. Its last fetch time times 1000 becomes the
					// version of every cell in the put; for example, 1700 gives 1700000.
					long fetch_time = record.fetchProperty.getLastFetchTime();

					// The row key comes from the url through the MD5 digest, so the same url
					// always maps to the same row.
					byte[] docid = DocId256.url2docId(record.url, md);
					Put put = new Put(docid);

					byte[] url_b = Bytes.toBytes(record.url);
					put.add(MetaConst.CF_URL_LIB_1, MetaConst.QF_URL_LIB_1_URL, fetch_time * 1000, url_b);

					if(record.fetchProperty != null){
						byte[] fp = new byte[record.fetchProperty.getToBytesLength()];
						record.fetchProperty.toBytes(fp, 0);
						put.add(MetaConst.CF_URL_LIB_0, MetaConst.QF_URL_LIB_0_FETCH_PROPERTY, fetch_time * 1000, fp);
					}
					if(record.firstProperty != null){
						byte[] fp = new byte[record.firstProperty.getToBytesLength()];
						record.firstProperty.toBytes(fp, 0);
						put.add(MetaConst.CF_URL_LIB_1, MetaConst.QF_URL_LIB_1_FIRST_PROPERTY, fetch_time * 1000, fp);
					}
					sendList.add(put);

					int prevSize = 0;
					// A full batch is retried until it succeeds, with a sleep of errorWaitPushBack
					// seconds after each failure; success clears the list and resets the wait to
					// 10 seconds.
					while(sendList.size() >= batchSize){
						// try send, if occur exceptions, sleep in loop
						// until success
						try{
							sendData(table, sendList, ret);
							sendList.clear();
							errorWaitPushBack = 10;
						}catch(Exception e){
							e.printStackTrace();
							try{
								Thread.sleep(errorWaitPushBack * 1000);
								System.err.println("Sleeped " + errorWaitPushBack);
								if(prevSize == sendList.size()
								 && errorWaitPushBack < errorWaitPushBackMax){
									errorWaitPushBack = errorWaitPushBack * 2;
									prevSize = sendList.size();
								}
							}catch(InterruptedException e2){
								e2.printStackTrace();
							}
						}
					}
				}

				// send remainder data
				while(sendList.size() > 0){
					// Each failure here doubles the wait until it reaches the cap: 10, 20, 40, 80,
					// 160, 320, 640, 1280 seconds, after which it stays at 1280.
					try{
						sendData(table, sendList, ret);
						sendList.clear();
					}catch(Exception e){
						e.printStackTrace();
						try{
							Thread.sleep(errorWaitPushBack * 1000);
							System.err.println("Sleeped " + errorWaitPushBack);
							if(errorWaitPushBack < errorWaitPushBackMax)
								errorWaitPushBack = errorWaitPushBack * 2;
						}catch(InterruptedException e2){
							e2.printStackTrace();
						}
					}
				}
				// The count is the number of puts that table.put accepted across all batches.
				return ret;
			}
		};
	}
}
