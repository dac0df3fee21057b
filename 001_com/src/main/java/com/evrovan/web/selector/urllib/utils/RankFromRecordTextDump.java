/*
 * Scores every URL record of a text dump with Ranker and writes the scores grouped by an info
 * index taken from each input line. RankMapper loads two title segment weight maps once per task
 * in setup. For each line it builds a RankerParam with default properties, ranks the record and
 * emits the weight, flags, reweights and URL under the parsed index. RankPartitioner assigns
 * indexes to 1024 reducers by remainder, and RankReducer writes one tab-separated text line per
 * value.
 */
package com.evrovan.web.selector.urllib.utils;

import com.evrovan.web.selector.infolib.InfoEntry;
import com.evrovan.web.selector.infolib.PropBase;
import com.evrovan.web.selector.ranker.Ranker;
import com.evrovan.web.selector.ranker.RankerParam;
import com.evrovan.web.selector.ranker.RankerResult;
import com.evrovan.web.selector.urllib.selector.mapreduce.MapInfoLoader;
import com.evrovan.web.selector.urllib.selector.mapreduce.ProcessRecord;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FsUrlStreamHandlerFactory;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class RankFromRecordTextDump extends Configured implements Tool {
  static class RankMapper extends Mapper<LongWritable, Text, RankKey, RankVal> {
    /**
     * One Ranker and the two weight maps serve every map call of a task; the maps stay null until
     * setup fills them, which the framework runs before any map call.
     */
    Ranker ranker = new Ranker();
    Map<String, Double> titleSegWeight = null;
    Map<String, Double> titleSegWeightSoft = null;

    @Override
    protected void setup(Mapper<LongWritable, Text, RankKey, RankVal>.Context context)
    throws IOException, InterruptedException {
      super.setup(context);
      // This factory can be set only once per JVM; a second call throws an Error, which a reused
      // task JVM catches.
      try {
        URL.setURLStreamHandlerFactory(new FsUrlStreamHandlerFactory());
      } catch (Error alreadySet) {
        // set by an earlier task in this JVM: it serves this one too
      }
      titleSegWeight = MapInfoLoader.InitTitleSegWeight();
      titleSegWeightSoft = MapInfoLoader.InitTitleSegWeightSoft();
    }

    @Override
    protected void map(LongWritable key, Text value,
        Mapper<LongWritable, Text, RankKey, RankVal>.Context context)
    throws IOException, InterruptedException {

      ProcessRecord record = new ProcessRecord();
      ProcessRecord.FromUrlRecordTextDump(value.toString(), record);
      
      if (record.getRecord().url == null) {
        return;
      }

      // Domain, info and site properties are all PropBase.DEFAULT and the info entry is new, so
      // between calls only the URL record and the title weight maps vary.
      RankerParam param = new RankerParam();
      param.setDomainProp(PropBase.DEFAULT);      
      param.setInfoEntry(new InfoEntry());
      param.setInfoProp(PropBase.DEFAULT);
      param.setSiteProp(PropBase.DEFAULT);
      param.setTitleSegWeight(titleSegWeight);
      param.setTitleSegWeightSoft(titleSegWeightSoft);
      param.setUrlRecord(record.getRecord());

      RankVal val = new RankVal();
      RankerResult rr = ranker.get_update_rank("", "", param);
      val.rank = rr.weight;
      val.flags = rr.flags;
      // userReweight and titleReweight are read back from param after get_update_rank, not from
      // the result object.
      val.userReweight = param.userReweight;
      val.titleReweight = param.titleReweight;
      val.url = record.getRecord().url;
      RankKey rkey = new RankKey();

      // The info index sits between the first '-' and the first tab of the line.
      String line = value.toString();
      int pos_tab = line.indexOf('\t');
      int pos_bar = line.indexOf('-');
      // Lines with no '-', or whose first tab is missing (indexOf gives -1) or comes before it,
      // are dropped after ranking; for "a-42\tb", pos_bar is 1 and pos_tab 4, so the index is
      // "42". A non-numeric index makes parseInt throw, which fails the task.
      if (pos_bar < 0 || pos_tab < pos_bar) {
        return;
      }
      rkey.infoidx = Integer.parseInt(line.substring(pos_bar + 1, pos_tab));

      context.write(rkey, val);
    }

    @Override
    protected void cleanup(Mapper<LongWritable, Text, RankKey, RankVal>.Context context)
    throws IOException, InterruptedException {
      super.cleanup(context);
    }

  }

  static class RankKey implements WritableComparable<RankKey> {
    /**
     * compareTo orders keys by this value, so each reducer sees its indexes in ascending order.
     */
    int infoidx = 0;

    @Override
    public void readFields(DataInput in) throws IOException {
      infoidx = in.readInt();
    }

    @Override
    public void write(DataOutput out) throws IOException {
      out.writeInt(infoidx);
    }

    @Override
    public int compareTo(RankKey o) {
      return this.infoidx - o.infoidx;
    }

  }

  static class RankVal implements Writable {
    double rank = 0.0;
    long flags = 0L;
    double userReweight = 0.0;
    double titleReweight = 0.0;
    String url = "";

    @Override
    public void readFields(DataInput in) throws IOException {
      // Reads must mirror the order in write exactly: rank, flags, the two reweights, then the
      // URL.
      rank = in.readDouble();
      flags = in.readLong();
      userReweight = in.readDouble();
      titleReweight = in.readDouble();
      url = in.readUTF();
    }

    @Override
    public void write(DataOutput out) throws IOException {
      out.writeDouble(rank);
      out.writeLong(flags);
      out.writeDouble(userReweight);
      out.writeDouble(titleReweight);
      out.writeUTF(url);
    }
  }

  static class RankPartitioner extends Partitioner<RankKey, RankVal> {
    @Override
    public int getPartition(RankKey key, RankVal value, int numPartitions) {
      // Negative indexes are negated before the remainder so the partition stays in range; 2050
      // and -2050 both go to partition 2 of 1024.
      if (key.infoidx >= 0) {
        return key.infoidx % numPartitions;
      } else {
        return (-key.infoidx) % numPartitions;
      }
    }

  }


  static class RankReducer extends
      Reducer<RankKey, RankVal, Text, Text> {
    @Override
    protected void reduce(RankKey key,
        Iterable<RankVal> values,
        Context context)
    throws IOException, InterruptedException {
      for (RankVal val : values) {
        // Each line holds the index, the rank, the flags in hexadecimal (255 prints as ff), the
        // user reweight, the title reweight and the URL, tab-separated; records sharing an index
        // give several lines.
        context.write(new Text(new StringBuilder().append(key.infoidx).toString()),
            new Text(
                new StringBuilder()
                .append(val.rank)
                .append('\t')
                .append(Long.toHexString(val.flags))
                .append('\t')
                .append(val.userReweight)
                .append('\t')
                .append(val.titleReweight)
                .append('\t')
                .append(val.url)
                .toString()));
      }
    }
  }

  @Override
  public int run(String[] args) throws Exception {
    Job job = new Job(getConf(), "RankFromRecordTextDump");
    job.setJarByClass(this.getClass());
    job.setMapperClass(RankMapper.class);
    job.setPartitionerClass(RankPartitioner.class);
    job.setReducerClass(RankReducer.class);

    // "input" may hold comma-separated paths; "output" names the directory that receives the 1024
    // part files.
    TextInputFormat.addInputPaths(job, getConf().get("input"));
    TextOutputFormat.setOutputPath(job, new Path(getConf().get("output")));
    job.setInputFormatClass(TextInputFormat.class);
    job.setOutputFormatClass(TextOutputFormat.class);

    job.setMapOutputKeyClass(RankKey.class);
    job.setMapOutputValueClass(RankVal.class);

    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);

    job.setNumReduceTasks(1024);

    return job.waitForCompletion(true) ? 0 : 1;
  }

  public static void main(String args[]) throws Exception {
    System.exit(ToolRunner.run(new RankFromRecordTextDump(), args));
  }
}
