/*
 * A map-only bulk job that reads text lines whose first tab-separated field is a document id. For
 * each line it emits HBase DeleteFamily markers for that row's PageInfo, XmlPage and SpiderPage
 * families. HFileOutputFormat2 writes these markers as HFiles under the output path, partitioned
 * and sorted to match the live table's regions. The job only produces the files; loading them into
 * the table is a separate step.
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

public class Deprecated extends Configured implements Tool {
  
  /**
   * The mapper keys each marker by the row it deletes, so the incremental-load setup can route it
   * to the reducer covering that region.
   */
  private static class Map extends Mapper<LongWritable, Text, ImmutableBytesWritable, KeyValue> {
    
    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
      // setup only logs the job's input and output paths to the task's stdout.
      System.out.println("input:" + FileInputFormat.getInputPaths(context));
      System.out.println("output:" + FileOutputFormat.getOutputPath(context));
    }
    
    @Override
    protected void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
      String line = value.toString();
      // A line with no tab is taken whole as the id; with a tab, only the text before the first
      // one is used.
      int i = line.indexOf("\t");
      if(i == -1) i = line.length();
      String docid = line.substring(0, i);
      // The id string is turned into the table's binary row key, and that same array serves as
      // both the output key and the KeyValue row.
      byte[] docid256 = new DocId(docid, 0).getDocIdBytes();
      // A DeleteFamily marker at Long.MAX_VALUE hides every existing cell of that family in the
      // row, whatever its timestamp. It takes no qualifier: one with a qualifier sorts after the
      // cells of smaller qualifiers, which it then does not hide.
      context.write(new ImmutableBytesWritable(docid256) , new KeyValue(docid256
          , Meta.CF_NORMDB_PageInfo, null, Long.MAX_VALUE, KeyValue.Type.DeleteFamily));
      context.write(new ImmutableBytesWritable(docid256) , new KeyValue(docid256
          , Meta.CF_NORMDB_XmlPage, null, Long.MAX_VALUE, KeyValue.Type.DeleteFamily));
      context.write(new ImmutableBytesWritable(docid256) , new KeyValue(docid256
          , Meta.CF_NORMDB_SpiderPage, null, Long.MAX_VALUE, KeyValue.Type.DeleteFamily));
    }
  }
  
  /**
   * Expects exactly two arguments: the input text path and the directory that receives the HFiles.
   */
  @Override
  public int run(String[] args) throws Exception {
    {
        
    // Extract input/output
    if (args.length != 2) {
      System.err.println("./DeprecatedToBulk <input> <output>");
      // System.exit ends the JVM right here with status 1, so the caller never receives a return
      // value in this case.
      System.exit(1);
    }
    Path input = new Path(args[0]);
    Path output = new Path(args[1]);
    Job job = Job.getInstance(getConf(), "DeprecatedToBulk");
    job.setJarByClass(this.getClass());
    job.setMapperClass(Map.class);
    job.setMapOutputKeyClass(ImmutableBytesWritable.class);
    job.setMapOutputValueClass(KeyValue.class);
    // The table handle lets configureIncrementalLoad read the current region boundaries, so the
    // reducer count and partitioning follow the regions.
    HTable table = new HTable(getConf(), Meta.TN_NORMDB);
    
    FileInputFormat.setInputPaths(job, new Path[]{input});
    FileOutputFormat.setOutputPath(job, output);
    
    // configureIncrementalLoad sets the output format, a total-order partitioner over the region
    // start keys, and a reducer that sorts KeyValues. Together these give each output HFile one
    // region's sorted cells.
    HFileOutputFormat2.configureIncrementalLoad(job, table);
    
    // Returns 1 if the job fails; a successful job falls through to return 0.
    if (!job.waitForCompletion(true)) return 1;
    
    }
    
    return 0;
  }

  public static void main(String[] args) throws Exception{
    Tool tool = new Deprecated();
    // The process exit status is run's return value.
    System.exit(ToolRunner.run(HBaseConfiguration.create(), tool, args));
  }
}
