/*
 * Runs a MapReduce job over an HBase table to find home pages whose stored HTML is stale or whose
 * error-reason cell is recent. run builds the scan, optionally narrowed to the row of the
 * processUrl setting, and wires HbaseMapper and TagAnalysisReducer into the job, taking the output
 * path and reducer count from the last two arguments. For each home-page row the mapper inflates
 * the HTML cell and reads the cell timestamps. It writes the URL with a tab-separated line of both
 * timestamps and two flags only when the HTML is more than seven whole days old or the error
 * reason is at most seven days old.
 */
package com.evrovan.antispam.page.taganalysis;

import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.antispam.hbase.webkitdb.Meta;
import com.evrovan.antispam.util.HbaseUtil;
import com.evrovan.web.selector.urllib.UrlInfo;
import com.evrovan.antispam.util.WebUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

@SuppressWarnings("deprecation")
public class ScanErrorReasonUrlsWebkitHbase extends Configured implements Tool{

	static Pattern host_pattern = Pattern.compile("(http://)?(\\w+\\.)+\\w+(:\\w+)?/");

	
	public static void main(String[] args) throws Exception {
		Configuration hbaseConfig = HBaseConfiguration.create();
		
		// ToolRunner applies generic options such as -DprocessUrl=... to the configuration before
		// calling run, and run's return value, 0 or 2, becomes the exit status.
		int status = ToolRunner.run(new  ScanErrorReasonUrlsWebkitHbase(), args);
    	System.exit(status);
    }
    

    public int run(String[] args) throws Exception {
    	Configuration conf = this.getConf();
        Job job = new Job(conf, "ScanErrorReasonUrlsWebkitHbase");
        job.setJarByClass(ScanErrorReasonUrlsWebkitHbase.class);
        
        Scan scan = new Scan();
                
        // Only the newest version of each cell is returned, so each column appears at most once
        // per row.
        scan.setMaxVersions(1);
        
        scan.addFamily(Meta.CF_WEBKITDB_Attributes);
        scan.addFamily(Meta.CF_WEBKITDB_Body);
        
        // setBatch(100) splits a row with more than 100 columns across several Results, so map may
        // see one row in pieces; setCaching(100) fetches up to 100 results per round trip.
        scan.setBatch(100);
        scan.setCaching(100);
        
        String process_url = conf.get("processUrl", null);
        // When processUrl is set, the start and stop rows are both that URL's docid, which HBase
        // takes as a scan of that one row.
        if (process_url != null) {
        								
            byte[] docid = DocId256.url2docId(process_url);
            byte[] begin = docid.clone(); 
            byte[] end = docid.clone();
            scan.setStartRow(begin);
 	        scan.setStopRow(end);
        }
	        
        TableMapReduceUtil.initTableMapperJob(
                Meta.TN_WEBKITDB.toString(),
                scan,
                HbaseMapper.class,
                Text.class,
                Text.class,
                job);
  
        // The last two arguments are the output path and the reducer count, so arguments ending in
        // out 4 give path out and 4 reducers; fewer than two arguments throw
        // ArrayIndexOutOfBoundsException and a non-numeric count throws NumberFormatException.
        Path output = new Path(args[args.length-2]);

        int numTasks = Integer.parseInt(args[args.length-1]);
        
        job.setReducerClass(TagAnalysisReducer.class);
        job.setNumReduceTasks(numTasks);
        
        FileOutputFormat.setOutputPath(job, output);

        boolean succeed = job.waitForCompletion(true);
        return succeed ? 0 : 2;
    }

    public static class HbaseMapper extends TableMapper<Text, Text> {
    	static Text keyText = new Text();
    	static Text valueText = new Text();

    	String url = null;  
    	
    	/**
    	 * Formats to millisecond precision in the JVM's default time zone; getTS uses it for both
    	 * timestamps in the output line.
    	 */
    	static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    	@Override
    	protected void setup(
    			org.apache.hadoop.mapreduce.Mapper.Context context)
    			throws IOException, InterruptedException {
    		super.setup(context);

    	}
    	
    	public static String getTS(long timestamp){
			Date date = new Date(timestamp);
			StringBuilder sb = new StringBuilder(1024);
			sb.append(SDF.format(date));
			return sb.toString();
		}
		/**
		 * Whole days from timestamp to now, truncated by long division: 7.9 days gives 7, exactly
		 * 8 gives 8, and a future timestamp gives 0 or less, so map's >7 test needs at least 8
		 * full days.
		 */
		public static long getInterval(long timestamp){
			Date date = new Date(timestamp);
			Date now = new Date();
			long diff = now.getTime()-date.getTime();
			long days = diff/(24 * 60 * 60 * 1000);
			return days ;
		}
    	@Override
    	protected void map(
    			ImmutableBytesWritable row,
    			Result value,
    			org.apache.hadoop.mapreduce.Mapper.Context context)
    			throws IOException, InterruptedException {
    		Counter getPage_error = context.getCounter("Hbase Page", "get hbase page error");
    		Counter count = context.getCounter("Hbase Page", "get page");
    		String url_temp = null;
    		String domain = "unknown";
    		
    		try{
    			url_temp = HbaseUtil.getUrl(value);
    			UrlInfo ui = new UrlInfo(url_temp);
    			
    			// If the domain slice throws, domain keeps the value unknown and the row still
    			// goes on.
    			try{
    				domain = url_temp.substring(ui.getDomainHead(), ui.getDomainTail());
    			}catch(Exception e){}

    			// Rows that are not home pages leave before the page counter is incremented.
    			if(!WebUtils.isHomePage(url_temp))
    				return;
    			Text keyText=new Text();
    			
    			byte[] Error_Reason = "Error-Reason".getBytes();
    			// A 4,194,304-byte buffer is allocated for each row; inflate writes at most that
    			// much, so longer HTML is cut off at that size.
    			byte []output = new byte[4 * 1024 * 1024];
    			
    			
    			String error_reason_time = "";
    			String html_timestamp = "";
    			
    			boolean html_too_old = false;
    			boolean error_too_new = false;
    			// For example, an HTML cell written 10 days ago sets html_too_old and an
    			// Error-Reason cell written 3 days ago sets error_too_new; a row missing either
    			// cell leaves that timestamp string empty and that flag false.
    			for(KeyValue kv:value.raw()){
    				if(CellUtil.matchingColumn(kv, Meta.CF_WEBKITDB_Body,Meta.QF_WEBKITDB_Body_Html)) {
    					Inflater decompresser = new Inflater();            	 
    					byte[] body = kv.getValue();
    					decompresser.setInput(body, 0, body.length);
    					decompresser.inflate(output);
                	 	String toReturn = new String(output,"UTF8");
                	 	html_timestamp = new String(getTS(kv.getTimestamp())); 
                	 	if(getInterval(kv.getTimestamp())>7)
                	 		html_too_old = true;
    				}
    				else if(CellUtil.matchingColumn(kv, Meta.CF_WEBKITDB_Attributes,Error_Reason)){
    					Inflater decompresser = new Inflater();
    					byte[] body = kv.getValue();
    					error_reason_time = new String(getTS(kv.getTimestamp())); 
    					if(getInterval(kv.getTimestamp())<=7)
    						error_too_new = true;
    					
    				}
    					
    				}
    			BytesWritable bw = new BytesWritable();
    			bw.setSize(output.length);
    			if(output == null){
    				getPage_error.increment(1);
    				System.err.println("something null!");
    				return;
    			}
    			bw.set(output, 0, output.length);
    			
    			keyText.set(url_temp);
    			// Only flagged rows are written; stale HTML with no error cell gives ERROR-REASON:
    			// with nothing after it, then HTML-TIMESTAMP with the HTML time, ERROR FLAG:false
    			// and HTML FLAG:true, separated by tabs.
    			if(html_too_old || error_too_new)
    				context.write(keyText, new Text("ERROR-REASON:"+error_reason_time+'\t'+"HTML-TIMESTAMP:"
    							+html_timestamp+'\t'+"ERROR FLAG:"+error_too_new+'\t'+"HTML FLAG:"+html_too_old));
    			
    			
    	
    			// Counts every home-page row that got this far, whether or not a line was written.
    			count.increment(1);
    		}catch (Exception e){
    			// Any exception in the row, such as a DataFormatException from inflate when a body
    			// is not zlib data, counts as a page error and skips the row.
    			getPage_error.increment(1);
    			System.err.println("exception!");
    			e.printStackTrace();
    			return;
    		}
        }
    }
    


 /**
  * run sets this class as the job's reducer; its setup and cleanup only delegate to Reducer.
  */
 public static class TagAnalysisReducer extends Reducer<Text, BytesWritable, Text, Text> {

    	@Override
    	protected void setup(
    	org.apache.hadoop.mapreduce.Reducer.Context context)
    	throws IOException, InterruptedException {
    		super.setup(context);
    	}
    	
    	@Override
    	protected void reduce(
    			Text key,
    			Iterable<BytesWritable> values,
    			Context context)
    			throws IOException, InterruptedException {

    		
          }
    	@Override
    	protected void cleanup(
    	org.apache.hadoop.mapreduce.Reducer.Context context)
    	throws IOException, InterruptedException {
    		super.cleanup(context);
    	}

    }
}
