/*
 * Runs a MapReduce job that joins two tab-separated text inputs on a document id and turns each
 * joined record into HBase cells for the `url_lib` table. The mapper looks at the path of its
 * split to decide which input it is reading. It parses each line into a partial `PA` record keyed
 * by the docid bytes. The reducer merges all partial records for one docid into a `PaProperty`
 * blob and an optional URL cell, both stamped with the configured timestamp. The static flags
 * `use_put`, `use_bulk` and `use_bulk_test` steer both the job setup in `run` and what the reducer
 * does with each merged row.
 */
package com.evrovan.web.selector.urllib.utils.bulkload;

import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.UrlLibrary;
import com.evrovan.web.selector.urllib.property.PaProperty;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.io.hfile.BlockCache;
import org.apache.hadoop.hbase.io.hfile.CacheConfig;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

@Deprecated
public class PA_to_HBase_Bulk extends Configured implements Tool {

  public static final String INPUT_URL_TITLE = "com.evrovan.web.selector.from_pa.url_title";
  public static final String INPUT_DOCID_PC = "com.evrovan.web.selector.from_pa.docid_pc";
  public static final String OUTPUT_BULK = "com.evrovan.web.selector.from_pa.output_bulk";
  public static final String TIMESTAMP = "com.evrovan.web.selector.from_pa.timestamp";

  public static class Map extends
      Mapper<LongWritable, Text, ImmutableBytesWritable, PA> {
    private enum INPUT_TYPE {
      URL_TITLE, DOCID_PC, UNKNOWN
    }

    /**
     * Set once per task in `setup`. While it is `UNKNOWN`, every map call leaves `ret` at -1, so
     * the line is only counted as invalid.
     */
    private INPUT_TYPE input_type = INPUT_TYPE.UNKNOWN;
    private MessageDigest md = null;

    @Override
    protected void setup(Context context) throws IOException,
        InterruptedException {
      super.setup(context);
      try {
        // If MD5 is unavailable, only a stack trace is printed and `md` stays null for
        // `url2docId`.
        md = MessageDigest.getInstance("MD5");
      } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
      }
      FileSplit fileSplit = (FileSplit) context.getInputSplit();
      String fileloc = fileSplit.getPath().toString();
      System.out.println(fileloc);
      // Matching is by substring containment, and the url/title path is tested first. A split path
      // that contains both configured strings is therefore read as url/title.
      if (fileloc.contains(context.getConfiguration().get(INPUT_URL_TITLE,
          "__NOT_EXIST__"))) {
        input_type = INPUT_TYPE.URL_TITLE;
      } else if (fileloc.contains(context.getConfiguration().get(INPUT_DOCID_PC,
          "__NOT_EXIST__"))) {
        input_type = INPUT_TYPE.DOCID_PC;
      } else {
        input_type = INPUT_TYPE.UNKNOWN;
      }
    }

    /**
     * A new holder is made for each line, so `PA` fields that the chosen handler does not fill
     * stay null or 0.
     */
    private static class HandleResult {
      byte[] docid = null;
      PA pa = new PA();
    }

    /**
     * Needs at least two tab-separated tokens, url and then title, and ignores any further
     * columns; with fewer it returns -1. `StringTokenizer` merges consecutive tabs, so an empty
     * column shifts the next one into its place.
     */
    int handleUrlTitle(Text value, HandleResult handleResult) {
      String value_s = value.toString();
      try {
        StringTokenizer st = new StringTokenizer(value_s, "\t");
        String url = st.nextToken();
        String title = st.nextToken();
        handleResult.pa.title_seg = title;
        handleResult.pa.url = url;
        handleResult.docid = DocId256.url2docId(url, md);
        return 0;
      } catch (NoSuchElementException e) {
        return -1;
      }
    }

    /**
     * Needs docid, pc1 and pc2, with both pc values in hex: "ff" parses to 255. A missing column
     * returns -1 and bad hex returns -2. Hex above 7fffffffffffffff, such as ffffffffffffffff,
     * overflows a signed long, so it also gives -2.
     */
    int handleDocidPc(Text value, HandleResult handleResult) {
      String value_s = value.toString();
      try {
        StringTokenizer st = new StringTokenizer(value_s, "\t");
        String docid = st.nextToken();
        String pc1 = st.nextToken();
        String pc2 = st.nextToken();
        handleResult.docid = DocId256.docidToBytes(docid);
        handleResult.pa.pc1 = Long.parseLong(pc1, 16);
        handleResult.pa.pc2 = Long.parseLong(pc2, 16);
        return 0;
      } catch (NoSuchElementException e) {
        return -1;
      } catch (NumberFormatException e) {
        return -2;
      }
    }

    public void map(LongWritable key, Text value, Context context)
        throws IOException, InterruptedException {
      int ret = -1;
      HandleResult hr = new HandleResult();
      switch (this.input_type) {
      case URL_TITLE:
        ret = handleUrlTitle(value, hr);
        break;
      case DOCID_PC:
        ret = handleDocidPc(value, hr);
        break;
      default:
        break;
      }
      if (ret < 0) {
        // The return code is part of the counter name, so bad hex is counted under
        // "InvalidInputCount:-2".
        context
            .getCounter(PA_to_HBase_Bulk.JobName,
                new StringBuilder("InvalidInputCount:").append(ret).toString())
            .increment(1);
        return;
      }
      // Both inputs are keyed by docid bytes, so the url/title part and the pc part of one
      // document arrive in the same reduce group.
      context.write(new ImmutableBytesWritable(hr.docid), hr.pa);
    }
  }

  public static class Reduce
      extends
      Reducer<ImmutableBytesWritable, PA, ImmutableBytesWritable, KeyValue> {
    Long timestamp = System.currentTimeMillis();
    HTable htable = null;

    @Override
    protected void setup(Context context) throws IOException,
        InterruptedException {
      super.setup(context);
      String ts = context.getConfiguration().get(TIMESTAMP);
      // If `TIMESTAMP` is unset, `parseLong(null)` throws `NumberFormatException` and the task
      // fails.
      timestamp = Long.parseLong(ts);
      // accept only timestamps after a fixed lower bound and at most an hour ahead
      if (timestamp < 1320076800000l
          || timestamp > (System.currentTimeMillis() + 3600 * 1000l)) {
        throw new IOException(new StringBuilder("TIMESTAMP ILLEGAL ").append(
            timestamp).toString());
      }
      if (use_put) {
        htable = new HTable(context.getConfiguration(), "url_lib");
      }
    }

    @Override
    protected void reduce(ImmutableBytesWritable row, Iterable<PA> values,
        Context context) throws IOException, InterruptedException {
      // Later values overwrite earlier ones only when they are non-null or non-zero, and the order
      // of values within a group is not fixed. If one docid has duplicate lines, the one that
      // arrives last wins. A pc of 0 cannot be told apart from a missing pc.
      PA paFinal = new PA();
      for (PA pa : values) {
        if (pa.url != null) {
          paFinal.url = pa.url;
        }
        if (pa.pc1 != 0) {
          paFinal.pc1 = pa.pc1;
        }
        if (pa.pc2 != 0) {
          paFinal.pc2 = pa.pc2;
        }
        if (pa.title_seg != null) {
          paFinal.title_seg = pa.title_seg;
        }
      }
      // Each pc is stored as an 8-byte encoding, and the short sign is always written as zero. The
      // title is null when the docid appeared only in the pc input.
      PaProperty pp = PaProperty.createLastVersion();
      byte[] b_pc1 = new byte[8];
      UrlLibrary.fromLong(b_pc1, 0, paFinal.pc1);
      pp.setPC1(b_pc1, 8);
      byte[] b_pc2 = new byte[8];
      UrlLibrary.fromLong(b_pc2, 0, paFinal.pc2);
      pp.setPC2(b_pc2, 8);
      byte[] b_shortsign = new byte[8];
      UrlLibrary.fromLong(b_shortsign, 0, 0);
      pp.setShortSign(b_shortsign, 8);
      pp.setTitle(paFinal.title_seg);
      byte[] b = pp.toBytes();
      // `copyBytes` gives each cell its own copy of the row key rather than sharing the writable's
      // buffer.
      KeyValue kvpa = new KeyValue(row.copyBytes(), MetaConst.CF_URL_LIB_1,
          MetaConst.QF_URL_LIB_1_PA_PROPERTY, timestamp, b);
      KeyValue kvurl = null;
      // A URL cell exists only if the url/title input supplied this docid. A docid found only in
      // the pc input gets just the property cell.
      if (paFinal.url != null) {
        kvurl = new KeyValue(row.copyBytes(), MetaConst.CF_URL_LIB_1,
            MetaConst.QF_URL_LIB_1_URL, timestamp, Bytes.toBytes(paFinal.url));
      }

      if (use_put) {
        Put put = new Put(row.copyBytes());
        put.add(kvpa);
        if (kvurl != null) {
          put.add(kvurl);
        }
        htable.put(put);
      }

      if (use_bulk || use_bulk_test) {
        context.write(row, kvpa);
        if (kvurl != null)
          context.write(row, kvurl);
      }
    }

    @Override
    public void cleanup(Context context) {
      // Shuts down the block cache that `CacheConfig` returns for this configuration, if there is
      // one.
      BlockCache bc = new CacheConfig(context
          .getConfiguration()).getBlockCache();
      if (bc != null) {
        bc.shutdown();
      }
    }
  }

  /**
   * With these defaults the job writes cells for HFile bulk output and makes no direct puts.
   */
  static boolean use_put = false;
  static boolean use_bulk = true;
  static boolean use_bulk_test = false;
  static String JobName = PA_to_HBase_Bulk.class.getSimpleName();

  public static void main(String[] args) throws Exception {
    System.exit(ToolRunner.run(HBaseConfiguration.create(), new PA_to_HBase_Bulk(), args));
  }

  public int run(String[] args) throws Exception {

    Job job = new Job(getConf(), JobName);
    job.setJarByClass(PA_to_HBase_Bulk.class);

    String input_path_urltitle = getConf().get(INPUT_URL_TITLE);
    String input_path_docidpc = getConf().get(INPUT_DOCID_PC);
    String output_path = getConf().get(OUTPUT_BULK);

    FileInputFormat.addInputPath(job, new Path(input_path_urltitle));
    FileInputFormat.addInputPath(job, new Path(input_path_docidpc));
    FileOutputFormat.setOutputPath(job, new Path(output_path));

    String ts = getConf().get(TIMESTAMP);
    long timestamp = Long.parseLong(ts);
    // Repeats the reducer's timestamp check so that a bad value fails before the job is submitted;
    // each reducer checks again against its own clock.
    if (timestamp < 1320076800000l
        || timestamp > (System.currentTimeMillis() + 3600 * 1000l)) {
      throw new Exception(new StringBuilder("TIMESTAMP ILLEGAL ").append(
          timestamp).toString());
    }

    job.setMapOutputKeyClass(ImmutableBytesWritable.class);
    job.setMapOutputValueClass(PA.class);

    job.setOutputKeyClass(ImmutableBytesWritable.class);
    job.setOutputValueClass(KeyValue.class);

    // `TextOutputFormat` applies only when neither bulk flag is set; both bulk branches below
    // replace it.
    job.setOutputFormatClass(TextOutputFormat.class);

    job.setMapperClass(Map.class);
    job.setReducerClass(Reduce.class);

    job.setInputFormatClass(TextInputFormat.class);

    if (use_bulk) {
      HTable table = new HTable(getConf(), "url_lib");
      // `configureIncrementalLoad` reads the table's regions and sets HFile output and
      // partitioning to match them.
      HFileOutputFormat.configureIncrementalLoad(job, table);
    } else if (use_bulk_test) {
      job.setOutputKeyClass(ImmutableBytesWritable.class);
      job.setOutputValueClass(KeyValue.class);
      job.setOutputFormatClass(HFileOutputFormat.class);
      // A single reducer writes all HFiles in one sorted stream.
      job.setNumReduceTasks(1);
    } else {
      // With both bulk flags off, the reducer writes nothing to the context, so the 16 reducers
      // only spread the direct puts when `use_put` is on.
      job.setNumReduceTasks(16);
    }

    return job.waitForCompletion(true) ? 0 : 1;
  }

  /**
   * `write` and `readFields` must stay in step: a presence flag and UTF string for url, two longs,
   * then a presence flag and UTF string for the title. `writeUTF` throws if a string encodes to
   * more than 65535 bytes.
   */
  static class PA implements Writable {
    String url = null;
    long pc1 = 0;
    long pc2 = 0;
    String title_seg = null;

    public void write(DataOutput out) throws IOException {
      out.writeBoolean(url != null);
      if (url != null) {
        out.writeUTF(url);
      }
      out.writeLong(pc1);
      out.writeLong(pc2);
      out.writeBoolean(title_seg != null);
      if (title_seg != null) {
        out.writeUTF(title_seg);
      }
    }

    public void readFields(DataInput in) throws IOException {
      boolean has = in.readBoolean();
      url = has ? in.readUTF() : null;
      pc1 = in.readLong();
      pc2 = in.readLong();
      has = in.readBoolean();
      title_seg = has ? in.readUTF() : null;
    }
  }
}
