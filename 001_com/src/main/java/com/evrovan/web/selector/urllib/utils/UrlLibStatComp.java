/*
 * Runs a MapReduce job over a table snapshot that counts urls for each info-library index,
 * bucketed by how many whole 86400 units their last fetch time lies before a fixed base time. The
 * mapper opens an info-library MapFile in setup. It rebuilds an InfoLibrary only when a row's main
 * domain differs from the previous row's, and it emits "interval:1" keyed by the 8-byte info
 * index. The combiner and the reducer both parse "interval:count" strings and sum the counts per
 * interval in a TreeMap. The combiner re-emits the partial sums, and the reducer writes one text
 * line per index with intervals in ascending order.
 */
package com.evrovan.web.selector.urllib.utils;

import com.evrovan.web.selector.infolib.InfoEntry;
import com.evrovan.web.selector.infolib.InfoLibrary;
import com.evrovan.web.selector.urllib.DocId;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.URLUtils;
import com.evrovan.web.selector.urllib.UrlRecord;
import com.evrovan.web.selector.urllib.property.UrlProperty;
import com.evrovan.web.selector.urllib.property.UrlPropertyV0;
import com.evrovan.web.selector.urllib.table.TableSnapshotMapReduceUtil;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.commons.lang.mutable.MutableLong;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.MapFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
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
public class UrlLibStatComp implements Tool {
  /**
   * Combiner that sums the counts per fetch interval
   */
  static class UrlLibScanCombiner extends
      Reducer<ImmutableBytesWritable, Text, ImmutableBytesWritable, Text> {
    @Override
    protected void reduce(ImmutableBytesWritable key,
        Iterable<Text> values, Context context)
            throws IOException, InterruptedException {
      // Partial sums stay in the same "interval:count" form the reducer parses. For example,
      // "3:1", "3:1" and "5:2" become "3:2" and "5:2" under the same key.
      Map<Integer, Long> fetchTimeStat = new TreeMap<Integer, Long>();
      for (Text text : values) {
        String s = text.toString();
        int sep = s.indexOf(":");
        // Strings with no colon, or with the colon first, are skipped. There is no catch here, so
        // a non-numeric part throws and fails the task.
        if (sep > 0) {
          int interval = Integer.parseInt(s.substring(0, sep));
          long count = Long.parseLong(s.substring(sep + 1));
          Long old_count = fetchTimeStat.get(interval);
          if (old_count == null)
            fetchTimeStat.put(interval, count);
          else
            fetchTimeStat.put(interval, old_count + count);
        }
      }
      for (Map.Entry<Integer, Long> entry : fetchTimeStat.entrySet()) {
        String text = entry.getKey() + ":" + entry.getValue();
        context.write(key, new Text(text));
      }
    }
  }

  static class UrlLibScanMapper extends
      TableMapper<ImmutableBytesWritable, Text> {
    private boolean hasError = false;
    /**
     * A single record is reused for every row, and only its urlProperty is ever set.
     */
    private UrlRecord record = new UrlRecord();
    MapFile.Reader infolibReader = null;
    /**
     * curHost starts empty and curInfoLib null; together they cache the library built for the most
     * recent domain.
     */
    String curHost = "";
    InfoLibrary curInfoLib = null;

    public UrlLibScanMapper() throws IOException {
    }

    @Override
    protected void setup(Context context)
        throws IOException, InterruptedException {
      Configuration conf = context.getConfiguration();
      String uri = conf.get("com.evrovan.web.selector.urllib.utils.UrlLibStatComp.infolib",
          "hdfs://urllib-nn.example:6230/user/urlproc/infolib/infolib_mapfile");
      // The reader is opened in setup with the job context's configuration.
      FileSystem fs = FileSystem.get(URI.create(uri), conf);
      infolibReader = new MapFile.Reader(fs, uri, conf);
    }

    @Override
    public void map(ImmutableBytesWritable row, Result values, Context context)
        throws IOException {
      try {
        byte[] urlByteArray = values.getValue(MetaConst.CF_V,
            MetaConst.QF_URL);
        if (urlByteArray == null) {
          context.getCounter(NAME, "non-url").increment(1);
          return;
        }

        byte[] info = values.getValue(MetaConst.CF_V, MetaConst.QF_INFO);
        if (info == null) {
          context.getCounter(NAME, "non-info").increment(1);
          return;
        }

        String url = null;
        try {
          url = new String(urlByteArray, charset);
        } catch (Exception e) {
          context.getCounter(NAME, "malform-url").increment(1);
          return;
        }

        String mainDomain = URLUtils.getDomainWithoutPort(url);

        if (mainDomain == null) {
          context.getCounter(NAME, "malform-domain").increment(1);
          System.out.println("mainDomain null for url:" + url);
          return;
        }

        // reload the info library only when the host changes
        if (curHost.compareTo(mainDomain) != 0) {
          curHost = mainDomain;
          curInfoLib = null;
          Text infolibValue = new Text();
          // MapFile.Reader.get leaves the value untouched when the key is absent. The Text stays
          // empty, its length is under 10, curInfoLib remains null, and those urls fall to index
          // 0.
          infolibReader.get(new Text(mainDomain), infolibValue);
          String value = infolibValue.toString();
          if (value.length() >= 10) {
            // Pattern.quote makes the separator match literally, since "|" and "^" are regex
            // metacharacters.
            String[] splits = value.split(Pattern.quote("|^||^|"));
            ArrayList<InfoEntry> info_entries = new ArrayList<InfoEntry>();
            for (String s : splits) {
              InfoEntry info_entry = new InfoEntry(s);
              info_entries.add(info_entry);
            }
            curInfoLib = new InfoLibrary();
            curInfoLib.buildFromEntries(info_entries);
          }
        }

        record.urlProperty = UrlProperty.getFromBytes(info);
        // Only non-error UrlPropertyV0 values are counted; any other version is skipped without a
        // counter.
        if (!(record.urlProperty instanceof UrlPropertyV0))
          return;
        UrlPropertyV0 v0 = (UrlPropertyV0) record.urlProperty;
        if (v0.error)
          return;
        int lastFetchTime = v0.last_fetch_time;
        // Integer division truncates toward zero. A difference of 259200 gives interval 3, 86399
        // gives 0, and a fetch 90000 after base_time gives -1.
        int interval = (base_time - lastFetchTime) / 86400;

        long infoindex = 0;

        if (curInfoLib != null)
          infoindex = curInfoLib.getInfoidxForUrl(url, new MutableLong(0));

        String text = interval + ":" + 1;
        // Bytes.toBytes(long) gives 8 bytes, which the reducer turns back into the index with
        // Bytes.toLong.
        context.write(new ImmutableBytesWritable(Bytes.toBytes(infoindex)),
            new Text(text));
      } catch (Exception e) {
        if (hasError == false) {
          hasError = true;
          e.printStackTrace();
        }
        context.getCounter(NAME, "badline").increment(1);
        return;
      }
    }
  }

  /**
   * Reducer that writes the fetch interval counts of each info index
   */
  static class UrlLibScanReducer extends
      Reducer<ImmutableBytesWritable, Text, Text, Text> {
    private boolean hasError = false;

    @Override
    protected void reduce(ImmutableBytesWritable key,
        Iterable<Text> values, Context context)
            throws IOException, InterruptedException {
      try {
        // Parses and sums the same way as the combiner. For example, "3:2", "3:1" and "5:2"
        // produce the line value "3:3\t5:2\t", with a trailing tab.
        Map<Integer, Long> fetchTimeStat = new TreeMap<Integer, Long>();
        for (Text text : values) {
          String s = text.toString();
          int sep = s.indexOf(":");
          if (sep > 0) {
            int interval = Integer.parseInt(s.substring(0, sep));
            long count = Long.parseLong(s.substring(sep + 1));
            Long old_count = fetchTimeStat.get(interval);
            if (old_count == null)
              fetchTimeStat.put(interval, count);
            else
              fetchTimeStat.put(interval, old_count + count);
          }
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, Long> entry : fetchTimeStat.entrySet()) {
          sb.append(entry.getKey() + ":" + entry.getValue() + "\t");
        }

        // The key holds the 8 bytes of a long: the info index is written in decimal.
        String keyStr = String.valueOf(Bytes.toLong(key.copyBytes()));
        String valStr = sb.toString();
        context.write(new Text(keyStr), new Text(valStr));
      } catch (Exception e) {
        // On an exception nothing is written for that index, and reducerError is incremented once.
        if (hasError == false) {
          hasError = true;
          e.printStackTrace();
        }
        context.getCounter(NAME, "reducerError").increment(1);
      }
    }
  }

  /**
   * ToolRunner.run passes the configuration built in main to setConf, so this plain Configuration
   * is replaced before run reads it.
   */
  static Configuration conf = new Configuration();

  static final String NAME = "UrlLibFetchtimeStat";
  /**
   * The reference time from which fetch intervals are measured. Changing it shifts every bucket.
   */
  static final int base_time = 1325347200;
  /**
   * The url cells are decoded as GBK.
   */
  private final static Charset charset = Charset.forName("GBK");

  public static Job createSubmittableJob(Configuration conf, String[] args)
      throws IOException {
    String tableName = args[0];
    Job job = new Job(conf, NAME + "_" + tableName);
    job.setJarByClass(UrlLibStatComp.class);

    StringBuilder sb = new StringBuilder();
    int columnoffset = 1;
    // Every argument after the table name is a column spec, as in the scan tool: "family" or
    // "family:qualifier", separated by spaces.
    for (int i = 1; i < args.length; i++) {
      if (i > 1)
        sb.append(" ");
      sb.append(args[i]);
    }

    Scan scan = new Scan();
    int batch = conf.getInt("sogou.scan.batch", -1);
    // A batch or caching value from the configuration is applied only if it is larger than the
    // Scan's current value.
    if (batch > scan.getBatch())
      scan.setBatch(batch);
    int caching = conf.getInt("sogou.scan.caching", -1);
    if (caching > scan.getCaching())
      scan.setCaching(caching);

    // If the output directory is not set, new Path(null) throws.
    Path outputDir = new Path(conf.get("sogou.output.dir", null));
    if (sb.length() > 0) {
      for (String columnName : sb.toString().split(" ")) {
        String[] fields = columnName.split(":");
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

    job.setOutputFormatClass(NullOutputFormat.class);
    TableSnapshotMapReduceUtil.initTableSnapshotMapperJob(tableName, scan,
        UrlLibScanMapper.class, ImmutableBytesWritable.class, Text.class,
        job);

    // The combiner's input and output types match the map output (ImmutableBytesWritable, Text),
    // as a combiner requires.
    job.setCombinerClass(UrlLibScanCombiner.class);

    job.setReducerClass(UrlLibScanReducer.class);
    job.setOutputKeyClass(ImmutableBytesWritable.class);
    job.setOutputValueClass(Result.class);
    job.setOutputFormatClass(TextOutputFormat.class);
    TextOutputFormat.setOutputPath(job, outputDir);
    // There are 16 reduce tasks, and their output is uncompressed text.
    job.setNumReduceTasks(16);
    return job;
  }

  @Override
  public void setConf(Configuration conf) {
    this.conf = conf;
  }

  @Override
  public Configuration getConf() {
    return this.conf;
  }

  @Override
  public int run(String[] args) throws Exception {
    Job job = createSubmittableJob(conf, args);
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

    // main builds its own HBase configuration, and ToolRunner installs it through setConf.
    Configuration conf = HBaseConfiguration.create();
    UrlLibStatComp rc = new UrlLibStatComp();

    // With no arguments, the job runs locally against the given HBase root with the default batch,
    // output dir and table.
    if (args.length == 0) {
      conf
          .set("hbase.rootdir",
              "hdfs://hbase-nn.example:8020/hbase");
      conf.set("mapred.job.tracker", "local");
      args = new String[] { "-Dsogou.scan.batch=10",
          "-Dsogou.output.dir=urllib", "web_url_lib" };
    }

    System.exit(ToolRunner.run(conf, rc, args));
  }
}
