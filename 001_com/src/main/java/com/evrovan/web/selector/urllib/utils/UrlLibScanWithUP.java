/*
 * Runs a MapReduce job over a table snapshot that keeps url rows passing two url-processor checks,
 * groups them by main domain and writes them as gzip-compressed text. main logs in from a keytab,
 * installs the shared static configuration and hands the arguments to ToolRunner. ToolRunner calls
 * run, which builds the job in createSubmittableJob, waits for it and then cleans up the snapshot
 * job state. The mapper loads both processors in setup, before any map call, then emits a
 * UrlRecord per kept row keyed by its domain bytes. The reducer prints each record on its own text
 * line.
 */
package com.evrovan.web.selector.urllib.utils;

import com.evrovan.web.selector.urllib.DocId;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.URLUtils;
import com.evrovan.web.selector.urllib.UrlRecord;
import com.evrovan.web.selector.urllib.property.UrlProperty;
import com.evrovan.web.selector.urllib.table.TableSnapshotMapReduceUtil;
import com.evrovan.web.selector.urlprocessor.FullyBloatedDomainUrlProcessor;
import com.evrovan.web.selector.urlprocessor.FullyBloatedPrefixUrlProcessor;
import com.evrovan.web.selector.urlprocessor.UrlProcessor;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.GzipCodec;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * analysis table using snapshot
 *
 *
 */
@Deprecated
public class UrlLibScanWithUP implements Tool {

  /**
   * Mapper that keeps urls accepted by the domain and prefix processors
   */
  static class UrlLibScanMapper extends
      TableMapper<ImmutableBytesWritable, UrlRecord> {
    /**
     * Set on the first exception so that only one stack trace is printed per task; later failures
     * are only counted.
     */
    private boolean hasError = false;
    /**
     * Both processors are built in setup, and map dereferences them without a null check.
     */
    UrlProcessor ndup = null;
    UrlProcessor npup = null;

    @Override
    protected void setup(Mapper.Context context) throws IOException,
        InterruptedException {
      super.setup(context);

      // If either processor fails to load, the error is printed and rethrown, so the task fails.
      Configuration conf = context.getConfiguration();
      // The default mapfile paths apply only when the two configuration keys are unset.
      try {
        ndup = new FullyBloatedDomainUrlProcessor(conf.get(
            "com.evrovan.web.selector.urllib.utils.UrlLibScanWithUP.domain",
            "hdfs://urllib-nn.example:6230/user/urlproc/domain/domain_mapfile"),
            conf);
        npup = new FullyBloatedPrefixUrlProcessor(conf.get(
            "com.evrovan.web.selector.urllib.utils.UrlLibScanWithUP.prefix",
            "hdfs://urllib-nn.example:6230/user/urlproc/prefix/prefix_mapfile"),
            conf);
      } catch (IOException e) {
        e.printStackTrace();
        throw e;
      }
    }

    @Override
    public void map(ImmutableBytesWritable row, Result values, Context context)
        throws IOException {
      try {
        byte[] urlByteArray = values.getValue(MetaConst.CF_V,
            MetaConst.QF_URL);
        // Rows missing the url or info cell are counted under their own counter and produce no
        // output.
        if (urlByteArray == null) {
          context.getCounter("UrlLibScanner", "non-url").increment(1);
          return;
        }

        byte[] info = values.getValue(MetaConst.CF_V, MetaConst.QF_INFO);
        if (info == null) {
          context.getCounter("UrlLibScanner", "non-info").increment(1);
          return;
        }

        String url = null;
        try {
          url = new String(urlByteArray, charset);
        } catch (Exception e) {
          context.getCounter("UrlLibScanner", "malform-url")
              .increment(1);
          return;
        }

        // The port-less domain is both the lookup key for the processors and the output key.
        String mainDomain = URLUtils.getDomainWithoutPort(url);
        if (mainDomain == null) {
          context.getCounter("UrlLibScanner", "malform-domain").increment(
              1);
          System.out.println("mainDomain null for url:" + url);
          return;
        }

        // a result of 0 rejects the url; at least one processor must return 1
        int result_domain = ndup.check(mainDomain, url);
        if (result_domain == 0)
          return;

        // The prefix check runs only when the domain check did not return 0.
        int result_prefix = npup.check(mainDomain, url);
        if (result_prefix == 0)
          return;

        // Tracing the three checks: domain 2 with prefix 1 is kept, domain 2 with prefix 2 is
        // dropped here, and domain 1 with prefix 0 is dropped at the prefix check.
        if (result_domain != 1 && result_prefix != 1)
          return;

        UrlRecord record = new UrlRecord();
        record.url = url;
        record.urlProperty = UrlProperty.getFromBytes(info);

        // Keying by domain bytes sends every url of one domain to the same reduce call.
        context.write(new ImmutableBytesWritable(Bytes.toBytes(mainDomain)),
            record);
      } catch (Exception e) {
        if (hasError == false) {
          hasError = true;
          e.printStackTrace();
        }
        // Any exception after the cell reads, including in UrlProperty.getFromBytes, drops the row
        // and counts it as badline.
        context.getCounter("UrlLibScanner", "badline").increment(1);
      }
    }
  }

  /**
   * Reducer that writes each url record as a line of text
   */
  static class UrlLibScanReducer extends
      Reducer<ImmutableBytesWritable, UrlRecord, Text, Text> {
    private boolean hasError = false;

    @Override
    protected void reduce(ImmutableBytesWritable key,
        Iterable<UrlRecord> values, Context context)
        throws IOException, InterruptedException {
      try {
        for (UrlRecord url_record : values) {
          // The key is an empty Text rather than null, so TextOutputFormat still writes the
          // key/value separator, and each line starts with a tab before the record text.
          context.write(new Text(""), new Text(url_record.toString()));
        }
      } catch (Exception e) {
        // An exception stops the loop, so the remaining records of that domain are not written,
        // and the counter rises once per failing call.
        if (hasError == false) {
          hasError = true;
          e.printStackTrace();
        }
        context.getCounter("UrlLibScanner", "reducerError").increment(1);
      }
    }
  }

  /**
   * The class holds one shared configuration, and main passes it to setConf before ToolRunner
   * runs.
   */
  static Configuration conf = HBaseConfiguration.create();

  static final String NAME = "UrlLibScanner";
  private final static Charset charset = Charset.forName("GBK");

  public static Job createSubmittableJob(Configuration conf, String[] args)
      throws IOException {
    // args[0] is the table name. ToolRunner has already removed the -D options, so any later
    // arguments are column specs.
    String tableName = args[0];
    Job job = new Job(conf, NAME + "_" + tableName);
    job.setJarByClass(UrlLibScanWithUP.class);

    StringBuilder sb = new StringBuilder();
    int columnoffset = 1;
    // The column specs are joined with spaces and split again below. For example,
    // {"t","v","v:url"} gives "v v:url", which adds family v and then column v:url.
    for (int i = 1; i < args.length; i++) {
      if (i > 1)
        sb.append(" ");
      sb.append(args[i]);
    }

    Scan scan = new Scan();
    int batch = conf.getInt("sogou.scan.batch", -1);
    // A configured value is applied only when it exceeds the Scan's current value, so an unset
    // key, read as -1, leaves the default in place.
    if (batch > scan.getBatch())
      scan.setBatch(batch);
    int caching = conf.getInt("sogou.scan.caching", -1);
    if (caching > scan.getCaching())
      scan.setCaching(caching);

    // The output directory must be set with a -D option; if it is missing, new Path(null) throws
    // and job creation fails.
    Path outputDir = new Path(conf.get("sogou.output.dir", null));
    if (sb.length() > 0) {
      for (String columnName : sb.toString().split(" ")) {
        String[] fields = columnName.split(":");
        // A spec without a colon selects a whole family. With "a:b:c", only the first two fields
        // are used.
        if (fields.length == 1) {
          scan.addFamily(Bytes.toBytes(fields[0]));
        } else {
          scan.addColumn(Bytes.toBytes(fields[0]), Bytes
              .toBytes(fields[1]));
        }
      }
    }

    byte[] docid_begin = DocId.url2docId("http://www.google.com.hk/");
    for (int i = 11; i < docid_begin.length; i++)
      docid_begin[i] = 0x0;
    byte[] docid_end = docid_begin.clone();
    for (int i = 11; i < docid_end.length; i++)
      docid_end[i] = (byte) 0xff;

    // Registers the mapper with ImmutableBytesWritable keys and UrlRecord values as its map output
    // types.
    TableSnapshotMapReduceUtil.initTableSnapshotMapperJob(tableName, scan,
        UrlLibScanMapper.class, ImmutableBytesWritable.class,
        UrlRecord.class, job);

    job.setReducerClass(UrlLibScanReducer.class);
    job.setOutputKeyClass(ImmutableBytesWritable.class);
    job.setOutputValueClass(Result.class);
    job.setOutputFormatClass(TextOutputFormat.class);
    TextOutputFormat.setOutputPath(job, outputDir);
    TextOutputFormat.setCompressOutput(job, true);
    TextOutputFormat.setOutputCompressorClass(job, GzipCodec.class);
    // There are 256 reduce tasks, each writing its own gzip-compressed text file.
    job.setNumReduceTasks(256);
    return job;
  }

  @Override
  public void setConf(Configuration conf) {
    // This assigns the shared static conf, so every instance sees the same configuration.
    this.conf = conf;
  }

  @Override
  public Configuration getConf() {
    return this.conf;
  }

  @Override
  public int run(String[] args) throws Exception {
    Job job = createSubmittableJob(conf, args);
    // Returns 0 on success and 1 on failure. Cleanup runs in both cases, but not if
    // waitForCompletion throws.
    int ret = job.waitForCompletion(true) ? 0 : 1;
    TableSnapshotMapReduceUtil.cleanupTableSnapshotMapperJob(job);
    return ret;
  }

  /**
   * @param args
   *          user table -Dsogou.output.dir=wids -Dsogou.scan.batch=100
   * @throws Exception
   */
  public static void main(String[] args) throws Exception {
    UserGroupInformation.loginUserFromKeytab("selector",
        "/search/selector.keytab");

    UrlLibScanWithUP rc = new UrlLibScanWithUP();
    rc.setConf(conf);

    // With no arguments, the tool runs with the local job tracker and sets the HBase root dir, a
    // scan batch of 10, the output dir urllib and the table web_url_lib.
    if (args.length == 0) {
      conf
          .set("hbase.rootdir",
              "hdfs://hbase-nn.example:8020/hbase");
      conf.set("mapred.job.tracker", "local");
      args = new String[] { "-Dsogou.scan.batch=10", "-Dsogou.output.dir=urllib",
          "web_url_lib" };
    }

    // The value returned by run becomes the process exit status.
    System.exit(ToolRunner.run(conf, rc, args));
  }
}
