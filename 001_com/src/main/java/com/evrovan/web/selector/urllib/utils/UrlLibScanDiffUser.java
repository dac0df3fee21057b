/*
 * Scans an HBase table snapshot with a map-reduce job and writes, as gzip-compressed text, the
 * rows whose info property is missing or flagged as an error but that still hold an la, user or pa
 * value. The mapper decodes each row's value-family columns into a UrlRecord and emits only those
 * rows. The reducer turns each row key into a dash-split string and writes it beside the record's
 * string form. createSubmittableJob builds the scan and job from the table name and column
 * arguments, run waits for the job and then cleans up the snapshot setup, and main logs in from a
 * keytab before handing control to ToolRunner.
 */
package com.evrovan.web.selector.urllib.utils;

import com.evrovan.web.selector.urllib.ByteArrayUtils;
import com.evrovan.web.selector.urllib.DocId;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.UrlRecord;
import com.evrovan.web.selector.urllib.property.LaProperty;
import com.evrovan.web.selector.urllib.property.PaProperty;
import com.evrovan.web.selector.urllib.property.UrlProperty;
import com.evrovan.web.selector.urllib.property.UrlPropertyV0;
import com.evrovan.web.selector.urllib.property.UserProperty;
import com.evrovan.web.selector.urllib.table.TableSnapshotMapReduceUtil;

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

@Deprecated
public class UrlLibScanDiffUser implements Tool {
    static class UrlLibScanMapper extends TableMapper<ImmutableBytesWritable, UrlRecord> {
        /**
         * Only the first failure in this mapper instance prints a stack trace; later failures only
         * bump the badline counter.
         */
        private boolean hasError = false;

        protected void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);
        }

        @Override
        public void map(ImmutableBytesWritable row, Result values, Context context)
                throws IOException {
            try {

                // A fresh record per row, so nothing carries over from the previous row; url and
                // userProperty are set on every path, while the other properties stay at their
                // defaults when their column is absent.
                UrlRecord record = new UrlRecord();

                byte [] info = values.getValue(MetaConst.CF_V, MetaConst.QF_INFO);
                if (info != null) {
                    record.urlProperty = UrlProperty.getFromBytes(info);
                }

                byte [] pa = values.getValue(MetaConst.CF_V, MetaConst.QF_PA);
                if (pa != null) {
                    record.paProperty = PaProperty.getFromBytes(pa);
                }

                // The url bytes are decoded as GBK. A missing column or a decoding exception both
                // yield __UNKNOWN__, and only the exception is counted as malform-url.
                byte [] urlByteArray = values.getValue(MetaConst.CF_V, MetaConst.QF_URL);
                if (urlByteArray != null) {
                    try {
                        record.url = new String(urlByteArray, charset);
                    } catch (Exception e) {
                        context.getCounter(NAME, "malform-url").increment(1);
                        record.url = "__UNKNOWN__";
                    }
                } else {
                    record.url = "__UNKNOWN__";
                }

                byte [] la = values.getValue(MetaConst.CF_V, MetaConst.QF_LA);
                if (la != null) {
                    record.laProperty = LaProperty.getFromBytes(la);
                }

                byte [] user = values.getValue(MetaConst.CF_V, MetaConst.QF_USER);
                if (user != null) {
                    record.userProperty = UserProperty.getFromBytes(user);
                } else {
                    record.userProperty = null;
                }

                // Keeps only broken rows that still hold other data: the info property is missing
                // or its error flag is set, and at least one of la, user or pa was read. A row
                // with no info column but a user column is written; a row with a sound info
                // property is dropped whatever else it holds. The cast expects a UrlPropertyV0,
                // and any other type throws and is counted below as badline.
                if ((record.urlProperty == null || ((UrlPropertyV0) record.urlProperty).error) // errors
                   && (la != null || user != null || pa != null)) {
                    context.write(row, record);
                }
            } catch (Exception e) {
                if (!hasError) {
                    hasError = true;
                    e.printStackTrace();
                }
                context.getCounter(NAME, "badline").increment(1);
            }
        }
    }

    static class UrlLibScanReducer extends Reducer<ImmutableBytesWritable, UrlRecord, Text, Text> {
        private boolean hasError = false;
        protected void reduce(ImmutableBytesWritable key, Iterable<UrlRecord> values, Context context) throws IOException, InterruptedException {
            try {
                for (UrlRecord url_record : values) {
                    // The key string is cut after its 16th character and rejoined with a dash, so
                    // a 32-character string becomes two 16-character halves. A string shorter than
                    // 16 characters throws and ends up in reducerError.
                    String docid = ByteArrayUtils.BytesToHexString(key.get(), 0);
                    context.write(new Text(docid.substring(0, 16) + "-" + docid.substring(16)), new Text(url_record.toString()));
                }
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
     * Shared by main and every instance. setConf overwrites this static field, so the last
     * configuration set applies to the whole class.
     */
    static Configuration conf = HBaseConfiguration.create();

    final static String NAME = "UrlLibScanner";
    private static final Charset charset = Charset.forName("GBK");

    public static Job createSubmittableJob(Configuration conf, String[] args) throws IOException {
        String tableName = args[0];
        Job job = new Job(conf, NAME + "_" + tableName);
        job.setJarByClass(UrlLibScanDiffUser.class);

        StringBuilder sb = new StringBuilder();
        // Arguments after the table name are column specs; they are joined with spaces here and
        // split again below, so an argument containing spaces becomes several specs.
        int columnoffset = 1;

        for (int i = columnoffset; i < args.length; i++) {
            if (i > columnoffset) {
                sb.append(" ");
            }
            sb.append(args[i]);
        }

        Scan scan = new Scan();
        int batch = conf.getInt("sogou.scan.batch", -1);
        // Only raises the value: the configured number is applied when it exceeds the Scan's
        // current setting, so the -1 default leaves the Scan unchanged.
        if (batch > scan.getBatch()) scan.setBatch(batch);
        int caching = conf.getInt("sogou.scan.caching", -1);
        if (caching > scan.getCaching()) scan.setCaching(caching);

        // The output directory has no default. An unset value reaches Path as null, which Path
        // rejects, so the job cannot be built without it.
        Path outputDir = new Path(conf.get("sogou.output.dir", null));

        if (sb.length() > 0) {
            // A bare name adds a whole column family, while family:qualifier adds one column, and
            // any text after a second colon is ignored. With no specs the scan reads every column.
            for (String columnName : sb.toString().split(" ")) {
                String [] fields = columnName.split(":");
                if (fields.length == 1) {
                    scan.addFamily(Bytes.toBytes(fields[0]));
                } else {
                    scan.addColumn(Bytes.toBytes(fields[0]), Bytes.toBytes(fields[1]));
                }
            }
        }

        {
            // row range around the docid of a single site; computed but not applied to the scan
            byte [] docid_begin = DocId.url2docId("http://hotfile.com/");
            for (int i = 11; i < docid_begin.length; i++) {
                docid_begin[i] = 0;
            }
            byte [] docid_end = docid_begin.clone();
            for (int i = 11; i < docid_end.length; i++) {
                docid_end[i] = (byte) 0xff;
            }
        }

        // Reads from a snapshot of the named table instead of the live table; the matching cleanup
        // in run must follow the job.
        TableSnapshotMapReduceUtil.initTableSnapshotMapperJob(
                tableName, scan, UrlLibScanMapper.class,
                ImmutableBytesWritable.class, UrlRecord.class, job);

        job.setReducerClass(UrlLibScanReducer.class);

        job.setOutputKeyClass(ImmutableBytesWritable.class);
        job.setOutputValueClass(Result.class);

        job.setOutputFormatClass(TextOutputFormat.class);

        TextOutputFormat.setOutputPath(job, outputDir);
        TextOutputFormat.setCompressOutput(job, true);
        TextOutputFormat.setOutputCompressorClass(job, GzipCodec.class);

        // Each reducer writes its own gzip part file, so this count also fixes the number of
        // output files.
        job.setNumReduceTasks(4096);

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

        int ret = 0;
        if (job.waitForCompletion(true)) {
            ret = 0;
        } else {
            ret = 1;
        }
        // Cleanup runs whether the job succeeded or failed, but it is skipped if waitForCompletion
        // throws.
        TableSnapshotMapReduceUtil.cleanupTableSnapshotMapperJob(job);
        return ret;
    }

    public static void main(String[] args) throws Exception {
        // The keytab login happens before the job is built, so submission runs under that
        // principal.
        UserGroupInformation.loginUserFromKeytab("selector", "/search/selector.keytab");
        UrlLibScanDiffUser rc = new UrlLibScanDiffUser();

        rc.setConf(conf);
        System.exit(ToolRunner.run(conf, rc, args));
    }
}
