/*
 * Builds per-cycle duplicate-detection bit vectors from an HBase url table in one MapReduce job.
 * Each mapper hands its rows to four DupRunner threads, and each thread turns a url into a cycle
 * number and DUP_COUNT hash positions. The threads put these as DupEntry objects on a queue the
 * mapper shares with them, and the mapper drains that queue into the job output. Reducers receive
 * every position for one (cycle, dup_pos) key, set those bits in a 2^DUP_ORDER-bit vector and
 * write it to a file named after the key.
 */
package com.evrovan.web.selector.urllib.utils;

import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.web.selector.urllib.DupDetor;
import com.evrovan.web.selector.urllib.MD5;
import com.evrovan.web.selector.urllib.URLUtils;
import com.evrovan.web.selector.urllib.UrlCycle;
import com.evrovan.web.selector.urllib.UrlLibrary;
import com.evrovan.web.selector.urllib.selector.mapreduce.ProcessRecord;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsUrlStreamHandlerFactory;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Scans the url table and writes one dup-detector bit vector per url cycle
 * and hash position.
 */
public class UrlLibScanToDupDetorV3 extends Configured implements Tool {

  /**
   * Prefixes the job name and names the counter group for bad lines.
   */
  final static String NAME = "UrlLibScanToDupDetorV3";

  /**
   * Map output key: one reduce group, and so one output bit vector, per url cycle and hash index.
   */
  static class DupKey implements WritableComparable<DupKey> {
    short cycle = -1;
    short dup_pos = -1;

    @Override
    public void write(DataOutput out) throws IOException {
      out.writeShort(cycle);
      out.writeShort(dup_pos);
    }

    @Override
    public void readFields(DataInput in) throws IOException {
      cycle = in.readShort();
      dup_pos = in.readShort();
    }

    /**
     * Orders by cycle, then by dup_pos; both are shorts, so the int subtraction cannot overflow.
     */
    @Override
    public int compareTo(DupKey o) {
      int c = cycle - o.cycle;
      if (c != 0)
        return c;
      return dup_pos - o.dup_pos;
    }

    // used by the partitioner, so equal keys must reach the same reducer
    @Override
    public int hashCode() {
      // For example, cycle 2 and dup_pos 7 give 2*31+7 = 69.
      return cycle * 31 + dup_pos;
    }
  }

  /**
   * Feeds records to the runner threads and writes their entries as map output; setup, map and
   * cleanup must run in that order so the threads exist before use and finish before the final
   * drain.
   */
  static class DupMapper extends TableMapper<DupKey, IntWritable> {
    private boolean hasError = false;

    static final String CYCLE_BIGSITE = "com.evrovan.web.selector.cycle.bigsite";

    /**
     * Runners in rotation order; the head is the first one tried for the next record.
     */
    Queue<DupRunner> runnerQueue = new LinkedList<DupRunner>();
    /**
     * Unbounded queue shared by all runners; only this mapper drains it.
     */
    BlockingQueue<DupEntry> entryQueue = new LinkedBlockingQueue<DupEntry>();

    @SuppressWarnings("unused")
    BitSet bs = new BitSet();
    long progress = 0;

    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
      super.setup(context);

      // The factory can be set once per JVM, and a second call throws an Error.
      try {
        java.net.URL.setURLStreamHandlerFactory(new FsUrlStreamHandlerFactory());
      } catch (Error alreadySet) {
        // set by an earlier task in this JVM: it serves this one too
      }
      String bigsite_file = context.getConfiguration().get(CYCLE_BIGSITE, "");
      // Each of the four runners opens its own stream and builds its own UrlCycle, so no UrlCycle
      // is shared between threads.
      for (int i = 0; i < 4; i++) {
        DupRunner runner = new DupRunner();
        runner.entryQueue = entryQueue;
        InputStream in = new java.net.URL(bigsite_file).openStream();
        runner.urlCycle = UrlCycle.buildFromInputStream(in);
        IOUtils.closeStream(in);
        runner.start();
        runnerQueue.offer(runner);
      }
      System.out.println(UrlLibrary.getCurTS() + " Fin DupMapper.setup");

    }

    @Override
    public void map(ImmutableBytesWritable row, Result values, Context context)
        throws IOException {
      try {
        ProcessRecord procRecord = new ProcessRecord();
        ProcessRecord.fromHBaseResult(row.copyBytes(), values, procRecord);
        if (procRecord.getRecord() == null || procRecord.getRecord().url == null)
          return;

        boolean offered = false;
        // offer does not block: it returns false when the head runner's 4096-slot queue is full.
        offered = runnerQueue.peek().recordQueue.offer(procRecord);

        // rotate through the runners until one accepts the record
        while (!offered) {
          // Moves the head to the tail; if all runners are full this loop spins without pausing
          // until one takes a record.
          DupRunner runner = runnerQueue.poll();
          runnerQueue.offer(runner);
          offered = runnerQueue.peek().recordQueue.offer(procRecord);
        }

        progress++;
        if (progress % 100000 == 0) {
          System.out
              .println(UrlLibrary.getCurTS() + " MAPPER PROGRESS: " + progress);
        }

        // Draining after each record keeps the unbounded entry queue from growing across the whole
        // split.
        dumpEntryList(context);

      } catch (Exception e) {
        if (!hasError) {
          hasError = true;
          e.printStackTrace();
        }
        context.getCounter(NAME, "badline").increment(1);
      }
      return;
    }

    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException {
      super.cleanup(context);
      System.out.println("Enter DupMapper.cleanup");
      // push an empty record to each runner to tell it to stop
      for (int i = 0; i < runnerQueue.size(); i++) {
        DupRunner runner = runnerQueue.peek();
        ProcessRecord empty = new ProcessRecord();
        try {
          // put blocks until there is room, so a runner with a full queue still receives its stop
          // marker.
          runner.recordQueue.put(empty);
        } catch (InterruptedException e) {
          continue;
        }
        runnerQueue.poll();
        runnerQueue.offer(runner);
      }
      System.out.println("Fin pushing emtry to Runners");

      // Joining only after every stop marker is queued; a runner blocked in take would otherwise
      // never end.
      while (runnerQueue.peek() != null) {
        DupRunner runner = runnerQueue.poll();
        try {
          runner.join();
        } catch (InterruptedException e) {
        }
      }
      System.out.println("Fin joining Runners");

      // Picks up entries the runners produced after the last map call.
      dumpEntryList(context);
    }

    void dumpEntryList(Context context) throws IOException, InterruptedException {
      // Only the entries present at this moment are drained; ones added later wait for the next
      // call.
      int size = entryQueue.size();
      byte[] b_long = new byte[Long.BYTES];
      if (size > 0) {
        ArrayList<DupEntry> entryList = new ArrayList<DupEntry>(size);
        entryQueue.drainTo(entryList);

        IntWritable iw = new IntWritable();
        for (DupEntry entry : entryList) {
          // Packs the long into the buffer and reads an int from offset 0, the form the reducer
          // unpacks with fromInt and toLong.
          UrlLibrary.fromLong(b_long, 0, entry.val);
          iw.set(UrlLibrary.toInt(b_long, 0));
          context.write(entry.key, iw);
        }
      }
    }
  }

  /**
   * Receives every position for one (cycle, dup_pos) and writes them as a raw bit vector to a side
   * file; nothing goes through context.write, so the text output stays empty.
   */
  static class DupReduce extends Reducer<DupKey, IntWritable, Text, Text> {
    @Override
    protected void reduce(DupKey key, Iterable<IntWritable> values, Context context)
        throws IOException, InterruptedException {
      FileSystem fs = FileSystem.get(context.getConfiguration());
      // A relative path, so it resolves against the file system's working directory; an existing
      // file is deleted first, so a rerun overwrites it.
      Path outPath = new Path("dup-" + key.cycle + "-" + key.dup_pos);
      if (fs.exists(outPath))
        fs.delete(outPath, true);
      FSDataOutputStream outStream = fs.create(outPath);

      byte[] b_long = new byte[Long.BYTES];
      // With DUP_ORDER 32 this is 1<<29 bytes, 512 MiB, which holds 2^32 bits, one per possible
      // position.
      byte[] dupvec = new byte[1 << (DUP_ORDER - 3)];

      for (IntWritable iw : values) {
        UrlLibrary.fromInt(b_long, 0, iw.get());
        long l = UrlLibrary.toLong(b_long, 0);
        DupDetor.SetBit(dupvec, l);
      }
      outStream.write(dupvec, 0, dupvec.length);
      outStream.close();
    }
  }

  /**
   * DUP_ORDER sets the bit-vector size, DUP_COUNT the positions taken per url, and CYCLE_NUM (64)
   * is passed to UrlCycle.getUrlCycle.
   */
  static int DUP_ORDER = 32;
  static int DUP_COUNT = 24;
  static int CYCLE_NUM = (1 << 6);

  /**
   * One map output pair: a key and the hash position for it.
   */
  static class DupEntry {
    DupKey key = null;
    Long val = 0l;
  }

  static class DupRunner extends Thread {
    /**
     * The 4096 bound is what makes the mapper rotate to another runner when this one falls behind.
     */
    BlockingQueue<ProcessRecord> recordQueue = new ArrayBlockingQueue<ProcessRecord>(4096);
    BlockingQueue<DupEntry> entryQueue = null;
    UrlCycle urlCycle = null;
    long progress = 0;

    @Override
    public void run() {
      System.out.println("DupRunner-" + this.getId() + " started");
      while (true) {
        ProcessRecord record = null;
        try {
          // take blocks until a record arrives; an interrupt just retries the wait.
          record = recordQueue.take();
        } catch (InterruptedException e1) {
          continue;
        }
        // an empty record marks the end
        if (record == null || record.getRecord() == null) {
          System.out.println("DupRunner-" + this.getId() + " ended");
          return;
        }

        String url = record.getRecord().url;
        if (url == null)
          continue;
        String host = URLUtils.getDomainWithoutPort(url);
        // Computed from the url's host without port and the full url, with CYCLE_NUM passed to
        // UrlCycle.
        short cycle = (short) urlCycle.getUrlCycle(host, url, CYCLE_NUM);

        // Hash positions for the url's bytes, at most 2^DUP_ORDER; the loop below reads the first
        // DUP_COUNT of them.
        List<Long> list = DupDetor.Get(new MD5(), Bytes.toBytes(url), DUP_ORDER,
            DUP_COUNT);
        // Each url yields 24 entries with the same cycle and dup_pos 0 to 23, so key (c, i)
        // collects the i-th position of every url in cycle c.
        for (short i = 0; i < DUP_COUNT; i++) {
          DupKey key = new DupKey();
          key.cycle = cycle;
          key.dup_pos = i;
          DupEntry entry = new DupEntry();
          entry.key = key;
          entry.val = list.get(i);

          try {
            entryQueue.put(entry);
          } catch (InterruptedException e) {
          }
        }

        progress++;
        if (progress % 100000 == 0) {
          System.out.println(UrlLibrary.getCurTS() + " DupRunner-" + this.getId()
              + " PROGRESS: " + progress);
        }

      }
    }
  }

  /**
   * Job configuration.
   */
  public static Job createSubmittableJob(Configuration conf, String[] args)
      throws IOException, NoSuchAlgorithmException {
    // args[0] is the table name, and any further args are column specs.
    String tableName = args[0];
    Job job = new Job(conf, NAME + "_" + tableName);
    job.setJarByClass(UrlLibScanToDupDetorV3.class);
    StringBuilder sb = new StringBuilder();
    int columnoffset = 1;
    // Joins args[1..] with single spaces; the split below undoes this.
    for (int i = 1; i < args.length; i++) {
      if (i > columnoffset)
        sb.append(" ");
      sb.append(args[i]);
    }

    Scan scan = new Scan();

    // A configured batch is used only if it exceeds the Scan's current value; otherwise 10000 is
    // used.
    int batch = conf.getInt("sogou.scan.batch", -1);
    if (batch > scan.getBatch())
      scan.setBatch(batch);
    else
      scan.setBatch(10000);
    int caching = conf.getInt("sogou.scan.caching", -1);
    if (caching > scan.getCaching())
      scan.setCaching(caching);
    else
      scan.setCaching(10000);
    // Required setting; it is used only as the text output directory.
    Path outputDir = new Path(conf.get("sogou.output.dir", null));

    if (sb.length() > 0) {
      // A spec without a colon adds a whole family, and "f:url" adds column url of family f; only
      // the first two colon fields are read.
      for (String columnName : sb.toString().split(" ")) {
        String[] fields = columnName.split(":");
        if (fields.length == 1) {
          scan.addFamily(Bytes.toBytes(fields[0]));
        } else {
          scan.addColumn(Bytes.toBytes(fields[0]), Bytes.toBytes(fields[1]));
        }
      }
    }

    MessageDigest md = MessageDigest.getInstance("MD5");
    byte[] docid_begin = DocId256.url2docId("http://sohu.com/", md);
    for (int i = Bytes.SIZEOF_LONG; i < docid_begin.length; i++)
      docid_begin[i] = (byte) 0x0;
    byte[] docid_end = docid_begin.clone();
    for (int i = Bytes.SIZEOF_LONG; i < docid_end.length; i++)
      docid_end[i] = (byte) 0xff;

    // The part number picks a slice of row keys by the high four bits of the first byte, and a
    // missing value stops job setup.
    String scan_part = conf.get("sogou.scan.part", null);
    if (scan_part != null) {
      int i = Integer.parseInt(scan_part);

      byte[] begin = new byte[1];
      // For example, part 3 scans from 0x30 up to, but not including, 0x40, and part 15 starts at
      // 0xF0 with no stop row, so it runs to the table end.
      begin[0] = (byte) (i << 4);
      scan.setStartRow(begin);
      if (i < 15) {
        byte[] end = new byte[1];
        end[0] = (byte) ((i + 1) << 4);
        scan.setStopRow(end);
      } else if (i == 15) {

      } else {
        throw new IOException("Illegal sogou.scan.part");
      }
    } else {
      throw new IOException("Must specify sogou.scan.part");
    }
    if (USE_SNAPSHOT) {
      TableMapReduceUtil.initTableMapperJob(tableName, scan, DupMapper.class,
          ImmutableBytesWritable.class, KeyValue.class, job);
    } else {
      TableMapReduceUtil.initTableMapperJob(tableName, scan, DupMapper.class,
          ImmutableBytesWritable.class, KeyValue.class, job);
    }
    job.setReducerClass(DupReduce.class);
    job.setMapOutputKeyClass(DupKey.class);
    job.setMapOutputValueClass(IntWritable.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);

    job.setOutputFormatClass(TextOutputFormat.class);
    TextOutputFormat.setOutputPath(job, outputDir);
    // A fixed 256 reducers spread the up to 64*24 = 1536 keys.
    job.setNumReduceTasks(256);
    return job;
  }

  @Override
  public int run(String[] args) throws Exception {
    Job job = createSubmittableJob(getConf(), args);
    return job.waitForCompletion(true) ? 0 : 1;
  }

  static final boolean USE_SNAPSHOT = false;

  public static void main(String[] args) throws Exception {
    // Logs in with a Kerberos keytab before the configuration and job are built.
    UserGroupInformation.loginUserFromKeytab("selector", "/search/selector.keytab");
    Configuration conf = HBaseConfiguration.create();
    UrlLibScanToDupDetorV3 rc = new UrlLibScanToDupDetorV3();
    System.exit(ToolRunner.run(conf, rc, args));
  }
}
