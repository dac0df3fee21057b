/*
 * Turns tab-separated text lines into HBase cells for a bulk load into the url_lib table. The
 * mapper parses each line into an LA_Daemon record keyed by a document id derived from the URL
 * with an MD5 digest, and counts lines it cannot parse. The reducer keeps the record with the
 * newest timestamp for each id, wraps its fields in a PaProperty and writes a property cell and a
 * URL cell under that id, unless pc2 carries the invalid-page value. run wires the job together
 * from two configuration keys and lets HFileOutputFormatMulti prepare the incremental load against
 * the table.
 */
package com.evrovan.web.selector.urllib.utils.bulkload;

import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.UrlLibrary;
import com.evrovan.web.selector.urllib.property.PaProperty;
import com.evrovan.web.selector.urllib.utils.HFileOutputFormatMulti;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.io.hfile.BlockCache;
import org.apache.hadoop.hbase.io.hfile.CacheConfig;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.ByteWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class LA_Daemon_to_HBase_Bulk extends Configured implements Tool{
	/**
	 * Also serves as the counter group for every counter the job increments.
	 */
	static String JobName = LA_Daemon_to_HBase_Bulk.class.getSimpleName();
	/**
	 * Configuration key for the input path; setup also matches split paths against it as a
	 * substring.
	 */
	public final static String INPUT_LA_DAEMON  = "com.evrovan.web.selector.from_pa.la_daemon";
	public final static String OUTPUT_BULK = "com.evrovan.web.selector.from_pa.output_bulk";
	
	/**
	 * Map output value; write and readFields must keep the same field order or reduce reads
	 * shifted values.
	 */
	static class LA_Daemon implements Writable {
		LA_Daemon() {
			// Strings start empty rather than null because writeUTF cannot write null; each string
			// must also encode to at most 65535 bytes.
			url = "";
			pc1 = 0;
			pc2 = 0;
			title = "";
			title2 = "";
			shortSign = 0;
			timestamp = 0;
		}
		
		String url;
		long pc1;
		long pc2;
		String title;
		String title2;
		long shortSign;
		long timestamp;

		@Override
		public void write(DataOutput out) throws IOException {
			out.writeUTF(url);
			out.writeLong(pc1);
			out.writeLong(pc2);
			out.writeUTF(title);
			out.writeUTF(title2);
			out.writeLong(shortSign);
			out.writeLong(timestamp);
		}

		@Override
		public void readFields(DataInput in) throws IOException {
			url = in.readUTF();
			pc1 = in.readLong();
			pc2 = in.readLong();
			title = in.readUTF();
			title2 = in.readUTF();
			shortSign = in.readLong();
			timestamp = in.readLong();
		}
		
	}
	
	/**
	 * Pattern.split drops trailing empty fields, so a line whose last columns are empty yields
	 * fewer than seven parts.
	 */
	static Pattern tabPat = Pattern.compile("\t");
	
    public static class Map extends Mapper<LongWritable, Text, ImmutableBytesWritable, LA_Daemon> {
    	
    	private enum INPUT_TYPE{
    		LA_DAEMON,
    		UNKNOWN,
    	}
    	
    	private INPUT_TYPE input_type = INPUT_TYPE.UNKNOWN;
    	/**
    	 * Stays null if MD5 is unavailable; the error is only printed.
    	 */
    	private MessageDigest md=null;
    	
    	private static class HandleResult{
    		byte[] docid = null;
    		LA_Daemon pa = new LA_Daemon();
    	}
    	
		@Override
		protected void setup(Context context) throws IOException, InterruptedException {
			super.setup(context);
			
			try {
				md = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			
			FileSplit fileSplit = (FileSplit) context.getInputSplit();
			String fileloc = fileSplit.getPath().toString();
			
			System.out.println(fileloc);
			
			// The default sentinel keeps splits UNKNOWN when the key is unset, unless a path
			// happens to contain it.
			if (fileloc.contains(context.getConfiguration().get(INPUT_LA_DAEMON, "__NOT_EXIST__"))){
				input_type = INPUT_TYPE.LA_DAEMON;
			}else{
				input_type = INPUT_TYPE.UNKNOWN;
			}
		}

		/**
		 * Expects columns in the order url, fetch time in seconds, title, title2, pc1, pc2,
		 * shortSign, the last three as hex text; extra columns are ignored. Returns 0 on success
		 * and fills handleResult, or a negative code: -2 for a NumberFormatException, -1 for
		 * NoSuchElementException, and -99 for any other exception, including an
		 * ArrayIndexOutOfBoundsException from too few columns.
		 */
		int handleLaDaemon(Text value, HandleResult handleResult){
			String value_s = value.toString();
			try{
				String[] splits = tabPat.split(value_s);
				int idx = 0;
				String url = splits[idx ++];
				String fetchtime_string = splits[idx ++];
				String title = splits[idx ++];
				String title2 = splits[idx ++];
				String pc1 = splits[idx ++];
				String pc2 = splits[idx ++];
				String shortSign_string = splits[idx ++];
			
				handleResult.docid = DocId256.url2docId(url, md);
				handleResult.pa.url = url;
				handleResult.pa.title = title;
				handleResult.pa.title2 = title2;
				byte[] shortSign_bytes = UrlLibrary.HexStringToBytes(shortSign_string,0);
				handleResult.pa.shortSign = UrlLibrary.toLong(shortSign_bytes,0);
				
				byte[] pc1_bytes = UrlLibrary.HexStringToBytes(pc1,0);
				handleResult.pa.pc1 = UrlLibrary.toLong(pc1_bytes,0);
				
				byte[] pc2_bytes = UrlLibrary.HexStringToBytes(pc2,0);
				handleResult.pa.pc2 = UrlLibrary.toLong(pc2_bytes,0);
				
				// For example, a fetch time of 1500 becomes 1500000.
				handleResult.pa.timestamp = Long.parseLong(fetchtime_string) * 1000L; // second to millisecond
			}catch(NoSuchElementException e){
				return -1;
			}catch(NumberFormatException e){
				e.printStackTrace();
				return -2;
			}catch(Exception e){
				return -99;
			}
			return 0;
		}
		
        @Override
        public void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {        	
        	// Starts negative so lines from an UNKNOWN split are rejected with code -10.
        	int ret = -10;
        	HandleResult hr = new HandleResult();
        	switch(input_type){
        	case LA_DAEMON:
        		ret = handleLaDaemon(value, hr);
        		break;
        	case UNKNOWN:
        	default:
        	}

        	if(ret < 0){
        		// Each code gets its own counter, e.g. InvalidInputCount-2 for a bad fetch time or
        		// InvalidInputCount-10 for an unrecognised input file.
        		context.getCounter(JobName,new StringBuilder("InvalidInputCount").append(ret).toString()).increment(1L);
        		return;
        	}
        	
            context.write(new ImmutableBytesWritable(hr.docid), hr.pa);
        }
    }

    public static class Reduce extends Reducer<ImmutableBytesWritable, LA_Daemon, ImmutableBytesWritable, KeyValue> {
    	HTable htable = null;
    	/**
    	 * Eight bytes that mark an invalid page, seven zeros then 0x08, compared against the bytes
    	 * fromLong writes for pc2.
    	 */
    	byte[] pc2_invalid = new byte[8];
    	
    	@Override
    	protected void setup(Context context) throws IOException, InterruptedException {
    		super.setup(context);
    		// pc2 value that flags an invalid page
    		for(int i = 0;i < 8;i ++){
    			pc2_invalid[i] = (byte)0x0;
    		}
    		pc2_invalid[7] = (byte) 0x08;
    	}
    	
        @Override
        protected void reduce(ImmutableBytesWritable row, Iterable<LA_Daemon> values, Context context)
        		throws IOException, InterruptedException {
        	LA_Daemon paFinal = new LA_Daemon();
        	// Fields are copied out because the framework may reuse the same value object across
        	// iterations. Since paFinal starts at timestamp 0 and the test is strict, the first
        	// record with the largest timestamp wins: timestamps 1000, 3000, 3000 keep the first
        	// 3000. If no timestamp is above 0, the empty defaults remain.
        	for(LA_Daemon pa : values){
        		if(paFinal.timestamp < pa.timestamp){
        			paFinal.timestamp = pa.timestamp;
        			paFinal.title = pa.title;
        			paFinal.title2 = pa.title2;
        			paFinal.url = pa.url;
        			paFinal.pc1 = pa.pc1;
        			paFinal.pc2 = pa.pc2;
        			paFinal.shortSign = pa.shortSign;
        		}
        	}
        	
			PaProperty pp = PaProperty.createLastVersion();
			
			byte[] b_pc1 = new byte[8];
			UrlLibrary.fromLong(b_pc1, 0, paFinal.pc1);
			pp.setPC1(b_pc1, 8);
			
			byte[] b_pc2 = new byte[8];
			UrlLibrary.fromLong(b_pc2, 0, paFinal.pc2);
			pp.setPC2(b_pc2, 8);
			
			byte[] b_shortsign = new byte[8];
			UrlLibrary.fromLong(b_shortsign, 0, paFinal.shortSign);
			pp.setShortSign(b_shortsign, 8);
			
			pp.setTitle(paFinal.title);
			pp.setTitle2(paFinal.title2);
			
			// Invalid pages are counted and dropped before any cell is written for the row.
			if(0 == ByteWritable.Comparator.compareBytes(b_pc2, 0, 8, pc2_invalid, 0, 8)){
        		context.getCounter(JobName,"InvalidPageFlag").increment(1L);
				return;
			}
			
			byte[] b = pp.toBytes();
			
			// copyBytes gives the cell its own copy of the row key; both cells share the row and
			// the chosen timestamp.
			KeyValue kvpa = new KeyValue(row.copyBytes(), 
										 MetaConst.CF_URL_LIB_0, MetaConst.QF_URL_LIB_0_PA_PROPERTY, 
										 paFinal.timestamp, b);
			context.write(row, kvpa);
			
			KeyValue kvurl = null;
			if(paFinal.url != null){
				// Bytes.toBytes encodes the URL as UTF-8.
				kvurl = new KeyValue(row.copyBytes(), MetaConst.CF_URL_LIB_1, MetaConst.QF_URL_LIB_1_URL, 
						 paFinal.timestamp, Bytes.toBytes(paFinal.url));
				context.write(row, kvurl);
            }
        }

		@Override
		public void cleanup(Context context){
			// Stops the block cache that a CacheConfig for this configuration reports, if any.
			BlockCache bc = new CacheConfig(context.getConfiguration()).getBlockCache();
	        if (bc != null) {
	          bc.shutdown();
	        }
		}
    }
    
    public static void main(String[] args) throws Exception{
    	// The process exit status is run's return value.
    	System.exit(ToolRunner.run(HBaseConfiguration.create(), new LA_Daemon_to_HBase_Bulk(), args));
    }

	@Override
	public int run(String[] args) throws Exception {
		Job job = new Job(getConf(), JobName);
		job.setJarByClass(LA_Daemon_to_HBase_Bulk.class);
		
		// Both keys must be set for the input and output paths to be built.
		String input_la_daemon = getConf().get(INPUT_LA_DAEMON);
		String output_path = getConf().get(OUTPUT_BULK);
        
        FileInputFormat.addInputPath(job, new Path(input_la_daemon));
        FileOutputFormat.setOutputPath(job, new Path(output_path));

        job.setMapOutputKeyClass(ImmutableBytesWritable.class);
        job.setMapOutputValueClass(LA_Daemon.class);

        job.setOutputKeyClass(ImmutableBytesWritable.class);
        job.setOutputValueClass(KeyValue.class);
        job.setOutputFormatClass(TextOutputFormat.class);
        
        job.setMapperClass(Map.class);
        job.setReducerClass(Reduce.class);
        
		job.setInputFormatClass(TextInputFormat.class);
		
        HTable table = new HTable(getConf(), "url_lib");
        
        // With the decrement in the loop test, configureIncrementalLoad is tried at counts 99 down
        // to 1, so at most 99 attempts. continue jumps to that test, and only when every attempt
        // fails does the count reach 0 and run return 1.
        int retry_count = 99;
        do{
        	try{
        		HFileOutputFormatMulti.configureIncrementalLoad(job, table);
        		break;
        	}catch(Exception e){
        		e.printStackTrace();
        		continue;
        	}
        }while(--retry_count > 0);
        if(retry_count <= 0){
        	return 1;
        }
		
		// Returns 0 when the job succeeds and 1 otherwise, printing progress while it waits.
		return job.waitForCompletion(true) ? 0 : 1;
	}
}
