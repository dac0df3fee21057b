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
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;

public  class MultiThreadScanner {

	/**
	 * Set by main from args[0]. When true, only the first 8 docid bytes identify a site, so each
	 * scan spans a wider key range.
	 */
	static boolean IsDomain = false;
	static int SLICE_NUM = 32;

	/**
	 * Formats each byte as two uppercase hex digits, padding single digits: {0x0A, 0xFF} becomes
	 * "0AFF". The & 0xFF turns a negative byte such as -1 into 255.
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
			return urlsQueue.poll();											//get url
		}
		
	}
	
	/**
	 * Each line is trimmed and hashed to a docid, and its bytes from index 16 on (8 on in domain
	 * mode) are cleared. The bytes are then turned into a String with the platform charset and
	 * queued. Any failure prints the trace and exits with status 1.
	 */
	public  static void init(String inputFile, UrlsMultiQueue  urlQueue) throws Exception{
		
		//write urls into the urlsMultiQueue	
		
	    try{	    	
	    	
	    	FileInputStream fstream = new FileInputStream(inputFile);			  //get the inputFile  stream
	        InputStreamReader isr = new InputStreamReader(fstream); 
	        BufferedReader br = new BufferedReader(isr);
			String line="";
			while((line=br.readLine())!=null){ 		            	   
	     	   byte[] docid=DocId256.url2docId(line.trim(), MessageDigest.getInstance("MD5"));      
	     	   int begin = 16;
	     	   if ( IsDomain) begin = 8;
	     	   for (int i = begin; i < docid.length; i++){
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
	 * Covers the row range [begin_docid, end_docid), since an HBase stop row is exclusive. A job
	 * with a null key is the stop sentinel, and site and sliceNum only label log lines.
	 */
	static class ScanJob {
		byte[] begin_docid = null;
		byte[] end_docid = null;	        							
		String site;
		int sliceNum;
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
				while ( (scanJob = jobQueue.take()) != null && scanJob.begin_docid != null && scanJob.end_docid != null){
					
					System.err.println("JOB: " + scanJob.sliceNum + " " + scanJob.site + " " + toHexString(scanJob.begin_docid) +  " " + toHexString(scanJob.end_docid));
					
					Scan scan = new Scan();
					
					// Reads all stored versions. setBatch caps each Result at 100 cells, so a wide
					// row can arrive as several Results.
					scan.setMaxVersions();
					
					scan.addFamily(MetaConst.CF_URL_LIB_0);
					scan.addFamily(MetaConst.CF_URL_LIB_1);
					scan.addFamily(MetaConst.CF_URL_LIB_2);
					scan.addFamily(MetaConst.CF_URL_LIB_3);
					
					scan.setBatch(100);
					
					scan.setStartRow(scanJob.begin_docid);
					scan.setStopRow(scanJob.end_docid);
					
					ResultScanner scanner = table.getScanner(scan);
					// Start row handed to the scanner when it is reopened after a read error; moved
					// just past each row that is read.
					byte[] lastSucc = scanJob.begin_docid.clone();

					long progress = 0;
					long error = 0;
					while (true) {
						Result r = null;
						try {
							r= scanner.next();
						} catch (IOException e1) {
							// reopen the scanner and retry just after the last row read
							scanner.close();
							scan.setStartRow(lastSucc);
							scanner = table.getScanner(scan);
							continue;
						}
						if (r == null) {
							System.err.println("JOB FINAL: " + scanJob.sliceNum + " " + scanJob.site + " " + progress + " " + error);
							break;
						}
						// Appending one zero byte gives the smallest key after this row: {0x12,
						// 0x34} becomes {0x12, 0x34, 0x00}, so a reopened scan skips the row
						// already printed.
						lastSucc = Arrays.copyOf(r.getRow(), r.getRow().length + 1);
						
						ProcessRecord procRecord = new ProcessRecord();
						int rc = ProcessRecord.fromHBaseResult(r.getRow(), r, procRecord);
						// Rows that fail to decode, or that have no record or URL, only raise the
						// error count; the slice goes on.
						if ( rc < 0){
							error++;
							continue;
						}
						
						StringBuilder sb_out = new StringBuilder();
						if(procRecord.getRecord() != null && procRecord.getRecord().url != null){	
							
							sb_out.append(procRecord.getRecord().url);
							sb_out.append("\t");
							sb_out.append(procRecord.getRecord().toString());
							System.out.println(sb_out.toString());	
							
							progress++;				
							if (progress % 10000 == 0){
								System.err.println("PROGRESS: " + scanJob.sliceNum + " " + scanJob.site + " " + progress + " " + error);
							}
						}
						else{
							error++;
						}
						
					}
				}
			} 
			catch (InterruptedException e) {
				// An interrupt, or an IOException from getScanner, ends only this thread. Jobs it
				// has not taken stay in the queue for the other threads.
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	public static Vector<ScanJob>  getScanJobs(String site, int sliceNum) throws NoSuchAlgorithmException{
		Vector<ScanJob> jobs = new Vector<ScanJob>();
		byte[] docid = DocId256.url2docId("http://"+site+"/", MessageDigest.getInstance("MD5"));    	
		byte[] begin_docid = docid.clone();
		int begin_idx = 16;
		if (IsDomain) {
			begin_idx = 8;
		}
		for (int i = begin_idx; i < begin_docid.length; i++){
			begin_docid[i] = 0;
		}
		byte[] end_docid = docid.clone();
		for (int i = begin_idx; i < end_docid.length; i++){
			end_docid[i] = (byte) 0xff;
		}

		// sliceNum must be between 1 and 256: zero throws ArithmeticException, and larger values
		// make interval 0. With 32 slices the interval is 8, so slice 3 covers byte values 24 to
		// 31 at begin_idx.
		int interval = 256/sliceNum;
		for (int i = 0; i < sliceNum; i++){
			begin_docid[begin_idx] = (byte)(i * interval);
			end_docid[begin_idx] = (byte)((i+1) * interval - 1);
			
			// The last slice's stop byte is set to 0xFF so that values left over are still covered
			// when sliceNum does not divide 256. With 3 slices, interval 85 would end slice 2 at
			// 254; this raises it to 255.
			if ( i + 1== sliceNum){
				for (int j = begin_idx; j < 32; j++){
					end_docid[begin_idx] = (byte) 0xff;
				}
			}
			
			ScanJob job = new ScanJob();
			job.site = site;
			job.sliceNum = i;
			// The working arrays are rewritten on every pass, so each job needs its own copies.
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
		// Each of the 1024 worker threads gets its own HTable instance.
		int threadNum = 1024;		
	    table = new HTable(HBaseConfiguration.create(), "url_lib");   
	    BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
	    String site = null;
	    
	    while ( checkerThreads.size() < threadNum){
	    	UrlChecker checker = new UrlChecker(scanJobQueue); 
	    	checker.table = new HTable(table.getConfiguration(), "url_lib");
	    	checker.start();
	    	checkerThreads.add(checker);
	    }
	    
	    while ( (site = br.readLine()) != null){
	    	Vector<ScanJob> vec = getScanJobs(site, SLICE_NUM);
	    	scanJobQueue.addAll(vec);  	    			
	    }

	    // one empty job per thread signals it to stop
	    for (int i = 0; i < threadNum; i++){
	       // Sentinels are added after all real jobs, so the FIFO queue hands them out last. Each
	       // thread exits after taking one, so threadNum sentinels stop every thread.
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
		
		// These settings are static and must be set before startMulti builds any jobs. A
		// non-numeric argument throws NumberFormatException.
		if (args.length > 0) {
			int is_domain = Integer.parseInt(args[0]);
			if (is_domain > 0) {
				IsDomain = true;
			}
		}
		if (args.length > 1) {
			SLICE_NUM = Integer.parseInt(args[1]);
		}
		
		MultiThreadScanner multiChecker = new MultiThreadScanner();
		multiChecker.startMulti();
	}

}
