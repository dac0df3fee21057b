/*
 * Counts the rows of an HBase table snapshot whose URL property records a fetch error, grouped by
 * the day of the last fetch, the failure reason code and group, and the retry count. The mapper
 * reads the url and info cells of family CF_V and decodes info as a UrlPropertyV0. For each row in
 * error it emits a DeadKey with a count of one, and the combiner and reducer sum those counts per
 * key. createSubmittableJob builds the scan and job from the arguments and configuration, and run
 * submits the job, waits for it, then undoes the snapshot setup. Rows that lack a cell or fail to
 * parse are tallied in counters instead.
 */
package com.evrovan.web.selector.urllib.utils;

import com.evrovan.web.selector.urllib.DocId;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.URLUtils;
import com.evrovan.web.selector.urllib.UrlRecord;
import com.evrovan.web.selector.urllib.property.UrlProperty;
import com.evrovan.web.selector.urllib.property.UrlPropertyV0;
import com.evrovan.web.selector.urllib.table.TableSnapshotMapReduceUtil;

import java.io.DataInput;
import java.io.DataOutput;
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
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Scan type table, with basic filter, user defined column filter
 */
@Deprecated
public class UrlLibStatTmp implements Tool {
    /**
     * Set by ToolRunner through setConf; run hands it to createSubmittableJob.
     */
    static Configuration conf = new Configuration();
    /**
     * Group name for every counter below, and prefix of the job name.
     */
    static final String NAME = "UrlLibFetchtimeStat";

    /**
     * Map output key: every row with the same four values falls into one group, whose counts the
     * combiner and reducer add up. It is serialized as 6 bytes: two shorts, then two bytes.
     */
    static class DeadKey implements WritableComparable<DeadKey> {
      short last_fetch_day;
      short reason_code;
      byte reason_group;
      byte retry_count;

      /**
       * Orders by day, then reason code, reason group and retry count. Each field is a short or
       * byte promoted to int, so a subtraction cannot overflow. For example, day 100 against day
       * 98 gives 2 before the other fields are looked at.
       */
      public int compareTo(DeadKey o) {
        int v = last_fetch_day - o.last_fetch_day;
        if (v != 0) return v;
        v = reason_code - o.reason_code;
        if (v != 0) return v;
        v = reason_group - o.reason_group;
        if (v != 0) return v;
        v = retry_count - o.retry_count;
        if (v != 0) return v;
        return 0;
      }

      @Override
      public int hashCode() {
        // Keys whose four fields match get the same hash, and the default hash partitioner uses it
        // to pick the reducer.
        return ((last_fetch_day * 31 + reason_code) * 31 + reason_group) * 31 + retry_count;
      }

      public void write(DataOutput out) throws IOException {
        out.writeShort(last_fetch_day);
        out.writeShort(reason_code);
        out.writeByte(reason_group);
        out.writeByte(retry_count);
      }

      /**
       * Must read the same widths in the same order that write used, or every later field shifts.
       */
      public void readFields(DataInput in) throws IOException {
        last_fetch_day = in.readShort();
        reason_code = in.readShort();
        reason_group = in.readByte();
        retry_count = in.readByte();
      }
    }

    @Deprecated
    static class OutputWritable implements Writable {
      long before = 0;
      long after = 0;
      public void readFields(DataInput in) throws IOException {
        before = in.readLong();
        after = in.readLong();
      }
      public void write(DataOutput out) throws IOException {
        out.writeLong(before);
        out.writeLong(after);
      }
      public void reset() {
        before = 0;
        after = 0;
      }
    }

    /**
     * deadKey and one are single instances reused for every output record, so all four key fields
     * are overwritten before each write.
     */
    static class UrlLibScanMapper extends TableMapper<DeadKey, IntWritable> {
        /**
         * Only the first exception in a task is printed; later ones are only counted as badline.
         */
        private boolean hasError = false;
        private UrlRecord record = new UrlRecord();
        DeadKey deadKey = new DeadKey();
        IntWritable one = new IntWritable(1);

        public UrlLibScanMapper() throws IOException {
          super();
        }

        @Override
        public void map(ImmutableBytesWritable row, Result values, Context context) throws IOException {
          try {
            // Missing url or info cells are counted separately and the row is skipped.
            byte[] urlByteArray = values.getValue(MetaConst.CF_V, MetaConst.QF_URL);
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

            // A URL with no domain is printed to stdout and skipped without a counter.
            String mainDomain = URLUtils.getDomainWithoutPort(url);
            if (mainDomain == null) {
              System.out.println("mainDomain null for url:" + url);
              return;
            }

            // The cast assumes a UrlPropertyV0; any other type throws, and the outer catch counts
            // it as badline.
            record.urlProperty = UrlProperty.getFromBytes(info);
            UrlPropertyV0 v0 = (UrlPropertyV0) record.urlProperty;
            if (!v0.error) return;
            // Integer division by the 86400 seconds in a day turns a time in seconds into a day
            // number, e.g. 176400 gives day 2. The short cast keeps only the low 16 bits.
            deadKey.last_fetch_day = (short) (v0.last_fetch_time / 86400);
            deadKey.reason_code = v0.failure_reason_code;
            deadKey.reason_group = v0.failure_reason_group;
            deadKey.retry_count = v0.failure_retry_count;
            context.write(deadKey, one);
          } catch (Exception e) {
            if (!hasError) {
              hasError = true;
              e.printStackTrace();
            }
            context.getCounter(NAME, "badline").increment(1);
          }
        }
    }

    /**
     * Sums partial counts. Its input and output types match the map output, so the framework may
     * run it zero or more times without changing the totals.
     */
    static class UrlLibScanCombiner extends Reducer<DeadKey, IntWritable, DeadKey, IntWritable> {
        @Override
        protected void reduce(DeadKey key, Iterable<IntWritable> values, Context context)
            throws IOException, InterruptedException {
          int total = 0;
          for (IntWritable ow : values) {
            total += ow.get();
          }
          context.write(key, new IntWritable(total));
        }
    }

    static class UrlLibScanReducer extends Reducer<DeadKey, IntWritable, Text, Text> {
        private boolean hasError = false;

        @Override
        protected void reduce(DeadKey key, Iterable<IntWritable> values, Context context)
            throws IOException, InterruptedException {
          try {
            int total = 0;
            for (IntWritable ow : values) {
              total += ow.get();
            }
            StringBuilder sb = new StringBuilder();
            sb.append(key.last_fetch_day);
            sb.append('\t');
            sb.append(key.retry_count);
            sb.append('\t');
            sb.append(key.reason_group);
            sb.append('\t');
            sb.append(key.reason_code);
            context.write(new Text(sb.toString()), new Text(Integer.toString(total)));
          } catch (Exception e) {
            if (!hasError) {
              hasError = true;
              e.printStackTrace();
            }
            context.getCounter(NAME, "reducerError").increment(1);
          }
        }
    }

    /**
     * Used in map to decode the url cell bytes.
     */
    private static final Charset charset = Charset.forName("GBK");

    /**
     * args[0] is the table name and must be present. Each later argument is a column spec:
     * "family" adds the whole family and "family:qualifier" adds one column. For example, {"t",
     * "v", "v:url"} scans family v plus column v:url, and with no specs the Scan fetches every
     * column.
     */
    public static Job createSubmittableJob(Configuration conf, String[] args) throws IOException {
        String tableName = args[0];
        Job job = new Job(conf, NAME + "_"
                + tableName);
        job.setJarByClass(UrlLibStatTmp.class);

        Path outputDir = null;
        StringBuilder sb = new StringBuilder();
        int columnoffset = 1;
        // The specs are joined with spaces and split again below, so an argument containing a
        // space becomes two specs.
        for (int i = 1; i < args.length; ++i) {
          if (i > 1) {
            sb.append(" ");
          }
          sb.append(args[i]);
        }

        // Set up Scan object
        Scan scan = new Scan();
        // A configured value is applied only if it is above the Scan's current setting, so the -1
        // default leaves the Scan unchanged.
        int batch = conf.getInt("sogou.scan.batch", -1);
        if (batch > scan.getBatch()) {
          scan.setBatch(batch);
        }
        int caching = conf.getInt("sogou.scan.caching", -1);;
        if (caching > scan.getCaching()) {
          scan.setCaching(caching);
        }

        // sogou.output.dir must be set; otherwise the null default reaches the Path constructor,
        // which rejects it.
        outputDir = new Path(conf.get("sogou.output.dir", null));

        if (sb.length() > 0) {
          for (String columnName : sb.toString().split(" ")) {
            // For "a:b:c" only the first two parts are used.
            String[] fields = columnName.split(":"); // split column
            if (fields.length == 1) { // only field length 1 is allowed when
              // prefix match
              scan.addFamily(Bytes.toBytes(fields[0]));
            } else {
              scan.addColumn(Bytes.toBytes(fields[0]), Bytes.toBytes(fields[1]));
            }
          }
        }

        byte[] docid_begin = DocId.url2docId("http://news.sohu.com/");
        for (int i = 11; i < docid_begin.length; i++) {
          docid_begin[i] = 0;
        }
        byte[] docid_end = docid_begin.clone();
        for (int i = 11; i < docid_end.length; i++) {
          docid_end[i] = -1;
        }

        // Maps over a snapshot of the table with DeadKey and IntWritable as the map output types;
        // run performs the matching cleanup.
        TableSnapshotMapReduceUtil.initTableSnapshotMapperJob(tableName,
            scan, UrlLibScanMapper.class, DeadKey.class, IntWritable.class, job);
        job.setCombinerClass(UrlLibScanCombiner.class);
        job.setReducerClass(UrlLibScanReducer.class);
        job.setOutputFormatClass(TextOutputFormat.class);
        TextOutputFormat.setOutputPath(job, outputDir);
        // Output is split into 64 part files, one per reducer.
        job.setNumReduceTasks(64);
        return job;
    }

    @Override
    public void setConf(Configuration conf) {
        this.conf = conf;
    }

    @Override
    public Configuration getConf() {
        return conf;
    }

    /**
     * Returns 0 on success and 1 on failure, and cleans up the snapshot in both cases, but not if
     * building or submitting the job throws.
     */
    @Override
    public int run(String[] args) throws Exception {
        Job job = createSubmittableJob(conf, args);
        int ret = job.waitForCompletion(true) ? 0 : 1;
        TableSnapshotMapReduceUtil.cleanupTableSnapshotMapperJob(job);
        return ret;
    }

    /**
     * Logs in from a keytab before building the HBase configuration. With no arguments it
     * substitutes a local run with batch 10, output dir urllib and table web_url_lib. ToolRunner
     * moves the -D options into the configuration, so run sees the table name as args[0].
     */
    public static void main(String[] args) throws Exception {
        UserGroupInformation.loginUserFromKeytab("selector", "/search/selector.keytab");
        final Configuration conf = HBaseConfiguration.create();
        final UrlLibStatTmp rc = new UrlLibStatTmp();
        if (args.length == 0) {
          conf.set("hbase.rootdir", "hdfs://hbase-master.example:8020/hbase");
          conf.set("mapred.job.tracker", "local");
          args = new String[] {
                  "-Dsogou.scan.batch=10",
                  "-Dsogou.output.dir=urllib",
                  "web_url_lib",
          };
        }
        System.exit(ToolRunner.run(conf, rc, args));
    }
}
