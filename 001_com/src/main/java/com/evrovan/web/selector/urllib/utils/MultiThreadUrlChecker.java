/*
 * Looks up single URLs from standard input in the url_lib HBase table and prints ranking details
 * for each stored record. startMulti loads two title-segment weight maps and a Ranker into static
 * fields, starts 1024 UrlChecker threads on a shared queue, and adds one CheckJob per input line.
 * It then queues one null-URL sentinel per thread and joins the threads. Each thread hashes its
 * URL to a docid, fetches every version of that row, decodes it, and ranks it with default domain,
 * site and info properties. It prints the URL, weight, hex flags, user and title reweights and the
 * record text, separated by tabs.
 */
package com.evrovan.web.selector.urllib.utils;

import com.evrovan.web.selector.infolib.InfoEntry;
import com.evrovan.web.selector.infolib.PropBase;
import com.evrovan.web.selector.ranker.Ranker;
import com.evrovan.web.selector.ranker.RankerParam;
import com.evrovan.web.selector.ranker.RankerResult;
import com.evrovan.web.selector.ranker.ReweighterTitle;
import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.web.selector.urllib.selector.mapreduce.MapInfoLoader;
import com.evrovan.web.selector.urllib.selector.mapreduce.ProcessRecord;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.fs.FsUrlStreamHandlerFactory;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;

/**
 * for debug info
 *
 */
public  class MultiThreadUrlChecker {	
	/**
	 * Each byte becomes two uppercase hex digits, so 0x0A gives "0A".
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
			// poll does not wait; it returns null when the queue is empty.
			return urlsQueue.poll();											//get url
		}
	}

	static class CheckJob {
		String url = null;
	}

	static class UrlChecker extends Thread {
		BlockingQueue<CheckJob>  jobQueue = null;
		HTable table = null;

		public UrlChecker(BlockingQueue<CheckJob> jobQueue){
			this.jobQueue = jobQueue;
		}

		public void run() {			
			// Each thread makes its own MessageDigest, since a single instance cannot be shared by
			// threads while it is digesting.
			MessageDigest md = null;			
			try {
				md = MessageDigest.getInstance("MD5");				
			} catch (NoSuchAlgorithmException e1) {
				e1.printStackTrace();
			}
			try {
				CheckJob checkJob = null;
				// Runs until the first job with a null URL; take blocks while the queue is empty.
				while ( (checkJob = jobQueue.take()) != null && checkJob.url != null){
					byte[] docid = DocId256.url2docId(checkJob.url, md);
					Get get = new Get(docid);
					
					get.setMaxVersions();
					 
					Result r = table.get(get);
					// An empty Result means no row exists for that docid, so this URL gives no
					// output.
					if ( r == null || r.isEmpty()){
						continue;
					}
					
					ProcessRecord procRecord = new ProcessRecord();
					int rc = ProcessRecord.fromHBaseResult(r.getRow(), r, procRecord);
					if ( rc < 0){
						continue;
					}
					
					StringBuilder sb_out = new StringBuilder();
					if(procRecord.getRecord() != null && procRecord.getRecord().url != null){							
						{
							// A new RankerParam for each record keeps userReweight and
							// titleReweight, which are read after ranking, specific to this URL.
							RankerParam param = new RankerParam();
							param.reweighter = new ReweighterTitle();
							int infoidx = 0;
							procRecord.getRecord().firstProperty.setSendTime(0);
							param.setInfoEntry(new InfoEntry());
							param.setUrlRecord(procRecord.getRecord());
							param.setDomainProp(PropBase.DEFAULT);
							param.setSiteProp(PropBase.DEFAULT);
							param.setInfoProp(PropBase.DEFAULT);
							
							param.setTitleSegWeight(titleSegWeight);
							param.setTitleSegWeightSoft(titleSegWeightSoft);												
														
							RankerResult rr = ranker.get_update_rank("", "", param);
							
							sb_out.append(procRecord.getRecord().url);
							sb_out.append("\t");
							sb_out.append(rr.weight);																					
							sb_out.append("\t");
							sb_out.append(Long.toHexString(rr.flags));							
							sb_out.append("\t");
							sb_out.append(param.userReweight);
							sb_out.append("\t");
							sb_out.append(param.titleReweight);
							sb_out.append("\t");
							sb_out.append(procRecord.getRecord().toString());
							System.out.println(sb_out.toString());				
						}					
					}
				}
			} 
			catch (InterruptedException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	public static CheckJob  getCheckJob(String url) {
		CheckJob  job = new CheckJob();
		job.url = url;
		return job;
	}

	List<UrlChecker>  checkerThreads = new ArrayList<UrlChecker>();
	BlockingQueue<CheckJob>  scanJobQueue = new LinkedBlockingQueue<CheckJob>(); 	
	HTable table = null;		

	/**
	 * Set once in startMulti before any worker starts; every thread reads the same maps and the
	 * same Ranker.
	 */
	static Map<String, Double> titleSegWeight = null;
	static Map<String, Double> titleSegWeightSoft = null;

	static Ranker ranker = null;

	public void startMulti() throws NoSuchAlgorithmException, IOException, InterruptedException{	    	    
		int threadNum = 1024;		
		table = new HTable(HBaseConfiguration.create(), "url_lib");   

		// Lets java.net.URL open Hadoop filesystem URLs. The JVM allows this factory to be set
		// only once, so calling startMulti a second time in one process throws an Error.
		URL.setURLStreamHandlerFactory(new FsUrlStreamHandlerFactory());
		titleSegWeight = MapInfoLoader.InitTitleSegWeight();
		titleSegWeightSoft = MapInfoLoader.InitTitleSegWeightSoft();
		ranker = new Ranker();

		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		
		String url = null;
		// Threads start only after the static maps and the Ranker are assigned, and Thread.start
		// makes those writes visible to them.
		while ( checkerThreads.size() < threadNum){
			UrlChecker checker = new UrlChecker(scanJobQueue); 
			checker.table = new HTable(table.getConfiguration(), "url_lib");
			checker.start();
			checkerThreads.add(checker);
		}

		while ( (url = br.readLine()) != null){
			CheckJob job = getCheckJob(url);
			scanJobQueue.add(job);
		}

		// one empty job per thread signals it to stop
		for (int i = 0; i < threadNum; i++){
			// Queued after every URL, so FIFO order lets each thread finish the real jobs before
			// it takes one sentinel and exits.
			CheckJob empty = new CheckJob();
			scanJobQueue.add(empty);
		}

		for (int i = 0; i < threadNum; i++){
			checkerThreads.get(i).join();
			checkerThreads.get(i).table.close();
		}	

		table.close();
	}

	public static void main(String[] args) throws NoSuchAlgorithmException, IOException, InterruptedException{
		MultiThreadUrlChecker multiChecker = new MultiThreadUrlChecker();
		multiChecker.startMulti();
	}

}
