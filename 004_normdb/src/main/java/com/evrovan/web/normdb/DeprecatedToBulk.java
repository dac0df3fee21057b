/*
 * A map-only bulk job that wipes whole rows through HFiles. For each input line whose first field
 * is a well-formed document id, it emits DeleteFamily markers for six column families of that row.
 * Lines with malformed ids are dropped without a counter. HFileOutputFormat2, set up from the live
 * table's region layout, turns the markers into sorted HFiles under the output path, ready for a
 * separate bulk load.
 */
package com.evrovan.web.normdb;

import com.evrovan.web.selector.urllib.DocId;

import java.io.IOException;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat2;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class DeprecatedToBulk extends Configured implements Tool {
  
  /**
   * Each output record is a row key paired with one family-wide delete marker.
   */
  private static class Map extends Mapper<LongWritable, Text, ImmutableBytesWritable, KeyValue> {
    
    @Override
    protected void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
      String line = value.toString();
      int i = line.indexOf("\t");
      // With no tab in the line, the whole line is the candidate id.
      if(i == -1) i = line.length();
      String docid = line.substring(0, i);
      // The id must be three lowercase hex groups of 16, 16 and 32 characters joined by hyphens,
      // which is 66 characters in all. For example, 16 "a"s, a hyphen, 16 "b"s, a hyphen and 32
      // "c"s passes. The same id in uppercase, or with a group one character short, is skipped.
      if(!docid.matches("^[0-9a-f]{16}-[0-9a-f]{16}-[0-9a-f]{32}$")) {
        return ;
      }
      // Only ids that passed the pattern reach the conversion to the binary row key.
      byte[] docid256 = new DocId(docid, 0).getDocIdBytes();
      // A marker at Long.MAX_VALUE with a null qualifier hides every cell of the family in this
      // row, whatever its timestamp.
      context.write(new ImmutableBytesWritable(docid256) , new KeyValue(docid256
          , Meta.CF_NORMDB_SelectDoc, null, Long.MAX_VALUE, KeyValue.Type.DeleteFamily));
      context.write(new ImmutableBytesWritable(docid256) , new KeyValue(docid256
          , Meta.CF_NORMDB_PageInfo, null, Long.MAX_VALUE, KeyValue.Type.DeleteFamily));
      context.write(new ImmutableBytesWritable(docid256) , new KeyValue(docid256
          , Meta.CF_NORMDB_XmlPage, null, Long.MAX_VALUE, KeyValue.Type.DeleteFamily));
      context.write(new ImmutableBytesWritable(docid256) , new KeyValue(docid256
          , Meta.CF_NORMDB_SpiderPage, null, Long.MAX_VALUE, KeyValue.Type.DeleteFamily));
      context.write(new ImmutableBytesWritable(docid256) , new KeyValue(docid256
          , Meta.CF_NORMDB_RenderTree, null, Long.MAX_VALUE, KeyValue.Type.DeleteFamily));
      // SignatureInfo is deleted as well, so these markers cover six families: SelectDoc,
      // PageInfo, XmlPage, SpiderPage, RenderTree and SignatureInfo.
      context.write(new ImmutableBytesWritable(docid256) , new KeyValue(docid256
          , Meta.CF_NORMDB_SignatureInfo, null, Long.MAX_VALUE, KeyValue.Type.DeleteFamily));
    }
  }
  
  @Override
  public int run(String[] args) throws Exception {
        
    // Extract input/output
    if (args.length != 2) {
      System.err.println("./DeprecatedToBulk <input> <output>");
      System.exit(1);
    }
    Path input = new Path(args[0]);
    Path output = new Path(args[1]);
    Job job = Job.getInstance(getConf(), "DeprecatedToBulk");
    job.setJarByClass(this.getClass());
    job.setMapperClass(Map.class);
    job.setMapOutputKeyClass(ImmutableBytesWritable.class);
    job.setMapOutputValueClass(KeyValue.class);
    // The table handle supplies the region start keys that configureIncrementalLoad uses to size
    // and partition the reduce phase.
    HTable table = new HTable(getConf(), Meta.TN_NORMDB);
    
    FileInputFormat.setInputPaths(job, new Path[]{input});
    FileOutputFormat.setOutputPath(job, output);
    
    HFileOutputFormat2.configureIncrementalLoad(job, table);
    
    // Maps job success to 0 and failure to 1, and main passes that on as the exit status.
    return job.waitForCompletion(true) ? 0 : 1;
  }

  public static void main(String[] args) throws Exception{
    Tool tool = new DeprecatedToBulk();
    System.exit(ToolRunner.run(HBaseConfiguration.create(), tool, args));
  }
}
