/*
 * Finds records that are fetched often but almost never indexed, and lists them per key. The job
 * reads four text inputs whose lines are a runtime key, a tab, and a property line. Map parses the
 * key with RuntimeHandler and keeps only type 32 and type 16 entries. It then passes on only those
 * above the success and index thresholds below. Reduce turns each surviving PropBase into a
 * PatStatWritable and writes one text line per entry. No combiner is set, so every mapped entry
 * reaches Reduce unchanged.
 */
package com.evrovan.web.selector.urllib.utils;

import com.evrovan.web.selector.infolib.PropBase;
import com.evrovan.web.selector.urllib.selector.PatStatWritable;
import com.evrovan.web.selector.urllib.utils.bulkload.RuntimeHandler;
import com.evrovan.web.selector.urllib.utils.bulkload.RuntimeHandler.RuntimeKey;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class RuntimeStatsLowQ extends Configured implements Tool{

   public static class Map extends Mapper<LongWritable, Text, RuntimeKey, PropBase>{

      @Override
      protected void map(LongWritable key, Text value_t, Context context)
            throws IOException, InterruptedException {
         
         String value = value_t.toString();
         int idx = value.indexOf('\t');
         // indexOf returns -1 when there is no tab, so this one test drops both lines without a
         // tab and lines whose key part is shorter than five characters.
         if( idx < 5) {
            return;
         }
         String key_s = value_t.toString();
         String key_text = key_s.substring(0,idx);
         RuntimeKey runKey = new RuntimeKey();
         // handleRuntimeKey fills runKey from the key text; a negative return marks a key it could
         // not parse, and that line is skipped.
         int rc = RuntimeHandler.handleRuntimeKey(key_text,runKey);
         if( rc < 0){
            return;
         }
         PropBase pb = null;
         int output_type = -1;
         if( runKey.type == 32  ){
            output_type = -1;         
            pb = PropBase.buildFromLine(key_s.substring(idx + 1));
         }else if(runKey.type == 16) {
            output_type = 1;                
            pb = PropBase.buildFromLine(key_s.substring(idx + 1));
         }
         // Types other than 32 and 16 leave pb null and are dropped here, as is any line that
         // buildFromLine returns null for.
         if(pb == null) {
            return ;
         }
         // keep only entries that are crawled a lot but rarely indexed
         if(pb.baseEntry.oldSuccNum.get() > 10000 &&
               pb.baseEntry.indexNum.get() < 10 &&
               pb.getIndexValue() < 0.0001) {
            context.write(runKey, pb);
         }
      }
   }
   
   /**
    * Emits one line per value rather than aggregating, so duplicate keys produce several output
    * lines that all carry the same infoidx and host prefix.
    */
   public static class Reduce extends Reducer<RuntimeKey, PropBase, Text, Text>{
      protected void reduce(RuntimeKey key,Iterable<PropBase> values,Context context)
            throws IOException, InterruptedException {
         Iterator<PropBase> iter = values.iterator();
         while (iter.hasNext()) {
            PropBase value = iter.next();            
            PatStatWritable psw = new PatStatWritable();
            // infoidx is narrowed to int for the PatStatWritable id, while the text key below
            // prints the full value.
            psw.setId((int)key.infoidx); 
            psw.setHost(key.host);
            psw.setAllProp(value);
            context.write(new Text(key.infoidx + "\t" + key.host),new Text(psw.getBaseInfoStringForSelector()));
         }
      }
   }
   
   
   @Override
   public int run(String[] args) throws Exception {
      Job job = new Job(getConf(), this.getClass().getName());
      job.setJarByClass(this.getClass());
      job.setInputFormatClass(TextInputFormat.class);
      job.setOutputFormatClass(TextOutputFormat.class);
      // The paths come from the job configuration keys input_p0 to input_p3 and output, not from
      // args, so all five must be set, for example with -D options parsed by ToolRunner.
      FileInputFormat.addInputPath(job,new Path(this.getConf().get("input_p0")));
      FileInputFormat.addInputPath(job,new Path(this.getConf().get("input_p1")));
      FileInputFormat.addInputPath(job,new Path(this.getConf().get("input_p2")));
      FileInputFormat.addInputPath(job,new Path(this.getConf().get("input_p3")));
      FileOutputFormat.setOutputPath(job, new Path(this.getConf().get("output")));
      job.setMapOutputKeyClass(RuntimeKey.class);
      job.setMapOutputValueClass(PropBase.class);
      job.setOutputKeyClass(Text.class);
      job.setOutputValueClass(Text.class);
      job.setMapperClass(Map.class);
      job.setReducerClass(Reduce.class);
      return job.waitForCompletion(true) ? 0 : 1;
   }
   
   public static void main(String[] args) throws Exception {
      System.exit(ToolRunner.run(new RuntimeStatsLowQ(), args));
   }

}
