/*
 * Streams URL records from a tab-separated journal file into a shared blocking queue, resuming
 * from the byte offset in the last checkpoint line of a log named from parent and prefix. The
 * producer method wraps readFullyForJournalFile in a named Runnable. The loop parses each line
 * into a UrlRecordV2 with fetch and first-fetch properties, skips malformed or unwanted lines and
 * queues the rest. A record with a null url is queued when the journal ends and also when reading
 * throws. getCycleId and main map spider host names to small numeric ids.
 */
package com.evrovan.web.selector.urllib.loader;

import com.evrovan.web.selector.urllib.UrlRecordV2;
import com.evrovan.web.selector.urllib.property.FetchProperty;
import com.evrovan.web.selector.urllib.property.FirstProperty;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.BlockingQueue;

import org.apache.hadoop.conf.Configuration;

public class ProducerFactory {
	/**
	 * Static counter shared by every producer call; each call takes the next value as its thread
	 * id, so ids start at 0.
	 */
	static int producerNum = 0;
	/**
	 * Static, so it holds the offset found by the most recent readFullyForJournalFile call,
	 * whichever producer made it.
	 */
	static long skipped = 0; // check-point
	
	public static Runnable producer(final Configuration conf, BlockingQueue<UrlRecordV2> urlQueue) {
		final int producerId = producerNum ++;
		return new Runnable() {

			@Override
			public void run() {
				Thread.currentThread().setName("Producer" + producerId);
				try {
					readFullyForJournalFile(producerId, Loader.parent, Loader.prefix, urlQueue, conf);
				} catch (Exception e) {
					System.err.println("time:" + new java.util.Date());
					e.printStackTrace();
					// On any failure a null-url record is still queued, so readers of the queue
					// get the same end marker as on a normal finish.
					UrlRecordV2 empty = new UrlRecordV2();
					empty.url = null;
					try {
						urlQueue.put(empty);
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
					}
				}
			}
			
		};
	}
  
	public static final String CHECK_POINT_LINE_END= " checkpoint";
	
	public static final void readFullyForJournalFile(int producerId, String parent, String prefix, BlockingQueue<UrlRecordV2> urlQueue, Configuration conf) throws IOException, InterruptedException {
		RandomAccessFile r = null;
		// Both arrays are reused for every journal line, so entries beyond the current line's
		// token count may hold values from earlier lines.
		String inputSplit[] = new String[5];
		String valSplit[] = new String[17];	
		
		try {
			// read the check-point
			{
				BufferedReader reader = null;
				long lastOk = 0;
				try {
					long tmp;
					// For parent "spider01" and prefix "1" this reads "spider01_1.log" as GBK
					// text; if the file is missing, the exception is printed and reading starts at
					// offset 0.
					reader = new BufferedReader(new InputStreamReader(new FileInputStream(parent + "_" + prefix + ".log"), "GBK"));
					String line = null;
					while((line = reader.readLine()) != null) {
						line = line.trim();
						if (line.endsWith(CHECK_POINT_LINE_END)) {
							try {
								// The number before the first space is taken, e.g. "12345
								// checkpoint" gives 12345. Every later positive value replaces the
								// earlier one, so the last valid checkpoint wins, not the largest;
								// unparsable lines are ignored.
								tmp = Long.parseLong(line.substring(0, line.indexOf(' ')));
								if (tmp > 0) {
									lastOk = tmp;
								}
							} catch (Exception e) {
								//nop;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (Exception ec) {
							//nop
						}
						reader = null;
					}
				}
				
				skipped = lastOk;
				
				String journalFile = conf.get("com.evrovan.web.selector.journal.file");
				r = new RandomAccessFile(journalFile, "r");  
				long toSeek = lastOk;
				
				// The checkpoint is a byte offset into the journal, not a line count; with no
				// checkpoint this seeks to 0.
				r.seek(toSeek);
			}
			
			{
				System.out.println(" parent:" + parent + ", prefix:" + prefix + ", skipped:" + skipped);
			}
			
			long i = 0;
			long bad = 0;
			
			System.out.println("parent " + parent + ", prefix:" + prefix + ", skipped:" + skipped);
	
			for(;; i ++) {
				// Also prints on the first pass, when i is 0. i counts every line read, including
				// skipped ones, because continue still runs i++.
				if (i % 10000 == 0) {
					System.out.println("parent:" + parent + ", prefix:" + prefix + ", skipped:" + skipped +", date:" + new java.util.Date() + ", read:" + i + ", bad:" + bad);
				}
				
				String line = r.readLine();
	
				if (line == null) {
					// last line, exit!
					UrlRecordV2 empty = new UrlRecordV2();
					empty.url = null;
					urlQueue.put(empty);
						
					System.out.println("parent:" + parent + ", prefix:" + prefix + ", skipped:" + skipped +", date:" + new java.util.Date() + " exiting...");
					return;
				}
	
				boolean isOk = false;
				UrlRecordV2 record = new UrlRecordV2();
				FetchProperty fetchProperty = FetchProperty.createLastestVersion();
				FirstProperty firstProperty = FirstProperty.createLastestVersion();
				record.fetchProperty = fetchProperty;
				record.firstProperty = firstProperty;
				
				try {
					StringTokenizer tokenizer = new StringTokenizer(line, "\t");
					int idx = 0;
					while (tokenizer.hasMoreTokens() && idx < inputSplit.length) {
						inputSplit[idx++] = tokenizer.nextToken();
					}
					
					// A line must split into exactly 5 tab-separated fields; fewer or more are
					// rejected.
					if (tokenizer.hasMoreTokens() || idx < inputSplit.length) {
						System.err.println("[ERROR] skipping bad line: " + line);
						continue;
					}
					
					record.url = inputSplit[3];
					tokenizer = new StringTokenizer(inputSplit[4], ":");
					idx = 0;
					while (tokenizer.hasMoreTokens() && idx < valSplit.length) {
						valSplit[idx++] = tokenizer.nextToken();
					}
					// The value field must hold 15 to 17 colon-separated values: 3 flags, 12 hex
					// numbers, then an optional flag and an optional origin.
					if (tokenizer.hasMoreTokens() || idx < valSplit.length - 2) {
						System.err.println("[ERROR] skipping bad line(val): " + line);
						continue;
					}
					
					int maxIdx = idx;
					idx = 0;
					boolean error = "1".equals(valSplit[idx++]);
					boolean modify = "1".equals(valSplit[idx++]);
					boolean count = "1".equals(valSplit[idx++]);
					
					// Prefixing "0X" makes Long.decode read hex, e.g. "1f" gives 31. The narrowing
					// casts keep only the low bits, so "1ff" cast to byte gives -1.
					firstProperty.setFetchCount((short)Long.decode("0X" + valSplit[idx++]).longValue());
					firstProperty.setModifedCount((short)Long.decode("0X" + valSplit[idx++]).longValue());
					firstProperty.setFirstFetchTime((int)Long.decode("0X" + valSplit[idx++]).longValue());
					firstProperty.setSendTime(0);
					fetchProperty.setLastFetchTime((int)Long.decode("0X" + valSplit[idx++]).longValue());
					fetchProperty.setLastModifiedTime((int)Long.decode("0X" + valSplit[idx++]).longValue());
					fetchProperty.setContentLength((int)Long.decode("0X" + valSplit[idx++]).longValue());
					fetchProperty.setPageSize((int)Long.decode("0X" + valSplit[idx++]).longValue());
					fetchProperty.setPageDigest((int)Long.decode("0X" + valSplit[idx++]).longValue());
					fetchProperty.setFailureFirstTime((int)Long.decode("0X" + valSplit[idx++]).longValue());
					fetchProperty.setFailureRetryCount((byte)Long.decode("0X" + valSplit[idx++]).longValue());
					fetchProperty.setFailureReasonGroup((byte)Long.decode("0X" + valSplit[idx++]).longValue());
					fetchProperty.setFailureReasonCode((short)Long.decode("0X" + valSplit[idx++]).longValue());
					if (!error) {
						// clear the failure fields when the fetch did not fail
						fetchProperty.setFailureFirstTime(0);
						fetchProperty.setFailureRetryCount((byte)0);
						fetchProperty.setFailureReasonGroup((byte)0);
						fetchProperty.setFailureReasonCode((short)0);
					}
								
					// Comparing with maxIdx keeps the optional values from being read from stale
					// entries left by an earlier, longer line.
					if (idx < maxIdx) {
						// optional flag, read but not used
						boolean emore = "1".equals(valSplit[idx++]);
					}
					
					if (idx < maxIdx) {
						// origin properties
						byte origin = (byte)Long.decode("0X" + valSplit[idx++]).longValue();
						firstProperty.setOrigin(origin);
					}
					
					
					// Records whose fetch count is 0 or 1 and whose error flag is "1" are dropped.
					isOk = true;
					// 去掉首次删除
					if (firstProperty.getFetchCount() <= 1) {
						if (error) {
							// 首次失败,删除
							isOk = false;
						}
					}
					
				} catch (Exception e) {
					// Any parse failure, such as a bad hex value, leaves isOk false, so the line
					// is skipped after the trace is printed.
					e.printStackTrace();
				}
	
				if (!isOk) {
					// bad url
					continue;
				} else  {
					// to next...
					if (!record.url.startsWith("http")) {
						bad++;
						// Logs on the 1st, 1001st, 2001st bad URL, and so on.
						if (bad % 1000 == 1) {
							System.out.println("parent:" + parent + ", prefix:" + prefix + ", skipped:" + skipped +", date:" + new java.util.Date() + ", read:" + i + ", bad:" + bad);   					
						}
						continue;
					}
					
					// Blocks while a bounded queue is full, which throttles reading to the
					// consumers' pace.
					urlQueue.put(record);
				}
			}
		} finally {
			if (r != null) {
				try {
					r.close();
				} catch (IOException e) {
					//nop
				}
			}
		}
  }

  /**
   * Maps the names "djt-web-spider01" to "djt-web-spider32" and "spider01" to "spider32" to the
   * ids 1 to 32.
   */
  private static final Map<String, Byte> id = new HashMap<String, Byte>();
  static {
	  for (int i = 1; i <= 32; i ++) {
		  id.put("djt-web-spider" + (i < 10 ? "0" : "") + i, (byte)i);
		  id.put("spider" + (i < 10 ? "0" : "") + i, (byte)i);
	  }
  }
  /**
   * right stays 0 after the shift, so the result equals left: for example 11 for
   * "djt-web-spider11" and -1 for an unknown name such as "self".
   */
  private static byte getCycleId(String parent, String prefix) {
	  byte left = -1;
	  if (id.containsKey(parent)) {
		  left = id.get(parent);
	  }
	  
	  byte right = 0;
	  
	  right <<= 5;
	  
	  return (byte)(left | right);
  }

  /**
   * Prints the ids for sample names; by getCycleId these are 1, 11, 1, 1 and -1.
   */
  public static void main(String args[]) {
	  System.out.println("id:" + getCycleId("djt-web-spider01", "1"));
	  System.out.println("id:" + getCycleId("djt-web-spider11", "2"));
	  System.out.println("id:" + getCycleId("djt-web-spider01", "2"));
	  System.out.println("id:" + getCycleId("spider01", "2"));
	  System.out.println("id:" + getCycleId("self", "2"));
  }
  
}
