/*
 * Deprecated tool that scans an HBase table snapshot for rows that have no info column but do have
 * a PA column. For each such row it writes the docid, the URL and the parsed PA and LA properties
 * as gzip-compressed text. The mapper keys the records by the raw row key, and the reducer renders
 * that key as hex split after the 16th character. Like the full scan, it keeps its configuration
 * in a static field, builds the scan from optional column arguments and tuning settings, and calls
 * the snapshot cleanup after the job ends. main logs in from a keytab first.
 */
package com.evrovan.web.selector.urllib.utils;

import com.evrovan.web.selector.urllib.ByteArrayUtils;
import com.evrovan.web.selector.urllib.DocId;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.UrlRecord;
import com.evrovan.web.selector.urllib.property.LaProperty;
import com.evrovan.web.selector.urllib.property.PaProperty;
import com.evrovan.web.selector.urllib.table.TableSnapshotMapReduceUtil;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.GzipCodec;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

@Deprecated
public class UrlLibScanDiff implements Tool{
	static class UrlLibScanMapper extends TableMapper<ImmutableBytesWritable, UrlRecord>{
	  	
	  	private boolean hasError = false;
			@Override
			protected void setup(Context context) throws IOException, InterruptedException {
				super.setup(context);
			}
			
			@Override
			public void map(ImmutableBytesWritable row,
			    Result values,
			    Context context) throws IOException {
				UrlRecord url_record = null;
				try{
					// This filter is the reverse of the full scan's: a row that has an info column
					// is skipped, and so is a row without PA.
					byte[] info = values.getValue(MetaConst.CF_V, MetaConst.QF_INFO);
					if(info != null)
						return;
					
					byte[] pa = values.getValue(MetaConst.CF_V, MetaConst.QF_PA);
					if(pa == null)
						return;
					
					byte[] urlByteArray = values.getValue(MetaConst.CF_V, MetaConst.QF_URL);
					byte[] la = values.getValue(MetaConst.CF_V, MetaConst.QF_LA);
					
					url_record = new UrlRecord();
					// A missing URL column still yields a record, with an empty URL string; only a
					// URL that fails to decode drops the row.
					if(urlByteArray != null) {				
						try {
							url_record.url = new String(urlByteArray, charset);					
						}
						catch (Exception e) {
							context.getCounter("UrlLibScanner", "malform-url").increment(1l);
							return;
						}
					}
					else
						url_record.url = new String();
					
					if(pa != null)
						url_record.paProperty = PaProperty.getFromBytes(pa);
					if(la != null)
						url_record.laProperty = LaProperty.getFromBytes(la);
					// The mapper's input row key is reused as the output key, so the reducer
					// receives the raw row key bytes.
					context.write(row, url_record);
				}
				catch(Exception e) {
					if(!hasError){
						hasError = true;
						e.printStackTrace();
					}
					context.getCounter("UrlLibScanner", "badline").increment(1l);
				}
			}
	  }
	    
	  static class UrlLibScanReducer extends Reducer<ImmutableBytesWritable, UrlRecord, Text, Text>{
	  	private boolean hasError = false;
			@Override
			protected void reduce(ImmutableBytesWritable key, Iterable<UrlRecord> values, Context context) throws IOException, InterruptedException{
				try{				
					for(UrlRecord url_record : values){
						// The key is turned into a hex string and a dash is inserted after the
						// first 16 characters. For example, a 24-character hex string becomes its
						// 16-character prefix, a dash, and then the last 8 characters. A hex
						// string shorter than 16 characters throws here, and that is caught below
						// and counted as reducerError.
						String docid = ByteArrayUtils.BytesToHexString(key.get(), 0);
						context.write(new Text(docid.substring(0, 16) + "-" + docid.substring(16)), new Text(url_record.toString()));
					}
				
				}
				catch(Exception e)
				{
					if(!hasError){
						hasError = true;
						e.printStackTrace();
					}
					context.getCounter("UrlLibScanner", "reducerError").increment(1l);
				}
			}
	  }

	  /**
	   * The field is static, so setConf on any instance replaces the configuration that run passes
	   * to createSubmittableJob.
	   */
	  static Configuration conf = HBaseConfiguration.create();
	  
	  static final String NAME = "UrlLibScanner";
	  private static final Charset charset = Charset.forName("GBK");
	  
	  public static Job createSubmittableJob(Configuration conf, String[] args) throws IOException{
	  	String tableName = args[0];
	  	Job job = new Job(conf, NAME + "_" + tableName);
	  	
	  	job.setJarByClass(UrlLibScanDiff.class);
	  	
	  	StringBuilder sb = new StringBuilder();
	  	// Arguments after the table name are joined and re-split on spaces, and each one is added
	  	// as a column family or as a family:qualifier column.
	  	for(int i=1; i<args.length; i++){
	  		if(i>1) sb.append(" ");
	  		sb.append(args[i]);
	  	}
			
	  	Scan scan = new Scan();		
			int batch = conf.getInt("sogou.scan.batch", -1);
			if(batch > scan.getBatch())
				scan.setBatch(batch);
			int caching = conf.getInt("sogou.scan.caching", -1);
			if(caching > scan.getCaching())
				scan.setCaching(caching);
			Path outputDir = new Path(conf.get("sogou.output.dir", null));
			  
			if(sb.length() > 0) {
				for(String column : sb.toString().split(" ")){
	                String[] fields = column.split(":");
		            if(fields.length == 1) { 
		            	scan.addFamily(Bytes.toBytes(fields[0]));
		            } 
		            else { 
		            	scan.addColumn(Bytes.toBytes(fields[0]), Bytes.toBytes(fields[1])); 
		            }
				}
			}
			
			byte[] docid_begin= DocId.url2docId("http://hotfile.com/");
			for(int i=11; i<docid_begin.length; i++)
				docid_begin[i] = 0;
			byte[] docid_end = docid_begin.clone();
			for(int i=11;i<docid_end.length; i++)
				docid_end[i] = -1;
			
			TableSnapshotMapReduceUtil.initTableSnapshotMapperJob(tableName, scan, UrlLibScanMapper.class, 
	        ImmutableBytesWritable.class, UrlRecord.class, job);
			job.setReducerClass(UrlLibScanReducer.class);
			job.setOutputKeyClass(ImmutableBytesWritable.class);
		  job.setOutputValueClass(Result.class);
		  job.setOutputFormatClass(TextOutputFormat.class);
		  TextOutputFormat.setOutputPath(job, outputDir);
		  // The output is gzip-compressed, so the part files carry the codec's .gz extension, and
		  // TextInputFormat decompresses them by that extension when a later job reads them.
		  TextOutputFormat.setCompressOutput(job, true);
		  TextOutputFormat.setOutputCompressorClass(job, GzipCodec.class);		
		  // The job uses 4096 reducers, so it produces up to 4096 compressed part files.
		  job.setNumReduceTasks(4096);
		  return job;
	  }
	  
	  public UrlLibScanDiff() {    
	  }
	  
	  @Override
	  public void setConf(Configuration conf) {
	  	UrlLibScanDiff.conf = conf;
	  }
	  
	  public Configuration getConf(){
	  	return UrlLibScanDiff.conf;
	  }

	  public int run(String[] args) throws Exception{
	  	Job job = UrlLibScanDiff.createSubmittableJob(conf, args);
	  	int ret = job.waitForCompletion(true) ? 0 : 1;
	    // Cleanup runs after the job whether it succeeded or not, and the exit code is 1 on
	    // failure.
	    TableSnapshotMapReduceUtil.cleanupTableSnapshotMapperJob(job);
	    return ret;
	  }

	  public static void main(String[] args) throws Exception {
	    UserGroupInformation.loginUserFromKeytab("selector", "/search/selector.keytab");
	  	UrlLibScanDiff rc = new UrlLibScanDiff();
	    rc.setConf(conf);
	  	System.exit(ToolRunner.run(conf, rc, args));
	  }		
}
