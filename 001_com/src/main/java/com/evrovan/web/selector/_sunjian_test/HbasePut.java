/*
 * Buffers HBase Puts and writes them to the table in one call once bufferSize is reached, keeping
 * the list after a failed write so the next send or cleanup tries again. Each failure sleeps
 * errorSleepSec, and past errorNumLimit consecutive failures a TooManyIOException is thrown.
 * Instances come only from Builder, and callers must call cleanup at the end to flush what is
 * left.
 */
package com.evrovan.web.selector._sunjian_test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;

public class HbasePut{
	private final HTable htable;
	private final List<Put> putList;
	private final int bufferSize;
	private final int errorSleepMilliSec;
	private final int errorNumLimit;
	private int errorCount;
	
	/**
	 * 二次重试机制
	 */
	public static final class Builder implements BuilderInterface<HbasePut>{
		private HTable htable;
		private int bufferSize = 1024;
		private int errorSleepSec = 60;
		private int errorNumLimit = 10;
		
		private static final int BUFFER_SIZE_MIN = 100;
		private static final int ERROR_SLEEP_SEC_MAX = 1200;
		
		/**
		 * Returns null instead of throwing when there is no table, bufferSize is below 100, or
		 * errorSleepSec exceeds 1200; errorNumLimit is not checked.
		 */
		@Override
		public HbasePut build(){
			if(htable == null){
				return null;
			}
			if(bufferSize < BUFFER_SIZE_MIN){
				return null;
			}
			if(errorSleepSec > ERROR_SLEEP_SEC_MAX){
				return null;
			}
			
			return new HbasePut(this);
		}
		
		public Builder htable(HTable htable){
			this.htable = htable;
			return this;
		}
		
		public Builder bufferSize(int bufferSize){
			this.bufferSize = bufferSize;
			return this;
		}
		
		public Builder errorSleepSec(int errorSleepSec){
			this.errorSleepSec = errorSleepSec;
			return this;
		}
		
		public Builder errorNumLimit(int errorNumLimit){
			this.errorNumLimit = errorNumLimit;
			return this;
		}
	}
	
	public static final class TooManyIOException extends java.io.IOException{
		private static final long serialVersionUID = 8356021019825387422L;

		public TooManyIOException(String message){
			super(message);
		}
		
		public TooManyIOException(){
			super();
		}
	}
	
	private HbasePut(Builder builder){
		htable = builder.htable;
		bufferSize = builder.bufferSize;
		errorSleepMilliSec = builder.errorSleepSec * 1000;
		errorNumLimit = builder.errorNumLimit;
		putList = new ArrayList<Put>(builder.bufferSize+1);
	}
	
	public void send(Put put) throws TooManyIOException{
		putList.add(put);
		sendAndClear(false);
	}
	
	private void sendBuffer(boolean forcesend) throws IOException{
		// A forced send flushes any non-empty list; otherwise the list is written only once it
		// holds bufferSize puts, e.g. on the 1024th put with the default.
		if(
				((forcesend && putList.size()>0) || putList.size() >= bufferSize)
			){
			htable.put(putList);
			putList.clear();
			// Resetting after a successful write makes errorNumLimit count consecutive failures
			// only.
			errorCount=0;
		}
	}
	
	
	private boolean sleepAndRetry(Exception e){
		try{
			// With the default limit of 10, the eleventh consecutive failure returns false; an
			// interrupted sleep still returns true.
			errorCount++;
			if(errorCount > errorNumLimit){	//too many retries, give up
				return false;
			}
			System.err.println("IOException, errorCount "+ errorCount + " "+ e.getMessage());
			Thread.sleep(errorSleepMilliSec);
		}catch(InterruptedException e1){
			
		}
		return true;
	}
	
	private void sendAndClear(boolean forcesend) throws TooManyIOException{
		try{
			sendBuffer(forcesend);
		}
		catch(IOException e){
			if(!sleepAndRetry(e)){
				throw new TooManyIOException("too many error "+errorCount);
			}
		}		
	}
	
	public void cleanup() throws TooManyIOException, IOException{
		while(!putList.isEmpty()){
			sendAndClear(true);
		}
	}
}
