/*
 * Runs a MapReduce job that converts update lines into HFiles of url_lib cells for bulk loading.
 * run checks the configured timestamp, then has HFileOutputFormat.configureIncrementalLoad prepare
 * the job against the url_lib table. Mappers parse lines from splits under INPUT_UPDATE with
 * UpdHandler and key each Update by the id DocId256 derives from its URL with an MD5 digest.
 * Reducers serialize each Update's first property into one cell per value, sort the cells and
 * write them to the bulk output path. Cell timestamps come from each update's send time; the
 * TIMESTAMP setting is only range-checked.
 */
package com.evrovan.web.selector.urllib.utils.bulkload;

import com.evrovan.web.selector.urllib.DocId256;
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
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.io.hfile.BlockCache;
import org.apache.hadoop.hbase.io.hfile.CacheConfig;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat;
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

public class UPD_to_HBase_Bulk extends Configured implements Tool {

	public final static String INPUT_UPDATE = "com.evrovan.web.selector.from_upd.update";
	public final static String OUTPUT_BULK = "com.evrovan.web.selector.from_upd.output_bulk";
	public final static String TIMESTAMP = "com.evrovan.web.selector.from_upd.timestamp";
	
	public final static String NAME = "UPD_to_HBase_Bulk";
	
	/**
	 * Per-task mapper state: input_type is fixed in setup for the whole split, and handleResult is
	 * one object reused for every line, refilled by each handleUpdate call before its url and
	 * update are read.
	 */
	static class Map extends Mapper<LongWritable, Text, ImmutableBytesWritable, UpdHandler.Update>{
		enum INPUT_TYPE {
			UPDATE,
			UNKNOWN,
		}
		
		INPUT_TYPE input_type = INPUT_TYPE.UNKNOWN;
		
		UpdHandler.HandleResult handleResult = new UpdHandler.HandleResult();
		/**
		 * The digest made in setup is passed to DocId256.url2docId for every line, so setup must
		 * run before map; if MD5 is unavailable it stays null.
		 */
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
			// A split is update input only when its path contains the configured INPUT_UPDATE
			// string; when the key is unset the placeholder is matched instead and the split
			// becomes UNKNOWN.
			if (fileloc.contains(context.getConfiguration().get(INPUT_UPDATE, "__NOT_EXIST__"))) {
				this.input_type = INPUT_TYPE.UPDATE;
			}
			else {
				this.input_type = INPUT_TYPE.UNKNOWN;
			}
		}
		
		public void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
			// Starting at -1 makes every line from an UNKNOWN split count as malformed-upd; other
			// negative codes are dropped with no counter or log line.
			int ret = -1;
			
			switch(input_type) {
			case UPDATE:
				ret = UpdHandler.handleUpdate(value.toString(), handleResult);
				break;
			case UNKNOWN:
				break;
			}
			
			if (ret < 0) {
				if (ret == -1) {
					context.getCounter(NAME, "malformed-upd").increment(1);
				}
				return;
			}
			
			// The row key is derived from the URL, so updates for the same URL meet in the same
			// reduce call.
			byte[] docid256 = DocId256.url2docId(handleResult.url, md);
			context.write(new ImmutableBytesWritable(docid256), handleResult.update);
		}
	}
	
	static class Reduce extends Reducer<ImmutableBytesWritable, UpdHandler.Update, ImmutableBytesWritable, KeyValue> {
		Long timestamp = System.currentTimeMillis(); 
			
		protected void setup(Context context) throws IOException, InterruptedException {
			super.setup(context);
			
			// A missing TIMESTAMP yields EXCEPTION, which Long.parseLong rejects with
			// NumberFormatException, failing the task.
			String ts = context.getConfiguration().get(TIMESTAMP, "EXCEPTION");
			this.timestamp = Long.parseLong(ts);
			if (this.timestamp < 1320076800000L || this.timestamp > System.currentTimeMillis() + 3600000) {
				throw new IOException("TIMESTAMP ILLEGAL " + this.timestamp);
			}
		}
		
		
		protected void reduce(ImmutableBytesWritable row, Iterable<UpdHandler.Update> values, Context context) throws IOException, InterruptedException {
			
			List<KeyValue> listKV = new ArrayList<KeyValue>();
			
			for (UpdHandler.Update u: values) {
				// The buffer is sized by getToBytesLength and filled from offset 0, so the cell
				// value is exactly the serialized first property.
				byte[] b = new byte[u.firstProp.getToBytesLength()];
				u.firstProp.toBytes(b, 0);

				// send time is in seconds, KeyValue timestamps are in milliseconds
				KeyValue kv = new KeyValue(row.copyBytes(), MetaConst.CF_URL_LIB_1, MetaConst.QF_URL_LIB_1_FIRST_PROPERTY, u.firstProp.getSendTime() * 1000L, b);
				listKV.add(KeyValueUtil.copyToNewKeyValue(kv));
			}
			
			// HFile writers need cells in comparator order; rows already arrive sorted from the
			// shuffle, and this sort orders the cells within one row.
			Collections.sort(listKV, KeyValue.COMPARATOR);
			
			context.setStatus("Read " + listKV.getClass());
			// Status is refreshed every 100 written cells; a row with 250 values reports Wrote 100
			// and then Wrote 200.
			int index = 0;
			for (KeyValue kv: listKV) {
				try {
					context.write(row, kv);
				}
				catch (IOException e) {
					System.err.println("Key Dropped " + row.toString());
					throw e;
				}
				index++;
				if (index > 0 && index % 100 == 0) {
					context.setStatus("Wrote " + index);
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
	    System.exit(ToolRunner.run(conf, new UPD_to_HBase_Bulk(), args));
	}
	
	@Override
	public int run(String[] args) throws Exception {
		Job job = new Job(getConf(), NAME);        
	    job.setJarByClass(UPD_to_HBase_Bulk.class);
	    
        String input_path_update = this.getConf().get(INPUT_UPDATE);
        String output_path = this.getConf().get(OUTPUT_BULK);
        
        FileInputFormat.addInputPath(job, new Path(input_path_update));
        FileOutputFormat.setOutputPath(job, new Path(output_path));
	    
        String ts = this.getConf().get(TIMESTAMP);
        long timestamp = Long.parseLong(ts);
        // Same range as Reduce.setup, checked here so a bad value stops the job before submission
        // even though reducers stamp cells from send times.
        if (timestamp < 1320076800000L || timestamp > System.currentTimeMillis() + 3600000) {
        	throw new Exception("TIMESTAMP ILLEGAL " + timestamp);
		}
        
        job.setMapOutputKeyClass(ImmutableBytesWritable.class);
        job.setMapOutputValueClass(UpdHandler.Update.class);
        job.setMapperClass(Map.class);
        job.setReducerClass(Reduce.class);
        job.setInputFormatClass(TextInputFormat.class);
        
        HTable table = new HTable(this.getConf(), "url_lib");
		// configureIncrementalLoad reads the table's region boundaries, sets one reduce task per
		// region with matching partitioning and selects HFile output, so each reducer writes the
		// sorted cells of one region's key range.
		HFileOutputFormat.configureIncrementalLoad(job, table);

        // Returns 0 on success and -1 otherwise; main passes it to System.exit.
        int ret = job.waitForCompletion(true) ? 0: -1;
        
        return ret;		
	}
}
