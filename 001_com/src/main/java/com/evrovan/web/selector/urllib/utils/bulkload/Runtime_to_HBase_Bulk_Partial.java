/*
 * Builds HFiles from runtime text records for one quarter of the url_lib row key space, selected
 * by an integer scan-part setting. The mapper parses lines with RuntimeHandler. The reducer writes
 * each PropBase as a KeyValue in the CF_URL_LIB_I family at the configured timestamp. run checks
 * the timestamp and scan part, turns the part into begin and end key bytes, and passes them to
 * HFileOutputFormatPartial.configureIncrementalLoad, retrying that step before it waits for the
 * job. There is no offline family switch, and the configuration keys and job name match those of
 * Runtime_to_HBase_Bulk.
 */
package com.evrovan.web.selector.urllib.utils.bulkload;

import com.evrovan.web.selector.infolib.PropBase;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.utils.HFileOutputFormatPartial;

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

public class Runtime_to_HBase_Bulk_Partial extends Configured implements Tool{
  /**
   * Same key strings as in Runtime_to_HBase_Bulk, so one configuration can drive either job.
   */
  public static final String INPUT_RUNTIME =  "com.evrovan.web.selector.from_runtime.runtime";
  public static final String OUTPUT_BULK = "com.evrovan.web.selector.from_runtime.output_bulk";
  public static final String TIMESTAMP = "com.evrovan.web.selector.from_runtime.timestamp";


  static class Map extends Mapper<LongWritable, Text, ImmutableBytesWritable, PropBase>{
    enum INPUT_TYPE {
      RUNTIME,
      UNKNOWN,
    }

    /**
     * Decided once per split in setup. Lines of a split that is not RUNTIME never reach
     * RuntimeHandler and end as malformed.
     */
    INPUT_TYPE input_type = INPUT_TYPE.UNKNOWN;
    /**
     * A single holder is shared by all map calls, and each successful handleRuntime overwrites its
     * key and prop before they are written.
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
      // Reads the key through Runtime_to_HBase_Bulk.INPUT_RUNTIME, whose string equals this
      // class's own constant. An unset key falls back to the sentinel text.
      if (fileloc.contains(context.getConfiguration().get(Runtime_to_HBase_Bulk.INPUT_RUNTIME, "__NOT_EXIST__"))){
        input_type = INPUT_TYPE.RUNTIME;
      } else {
        input_type =  INPUT_TYPE.UNKNOWN;
      }
    }

    @Override
    public void map(LongWritable key, Text value, Context context)
        throws IOException, InterruptedException  {
      // Defaults to -1 so UNKNOWN splits are counted under malformed-runtime-1. Only -1 and -2
      // have counters, and every negative result prints the raw line to stderr.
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
     * Replaced in setup by the configured TIMESTAMP, which all cells of the job share.
     */
    Long timestamp = System.currentTimeMillis();
    @Override
  protected void setup(Context context) throws IOException, InterruptedException {
      super.setup(context);
      String ts = context.getConfiguration().get(TIMESTAMP, "EXCEPTION");      
      // Without TIMESTAMP the default text cannot be parsed, and the reducer fails before any
      // reduce call.
      timestamp = Long.parseLong(ts);
      // accept only timestamps from the lower bound up to one hour in the future
      if (timestamp < 1320076800000L  || timestamp > (System.currentTimeMillis() + 3600 * 1000)){
        throw new IOException("TIMESTAMP ILLEGAL " + timestamp);
      }
  }
  @Override
    protected void reduce(ImmutableBytesWritable row, Iterable<PropBase> values, Context context)
        throws IOException, InterruptedException {
      // Buffers the whole row's values so they can be sorted with KeyValue.COMPARATOR before any
      // is written.
      List<KeyValue> listKV = new ArrayList<KeyValue>();
      for  (PropBase pb : values){
        byte[] b = pb.toBytes();
        KeyValue kv ;
        // The family here is always CF_URL_LIB_I, and every value of a row gets the same row,
        // qualifier and timestamp.
        kv = new KeyValue(row.copyBytes(), MetaConst.CF_URL_LIB_I, MetaConst.QF_URL_LIB_I_RUNTIME_PROPERTY,
          timestamp.longValue(), b);
        // The new KeyValue owns its own byte array, so buffered entries do not share a backing
        // array.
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
        // Progress is reported after every 100th written cell.
        if (index > 0 && index % 100 == 0) {
          context.setStatus("Wrote " + index );
        }
      }
    }
  @Override
  public void cleanup(org.apache.hadoop.mapreduce.Reducer.Context context) {
    // When the reducer ends, releases the block cache that CacheConfig yields for this
    // configuration, if any.
    BlockCache bc = new CacheConfig(context.getConfiguration()).getBlockCache();
    if (bc != null){
      bc.shutdown();
    }
  }

  }
  
  public static void main(String[] args) throws Exception {
    Configuration conf = HBaseConfiguration.create();  
    // The exit status is run's 0 on success and -1 on job failure. An exception thrown from run
    // propagates out of main.
    System.exit(ToolRunner.run(conf, new Runtime_to_HBase_Bulk_Partial(), args));
  }
  
  /**
   * Same job name as the full job, so the two cannot be told apart by name.
   */
  public static final String NAME = "Runtime_to_HBase_Bulk";
  @Override
  public int run(String[] args) throws Exception {
    Job job = new Job(getConf(), NAME);
    job.setJarByClass(Runtime_to_HBase_Bulk_Partial.class);
    String input_path_runtime = getConf().get(INPUT_RUNTIME);
    
    
    String output_path = getConf().get(OUTPUT_BULK);
    FileInputFormat.addInputPath(job, new Path(input_path_runtime));
    FileOutputFormat.setOutputPath(job, new Path(output_path));
    String ts = getConf().get(TIMESTAMP);
    
    long timestamp = Long.parseLong(ts);
    // Same bounds as the reducer's check, applied before the job starts. For example, a value
    // 3,600,001 ms past now throws here.
    if (timestamp < 1320076800000L  || timestamp > (System.currentTimeMillis() + 3600 * 1000)){
      throw new Exception("TIMESTAMP ILLEGAL " + timestamp);
    }


    job.setMapOutputKeyClass(ImmutableBytesWritable.class);
    job.setMapOutputValueClass(PropBase.class);
    job.setMapperClass(Map.class);
    job.setReducerClass(Reduce.class);
    job.setInputFormatClass(TextInputFormat.class);

    // An unset scan part gives -1 and is rejected, as is any value outside 0 to 3, before the
    // table is opened.
    int scan_part = getConf().getInt("sogou.scan.part", -1);
    if (scan_part < 0 || scan_part > 3){
      throw new Exception("Error sogou.scan.part " + scan_part);
    }
    HTable table  = new HTable(getConf(), "url_lib");
    // the row key space is split into four quarters by its first byte
    byte[] begin = new byte[0];
    byte[] end = new byte[0];
    if (scan_part == 0){
      end = new byte[1];      end[0] = 0x40;
    }
    if (scan_part == 1){
      begin = new byte[1];    begin[0] = 0x40;
      end = new byte[1];      end[0] = (byte)0x80;

    }
    if (scan_part == 2){
      begin = new byte[1];    begin[0] = (byte)0x80;
      end = new byte[1];      end[0] = (byte)0xc0;
    }
    if (scan_part == 3){
      begin = new byte[1];    begin[0] = (byte)0xc0;
    }

    // Tries the configuration step at most 10 times. Success sets the count to 0, and the
    // pre-decrement then leaves the loop. If every attempt throws, the loop ends after 10 tries
    // and the job is not submitted.
    int retry_count = 10;
    do {
      try{
        // Hands the chosen begin and end to HFileOutputFormatPartial together with the table and
        // job. A thrown exception is printed and the call is tried again.
        HFileOutputFormatPartial.configureIncrementalLoad(job, table, begin, end);
        retry_count = 0;
      }catch(Exception e){
        e.printStackTrace();
      }
    }while(--retry_count > 0);
    // The count is 0 only when all ten attempts threw, because a success leaves -1 after the final
    // decrement.
    if (retry_count == 0){
      throw new Exception("configureIncrementalLoad failed");
    }
    // Submits the job and blocks until it ends, returning 0 on success and -1 otherwise.
    return job.waitForCompletion(true) ? 0:-1;
  }
}
