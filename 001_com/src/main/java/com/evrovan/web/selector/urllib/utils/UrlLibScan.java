/*
 * Scans an HBase table snapshot with a MapReduce job and writes out the URL of each row whose
 * record decodes with a non-null URL. run tunes the Scan from optional configuration, registers
 * the mapper over the named snapshot, and has 128 reducers copy the mapper output to text files.
 * The snapshot helper's cleanup is called once the job ends. main supplies an HBase configuration
 * through ToolRunner, which parses generic options before run sees the remaining args.
 */
package com.evrovan.web.selector.urllib.utils;

import com.evrovan.web.selector.urllib.DocId;
import com.evrovan.web.selector.urllib.selector.mapreduce.ProcessRecord;
import com.evrovan.web.selector.urllib.table.TableSnapshotMapReduceUtil;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class UrlLibScan extends Configured implements Tool{
  static final String NAME = "UrlLibScanner";
  
  static class UrlLibScanMapper extends TableMapper<Text, Text>{			
	@Override
		public void map(ImmutableBytesWritable row,
		    Result values,
		    Context context) throws IOException {
			// Any exception while decoding a row is caught and discarded, so that row produces no
			// output and the task carries on with the next row.
			try{
				ProcessRecord procRecord = new ProcessRecord();
				// copyBytes passes an array holding only the row key's bytes, rather than the
				// writable's backing buffer.
				ProcessRecord.fromHBaseResult(row.copyBytes(), values, procRecord, true);
				if(procRecord.getRecord() == null || procRecord.getRecord().url==null)
					return;
				// The value is an empty Text rather than a null, so TextOutputFormat still writes
				// its separator and each output line is the URL followed by a tab.
				context.write(new Text(procRecord.getRecord().url), new Text());
			}
			catch(Exception e) {
			}
	}
  }
  
  static class UrlLibScanReducer extends Reducer<Text, Text, Text, Text>{
	@Override
		protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException{							
				// Because the key is the URL, duplicate URLs from different rows arrive in one
				// call, and each of them still produces its own output line.
				for(Text value : values){
					context.write(key, value);
				}
		}
  }
    
  public int run(String[] args) throws Exception{
	  String tableName = args[0];
	  Job job = new Job(getConf(), NAME + "_" + tableName);
	  
	  job.setJarByClass(UrlLibScan.class);
	  Scan scan = new Scan();		
	  // Batch and caching are changed only when the configured value is above the Scan's current
	  // one, so the -1 default leaves both untouched.
	  int batch = getConf().getInt("sogou.scan.batch", -1);
	  if(batch > scan.getBatch())
		  scan.setBatch(batch);
	  int caching = getConf().getInt("sogou.scan.caching", -1);
	  if(caching > scan.getCaching())
		  scan.setCaching(caching);
	  // If the output directory setting is absent, get returns null and the Path constructor
	  // throws, so the job fails before it is submitted.
	  Path outputDir = new Path(getConf().get("sogou.output.dir", null));
		
	  byte[] docid_begin= DocId.url2docId("http://pic.evrovan.com/");
	  for(int i=6; i<11; i++)
		  docid_begin[i] = 0;
	  byte[] docid_end = docid_begin.clone();
	  for(int i=11;i<docid_end.length; i++)
		  docid_end[i] = -1;
		
	  TableSnapshotMapReduceUtil.initTableSnapshotMapperJob(tableName, scan, UrlLibScanMapper.class, Text.class, Text.class, job);
	  job.setReducerClass(UrlLibScanReducer.class);
	  job.setOutputKeyClass(Text.class);
	  job.setOutputValueClass(Text.class);
	  job.setOutputFormatClass(TextOutputFormat.class);
	  TextOutputFormat.setOutputPath(job, outputDir);
	  job.setNumReduceTasks(128);
	  // Cleanup runs whether or not the job succeeded; run returns 1 if the job failed.
	  boolean success = job.waitForCompletion(true);
	  TableSnapshotMapReduceUtil.cleanupTableSnapshotMapperJob(job);
	  
	  return success ? 0 : 1;
  }

  public static void main(String[] args) throws Exception {
	  Configuration conf = HBaseConfiguration.create();	
	  UrlLibScan rc = new UrlLibScan();
	  System.exit(ToolRunner.run(conf, rc, args));
  }	
}
