/*
 * Draws a random sample of about one row in 100,000 from one row-key range of an HBase table
 * snapshot and writes each sampled record as a line of text. The mapper skips a row unless a
 * random double is at least 0.99999. It decodes the url, info, la, pa and user cells of each kept
 * row into a UrlRecord and emits it keyed by row key. The reducer writes each record's toString
 * form. The job setup and the static Configuration work as they do in the statistics job next to
 * it.
 */
package com.evrovan.web.selector.urllib.utils;

import com.evrovan.web.selector.urllib.DocId;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.UrlRecord;
import com.evrovan.web.selector.urllib.property.LaProperty;
import com.evrovan.web.selector.urllib.property.PaProperty;
import com.evrovan.web.selector.urllib.property.UrlProperty;
import com.evrovan.web.selector.urllib.property.UserProperty;
import com.evrovan.web.selector.urllib.table.TableSnapshotMapReduceUtil;

import java.io.IOException;
import java.util.Random;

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
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * 对UrlLib随机采样，输出采样到的记录
 */
@Deprecated
public class UrlLibSampleScan implements Tool {
  
  /**
   * map输出采样到的UrlRecord
   *
   */
  static class UrlLibScanMapper extends
      TableMapper<ImmutableBytesWritable, UrlRecord> {
    
    /**
     * Set on the first exception so only that stack trace is printed; later failures only count as
     * badline.
     */
    boolean hasError = false;   
    Random random = null;
    
    public UrlLibScanMapper() throws IOException {
    }
    
    @Override    
    protected void setup(Context context) throws IOException, InterruptedException {
      super.setup(context);
      // Seeded from the clock, so samples differ between runs, and mappers started in the same
      // millisecond draw the same sequence.
      random = new Random(System.currentTimeMillis());
    }
    
    @Override
    public void map(ImmutableBytesWritable row, Result values,
        Context context) throws IOException {
      
      try {
        
        //随机采样
        if(random.nextDouble() < 0.99999) {
          // Each row passes with probability 0.00001; e.g. 10,000,000 rows yield about 100
          // samples.
          return;
        }
        
        // Cells are read only for sampled rows, keeping skipped rows cheap.
        byte[] data = values.getValue(MetaConst.CF_V, MetaConst.QF_URL);
        byte[] info = values.getValue(MetaConst.CF_V, MetaConst.QF_INFO);
        byte[] la = values.getValue(MetaConst.CF_V, MetaConst.QF_LA);
        byte[] pa = values.getValue(MetaConst.CF_V, MetaConst.QF_PA);
        byte[] user = values.getValue(MetaConst.CF_V, MetaConst.QF_USER);
        
        UrlRecord record = new UrlRecord();
        // With no info cell, urlProperty is left as the new UrlRecord sets it, unlike la, pa and
        // user, which are set to null.
        if(info != null) {
          record.urlProperty = UrlProperty.getFromBytes(info);
        }
        
        if(la != null) {
          record.laProperty = LaProperty.getFromBytes(la);
        } else {
          record.laProperty = null;
        }
        
        if(pa != null) {
          record.paProperty = PaProperty.getFromBytes(pa);
        } else {
          record.paProperty = null;
        }
        
        if(user != null) {
          record.userProperty = UserProperty.getFromBytes(user);
        } else {
          record.userProperty = null;
        }
        
        if(data != null) {
          record.url = Bytes.toString(data);
        } else {
          // A row without a url cell is still output, marked "UNKNOWN".
          record.url = "UNKNOWN";
        }
        
        // Keyed by row key, so each reducer sees the records for one row.
        context.write(row, record);
        
      } catch(Exception e) {
        if(!hasError) {
          hasError = true;
          e.printStackTrace();
        }
        // A failing row is dropped and counted under the NAME counter group.
        context.getCounter(NAME, "badline").increment(1);
      }
      
    }
    
    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException {
      // Adds nothing beyond the default cleanup.
      super.cleanup(context);
    }
  }
  
  /**
   * 输出UrlRecord文本
   *
   */
  static class UrlLibScanReducer extends
            Reducer<ImmutableBytesWritable, UrlRecord, Text, Text> {
    
    private boolean hasError = false;    
    
  
    @Override
    protected void reduce(ImmutableBytesWritable key,
        Iterable<UrlRecord> values, Context context) throws IOException,
        InterruptedException {
      
      try {
        for(UrlRecord record : values) {
          // The row key is dropped; each line carries only the record's string form.
          context.write(new Text(), new Text(record.toString()));
        }

      } catch(Exception e) {
        if(!hasError) {
          hasError = true;
          e.printStackTrace();
        }
        // A failing key loses its remaining records and is counted.
        context.getCounter(NAME, "reducerError").increment(1);
      }
    }

  }
  
  
  
  static Configuration conf = new Configuration();  
  /**
   * Serves as the counter group and as the job name prefix.
   */
  static final String NAME = "UrlLibFetchtimeStat";
  
  

  public static Job createSubmittableJob(Configuration conf, String[] args)
      throws IOException {
    
    // args[0] is the table name; later args are column specs, either "family" or
    // "family:qualifier".
    String tableName = args[0];
    Job job = new Job(conf, NAME + '_' + tableName);
    job.setJarByClass(UrlLibSampleScan.class);
    
    // Columns are space delimited
    StringBuilder sb = new StringBuilder();
    final int columnoffset = 1;
    for (int i = columnoffset; i < args.length; i++) {
      if (i > columnoffset) {
        sb.append(" ");
      }
      sb.append(args[i]);
    }
    
    Scan scan = new Scan();
    
    // Batch and caching change only when the config value exceeds the Scan default.
    int batch = conf.getInt("sogou.scan.batch", -1);
    if(batch > scan.getBatch()) {
      scan.setBatch(batch);
    }
    int caching = conf.getInt("sogou.scan.caching", -1);
    if(caching > scan.getCaching()) {
      scan.setCaching(caching);
    }
    
    //get output path from conf
    Path outputDir = new Path(conf.get("sogou.output.dir", null));
    
    if (sb.length() > 0) {
      for (String columnName : sb.toString().split(" ")) {
        String[] fields = columnName.split(":");
        if (fields.length == 1) {
          scan.addFamily(Bytes.toBytes(fields[0]));
        } else {
          scan.addColumn(Bytes.toBytes(fields[0]), Bytes.toBytes(fields[1]));
        }
      }
    }
    
    //获取该host的URL存储空间，docid后缀全部置为0
    byte [] docid_begin = DocId.url2docId("http://tieba.baidu.com/");
    // Start and stop rows keep the first 11 bytes of a fixed host URL's docid, with the suffix set
    // to 0 and to -1 (0xFF).
    for(int i = 11; i < docid_begin.length; i ++) {
      docid_begin[i] = 0;
    }
    
    byte [] docid_end = docid_begin.clone();
    for(int i = 11; i < docid_end.length; i ++) {
      docid_end[i] = -1;
    }
    
    //Setup mapReduce
    job.setOutputFormatClass(NullOutputFormat.class);
    
    // The mapper reads from a snapshot of the named table.
    TableSnapshotMapReduceUtil.
    	initTableSnapshotMapperJob(tableName, scan, UrlLibScanMapper.class, 
              ImmutableBytesWritable.class, UrlRecord.class, job);
    
    //Setup reducer 
    job.setReducerClass(UrlLibScanReducer.class);
    job.setOutputKeyClass(ImmutableBytesWritable.class);
    job.setOutputValueClass(Result.class);
    job.setOutputFormatClass(TextOutputFormat.class);
    TextOutputFormat.setOutputPath(job, outputDir);
    // Sampled records are spread over 256 reducers, and each writes its own output file.
    job.setNumReduceTasks(256);
    
    return job;
  }
  
  @Override
  public void setConf(Configuration conf) {
    // Replaces the static field, which run passes to createSubmittableJob.
    UrlLibSampleScan.conf = conf;      
  }
  
  @Override
  public Configuration getConf() {
    return conf;
  }
  
  @Override
  public int run(String[] args) throws Exception {
    
    Job job = createSubmittableJob(conf, args);
    
    boolean success = job.waitForCompletion(true);
    int ret = success ? 0 : 1;
    // Snapshot cleanup runs after the job whether it succeeded or failed.
    TableSnapshotMapReduceUtil.cleanupTableSnapshotMapperJob(job);
    return ret;
  }
  
  public static void main(String[] args) throws Exception {
    
    UserGroupInformation.loginUserFromKeytab("selector", "/search/selector.keytab");   
    Configuration conf = HBaseConfiguration.create();
    
    UrlLibSampleScan rc = new UrlLibSampleScan();
    // With no args the job runs on the local runner with default args, which ToolRunner parses
    // into conf.
    if(args.length == 0) {
      conf.set("hbase.rootdir", "hdfs://hbase-namenode.example:8020/hbase");
      conf.set("mapred.job.tracker", "local");
      args = new String[]{"-Dsogou.scan.batch=10", "-Dsogou.output.dir=urllib", "web_url_lib"};
    }
    System.exit(ToolRunner.run(conf, rc, args));
  }
  
}
