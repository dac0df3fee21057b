/*
 * Counts url-table rows per origin and first-fetch day, also counting how many are flagged as
 * normal-index and normal-select. The mapper emits one (day, origin) key with a count of 1 for
 * each row, the combiner and the single reducer add these counts, and the reducer writes one text
 * line per key. The scan-part setting limits the scan to one quarter of the row-key space, so the
 * table is covered in four runs.
 */
package com.evrovan.web.selector.urllib.utils;

import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.web.selector.urllib.selector.mapreduce.ProcessRecord;
import com.evrovan.web.selector.urllib.table.NoTimeoutTableInputFormat;
import com.evrovan.web.selector.urllib.table.TableSnapshotMapReduceUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * 按首次下载日期统计入库的网页数。<br>
 * 分段执行，sogou.scan.part指定了分段号。<br>
 *
 */
public class UrlLibScanToNewIndex extends Configured implements Tool {

  final static String NAME = "UrlLibScanToNewIndex";

  // to sort by fetch_day
  static class ScanKey implements WritableComparable<ScanKey> {
    int fetch_day = 0;
    byte origin = 0;

    @Override
    public void readFields(DataInput in) throws IOException {
      this.fetch_day = in.readInt();
      this.origin = in.readByte();
    }

    @Override
    public void write(DataOutput out) throws IOException {
      out.writeInt(fetch_day);
      out.writeByte(origin);
    }

    /**
     * Sorts by day, then by origin, so the single reducer's output is in day order.
     */
    @Override
    public int compareTo(ScanKey o) {
      int dif = this.fetch_day - o.fetch_day;
      if (dif != 0)
        return dif;
      return this.origin - o.origin;
    }
  }

  /**
   * Rows that fail to parse or have no record are skipped and not counted.
   */
  static class ScanMapper extends TableMapper<ScanKey, ScanVal> {
    @Override
    public void map(ImmutableBytesWritable row, Result values, Context context)
        throws IOException, InterruptedException {
      ProcessRecord procRecord = new ProcessRecord();
      int rc = ProcessRecord.fromHBaseResult(row.copyBytes(), values, procRecord);
      if (rc < 0)
        return;
      if (procRecord.getRecord() == null)
        return;

      ScanKey key = new ScanKey();
      // The first-fetch time divided by 86400 seconds gives a day number: 172800 becomes day 2,
      // and 172799 becomes day 1.
      key.fetch_day = procRecord.getRecord().firstProperty.getFirstFetchTime() / 86400;
      key.origin = procRecord.getRecord().firstProperty.getOrigin();

      ScanVal val = new ScanVal();
      // The flags become 0 or 1, so the sums count flagged rows.
      val.normal_index = procRecord.getRecord().laProperty.isNormIndex() ? 1 : 0;
      val.normal_select = procRecord.getRecord().laProperty.isNormSelect() ? 1 : 0;
      val.total = 1;
      context.write(key, val);
    }
  }

  /**
   * Safe as a combiner: addTo only adds, so partial sums can be added again in any grouping.
   */
  static class ScanCombiner extends Reducer<ScanKey, ScanVal, ScanKey, ScanVal> {
    @Override
    protected void reduce(ScanKey key, Iterable<ScanVal> values, Context context)
        throws IOException, InterruptedException {
      ScanVal finalVal = new ScanVal();
      for (ScanVal val : values) {
        finalVal.addTo(val);
      }
      context.write(key, finalVal);
    }
  }

  static class ScanReducer extends Reducer<ScanKey, ScanVal, Text, Text> {
    @Override
    public void reduce(ScanKey key, Iterable<ScanVal> values, Context context)
        throws IOException, InterruptedException {
      ScanVal finalVal = new ScanVal();
      for (ScanVal val : values) {
        finalVal.addTo(val);
      }
      // Writes "origin-day" as the key, then the index, select and total counts separated by tabs,
      // for example "1-17000" with "5\t3\t9".
      context.write(new Text(key.origin + "-" + key.fetch_day), new Text(
          finalVal.normal_index + "\t" + finalVal.normal_select + "\t" + finalVal.total));
    }
  }

  /**
   * With USE_SNAPSHOT true, input is set up by the snapshot helper; TEST swaps the quarter split
   * for a fixed docid range.
   */
  static boolean USE_SNAPSHOT = true;
  static boolean TEST = false;

  /**
   * Three running counts that addTo sums field by field.
   */
  static class ScanVal implements Writable {
    long normal_index = 0;
    long normal_select = 0;
    long total = 0;

    @Override
    public void readFields(DataInput in) throws IOException {
      normal_index = in.readLong();
      normal_select = in.readLong();
      total = in.readLong();
    }

    @Override
    public void write(DataOutput out) throws IOException {
      out.writeLong(normal_index);
      out.writeLong(normal_select);
      out.writeLong(total);
    }

    public void addTo(ScanVal val) {
      this.normal_index += val.normal_index;
      this.normal_select += val.normal_select;
      this.total += val.total;
    }
  }

  /**
   * Job configuration.
   */
  public static Job createSubmittableJob(Configuration conf, String[] args)
      throws IOException, NoSuchAlgorithmException {
    Job job = new Job(conf, NAME + "_" + "url_lib");
    job.setJarByClass(UrlLibScanToNewIndex.class);

    Scan scan = new Scan();
    int batch = conf.getInt("sogou.scan.batch", -1);
    if (batch > scan.getBatch())
      scan.setBatch(batch);
    else
      scan.setBatch(1000);

    int caching = conf.getInt("sogou.scan.caching", -1);
    if (caching > scan.getCaching())
      scan.setCaching(caching);
    else
      scan.setCaching(1000);
    // Required setting for the text output directory.
    Path outputDir = new Path(conf.get("sogou.output.dir", null));

    if (!TEST) {
      // Quarters by first row byte: 0 is below 0x40, 1 is 0x40 to 0x3F, 2 is 0x80 to 0xBF and 3 is
      // from 0xC0 to the end; any other value adds no bounds, so the whole table is scanned.
      String scan_part = conf.get("sogou.scan.part", null);

      if (scan_part.equals("0")) {
        byte[] end = new byte[1];
        end[0] = (byte) 0x40;
        scan.setStopRow(end);
      } else if (scan_part.equals("1")) {
        byte[] begin = new byte[1];
        begin[0] = (byte) 0x40;
        byte[] end = new byte[1];
        end[0] = (byte) 0x80;
        scan.setStartRow(begin);
        scan.setStopRow(end);
      } else if (scan_part.equals("2")) {
        byte[] begin = new byte[1];
        begin[0] = (byte) 0x80;
        byte[] end = new byte[1];
        end[0] = (byte) 0xc0;
        scan.setStartRow(begin);
        scan.setStopRow(end);
      } else if (scan_part.equals("3")) {
        byte[] begin = new byte[1];
        begin[0] = (byte) 0xc0;
        scan.setStartRow(begin);
      }
    }
    if (TEST) {
      MessageDigest md = MessageDigest.getInstance("MD5");
      byte[] docid_begin = DocId256.url2docId("http://news.sohu.com/", md);
      // Keeps the first 16 bytes of the docid, and the zero-filled and 0xff-filled tails bound
      // every row sharing that prefix.
      for (int i = Bytes.SIZEOF_LONG * 2; i < docid_begin.length; i++)
        docid_begin[i] = (byte) 0x0;
      byte[] docid_end = docid_begin.clone();
      for (int i = Bytes.SIZEOF_LONG * 2; i < docid_end.length; i++)
        docid_end[i] = (byte) 0xff;
      scan.setStartRow(docid_begin);
      scan.setStopRow(docid_end);
    }
    if (USE_SNAPSHOT) {
      // Reads table "url_lib"; the other branch uses a live-table scan with
      // NoTimeoutTableInputFormat.
      TableSnapshotMapReduceUtil.initTableSnapshotMapperJob("url_lib", scan,
          ScanMapper.class, ScanKey.class, ScanVal.class, job);
    } else {
      TableMapReduceUtil.initTableMapperJob("url_lib", scan, ScanMapper.class,
          ScanKey.class, ScanVal.class, job);
      job.setInputFormatClass(NoTimeoutTableInputFormat.class);
    }
    job.setCombinerClass(ScanCombiner.class);
    job.setReducerClass(ScanReducer.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);

    job.setOutputFormatClass(TextOutputFormat.class);
    TextOutputFormat.setOutputPath(job, outputDir);
    // One reducer, so all counts end up in a single sorted output file.
    job.setNumReduceTasks(1);
    return job;
  }

  @Override
  public int run(String[] args) throws Exception {
    Job job = createSubmittableJob(getConf(), args);
    return job.waitForCompletion(true) ? 0 : 1;
  }

  public static void main(String[] args) throws Exception {
    Configuration conf = HBaseConfiguration.create();
    UrlLibScanToNewIndex rc = new UrlLibScanToNewIndex();
    System.exit(ToolRunner.run(conf, rc, args));
  }
}
