/*
 * Runs a MapReduce job that reads tab-separated lines of URL and fetch time and writes HBase
 * bulk-load files that hold a FetchProperty per URL for the url_lib table. The mapper checks each
 * line, drops the last two characters of the fetch time and emits the parsed value keyed by the
 * URL's DocId256 digest. The reducer turns every record for a digest into its own cell, versioned
 * from that fetch time, sorts the cells and writes them. run() sets a single input directory and
 * lets HFileOutputFormat configure the output from the table.
 */
package com.evrovan.web.selector.urllib.utils.bulkload;

import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.property.FetchProperty;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat;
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
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Post-processing for ZZ
 * (1) bulk-load the last fetch time into HBase as the fetch property
 */
public class ZZ_to_HBase_Bulk_0 extends Configured implements Tool {
	/**
	 * Configuration keys for the input text directory and the HFile output directory; NAME labels
	 * the job and groups its counters.
	 */
	static public final String INPUT_PLAIN = "com.evrovan.web.selector.from_offsum.plain";
	static public final String OUTPUT_BULK = "com.evrovan.web.selector.from_offsum.output_bulk";
	final static String NAME = "ZZ_to_HBase_Bulk_0";

	
	//
	// MAPPER
	//
    public static class Map extends Mapper<LongWritable, Text, ImmutableBytesWritable, Prop_0> {
    	/**
    	 * Compiled once per mapper and reused for every line.
    	 */
    	Pattern tabPat = Pattern.compile("\t");

    	/**
    	 * MD5 digest for DocId256, created in setup().
    	 */
    	MessageDigest md = null;

        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);
        	
        	try {
        		md = MessageDigest.getInstance("MD5");
        	}
        	catch (NoSuchAlgorithmException e) {
        		e.printStackTrace();
        	}
        	FileSplit fileSplit = (FileSplit) context.getInputSplit();
            String fileloc = fileSplit.getPath().toString();
            // Logs the split's path to stdout.
            System.out.println(fileloc);
        }
        
        public void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
        	// Input record format:
        	// {URL}\t{fetch time}, the last two characters of the fetch time are dropped
        	String input = value.toString();
        	// Pattern.split drops trailing empty strings, so "url\t" yields one column and is
        	// rejected below.
        	String[] split = tabPat.split(input);

        	// Check the input format, OK or not  
    		if (split.length != 2) {
    		    context.getCounter(NAME, "WRONG-COLUMNS").increment(1);
    			return;
    		}
    		else {
    		    context.getCounter(NAME, "PASS_COLUMNS").increment(1);
    		}

        	// A fresh Prop_0 per line, because each value holds only this line's FetchProperty.
        	Prop_0 prop0 = new Prop_0();

        	prop0.fetchProperty = FetchProperty.createLastestVersion();

        	// extract last_fetch_time from ZZ
        	int last_fetch_time;
        	try {
        		// Drops the last two characters before parsing, so "123456789099" becomes
        		// 1234567890. A field shorter than two characters makes substring throw, and text
        		// that is not a number or is beyond int range throws NumberFormatException.
        		last_fetch_time = Integer.parseInt(split[1].substring(0, split[1].length()-2));
        	}
        	catch (NumberFormatException e) {
        		context.getCounter(NAME, "WRONG-FETCH-TIME").increment(1);
        		return;
        	}
        	catch (IndexOutOfBoundsException e) {
        		context.getCounter(NAME, "WRONG-FETCH-TIME").increment(1);
        		return;
        	}

        	// compute the docid of url
        	byte[] docid = DocId256.url2docId(split[0], md);

        	prop0.fetchProperty.setLastFetchTime(last_fetch_time);

        	context.write(new ImmutableBytesWritable(docid), prop0);
        } // End of map()
    } // End of MAPPER

    //
    // REDUCER
    //
    public static class Reduce extends Reducer<ImmutableBytesWritable, Prop_0, ImmutableBytesWritable, KeyValue> {
    	
    	@Override
    	protected void setup(Context context) throws IOException, InterruptedException
    	{
    		super.setup(context);
    	}
    	    	
    	@Override
		protected void reduce(ImmutableBytesWritable row, Iterable<Prop_0> values, Context context)
		throws IOException, InterruptedException 
    	{
        	List<KeyValue> kvList = new ArrayList<KeyValue>();

        	// one KeyValue per record, versioned by its fetch time
        	for (Prop_0 prop0 : values) {
            	// Cell version is the fetch time times 1000 plus 2000: 1234567890 gives
            	// 1234567892000. The long literal makes the multiplication use long arithmetic.
            	long ts = prop0.fetchProperty.getLastFetchTime() * 1000L + 2000L;

        		byte[] b_fetch = new byte[prop0.fetchProperty.getToBytesLength()];
        		prop0.fetchProperty.toBytes(b_fetch, 0);
    			
        		// copyBytes() gives each cell its own copy of the row key.
        		KeyValue kv_fetch = new KeyValue(row.copyBytes(), MetaConst.CF_URL_LIB_0, MetaConst.QF_URL_LIB_0_FETCH_PROPERTY, ts, b_fetch);
        		kvList.add(kv_fetch);
        	}
        	
    		// Cells must be written in KeyValue order. With row, family and qualifier all equal,
    		// the comparator puts higher timestamps first.
    		Collections.sort(kvList, KeyValue.COMPARATOR);
    		
    		for (KeyValue kv : kvList) {
    			context.write(row, kv);
    		}
        } // End of reduce()
    } // End of REDUCER
    
    //
    // PROPERTY
    //
    static class Prop_0 implements Writable {
    	/**
    	 * Null until the mapper or readFields() sets it; write() needs it set.
    	 */
    	FetchProperty fetchProperty = null;
    	
    	/**
    	 * Writes the raw property bytes with no length prefix, so readFields() relies on
    	 * FetchProperty.getFromDataInput consuming exactly that many bytes.
    	 */
    	public void write(DataOutput out) throws IOException {
    		byte[] first_b = new byte[fetchProperty.getToBytesLength()];
    		fetchProperty.toBytes(first_b, 0);
    		out.write(first_b);
    	}
 
    	public void readFields(DataInput in) throws IOException {        	
    		fetchProperty = FetchProperty.getFromDataInput(in);
    	}
    }
    
    //
    // MAIN
    //
	public static void main(String[] args) throws Exception 
	{		
		Configuration conf = HBaseConfiguration.create();
		System.exit(ToolRunner.run(conf, new ZZ_to_HBase_Bulk_0(), args));
	} 
	
	public int run(String[] args) throws Exception 
	{		
		Job job = new Job(getConf(), NAME);
		
		job.setJarByClass(ZZ_to_HBase_Bulk_0.class);
		
		String input_path_plain = getConf().get(INPUT_PLAIN);
		String output_path = getConf().get(OUTPUT_BULK);
		
		// A single input directory; an unset key makes new Path throw.
		FileInputFormat.addInputPath(job, new Path(input_path_plain));
		FileOutputFormat.setOutputPath(job, new Path(output_path));
		
		job.setMapOutputKeyClass(ImmutableBytesWritable.class);
		job.setMapOutputValueClass(Prop_0.class);

		// Output types are declared for the ImmutableBytesWritable/KeyValue pairs the reducer
		// emits.
		job.setOutputKeyClass(ImmutableBytesWritable.class);
		job.setOutputValueClass(KeyValue.class);
		
		job.setMapperClass(Map.class);
		job.setReducerClass(Reduce.class);
		
		job.setInputFormatClass(TextInputFormat.class);
		
		// Sets up partitioning and HFile output to match url_lib's regions. Unlike the user job, a
		// failure here is not retried.
		HTable table = new HTable(getConf(), "url_lib");
		HFileOutputFormat.configureIncrementalLoad(job, table);
		
		// Returns 0 on success and 1 on failure.
		int ret = job.waitForCompletion(true) ? 0 : 1;
		
		return ret;
	} 
}
