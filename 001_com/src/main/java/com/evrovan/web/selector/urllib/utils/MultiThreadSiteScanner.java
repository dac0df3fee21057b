/*
 * Reads host names from standard input, turns each into 32 row ranges of the url_lib HBase table
 * under a fixed 16-byte docid prefix, and scans them with 1024 UrlChecker threads that share one
 * queue. Each decoded row is printed as the URL, a tab and the record's toUpdString(0, 0) text.
 * One sentinel job with null keys per thread is queued after all input, so every thread stops only
 * after the real work. startMulti then joins the threads and closes their tables. Rows that fail
 * to decode, or that have no record or URL, are skipped without being counted.
 */
package com.evrovan.web.selector.urllib.utils;

import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.selector.mapreduce.ProcessRecord;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;

public  class MultiThreadSiteScanner {	
    
	/**
	 * Gives two uppercase hex digits per byte, zero-padded, so 0x05 becomes "05".
	 */
	public static String toHexString(byte b[]){   
		String result="";   
		for(int i=0;i<b.length;i++){
			String hex=Integer.toHexString(b[i] & 0xFF);   
			if(hex.length()==1)     hex='0'+hex;   
			result=result+hex.toUpperCase();   
		}   
		return   result;   
    }

	
	public static class UrlsMultiQueue{
		BlockingQueue<String> urlsQueue = new LinkedBlockingQueue<String>();
		public UrlsMultiQueue(){
		
		}
		
		public void putUrl(String url) throws InterruptedException{
			urlsQueue.put(url); 
		}
		
		public String getUrl() throws InterruptedException{
			// Returns null at once on an empty queue instead of waiting.
			return urlsQueue.poll();											//get url
		}
		
	}
	
	/**
	 * Each trimmed line is hashed to a docid, and bytes from index 16 on are zeroed. The array is
	 * turned into a String with the platform charset before it is queued. Any failure prints a
	 * trace and exits with status 1.
	 */
	public  static void init(String inputFile, UrlsMultiQueue  urlQueue) throws Exception{
		
		//write urls into the urlsMultiQueue	
	    try{
	        InputStreamReader isr = new InputStreamReader(new FileInputStream(inputFile));         // get the inputFile stream
	        BufferedReader br = new BufferedReader(isr);
			String line="";
			while((line=br.readLine())!=null){ 		            	   
	     	   byte[] docid=DocId256.url2docId(line.trim(), MessageDigest.getInstance("MD5"));      
	     	   for (int i = 16; i < docid.length; i++){
		   			docid[i] = 0;
		   	   }
	     	   System.out.print("\n");
	     	   String docidstr = new String(docid);
	     	   urlQueue.putUrl(docidstr);
			}	
	    	}
	    	catch (Exception e){ 
	    		e.printStackTrace();
	    		System.exit(1);
		  }
		
	}
	
	
	
	public static String outputdir = "";

	/**
	 * Covers the row range [begin_docid, end_docid), because the HBase stop row is exclusive. A
	 * null key marks the stop sentinel.
	 */
	static class ScanJob {
		byte[] begin_docid = null;
		byte[] end_docid = null;	        							
	}

	static class UrlChecker extends Thread {
		BlockingQueue<ScanJob>  jobQueue = null;
		HTable table = null;

		public UrlChecker(BlockingQueue<ScanJob> jobQueue){
			this.jobQueue = jobQueue;
		}

		public void run() {			
			try {
				ScanJob scanJob = null;
				// take blocks until a job arrives, and the loop ends at the first job with a null
				// key.
				while ( (scanJob = jobQueue.take()) != null && scanJob.begin_docid != null && scanJob.end_docid != null){
					Scan scan = new Scan();
					
					// Reads every version from the four column families. setBatch(100) limits a
					// Result to 100 cells, so a wide row may be split over several Results.
					scan.setMaxVersions();
					
					scan.addFamily(MetaConst.CF_URL_LIB_0);
					scan.addFamily(MetaConst.CF_URL_LIB_1);
					scan.addFamily(MetaConst.CF_URL_LIB_2);
					scan.addFamily(MetaConst.CF_URL_LIB_3);
					
					scan.setBatch(100);
					
					scan.setStartRow(scanJob.begin_docid);
					scan.setStopRow(scanJob.end_docid);
					
					ResultScanner scanner = table.getScanner(scan);
					while (true) {
						// A read error here is not retried; it leaves the loop and ends the
						// program with an error status.
						Result r = scanner.next();
						if (r == null) break;
						
						ProcessRecord procRecord = new ProcessRecord();
						int rc = ProcessRecord.fromHBaseResult(r.getRow(), r, procRecord);
						if ( rc < 0){
							continue;
						}
						
						StringBuilder sb_out = new StringBuilder();
						if(procRecord.getRecord() != null && procRecord.getRecord().url != null){							
							
							sb_out.append(procRecord.getRecord().url);
							sb_out.append("\t");
							sb_out.append(procRecord.getRecord().toUpdString(0, 0));
							System.out.println(sb_out.toString());					
						}
						
					}
				}
			} 
			catch (InterruptedException e) {
				// An interrupt ends only this thread.
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
				System.exit(1);
			}
		}
	}


	public static Vector<ScanJob>  getScanJobs(String site, int sliceNum) throws NoSuchAlgorithmException{
		Vector<ScanJob> jobs = new Vector<ScanJob>();
		byte[] docid = DocId256.url2docId("http://"+site+"/", MessageDigest.getInstance("MD5"));    	
		byte[] begin_docid = docid.clone();
		for (int i = 16; i < begin_docid.length; i++){
			begin_docid[i] = 0;
		}
		byte[] end_docid = docid.clone();
		for (int i = 16; i < end_docid.length; i++){
			end_docid[i] = (byte) 0xff;
		}

		// With sliceNum 32 the interval is 8: slice 0 covers values 0 to 7 of byte 16, and slice
		// 31 covers 248 to 255. A sliceNum of zero throws ArithmeticException.
		int interval = 256/sliceNum;
		for (int i = 0; i < sliceNum; i++){
			begin_docid[16] = (byte)(i * interval);
			end_docid[16] = (byte)((i+1) * interval - 1);

			ScanJob job = new ScanJob();
			// Copies are needed because begin_docid and end_docid are rewritten on every pass.
			job.begin_docid = begin_docid.clone();
			job.end_docid = end_docid.clone();
			jobs.add(job);			
		}
		return jobs;
	}

	List<UrlChecker>  checkerThreads = new ArrayList<UrlChecker>();
	BlockingQueue<ScanJob>  scanJobQueue = new LinkedBlockingQueue<ScanJob>(); 	
	HTable table = null;		
	
	public void startMulti() throws NoSuchAlgorithmException, IOException, InterruptedException{	    	    
		int threadNum = 1024;		
		int sliceNum = 32;
	    // Each of the 1024 worker threads gets its own HTable instance.
	    table = new HTable(HBaseConfiguration.create(), "url_lib");   
	    BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
	    String site = null;
	    
	    while ( checkerThreads.size() < threadNum){
	    	UrlChecker checker = new UrlChecker(scanJobQueue); 
	    	checker.table = new HTable(table.getConfiguration(), "url_lib");
	    	checker.start();
	    	checkerThreads.add(checker);
	    }
	    
	    // Worker threads are already waiting on the queue, so scanning starts while later sites
	    // are still being read.
	    while ( (site = br.readLine()) != null){
	    	Vector<ScanJob> vec = getScanJobs(site, sliceNum);
	    	scanJobQueue.addAll(vec);  	    			
	    }

	    // one empty job per thread signals it to stop
	    for (int i = 0; i < threadNum; i++){
	       // FIFO order hands the sentinels out only after every real job, and each thread exits
	       // on the one it takes.
	       ScanJob empty = new ScanJob();
	       scanJobQueue.add(empty);
	    }

	    for (int i = 0; i < threadNum; i++){
	    	checkerThreads.get(i).join();
	    	checkerThreads.get(i).table.close();
	    }	

	    table.close();
	}

	
	public static void main(String[] args) throws NoSuchAlgorithmException, IOException, InterruptedException{
		MultiThreadSiteScanner multiChecker = new MultiThreadSiteScanner();
		multiChecker.startMulti();
	}

}
