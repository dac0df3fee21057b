/*
 * Builds HFiles for a bulk load into the url_lib HBase table from tab-separated update logs,
 * limited to one quarter of the row-key space. run checks the configured paths and timestamp,
 * wires Map and Reduce into a job, and has HFileOutputFormatPartial set up output for the chosen
 * key range before it submits the job. Map turns each update line into a row key derived from its
 * URL plus an UpdHandler.Update. Reduce gathers every update for one row, builds one
 * first-property cell per update and writes the cells in KeyValue order. TIMESTAMP must parse as
 * epoch milliseconds within fixed bounds, or both run and the reducers stop.
 */
package com.evrovan.web.selector.urllib.utils.bulkload;

import com.evrovan.web.selector.urllib.DocId256;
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

public class UPD_to_HBase_Bulk_Partial extends Configured implements Tool{
  public static final String INPUT_UPDATE="com.evrovan.web.selector.from_upd.update";
  public static final String OUTPUT_BULK="com.evrovan.web.selector.from_upd.output_bulk";
  public static final String TIMESTAMP = "com.evrovan.web.selector.from_upd.timestamp";
  public static final String NAME = "UPD_to_HBase_Bulk";
  /**
   * The input type is chosen once per split: only splits whose path contains the INPUT_UPDATE
   * value are parsed, and every line of any other split is counted as malformed and dropped.
   */
  static class Map extends Mapper<LongWritable, Text, ImmutableBytesWritable, UpdHandler.Update>{
    enum INPUT_TYPE{
      UPDATE,
      UNKNOWN
    }
    INPUT_TYPE input_type = INPUT_TYPE.UNKNOWN;
    /**
     * This object is reused for every record and overwritten by handleUpdate; each context.write
     * serializes the current contents, so reusing it does not change records already emitted.
     */
    UpdHandler.HandleResult handleResult = new UpdHandler.HandleResult();
    MessageDigest md = null;
    protected void setup(Context context) throws IOException, InterruptedException {
      super.setup(context);
      try {
        md = MessageDigest.getInstance("MD5");
      } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
      }
      FileSplit fs = (FileSplit)context.getInputSplit();
      String fileloc = fs.getPath().toString();
      // If INPUT_UPDATE is unset, the sentinel default is used for the substring test, so such a
      // split is normally treated as UNKNOWN.
      if(fileloc.contains(context.getConfiguration().get(INPUT_UPDATE, "__NOT_EXIST__"))){
        input_type = INPUT_TYPE.UPDATE;
      }else{
        input_type = INPUT_TYPE.UNKNOWN;
      }
    }
    @Override
    public void map(LongWritable key, Text value, Context context) throws IOException,
        InterruptedException {
      // For UNKNOWN input this stays -1, so those lines land in the malformed-upd counter below.
      int ret = -1;
      switch(input_type){
        case UPDATE:
          ret = UpdHandler.handleUpdate(value.toString(), handleResult);
          break;
        default:
      }
      if(ret < 0){
        // Only -1 is counted; any other negative code is dropped without a counter.
        if(ret == -1){
          context.getCounter(NAME, "malformed-upd").increment(1);
        }
        return;
      }
      // The row key is computed from the URL with the digest created in setup, so every update for
      // the same URL reaches the same reduce call.
      byte[] docid256 = DocId256.url2docId(handleResult.url, md);
      context.write(new ImmutableBytesWritable(docid256), handleResult.update);
    }
  }
  static class Reduce extends Reducer<ImmutableBytesWritable, UpdHandler.Update, ImmutableBytesWritable, KeyValue>{
    /**
     * setup replaces this value from TIMESTAMP; if the setting is unset, the default "EXCEPTION"
     * makes Long.parseLong throw and the task fails.
     */
    Long timestamp = System.currentTimeMillis();
    protected void setup(Context context) throws IOException, InterruptedException {
      super.setup(context);
      String ts = context.getConfiguration().get(TIMESTAMP, "EXCEPTION");
      timestamp = Long.parseLong(ts);
      // These are the same bounds run checks, applied again inside each reduce task: at or above
      // the fixed lower bound and at most one hour (3600000 ms) past the current clock.
      if(timestamp < 1320076800000L || timestamp > System.currentTimeMillis() + 3600000){
        throw new IOException("TIMESTAMP ILLEGAL "+timestamp);
      }
    }
    @Override
    protected void reduce(ImmutableBytesWritable row, Iterable<UpdHandler.Update> values, Context context)
        throws IOException, InterruptedException {
      List<KeyValue> listKV = new ArrayList<KeyValue>();
      for(UpdHandler.Update u : values){
        // Only firstProp becomes a cell; fetchProp travels through the shuffle but is not written
        // here.
        byte[] b = new byte[u.firstProp.getToBytesLength()];
        u.firstProp.toBytes(b, 0);
        // The cell version is the send time in seconds scaled to milliseconds, so 1319904000
        // becomes 1319904000000; multiplying as a long keeps large send times from overflowing
        // int.
        KeyValue kv = new KeyValue(row.copyBytes(), MetaConst.CF_URL_LIB_1, MetaConst.QF_URL_LIB_1_FIRST_PROPERTY, (long)u.firstProp.getSendTime() * 1000L, b);
        listKV.add(KeyValueUtil.copyToNewKeyValue(kv));
      }
      // HFile writers need cells in KeyValue order. Row, family and qualifier are the same for
      // every cell here, so this sorts by timestamp, newest first. Two updates with the same send
      // time give cells with identical keys.
      Collections.sort(listKV, KeyValue.COMPARATOR);
      context.setStatus("Read " + listKV.getClass());
      int index = 0;
      for (KeyValue kv: listKV) {
        try{
          context.write(row, kv);
        }catch(IOException e){
          System.err.println("Key Dropped " + row.toString());
          throw e;
        }
        // Progress is reported every 100 cells, at indexes 100, 200 and so on.
        if (index > 0 && index % 100 == 0)
          context.setStatus("Wrote " + index);
        index++;
      }
    }

    /**
     * Shuts down the block cache obtained from the job configuration.
     */
    @Override
    public void cleanup(Context context) {
      Configuration conf = context.getConfiguration();
      CacheConfig cc = new CacheConfig(conf);
      BlockCache bc = cc.getBlockCache();
      if (bc != null) bc.shutdown();
    }
  }
  public static void main(String[] args) throws Exception {
    Configuration conf = HBaseConfiguration.create();
    System.exit(ToolRunner.run(conf, new UPD_to_HBase_Bulk_Partial(), args));
  }
  @Override
  public int run(String[] args) throws Exception {
    Job job = new Job(getConf(), NAME);
    job.setJarByClass(UPD_to_HBase_Bulk_Partial.class);
    // Both settings must be present; a missing value fails when its Path is built.
    String input_path_update = getConf().get(INPUT_UPDATE);
    String output_path = getConf().get(OUTPUT_BULK);
    
    FileInputFormat.addInputPath(job, new Path(input_path_update));
    FileOutputFormat.setOutputPath(job, new Path(output_path));
    // Checking here stops a bad timestamp before the job is submitted, instead of inside each
    // reducer.
    String ts = getConf().get(TIMESTAMP);
    long timestamp = Long.parseLong(ts);
    if(timestamp < 1320076800000L || timestamp >  System.currentTimeMillis() + 3600000){
      throw new Exception("TIMESTAMP ILLEGAL "+timestamp);
    }
    job.setMapOutputKeyClass(ImmutableBytesWritable.class);
    job.setMapOutputValueClass(UpdHandler.Update.class);
    job.setMapperClass(Map.class);
    job.setReducerClass(Reduce.class);
    job.setInputFormatClass(TextInputFormat.class);
    
    // Selects a quarter of the row-key space by the first key byte. Part 0 covers keys below 0x40,
    // 1 covers 0x40 to 0x7F, 2 covers 0x80 to 0xBF, and 3 covers 0xC0 upward. Values above 3 are
    // rejected; the default -1 or any other negative value leaves both bounds empty.
    int scan_part = getConf().getInt("sogou.scan.part", -1);
    if(scan_part>3)throw new Exception("Error sogou.scan.part "+scan_part);
    HTable table = new HTable(getConf(), "url_lib");
    // Empty arrays serve as the unbounded ends: begin for part 0 and end for part 3.
    byte[] begin = new byte[0];
    byte[] end = new byte[0];
    if(scan_part == 0){
      begin = new byte[0];
      end = new byte[1];
      end[0] = 0x40;
    }else if(scan_part == 1){
      begin = new byte[1];
      begin[0] = 0x40;
      end = new byte[1];
      end[0] = (byte) 0x80;
    }else if(scan_part == 2){
      begin = new byte[1];
      begin[0] = (byte) 0x80;
      end = new byte[1];
      end[0] = (byte) 0xC0;
    }else if(scan_part == 3){
      begin = new byte[1];
      begin[0] = (byte) 0xc0;
      end = new byte[0];
    }
    // Retries setup up to 10 times. Setting the count to 0 makes --retry_count negative, which
    // ends the loop. If every attempt fails, the job is not submitted.
    int retry_count = 10;
    do{
      try{
        HFileOutputFormatPartial.configureIncrementalLoad(job, table, begin, end);
        retry_count = 0;
      }catch(Exception e){
        e.printStackTrace();
      }
    }while(--retry_count > 0);
    // After a success the decrement leaves retry_count at -1, so it is exactly 0 only when every
    // attempt failed.
    if (retry_count == 0){
      throw new Exception("configureIncrementalLoad failed");
    }
    // This blocks until the job ends and returns 0 on success or -1 otherwise, which main passes
    // to System.exit.
    return job.waitForCompletion(true) ? 0 : -1;
  }
}
