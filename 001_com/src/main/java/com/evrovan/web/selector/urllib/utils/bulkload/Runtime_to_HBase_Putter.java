/*
 * Runs a MapReduce job that turns lines of a text input into url_lib rows and writes them with
 * direct client puts. run reads the input path, output path and timestamp from the configuration,
 * checks the timestamp and submits the job. Each mapper decides from its split's path whether its
 * lines are runtime records, parses them with RuntimeHandler into a row key and a PropBase, and
 * emits the pair. Each reducer turns every PropBase for a row into one cell stamped with the
 * configured timestamp and puts it into the url_lib table. The TIMESTAMP setting is checked on the
 * client and again in every reducer's setup.
 */
package com.evrovan.web.selector.urllib.utils.bulkload;

import com.evrovan.web.selector.infolib.PropBase;
import com.evrovan.web.selector.urllib.MetaConst;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.KeyValueUtil;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.io.hfile.BlockCache;
import org.apache.hadoop.hbase.io.hfile.CacheConfig;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class Runtime_to_HBase_Putter extends Configured implements Tool {
	public final static String INPUT_RUNTIME = "com.evrovan.web.selector.from_runtime.runtime";
	public final static String OUTPUT_BULK = "com.evrovan.web.selector.from_runtime.output_bulk";
	public final static String TIMESTAMP = "com.evrovan.web.selector.from_runtime.timestamp";
	
	public final static String USE_OFFLINE = "com.evrovan.web.selector.from_runtime.offline";
	
	public final static String NAME = "Runtime_to_HBase_Bulk";
	
	/**
	 * Mapper state belongs to one task: input_type is fixed once in setup for the whole split, and
	 * handleResult is a single object reused for every line, refilled by each handleRuntime call
	 * before its key and prop are emitted.
	 */
	static class Map extends Mapper<LongWritable, Text, ImmutableBytesWritable, PropBase>{
		enum INPUT_TYPE {
			RUNTIME,
			UNKNOWN,
		}
		
		INPUT_TYPE input_type = INPUT_TYPE.UNKNOWN;
		
		RuntimeHandler.HandleResult handleResult = new RuntimeHandler.HandleResult();
		MessageDigest md = null;
		
		protected void setup(Context context) throws IOException, InterruptedException {
			super.setup(context);
			
	    	try {
				md = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			
			FileSplit fileSplit = (FileSplit)context.getInputSplit();
			String fileloc = fileSplit.getPath().toString();
			// A split counts as runtime input only when its full path contains the configured
			// INPUT_RUNTIME string as a substring; if that key is unset, the placeholder default
			// is matched instead, so the split becomes UNKNOWN.
			if (fileloc.contains(context.getConfiguration().get(INPUT_RUNTIME, "__NOT_EXIST__"))) {
				this.input_type = INPUT_TYPE.RUNTIME;
			}
			else {
				this.input_type = INPUT_TYPE.UNKNOWN;
			}
		}
		
		public void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
			// Starting at -1 means a line from an UNKNOWN split is treated like a handler failure:
			// it is counted under malformed-runtime-1 and printed to stderr.
			int ret = -1;
			
			switch(input_type) {
			case RUNTIME:
				ret = RuntimeHandler.handleRuntime(value.toString(), handleResult);
				break;
			case UNKNOWN:
				break;
			}
			
			// Any negative result skips the line; only -1 and -2 have their own counters, while
			// other negative codes are only printed.
			if (ret < 0) {
				if (ret == -1) {
					context.getCounter(NAME, "malformed-runtime-1").increment(1);
				}
				if (ret == -2) {
					context.getCounter(NAME, "malformed-runtime-2").increment(1);
				}
				System.err.println(value.toString());
				return;
			}
			
			context.write(new ImmutableBytesWritable(handleResult.key), handleResult.prop);
		}
	}
	
	static class Reduce extends Reducer<ImmutableBytesWritable, PropBase, ImmutableBytesWritable, KeyValue> {
		/**
		 * This clock value is always replaced in setup by the configured TIMESTAMP.
		 */
		Long timestamp = System.currentTimeMillis(); 
		boolean use_offline = false;
		
		HTable htable = null;
		
		protected void setup(Context context) throws IOException, InterruptedException {
			super.setup(context);
			
			// A missing TIMESTAMP yields the string EXCEPTION, which makes Long.parseLong throw
			// NumberFormatException and fails the task.
			String ts = context.getConfiguration().get(TIMESTAMP, "EXCEPTION");
			this.timestamp = Long.parseLong(ts);
			// The value must be at least the fixed lower bound and at most 3600000 ms (one hour)
			// past this task's clock; a value two hours ahead of the task's clock is rejected.
			if (this.timestamp < 1320076800000L || this.timestamp > System.currentTimeMillis() + 3600000) {
				throw new IOException("TIMESTAMP ILLEGAL " + this.timestamp);
			}
			
			this.use_offline = context.getConfiguration().getBoolean(USE_OFFLINE, false);
			
			// The table handle opened here is the one reduce uses for every put.
			htable = new HTable(context.getConfiguration(), "url_lib");
		}
		
		
		protected void reduce(ImmutableBytesWritable row, Iterable<PropBase> values, Context context) throws IOException, InterruptedException {
			List<KeyValue> listKV = new ArrayList<KeyValue>();
			
			// Every value for a row produces a cell with the same row, family, qualifier and
			// timestamp, so several values for one row differ only in their bytes.
			for (PropBase pb: values) {
				byte[] b = pb.toBytes();
				
				byte[] cf = MetaConst.CF_URL_LIB_I;
				if (this.use_offline) {
					cf = MetaConst.CF_URL_LIB_IO;
				}
			
				KeyValue kv = new KeyValue(row.copyBytes(), cf, MetaConst.QF_URL_LIB_I_RUNTIME_PROPERTY, this.timestamp, b);
				listKV.add(KeyValueUtil.copyToNewKeyValue(kv));
			}
			
			Collections.sort(listKV, KeyValue.COMPARATOR);
			
			context.setStatus("Read " + listKV.getClass());
			
			// Each cell is sent as its own Put, in the sorted order; an IOException logs the row
			// and is rethrown so the task fails rather than silently skipping the row.
			for (KeyValue kv: listKV) {
				try {
					Put put = new Put(kv.getRow());
					put.add(kv);
					htable.put(put);					
				}
				catch (IOException e) {
					System.err.println("Key Dropped " + row.toString());
					throw e;
				}
			}
		}

		public void cleanup(Context context) {
			BlockCache bc = new CacheConfig(context.getConfiguration()).getBlockCache();
			if (bc != null) {
				bc.shutdown();
			}
		}
	}
	

	public static void main(String[] args) throws Exception {
		Configuration conf = HBaseConfiguration.create();
	    System.exit(ToolRunner.run(conf, new Runtime_to_HBase_Putter(), args));
	}
	
	@Override
	public int run(String[] args) throws Exception {
		Job job = new Job(getConf(), NAME);        
	    job.setJarByClass(Runtime_to_HBase_Putter.class);
	    
        // Both keys must be set in the configuration; the input path is also the substring that
        // mappers match against their split paths.
        String input_path_runtime = this.getConf().get(INPUT_RUNTIME);
        String output_path = this.getConf().get(OUTPUT_BULK);
        
        FileInputFormat.addInputPath(job, new Path(input_path_runtime));
        FileOutputFormat.setOutputPath(job, new Path(output_path));
	    
        // The same range check as Reduce.setup runs here, so a bad timestamp stops the job before
        // it is submitted.
        String ts = this.getConf().get(TIMESTAMP);
        long timestamp = Long.parseLong(ts);
        if (timestamp < 1320076800000L || timestamp > System.currentTimeMillis() + 3600000) {
        	throw new Exception("TIMESTAMP ILLEGAL " + timestamp);
		}
        
        job.setMapOutputKeyClass(ImmutableBytesWritable.class);
        job.setMapOutputValueClass(PropBase.class);
        job.setMapperClass(Map.class);
        job.setReducerClass(Reduce.class);
        job.setInputFormatClass(TextInputFormat.class);
        
        // Returns 0 when the job succeeds and -1 otherwise; main hands this value to System.exit.
        int ret = job.waitForCompletion(true) ? 0: -1;
        
        return ret;		
	}	
}
