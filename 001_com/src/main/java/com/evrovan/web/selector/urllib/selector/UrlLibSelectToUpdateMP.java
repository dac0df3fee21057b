/*
 * Builds and runs a MapReduce job that scans an HBase url-library table, sends each row through
 * SelectMapper (Text keys, PatStatWritable values) to SelectReducer, and writes text files under
 * six named outputs. createSubmittableJob does all the setup: it takes the table name and optional
 * extra columns from the arguments, then narrows the scan using configuration keys. The range keys
 * are applied in a fixed order (quarter, site, domain, test), so each later one replaces the start
 * row, stop row and job name set by an earlier one. The job reads its configuration from a static
 * field that ToolRunner fills through setConf before run is called.
 */
package com.evrovan.web.selector.urllib.selector;

import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.selector.mapreduce.SelectMapper;
import com.evrovan.web.selector.urllib.selector.mapreduce.SelectReducer;
import com.evrovan.web.selector.urllib.table.NoTimeoutTableInputFormat;
import com.evrovan.web.selector.urllib.table.TableMapReduceUtil;
import com.evrovan.web.selector.urllib.table.TableSnapshotMapReduceUtil;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class UrlLibSelectToUpdateMP implements Tool {
  /**
   * Static and shared by every instance; setConf replaces it and run reads it, so the
   * configuration last passed to setConf is the one used.
   */
  static Configuration conf = new Configuration();
  static final String NAME = "UrlLibSelectToUpdateMP";

  public static final String INFOLIB_RULE_MAPFILE = "com.evrovan.web.selector.infolib.rule.mapfile";
  public static final String INFOLIB_RUNTIME_MAPFILE = "com.evrovan.web.selector.infolib.runtime.mapfile";
  public static final String REDUCER_NUMBER = "com.evrovan.web.selector.reducer.number";
  public static final String CYCLE_BIGSITE = "com.evrovan.web.selector.cycle.bigsite";
  public static final String CUSTOM_CONFIG = "com.evrovan.web.selector.config.custom.filename";
  public static final String USE_OFFLINE_RULES = "com.evrovan.web.selector.rules.offline";
  public static final String BYPASS_RANKING = "com.evrovan.web.selector.bypass.ranking";

  /**
   * args[0] is the table name and must be present; each later argument is an extra column to scan.
   * The reducer count must be set in the configuration under REDUCER_NUMBER, or Integer.parseInt
   * throws NumberFormatException.
   */
  public static Job createSubmittableJob(Configuration conf, String[] args) throws IOException, NoSuchAlgorithmException {
    String tableName = args[0];
    Job job = new Job(conf, "UrlLibSelectToUpdateMP_" + tableName + new Date());
    job.setJarByClass(UrlLibSelectToUpdateMP.class);

    StringBuilder sb = new StringBuilder();
    int columnoffset = 1;
    // Joins args[1..] with single spaces so they can be split again below; for example {"t", "cf",
    // "cf2:q"} gives "cf cf2:q".
    for (int i = 1; i < args.length; i++) {
      if (i > 1) {
        sb.append(" ");
      }
      sb.append(args[i]);
    }

    Scan scan = new Scan();
    scan.setCaching(1000);
    scan.setMaxVersions();
    // With offline rules on, the scan reads family CF_URL_LIB_IO in place of CF_URL_LIB_I; the
    // other four families are always read.
    boolean use_offline_rules = conf.getBoolean(USE_OFFLINE_RULES, false);
    scan.addFamily(MetaConst.CF_URL_LIB_0);
    scan.addFamily(MetaConst.CF_URL_LIB_1);
    scan.addFamily(MetaConst.CF_URL_LIB_2);
    scan.addFamily(MetaConst.CF_URL_LIB_3);
    if (use_offline_rules)
      scan.addFamily(MetaConst.CF_URL_LIB_IO);
    else
      scan.addFamily(MetaConst.CF_URL_LIB_I);

    int batch = conf.getInt("sogou.scan.batch", -1);
    // Configured values can only raise batch and caching, never lower them. Caching already starts
    // at 1000, so sogou.scan.caching=500 is ignored, while 5000 is applied.
    if (batch > scan.getBatch()) {
      scan.setBatch(batch);
    }
    int caching = conf.getInt("sogou.scan.caching", -1);
    if (caching > scan.getCaching()) {
      scan.setCaching(caching);
    }

    Path outputDir = new Path(conf.get("sogou.output.dir", null));

    // extra columns given as "family" or "family:qualifier"
    if (sb.length() > 0) {
      for (String columnName : sb.toString().split(" ")) {
        // A bare name adds a whole family; "family:qualifier" adds one column. Any text after a
        // second colon is dropped.
        String fields[] = columnName.split(":");
        if (fields.length == 1) {
          scan.addFamily(Bytes.toBytes(fields[0]));
        } else {
          scan.addColumn(Bytes.toBytes(fields[0]), Bytes.toBytes(fields[1]));
        }
      }
    }

    {
      MessageDigest md = MessageDigest.getInstance("MD5");
      byte[] docid = com.evrovan.web.selector.urllib.DocId256.url2docId("http://v.youku.com/", md);

      byte[] docid_begin = docid.clone();
      for (int i = 16; i < docid_begin.length; i++)
        docid_begin[i] = 0;
      for (int i = 0; i < docid_begin.length; i++)
        docid_begin[i] = 0;
      docid_begin[0] = -128;

      byte[] docid_end = docid.clone();
      for (int i = 16; i < docid_end.length; i++)
        docid_end[i] = -1;
      for (int i = 0; i < docid_end.length; i++)
        docid_end[i] = -1;
      docid_end[0] = -1;

      // scan only one quarter of the row key space, split on the first byte
      String scan_part = conf.get("sogou.scan.part", null);
      // HBase orders row keys as unsigned bytes, so 64, -128 and -64 are the boundaries 0x40, 0x80
      // and 0xC0. Part 0 covers [start, 0x40), 1 covers [0x40, 0x80), 2 covers [0x80, 0xC0) and 3
      // covers [0xC0, end). Any other value leaves the scan range as it was but still renames the
      // job.
      if (scan_part != null) {
        if (scan_part.equals("0")) {
          byte[] end = new byte[1];
          end[0] = 64;
          scan.setStopRow(end);
        } else if (scan_part.equals("1")) {
          byte[] begin = new byte[1];
          begin[0] = 64;
          byte[] end = new byte[1];
          end[0] = -128;
          scan.setStartRow(begin);
          scan.setStopRow(end);
        } else if (scan_part.equals("2")) {
          byte[] begin = new byte[1];
          begin[0] = -128;
          byte[] end = new byte[1];
          end[0] = -64;
          scan.setStartRow(begin);
          scan.setStopRow(end);
        } else if (scan_part.equals("3")) {
          byte[] begin = new byte[1];
          begin[0] = -64;
          scan.setStartRow(begin);
        }
        job.setJobName("UrlLibSelectToUpdateMP_" + tableName + "_" + scan_part);
      }
    }

    {
      // restrict the scan to rows sharing the site prefix (first 16 bytes of the docid)
      String scan_site = conf.get("sogou.scan.site", null);
      if (scan_site != null) {
        MessageDigest md;
        md = MessageDigest.getInstance("MD5");
        String url = "http://" + scan_site + "/";
        byte[] docid = com.evrovan.web.selector.urllib.DocId256.url2docId(url, md);
        byte[] begin = docid.clone();
        for (int i = 16; i < 32; i++)
          begin[i] = 0;
        byte[] end = docid.clone();
        for (int i = 16; i < 32; i++)
          end[i] = -1;
        scan.setStartRow(begin);
        scan.setStopRow(end);
        job.setJobName("UrlLibSelectToUpdateMP_" + tableName + "_" + scan_site);
      }
    }
    {
      // restrict the scan to rows sharing the domain prefix (first 8 bytes of the docid)
      String scan_domain = conf.get("sogou.scan.domain", null);
      // Same scheme as the site range, but keeps only the first 8 bytes, so it covers more rows.
      // Because it runs after the site block, it wins when both keys are set.
      if (scan_domain != null) {
        MessageDigest md;
        md = MessageDigest.getInstance("MD5");
        String url = "http://" + scan_domain + "/";
        byte[] docid = com.evrovan.web.selector.urllib.DocId256.url2docId(url, md);
        byte[] begin = docid.clone();
        for (int i = 8; i < 32; i++)
          begin[i] = 0;
        byte[] end = docid.clone();
        for (int i = 8; i < 32; i++)
          end[i] = -1;
        scan.setStartRow(begin);
        scan.setStopRow(end);
        job.setJobName("UrlLibSelectToUpdateMP_" + tableName + "_" + scan_domain);
      }
    }
    {
      // test mode: scan only the single region starting at a fixed key
      boolean scan_test = conf.getBoolean("sogou.scan.test", false);
      // Looks for the region whose printable start key equals the fixed string and scans exactly
      // that region's key range. This overrides every range set above and fails with an
      // IOException when no region matches.
      if (scan_test) {
        String start = ("\\xFB\\x86$D`\\xDC;\\x1B\\xEA\\xD0x\\xABI" + "\\x81\\x98*w\\xB0\\xA3\\x14\\x8B\\x7F\\xCE\\xFFUh\\xFA\\xC1\\x95F\\xE4" + "\\xCA");
        String end = ("\\xFB\\x8EhC\\x1E\\x04\\xB6;N\\x80w\\xDA\\xBC\\x0D\\x07\\xEDl\\xAEaO=\\xFD" + "\\xE8f\\x0A\\x19\\xF5\\xB5e[\\xA4i");

        HTable htable = new HTable(conf, tableName);
        Map<HRegionInfo, ServerName> regionsInfo = htable.getRegionLocations();
        HRegionInfo targetRegion = null;
        for (HRegionInfo regionInfo : regionsInfo.keySet()) {
          if (Bytes.toStringBinary(regionInfo.getStartKey()).equals(start)) {
            targetRegion = regionInfo;
            break;
          }
        }
        if (targetRegion == null) {
          throw new IOException("NO REGION FOR TEST");
        }
        scan.setStartRow(targetRegion.getStartKey());
        scan.setStopRow(targetRegion.getEndKey());
      }
    }

    job.setOutputFormatClass(NullOutputFormat.class);
    boolean useSnap = conf.getBoolean("sogou.scan.snapshot", false);
    // A snapshot scan reads the snapshot through TableSnapshotMapReduceUtil with block caching on.
    // A live scan reads the table with block caching off and swaps in NoTimeoutTableInputFormat,
    // which must be set after initTableMapperJob because that call sets its own input format.
    if (useSnap) {
      scan.setCacheBlocks(true);
      TableSnapshotMapReduceUtil.initTableSnapshotMapperJob(tableName, scan, SelectMapper.class, Text.class, PatStatWritable.class, job);
    } else {
      scan.setCacheBlocks(false);
      TableMapReduceUtil.initTableMapperJob(tableName, scan, SelectMapper.class, Text.class, PatStatWritable.class, job);
      job.setInputFormatClass(NoTimeoutTableInputFormat.class);
    }
    job.setReducerClass(SelectReducer.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Result.class);
    TextOutputFormat.setOutputPath(job, outputDir);

    // This call comes after the earlier NullOutputFormat setting, so TextOutputFormat is the
    // output format the job uses.
    job.setOutputFormatClass(TextOutputFormat.class);
    // Registers six named outputs, each with Text keys and values, all written under outputDir.
    // The names must match the names SelectReducer writes to.
    MultipleOutputs.addNamedOutput(job, "info", TextOutputFormat.class, Text.class, Text.class);
    MultipleOutputs.addNamedOutput(job, "upd", TextOutputFormat.class, Text.class, Text.class);
    MultipleOutputs.addNamedOutput(job, "run", TextOutputFormat.class, Text.class, Text.class);
    MultipleOutputs.addNamedOutput(job, "stat", TextOutputFormat.class, Text.class, Text.class);
    MultipleOutputs.addNamedOutput(job, "sample", TextOutputFormat.class, Text.class, Text.class);
    MultipleOutputs.addNamedOutput(job, "dead", TextOutputFormat.class, Text.class, Text.class);

    job.setNumReduceTasks(Integer.parseInt(job.getConfiguration().get(REDUCER_NUMBER)));

    return job;
  }

  @Override
  public void setConf(Configuration conf) {
    UrlLibSelectToUpdateMP.conf = conf;
  }

  public Configuration getConf() {
    return conf;
  }

  /**
   * Relies on setConf having been called already (ToolRunner does this). It blocks until the job
   * ends and returns 0 on success and 1 on failure.
   */
  public int run(String[] args) throws Exception {
    Job job = createSubmittableJob(conf, args);
    return job.waitForCompletion(true) ? 0 : 1;
  }

  public static void main(String[] args) throws Exception {
    // Logs in from a keytab before any Hadoop or HBase access, so the job runs with that
    // identity's credentials. ToolRunner then applies generic command-line options to the HBase
    // configuration and passes the remaining arguments to run.
    UserGroupInformation.loginUserFromKeytab("selector", "/search/selector.keytab");
    Configuration conf = HBaseConfiguration.create();
    UrlLibSelectToUpdateMP rc = new UrlLibSelectToUpdateMP();
    System.exit(ToolRunner.run(conf, rc, args));
  }

  public void test() {
  }
}
