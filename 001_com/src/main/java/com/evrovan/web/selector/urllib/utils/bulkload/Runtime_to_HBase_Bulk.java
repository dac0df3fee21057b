/*
 * Turns text runtime records into HFiles for a bulk load into the HBase table url_lib. The mapper
 * parses each input line through RuntimeHandler and emits a row key with its PropBase. The reducer
 * turns each PropBase of a row into a KeyValue in one column, stamped with the configured
 * timestamp. run checks that timestamp, wires in the mapper and reducer, and lets
 * HFileOutputFormat.configureIncrementalLoad set output and partitioning from the table's regions
 * before it waits for the job. The input path, output path, timestamp and offline flag all come
 * from the job configuration under the keys declared here.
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

public class Runtime_to_HBase_Bulk extends Configured implements Tool{
  /**
   * Configuration keys. The runtime path is both the job input and the substring each mapper looks
   * for in its split's path.
   */
  public static final String INPUT_RUNTIME =  "com.evrovan.web.selector.from_runtime.runtime";
  public static final String OUTPUT_BULK = "com.evrovan.web.selector.from_runtime.output_bulk";
  public static final String TIMESTAMP = "com.evrovan.web.selector.from_runtime.timestamp";
  public static final String USE_OFFLINE = "com.evrovan.web.selector.from_runtime.offline";


  static class Map extends Mapper<LongWritable, Text, ImmutableBytesWritable, PropBase>{
    enum INPUT_TYPE {
      RUNTIME,
      UNKNOWN,
    }

    /**
     * Set once per split in setup. Only RUNTIME splits are parsed, and a line from any other split
     * keeps the -1 result.
     */
    INPUT_TYPE input_type = INPUT_TYPE.UNKNOWN;
    /**
     * One result holder is reused for every line: handleRuntime fills its key and prop, and map
     * writes them right after.
     */
    RuntimeHandler.HandleResult handleResult = new RuntimeHandler.HandleResult();

    MessageDigest md = null;

    @Override
    protected void setup(Context context) throws IOException ,InterruptedException {
      super.setup(context);

      try {
        md  =  MessageDigest.getInstance("MD5");
      } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
      }
      FileSplit fileSplit = (FileSplit)context.getInputSplit();
      String fileloc = fileSplit.getPath().toString();
      // If INPUT_RUNTIME is unset, the split path is matched against the fallback sentinel text
      // instead.
      if (fileloc.contains(context.getConfiguration().get(Runtime_to_HBase_Bulk.INPUT_RUNTIME, "__NOT_EXIST__"))){
        input_type = INPUT_TYPE.RUNTIME;
      } else {
        input_type =  INPUT_TYPE.UNKNOWN;
      }
    }

    @Override
    public void map(LongWritable key, Text value, Context context)
        throws IOException, InterruptedException  {
      // Starts at -1 so lines of an UNKNOWN split take the malformed path below. Codes -1 and -2
      // each bump their own counter, and any other negative value is only printed.
      int ret = -1;
      switch (input_type) {
        case RUNTIME:
          ret = RuntimeHandler.handleRuntime(value.toString(), handleResult);
          break;
        default:
          ;
      }
      if (ret <  0){
        if (ret == -1){
          context.getCounter("Runtime_to_HBase_Bulk", "malformed-runtime-1").increment(1);
        }
        if (ret == -2){
          context.getCounter("Runtime_to_HBase_Bulk", "malformed-runtime-2").increment(1);
        }
        System.err.println(value.toString());
        return;
      }
      context.write(new ImmutableBytesWritable(handleResult.key), handleResult.prop);
    }
  }
  
  static class Reduce extends Reducer<ImmutableBytesWritable, PropBase, ImmutableBytesWritable, KeyValue> {
    /**
     * Overwritten in setup from TIMESTAMP, so every cell this job writes carries that one value.
     */
    Long timestamp = System.currentTimeMillis();
    boolean use_offline = false;
    @Override
  protected void setup(Context context) throws IOException, InterruptedException {
      super.setup(context);
      String ts = context.getConfiguration().get(TIMESTAMP, "EXCEPTION");      
      // A missing TIMESTAMP leaves the default text, so parseLong throws NumberFormatException and
      // the task fails in setup.
      timestamp = Long.parseLong(ts);
      // accept only timestamps from the lower bound up to one hour in the future
      if (timestamp < 1320076800000L  || timestamp > (System.currentTimeMillis() + 3600 * 1000)){
        throw new IOException("TIMESTAMP ILLEGAL " + timestamp);
      }
      use_offline = context.getConfiguration().getBoolean(USE_OFFLINE, false);
  }
  @Override
    protected void reduce(ImmutableBytesWritable row, Iterable<PropBase> values, Context context)
        throws IOException, InterruptedException {
      // Collects every value of the row first, because the KeyValues are written in comparator
      // order, not arrival order.
      List<KeyValue> listKV = new ArrayList<KeyValue>();
      for  (PropBase pb : values){
        byte[] b = pb.toBytes();
        KeyValue kv ;
        byte[] cf = MetaConst.CF_URL_LIB_I;
        if (use_offline) cf = MetaConst.CF_URL_LIB_IO;
        // All values of a row share row, family, qualifier and timestamp, so several values for
        // one key become cells with identical coordinates.
        kv = new KeyValue(row.copyBytes(), cf, MetaConst.QF_URL_LIB_I_RUNTIME_PROPERTY,
          timestamp.longValue(), b);
        listKV.add(KeyValueUtil.copyToNewKeyValue(kv));
      }
      Collections.sort(listKV, KeyValue.COMPARATOR);
      context.setStatus("Read " + listKV.getClass().toString());
      int index = 0;
      for (KeyValue kv : listKV) {
        try{
          // A write that fails is logged and the error is passed on, so the task fails.
          context.write(row, kv);
        }catch(IOException e){
          System.err.println("Key Dropped " + row.toString());
          throw e;
        }
        index++;
        // Reports progress every 100 cells, for example after the 100th and 200th write.
        if (index > 0 && index % 100 == 0) {
          context.setStatus("Wrote " + index );
        }
      }
    }
  @Override
  public void cleanup(org.apache.hadoop.mapreduce.Reducer.Context context) {
    // Shuts down the block cache that CacheConfig returns for this configuration, if there is one,
    // when the reducer finishes.
    BlockCache bc = new CacheConfig(context.getConfiguration()).getBlockCache();
    if (bc != null){
      bc.shutdown();
    }
  }

  }
  
  public static void main(String[] args) throws Exception {
    Configuration conf = HBaseConfiguration.create();  
    // ToolRunner applies generic options such as -D to the HBase configuration, so the keys above
    // reach getConf(). The process exits with run's 0 or -1.
    System.exit(ToolRunner.run(conf, new Runtime_to_HBase_Bulk(), args));
  }
  
  public static final String NAME = "Runtime_to_HBase_Bulk";
  @Override
  public int run(String[] args) throws Exception {
    Job job = new Job(getConf(), NAME);
    job.setJarByClass(Runtime_to_HBase_Bulk.class);
    String input_path_runtime = getConf().get(INPUT_RUNTIME);
    
    
    String output_path = getConf().get(OUTPUT_BULK);
    // An unset INPUT_RUNTIME or OUTPUT_BULK makes the Path constructor throw before the job is
    // submitted.
    FileInputFormat.addInputPath(job, new Path(input_path_runtime));
    FileOutputFormat.setOutputPath(job, new Path(output_path));
    String ts = getConf().get(TIMESTAMP);
    
    long timestamp = Long.parseLong(ts);
    // The same range check the reducers repeat, done here so a bad value stops the job before
    // submission. For example, a value 3,600,001 ms ahead of now is rejected.
    if (timestamp < 1320076800000L  || timestamp > (System.currentTimeMillis() + 3600 * 1000)){
      throw new Exception("TIMESTAMP ILLEGAL " + timestamp);
    }


    job.setMapOutputKeyClass(ImmutableBytesWritable.class);
    job.setMapOutputValueClass(PropBase.class);
    job.setMapperClass(Map.class);
    job.setReducerClass(Reduce.class);
    job.setInputFormatClass(TextInputFormat.class);
    HTable table  = new HTable(getConf(), "url_lib");
    // Uses the region boundaries of url_lib to set the HFile output format, a total-order
    // partitioner and one reducer per region. The Reduce set above stays because the map output
    // value is PropBase, not KeyValue or Put.
    HFileOutputFormat.configureIncrementalLoad(job, table);

    return job.waitForCompletion(true) ? 0:-1;
  }
}
