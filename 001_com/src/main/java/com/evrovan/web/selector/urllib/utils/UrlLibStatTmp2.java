/*
 * Counts, for each host, the URL rows of an HBase table snapshot by origin value, keeping only
 * rows whose first fetch time is at or after a fixed cutoff. The mapper buffers the counts for the
 * current host in one OutputWritable. It writes them, keyed by the host bytes, when the host
 * changes, when the buffer holds more than 1024 counts, and once more in cleanup. The combiner and
 * reducer add the five counters field by field, and the reducer writes one text line per host. Job
 * setup, run and main follow the same steps as in UrlLibStatTmp.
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
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Scan type table, with basic filter, user defined column filter
 */
@Deprecated
public class UrlLibStatTmp2 implements Tool {
    static Configuration conf = new Configuration();
    static final String NAME = "UrlLibFetchtimeStat";

    /**
     * Five long counters serialized as 40 bytes in field order; readFields must keep the order
     * used by write.
     */
    static class OutputWritable implements Writable {
      long origin_0 = 0;
      long origin_64 = 0;
      long origin_200 = 0;
      long origin_201 = 0;
      long origin_other = 0;

      public void readFields(DataInput in) throws IOException {
        origin_0 = in.readLong();
        origin_64 = in.readLong();
        origin_200 = in.readLong();
        origin_201 = in.readLong();
        origin_other = in.readLong();
      }

      public void write(DataOutput out) throws IOException {
        out.writeLong(origin_0);
        out.writeLong(origin_64);
        out.writeLong(origin_200);
        out.writeLong(origin_201);
        out.writeLong(origin_other);
      }

      public void reset() {
        origin_0 = 0;
        origin_64 = 0;
        origin_200 = 0;
        origin_201 = 0;
        origin_other = 0;
      }

      /**
       * The mapper uses this sum to decide when to flush a host's buffer early.
       */
      public long getTotal() {
        return origin_0 + origin_64 + origin_200 + origin_201 + origin_other;
      }
    }

    /**
     * curHost and curOutput carry over between map calls within one task, which is why cleanup has
     * to write out the last buffer.
     */
    static class UrlLibScanMapper extends TableMapper<ImmutableBytesWritable, OutputWritable> {
        private boolean hasError = false;
        private UrlRecord record = new UrlRecord();
        /**
         * An empty curHost means nothing is buffered yet; the length checks below rely on this.
         */
        String curHost = "";
        OutputWritable curOutput = new OutputWritable();

        public UrlLibScanMapper() throws IOException {
          super();
        }

        @Override
        public void map(ImmutableBytesWritable row, Result values, Context context) throws IOException {
          try {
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

            String mainDomain = URLUtils.getDomainWithoutPort(url);
            if (mainDomain == null) {
              System.out.println("mainDomain null for url:" + url);
              return;
            }

            // A host different from the buffered one flushes the old host's counts and then takes
            // over. This check runs before the time filter below, so a host whose rows are all
            // filtered out is still written, with five zero counters.
            if (curHost.compareTo(mainDomain) != 0) {
              if (curHost.length() > 0) {
                context.write(new ImmutableBytesWritable(Bytes.toBytes(curHost)), curOutput);
                curOutput.reset();
              }
              curHost = mainDomain;
            } else {
              // For the same host, the buffer is flushed once it holds more than 1024 counts. The
              // check runs before the current row is added: after 1025 counted rows, the next row
              // writes 1025 and starts again from zero. The combiner and reducer merge these
              // partial records.
              if (curOutput.getTotal() > 1024 && curHost.length() > 0) {
                context.write(new ImmutableBytesWritable(Bytes.toBytes(curHost)), curOutput);
                curOutput.reset();
              }
            }

            // A property that is not a UrlPropertyV0 throws here and is counted as badline by the
            // outer catch.
            record.urlProperty = UrlProperty.getFromBytes(info);
            UrlPropertyV0 v0 = (UrlPropertyV0) record.urlProperty;

            if (v0.first_fetch_time < 1312128000) {
              return; // 2011-08-01 00:00 (UTC+8)
            }
            // -56 and -55 are 200 and 201 read as signed 8-bit values, and they go to origin_200
            // and origin_201. Any value other than the four labels goes to origin_other.
            switch (v0.origin) {
            case 0:
              curOutput.origin_0+=1;
              break;
            case 64:
              curOutput.origin_64+=1;
              break;
            case -56:
              curOutput.origin_200+=1;
              break;
            case -55:
              curOutput.origin_201+=1;
              break;
            default:
              curOutput.origin_other+=1;
              break;
            }
          } catch (Exception e) {
            if (!hasError) {
              hasError = true;
              e.printStackTrace();
            }
            context.getCounter(NAME, "badline").increment(1);
          }
        }

        /**
         * Runs after the task's last map call; the write below is the only way the final host's
         * buffer leaves the task.
         */
        @Override
        protected void cleanup(Context context) throws IOException, InterruptedException {
          // flush the counts buffered for the last host
          if (curHost.length() > 0) {
            context.write(new ImmutableBytesWritable(Bytes.toBytes(curHost)), curOutput);
            curOutput.reset();
          }
          super.cleanup(context);
        }
    }

    /**
     * Sums field by field into a new record. The input and output types match, so the framework
     * may run it zero or more times.
     */
    static class UrlLibScanCombiner extends Reducer<ImmutableBytesWritable, OutputWritable, ImmutableBytesWritable, OutputWritable> {
        @Override
        protected void reduce(ImmutableBytesWritable key, Iterable<OutputWritable> values, Context context)
            throws IOException, InterruptedException {
            OutputWritable out = new OutputWritable();
            for (OutputWritable ow: values) {
              out.origin_0+=ow.origin_0;
              out.origin_64+=ow.origin_64;
              out.origin_200+=ow.origin_200;
              out.origin_201+=ow.origin_201;
              out.origin_other+=ow.origin_other;
            }
            context.write(key, out);
        }
    }

    static class UrlLibScanReducer extends Reducer<ImmutableBytesWritable, OutputWritable, Text, Text> {
        private boolean hasError = false;

        @Override
        protected void reduce(ImmutableBytesWritable key, Iterable<OutputWritable> values, Context context)
            throws IOException, InterruptedException {
          try {
            OutputWritable out = new OutputWritable();
            for (OutputWritable ow: values) {
              out.origin_0+=ow.origin_0;
              out.origin_64+=ow.origin_64;
              out.origin_200+=ow.origin_200;
              out.origin_201+=ow.origin_201;
              out.origin_other+=ow.origin_other;
            }

            StringBuilder sb = new StringBuilder();
            sb.append(out.origin_0).append("\t");
            sb.append(out.origin_64).append("\t");
            sb.append(out.origin_200).append("\t");
            sb.append(out.origin_201).append("\t");
            sb.append(out.origin_other);
            // copyBytes takes only the key's valid range, and Bytes.toString reads it as UTF-8,
            // matching Bytes.toBytes in the mapper.
            String keyStr = Bytes.toString(key.copyBytes());
            String valStr = sb.toString();
            context.write(new Text(keyStr), new Text(valStr));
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
     * args[0] names the table. Each later argument is "family" or "family:qualifier", e.g. {"t",
     * "v:url"} scans only column v:url.
     */
    public static Job createSubmittableJob(Configuration conf, String[] args) throws IOException {
        String tableName = args[0];
        Job job = new Job(conf, NAME + "_"
                + tableName);
        job.setJarByClass(UrlLibStatTmp2.class);

        Path outputDir = null;
        StringBuilder sb = new StringBuilder();
        int columnoffset = 1;
        // The specs are joined with spaces and split again below, so an argument that contains a
        // space becomes two specs.
        for (int i = 1; i < args.length; ++i) {
          if (i > 1) {
            sb.append(" ");
          }
          sb.append(args[i]);
        }

        // Set up Scan object
        Scan scan = new Scan();
        // Applied only above the Scan's current value, so the -1 default changes nothing.
        int batch = conf.getInt("sogou.scan.batch", -1);
        if (batch > scan.getBatch()) {
          scan.setBatch(batch);
        }
        int caching = conf.getInt("sogou.scan.caching", -1);;
        if (caching > scan.getCaching()) {
          scan.setCaching(caching);
        }

        // sogou.output.dir must be set, because Path rejects the null default.
        outputDir = new Path(conf.get("sogou.output.dir", null));

        if (sb.length() > 0) {
          for (String columnName : sb.toString().split(" ")) {
            String[] fields = columnName.split(":"); // split column
            if (fields.length == 1) { // only field length 1 is allowed when
              // prefix match
              scan.addFamily(Bytes.toBytes(fields[0]));
            } else {
              scan.addColumn(Bytes.toBytes(fields[0]), Bytes.toBytes(fields[1]));
            }
          }
        }

        byte[] docid_begin = DocId.url2docId("http://tieba.baidu.com/");
        for (int i = 11; i < docid_begin.length; i++) {
          docid_begin[i] = 0;
        }
        byte[] docid_end = docid_begin.clone();
        for (int i = 11; i < docid_end.length; i++) {
          docid_end[i] = -1;
        }

        job.setOutputFormatClass(NullOutputFormat.class);
        // Maps over a snapshot of the table, with host bytes and OutputWritable as the map output
        // types; run performs the matching cleanup.
        TableSnapshotMapReduceUtil.initTableSnapshotMapperJob(tableName,
            scan, UrlLibScanMapper.class, ImmutableBytesWritable.class, OutputWritable.class, job);
        job.setCombinerClass(UrlLibScanCombiner.class);
        job.setReducerClass(UrlLibScanReducer.class);
        job.setOutputKeyClass(ImmutableBytesWritable.class);
        job.setOutputValueClass(Result.class);
        job.setOutputFormatClass(TextOutputFormat.class);
        TextOutputFormat.setOutputPath(job, outputDir);
        // Output is split into 256 part files, one per reducer.
        job.setNumReduceTasks(256);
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
     * Returns 0 on success and 1 on failure, and cleans up the snapshot after the job ends either
     * way.
     */
    @Override
    public int run(String[] args) throws Exception {
        Job job = createSubmittableJob(conf, args);
        int ret = job.waitForCompletion(true) ? 0 : 1;
        TableSnapshotMapReduceUtil.cleanupTableSnapshotMapperJob(job);
        return ret;
    }

    /**
     * Logs in from a keytab first. With no arguments it substitutes a local run with batch 10,
     * output dir urllib and table web_url_lib, whose -D options ToolRunner moves into the
     * configuration.
     */
    public static void main(String[] args) throws Exception {
        UserGroupInformation.loginUserFromKeytab("selector", "/search/selector.keytab");
        final Configuration conf = HBaseConfiguration.create();
        final UrlLibStatTmp2 rc = new UrlLibStatTmp2();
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
