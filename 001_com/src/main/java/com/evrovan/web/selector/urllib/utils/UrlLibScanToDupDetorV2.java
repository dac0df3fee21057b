/*
 * Scans an HBase table in a MapReduce job and builds, for each URL cycle, DUP_COUNT bit vectors
 * marking the MD5-based values of every URL seen. Each mapper hands records to four DupRunner
 * threads. A runner computes the record's cycle and its DUP_COUNT values, and the mapper thread
 * drains the results into the job output keyed by cycle. DupPartitioner routes each cycle to a
 * reducer, which ORs all values of that cycle into DUP_COUNT vectors and writes each to its own
 * file. createSubmittableJob limits the scan to one quarter of the row-key space, chosen by
 * sogou.scan.part.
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
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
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
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

@SuppressWarnings("unused")
public class UrlLibScanToDupDetorV2 extends Configured implements Tool {

  static final String NAME = "UrlLibScanToDupDetor";

  static class DupMapper extends
      TableMapper<IntWritable, DupValue> {

    /**
     * Set after the first failed record so only that stack trace is printed; every failure still
     * bumps the badline counter.
     */
    private boolean hasError = false;

    static final String CYCLE_BIGSITE = "com.evrovan.web.selector.cycle.bigsite";
    /**
     * Runners are rotated through this queue: the head is the next one offered a record.
     */
    Queue<DupRunner> runnerQueue = new LinkedList<DupRunner>();
    /**
     * Shared by all runners as their output; only the mapper thread drains it, so context.write is
     * never called from a runner thread.
     */
    BlockingQueue<DupEntry> entryQueue = new LinkedBlockingQueue<DupEntry>();

    @Override
    protected void setup(Context context) throws IOException,
        InterruptedException {
      super.setup(context);
      try {
        // The URL stream handler factory can be set only once per JVM, and a second call throws an
        // Error. This lets the bigsite file be opened as a URL through Hadoop's file systems.
        URL.setURLStreamHandlerFactory(new FsUrlStreamHandlerFactory());
      } catch (Error alreadySet) {
        // set by an earlier task in this JVM: it serves this one too
      }

      String bigsite_file = context.getConfiguration().get(CYCLE_BIGSITE, "");
      for (int i = 0; i < THREAD_COUNT; i++) {
        DupRunner runner = new DupRunner();
        runner.entryQueue = entryQueue;
        // The file is reopened for each runner, so each runner builds its own UrlCycle and none is
        // shared between threads.
        InputStream in = (new URL(bigsite_file)).openStream();
        runner.urlCycle = UrlCycle.buildFromInputStream(in);
        IOUtils.closeStream(in);
        runner.start();
        runnerQueue.offer(runner);
      }

      System.out.println(UrlLibrary.getCurTS() + " Fin DupMapper.setup");
    }

    long progress = 0;
    static int THREAD_COUNT = 4;

    @Override
    public void map(ImmutableBytesWritable row, Result values, Context context)
        throws IOException {
      try {
        ProcessRecord procRecord = new ProcessRecord();
        ProcessRecord.fromHBaseResult(row.copyBytes(), values, procRecord);

        if (procRecord.getRecord() == null
            || procRecord.getRecord().url == null) {
          return;
        }

        // rotate through the runners until one accepts the record
        boolean offered = runnerQueue.peek().recordQueue.offer(procRecord);
        while (offered == false) {
          DupRunner runner = runnerQueue.poll();
          runnerQueue.offer(runner);
          offered = runnerQueue.peek().recordQueue.offer(procRecord);
        }

        progress++;
        if (progress % 100000 == 0) {
          System.out.println(UrlLibrary.getCurTS() + " MAPPER PROGRESS: "
              + progress);
        }

        // Drained after every record so finished entries reach the output while the map runs
        // instead of piling up until cleanup.
        dumpEntryList(context);
      } catch (Exception e) {
        if (hasError == false) {
          hasError = true;
          e.printStackTrace();
        }
        context.getCounter(NAME, "badline").increment(1);
      }
    }

    @Override
    protected void cleanup(Context context) throws IOException,
        InterruptedException {
      super.cleanup(context);
      System.out.println("Enter DupMapper.cleanup");

      // Each pass puts one stop record into the head runner and moves it to the tail, so with four
      // runners each gets exactly one stop record if no put is interrupted.
      for (int i = 0; i < runnerQueue.size(); i++) {
        DupRunner runner = runnerQueue.peek();
        // a record without content tells the runner to stop
        ProcessRecord empty = new ProcessRecord();
        try {
          runner.recordQueue.put(empty);
        } catch (InterruptedException ie) {
          continue;
        }
        runnerQueue.poll();
        runnerQueue.offer(runner);
      }

      System.out.println("Fin pushing emtry to Runners");

      // Joining every runner ensures no entry is still being produced before the final drain.
      while (runnerQueue.peek() != null) {
        DupRunner runner = runnerQueue.poll();
        try {
          runner.join();
        } catch (InterruptedException e) {
        }
      }

      System.out.println("Fin joining Runners");

      // Catches the entries the runners produced after the last map call.
      dumpEntryList(context);
    }

    void dumpEntryList(Context context) throws IOException,
        InterruptedException {
      int size = entryQueue.size();
      if (size > 0) {
        ArrayList<DupEntry> entryList = new ArrayList<DupEntry>(size);
        entryQueue.drainTo(entryList);
        for (DupEntry entry : entryList) {
          context.write(new IntWritable(entry.cycle), entry.val);
        }
      }
    }

  }

  static class DupPartitioner extends
      Partitioner<IntWritable, DupValue> {

    @Override
    public int getPartition(IntWritable key, DupValue value, int numPartitions) {
      // With 32 reducers, cycle 37 gives 37 % 256 = 37 and then 37 % 32 = 5, so partition 5
      // receives all values of that cycle.
      return key.get() % CYCLE_NUM % numPartitions;
    }

  }

  static class DupValue implements Writable {
    List<Long> val = new ArrayList<Long>(DUP_COUNT);

    @Override
    public void write(DataOutput out) throws IOException {
      // Each long is written into this 8-byte buffer and the int read back from it is what goes on
      // the wire, so every value costs four bytes.
      byte[] b_long = new byte[Bytes.SIZEOF_LONG];
      for (Long l : val) {
        UrlLibrary.fromLong(b_long, 0, l);
        int i = UrlLibrary.toInt(b_long, 0);
        out.writeInt(i);
      }
    }

    @Override
    public void readFields(DataInput in) throws IOException {
      val.clear();
      byte[] b_long = new byte[Bytes.SIZEOF_LONG];
      // Reads exactly DUP_COUNT ints, so a written DupValue must hold exactly DUP_COUNT values or
      // the stream falls out of step.
      for (int idx = 0; idx < DUP_COUNT; idx++) {
        int i = in.readInt();
        UrlLibrary.fromInt(b_long, 0, i);
        long l = UrlLibrary.toLong(b_long, 0);
        val.add(l);
      }
    }

  }

  static class DupEntry {
    /**
     * -1 until a runner fills in the computed cycle.
     */
    int cycle = -1;
    DupValue val = new DupValue();
  }

  static class DupRunner extends Thread {
    /**
     * Bounded so the mapper's non-blocking offer can fail and move on to another runner.
     */
    BlockingQueue<ProcessRecord> recordQueue = new ArrayBlockingQueue<ProcessRecord>(
        4096);
    BlockingQueue<DupEntry> entryQueue = null;
    UrlCycle urlCycle = null;
    long progress = 0;

    @Override
    public void run() {
      System.out.println("DupRunner-" + getId() + " started");
      while (true) {
        ProcessRecord record = null;
        try {
          // take blocks until the mapper supplies a record; an interrupt just retries.
          record = recordQueue.take();
        } catch (InterruptedException ie) {
          continue;
        }

        // a record without content marks the end of input
        if (record == null || record.getRecord() == null) {
          System.out.println("DupRunner-" + getId() + " ended");
          return;
        }

        String url = record.getRecord().url;
        if (url == null) {
          continue;
        }

        String host = URLUtils.getDomainWithoutPort(url);
        // Cycle is chosen by host and URL among CYCLE_NUM cycles and becomes the map output key.
        short cycle = (short) urlCycle.getUrlCycle(host, url, CYCLE_NUM);
        // Yields the DUP_COUNT values for this URL; value i is later set in bit vector i by the
        // reducer.
        List<Long> list = DupDetor.Get(new MD5(), Bytes.toBytes(url),
            DUP_ORDER, DUP_COUNT);

        DupEntry entry = new DupEntry();
        entry.cycle = cycle;
        entry.val.val.addAll(list);
        try {
          entryQueue.put(entry);
        } catch (InterruptedException e) {
        }

        progress++;
        if (progress % 100000 == 0) {
          System.out.println(UrlLibrary.getCurTS() + " DupRunner-" + getId()
              + " PROGRESS: " + progress);
        }
      }
    }
  }

  /**
   * A vector has 2^DUP_ORDER bits, and DUP_COUNT values and vectors are kept per URL.
   */
  static int DUP_ORDER = 32;
  static int DUP_COUNT = 24;

  static int CYCLE_NUM = 256;

  static class DupReduce extends
      Reducer<IntWritable, DupValue, Text, Text> {

    @Override
    protected void reduce(IntWritable key, Iterable<DupValue> values,
        Context context) throws IOException, InterruptedException {
      FileSystem fs = FileSystem.get(context.getConfiguration());

      List<FSDataOutputStream> outputList = new ArrayList<FSDataOutputStream>(
          DUP_COUNT);
      // Files go straight to this directory rather than through the context, so the reducer emits
      // no Text records.
      String outputDir = context.getConfiguration().get("sogou.output.dir",
          null);
      if (!outputDir.endsWith("/")) {
        outputDir = outputDir + "/";
      }

      for (int i = 0; i < DUP_COUNT; i++) {
        Path outPath = new Path(outputDir + "dup-" + key + "-" + i);
        // An existing file for this cycle and index is deleted first, so a rerun replaces dup-37-0
        // through dup-37-23 instead of failing on create.
        if (fs.exists(outPath)) {
          fs.delete(outPath, true);
        }
        FSDataOutputStream outStream = fs.create(outPath);
        outputList.add(outStream);
      }

      System.out.println(UrlLibrary.getCurTS() + " Fin creating OutputStream");

      List<byte[]> dupVecList = new ArrayList<byte[]>(DUP_COUNT);
      for (int i = 0; i < DUP_COUNT; i++) {
        // 1 << (32 - 3) = 536,870,912 bytes, one bit per possible 32-bit value, so the 24 vectors
        // take 12 GiB in one reduce call.
        dupVecList.add(new byte[1 << (DUP_ORDER - 3)]);
        System.out.println(UrlLibrary.getCurTS() + " Fin allocating DupVec-"
            + i);
        Thread.sleep(1000);
      }

      // Value i of every DupValue in this cycle sets a bit in vector i; a bit already set stays
      // set.
      for (DupValue v : values) {
        for (int i = 0; i < DUP_COUNT; i++) {
          DupDetor.SetBit(dupVecList.get(i), v.val.get(i));
        }
      }

      System.out.println(UrlLibrary.getCurTS() + " Fin setting DupVecs");

      for (int i = 0; i < DUP_COUNT; i++) {
        // Each vector is written whole and its stream closed, giving one file per vector.
        outputList.get(i).write(dupVecList.get(i), 0,
            dupVecList.get(i).length);
        outputList.get(i).close();
      }
    }
  }

  static final boolean USE_SNAPSHOT = false;

  /**
   * Sets up the actual job.
   * 
   * @param conf
   *          The current configuration.
   * @param args
   *          The command line parameters.
   * @return The newly created job.
   * @throws IOException
   *           When setting up the job fails.
   * @throws NoSuchAlgorithmException
   */
  public static Job createSubmittableJob(Configuration conf, String[] args)
      throws IOException, NoSuchAlgorithmException {
    // args[0] is the table name; every later argument is a column spec, either "family" or
    // "family:qualifier".
    String tableName = args[0];
    Job job = new Job(conf, NAME + "_" + tableName);
    job.setJarByClass(UrlLibScanToDupDetorV2.class);
    // Columns are space delimited
    StringBuilder sb = new StringBuilder();
    final int columnoffset = 1;
    for (int i = 1; i < args.length; i++) {
      if (i > 1)
        sb.append(" ");
      sb.append(args[i]);
    }
    Scan scan = new Scan();

    // Only a configured value above the new Scan's own batch setting is used; otherwise batch
    // becomes 10000. Caching below follows the same rule.
    int batch = conf.getInt("sogou.scan.batch", -1);
    if (batch > scan.getBatch()) {
      scan.setBatch(batch);
    } else {
      scan.setBatch(10000);
    }

    int caching = conf.getInt("sogou.scan.caching", -1);
    if (caching > scan.getCaching()) {
      scan.setCaching(caching);
    } else {
      scan.setCaching(10000);
    }

    Path outputDir = new Path(conf.get("sogou.output.dir", null));

    if (sb.length() > 0) {
      for (String columnrange : sb.toString().split(" ")) {
        String[] fields = columnrange.split(":");
        if (fields.length == 1) {
          scan.addFamily(Bytes.toBytes(fields[0]));
        } else {
          scan.addColumn(Bytes.toBytes(fields[0]), Bytes.toBytes(fields[1]));
        }
      }
    }

    byte[] docid_begin;
    byte[] docid_end;

    MessageDigest md = MessageDigest.getInstance("MD5");

    docid_begin = DocId256.url2docId("http://news.sohu.com/", md);
    for (int i = 16; i < docid_begin.length; i++) {
      docid_begin[i] = (byte) 0x00;
    }

    docid_end = docid_begin.clone();
    for (int i = 16; i < docid_end.length; i++) {
      docid_end[i] = (byte) 0xFF;
    }

    // Parts 0 to 3 split row keys by first byte into quarters, with each stop row exclusive. A row
    // starting 0x40 0x01 is at or past 0x40 and below 0x80, so it falls in part 1. Any other value
    // leaves the scan unbounded, and a missing value fails the job.
    String scan_part = conf.get("sogou.scan.part", null);
    if (scan_part != null) {
      if (scan_part.equals("0")) {
        byte[] end = new byte[1];
        end[0] = 0x40;
        scan.setStopRow(end);
      } else if (scan_part.equals("1")) {
        byte[] begin = new byte[1];
        begin[0] = 0x40;
        byte[] end = new byte[1];
        end[0] = (byte) 0x80;
        scan.setStartRow(begin);
        scan.setStopRow(end);
      } else if (scan_part.equals("2")) {
        byte[] begin = new byte[1];
        begin[0] = (byte) 0x80;
        byte[] end = new byte[1];
        end[0] = (byte) 0xC0;
        scan.setStartRow(begin);
        scan.setStopRow(end);
      } else if (scan_part.equals("3")) {
        byte[] begin = new byte[1];
        begin[0] = (byte) 0xC0;
        scan.setStartRow(begin);
      }
    } else {
      throw new IOException("Must specify sogou.scan.part");
    }

    TableMapReduceUtil.initTableMapperJob(tableName, scan, DupMapper.class,
        ImmutableBytesWritable.class, KeyValue.class, job);
    job.setReducerClass(DupReduce.class);
    // Set after initTableMapperJob so these replace the KeyValue value class it registered with
    // the types DupMapper really emits.
    job.setMapOutputKeyClass(IntWritable.class);
    job.setMapOutputValueClass(DupValue.class);
    job.setPartitionerClass(DupPartitioner.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);
    job.setOutputFormatClass(TextOutputFormat.class);
    TextOutputFormat.setOutputPath(job, outputDir);
    // 32 reducers share the 256 cycles, eight cycles each through DupPartitioner.
    job.setNumReduceTasks(32);
    return job;
  }

  /**
   * Runs the job.
   * 
   * @param args
   *          The command line parameters.
   * @throws Exception
   *           When running the job fails.
   */
  @Override
  public int run(final String[] args) throws Exception {
    Job job = createSubmittableJob(getConf(), args);
    return job.waitForCompletion(true) ? 0 : 1;
  }

  public static void main(final String[] args) throws Exception {
    // Logs in from a keytab before the configuration is built, so the job runs under that
    // identity.
    UserGroupInformation.loginUserFromKeytab("selector",
        "/search/selector.keytab");
    Configuration conf = HBaseConfiguration.create();
    UrlLibScanToDupDetorV2 rc = new UrlLibScanToDupDetorV2();
    System.exit(ToolRunner.run(conf, rc, args));
  }
}
