/*
 * Deprecated tool that scans an HBase table snapshot and dumps, for each row holding both a URL
 * column and an info column, the URL and its parsed property as text. The mapper decodes the URL
 * as GBK and extracts its domain without the port. It keys the UrlRecord by that domain, so the
 * single reducer receives the records grouped by domain, and the reducer writes each record's
 * string form. Configuration lives in a static field that setConf, getConf and run all share.
 * Optional arguments after the table name narrow the scan to column families or single columns,
 * and main logs in from a keytab before running.
 */
package com.evrovan.web.selector.urllib.utils;

import com.evrovan.web.selector.urllib.DocId;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.URLUtils;
import com.evrovan.web.selector.urllib.UrlRecord;
import com.evrovan.web.selector.urllib.property.UrlProperty;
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
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

@Deprecated
public class UrlLibScanAll implements Tool{
  static class UrlLibScanMapper extends TableMapper<ImmutableBytesWritable, UrlRecord>{
  	
  	/**
  	 * This is a per-task flag, so only the first exception's stack trace is printed and later
  	 * failures only increment the counter.
  	 */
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
				// Rows are skipped, with one counter per reason, in this order: no URL, no info,
				// URL not decodable, no domain. A row that lacks both columns counts only as
				// non-url.
				byte[] urlByteArray = values.getValue(MetaConst.CF_V, MetaConst.QF_URL);
				if(urlByteArray == null){
					context.getCounter("UrlLibScanner", "non-url").increment(1l);
					return;
				}					
				
				byte[] info = values.getValue(MetaConst.CF_V, MetaConst.QF_INFO);
				if(info == null){
					context.getCounter("UrlLibScanner", "non-info").increment(1l);
					return;
				}
				
				String url = null;
				try {
				url = new String(urlByteArray, charset);					
				}
				catch (Exception e) {
					context.getCounter("UrlLibScanner", "malform-url").increment(1l);
					return;
				}
				// Besides being counted, a null domain is printed to the task's stdout together
				// with its URL.
				String mainDomain = URLUtils.getDomainWithoutPort(url);
				if(mainDomain == null){
					context.getCounter("UrlLibScanner", "malform-domain").increment(1l);
					System.out.println("mainDomain null for url:" + url);
					return;
				}
				
				url_record = new UrlRecord();
				url_record.url = url;
				url_record.urlProperty = UrlProperty.getFromBytes(info);
				// Keying by the domain's bytes sends every URL of one domain to the same reduce
				// call.
				context.write(new ImmutableBytesWritable(Bytes.toBytes(mainDomain)), url_record);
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
					// The empty Text key makes each output line start with a tab, followed by the
					// record's string form.
					context.write(new Text(""), new Text(url_record.toString()));
				}
			
			}
			catch(Exception e)
			{
				// An exception ends the loop for this key, so the remaining records of that domain
				// are not written and reducerError is counted only once.
				if(!hasError){
					hasError = true;
					e.printStackTrace();
				}
				context.getCounter("UrlLibScanner", "reducerError").increment(1l);
			}
		}
  }

  /**
   * The field is static, so setConf on any instance replaces the configuration that run and every
   * other instance use.
   */
  static Configuration conf = HBaseConfiguration.create();
  
  static final String NAME = "UrlLibScanner";
  private static final Charset charset = Charset.forName("GBK");
  
  public static Job createSubmittableJob(Configuration conf, String[] args) throws IOException{
  	String tableName = args[0];
  	Job job = new Job(conf, NAME + "_" + tableName);
  	
  	job.setJarByClass(UrlLibScanAll.class);
  	
  	StringBuilder sb = new StringBuilder();
  	// Arguments after the table name are joined with spaces and split again below, so each
  	// argument becomes one family or family:qualifier spec.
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
                // A spec of "family" adds the whole family and "family:qualifier" adds one column.
                // Any text after a second colon is ignored.
                String[] fields = column.split(":");
	            if(fields.length == 1) { 
	            	scan.addFamily(Bytes.toBytes(fields[0]));
	            } 
	            else { 
	            	scan.addColumn(Bytes.toBytes(fields[0]), Bytes.toBytes(fields[1])); 
	            }
			}
		}
		
		// Start and stop rows come from the docid of a fixed URL. Bytes from index 11 onward are
		// set to 0 for the start row and to -1 (0xFF) for the stop row, which bounds the scan to
		// keys that share the first 11 bytes of that docid.
		byte[] docid_begin= DocId.url2docId("http://pic.evrovan.com/");
		for(int i=11; i<docid_begin.length; i++)
			docid_begin[i] = 0;
		scan.setStartRow(docid_begin);		
		byte[] docid_end = docid_begin.clone();
		for(int i=11;i<docid_end.length; i++)
			docid_end[i] = -1;
		scan.setStopRow(docid_end);		
			
		TableSnapshotMapReduceUtil.initTableSnapshotMapperJob(tableName, scan, UrlLibScanMapper.class, 
        ImmutableBytesWritable.class, UrlRecord.class, job);
		job.setReducerClass(UrlLibScanReducer.class);
		job.setOutputKeyClass(ImmutableBytesWritable.class);
	  job.setOutputValueClass(Result.class);
	  job.setOutputFormatClass(TextOutputFormat.class);
		TextOutputFormat.setOutputPath(job, outputDir);	
	  // With one reducer, all output lands in a single part file, ordered by the domain bytes.
	  job.setNumReduceTasks(1);
	  return job;
  }
  
  public UrlLibScanAll() {    
  }
  
  @Override
  public void setConf(Configuration conf) {
  	UrlLibScanAll.conf = conf;
  }
  
  public Configuration getConf(){
  	return UrlLibScanAll.conf;
  }

  public int run(String[] args) throws Exception{
  	// run builds the job from the static configuration, and cleanup runs after the job whether or
  	// not it succeeded.
  	Job job = UrlLibScanAll.createSubmittableJob(conf, args);
  	int ret = job.waitForCompletion(true) ? 0 : 1;
    TableSnapshotMapReduceUtil.cleanupTableSnapshotMapperJob(job);
    return ret;
  }

  public static void main(String[] args) throws Exception {
    // The keytab login happens before anything contacts the cluster; ToolRunner then parses
    // generic options into the same static configuration object.
    UserGroupInformation.loginUserFromKeytab("selector", "/search/selector.keytab");
  	UrlLibScanAll rc = new UrlLibScanAll();
    rc.setConf(conf);
  	System.exit(ToolRunner.run(conf, rc, args));
  }	
}
