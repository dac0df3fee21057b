/*
 * Joins three tab-separated text inputs by document id and writes the joined record as HBase
 * HFiles for bulk loading into the normdb table. Each of three mappers parses its own input into a
 * MsgLACombo with one sub-message set, and emits it keyed by the 32-byte document id. The reducer
 * merges all combos for an id and drops the id unless the select-doc, doc-sig and page-title parts
 * are all present. It then copies chosen fields into one MsgNormDbSelectDoc cell. run wires each
 * input path to its mapper and lets HFileOutputFormat2 shape output and partitioning after the
 * target table's regions.
 */
package com.evrovan.web.normdb;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.GeneratedMessage;
import com.evrovan.web.selector.urllib.DocId;
import com.evrovan.web.normdb.MsgLA.MsgDocSig;
import com.evrovan.web.normdb.MsgLA.MsgLACombo;
import com.evrovan.web.normdb.MsgLA.MsgNormDbSelectDoc;
import com.evrovan.web.normdb.MsgLA.MsgPageTitle;
import com.evrovan.web.normdb.MsgLA.MsgSelectDoc;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat2;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class DocToHBaseBulk extends Configured implements Tool {
    
    
    /**
     * Reads lines of the form id, tab, doc-sig text. The text becomes a MsgDocSig through
     * DocSigItem and is wrapped in a MsgLACombo, so all three mappers hand the reducer one value
     * type.
     */
    private static class DocSigMapper extends
        Mapper<LongWritable, Text, ImmutableBytesWritable, BytesWritable> {
        
        private static interface LineParser {
            public MsgLACombo parse(String line) throws IOException;
        }
        
        /**
         * Built in setup once per task and reused by map for every line; Mapper.run calls setup
         * before any map call, so it is set by then.
         */
        LineParser parser = null;
        
        protected void setup(Context context) throws IOException,
            InterruptedException {
            parser = new LineParser() {
                public MsgLACombo parse(String line) {
                    DocSigItem item = new DocSigItem();
                    item.formatFromString(line);
                    MsgDocSig docSig = item.toProto();
                    MsgLACombo.Builder builder = MsgLACombo.newBuilder();
                    builder.setDocSig(docSig);
                    return builder.build();
                }
            };
        }
        
        protected void map(LongWritable key, Text value, Context context)
            throws IOException, InterruptedException {
            String line = value.toString();
            // The byte cast widens to the int 9, so indexOf finds the first tab. Only that tab
            // splits the line: in "a\tb\tc" the id is "a" and the payload is "b\tc".
            int idxTab = line.indexOf((byte) '\t');
            if (idxTab < 0) {
                context.getCounter("ERROR", "NO-TAB-FROM-INPUTLINE").increment(
                    1);
                return;
            }
            String f1 = line.substring(0, idxTab);
            String f2 = line.substring(idxTab + 1);
            MsgLACombo combo = null;
            try {
                // Any exception from parsing, unchecked ones included, is counted and the line is
                // dropped instead of failing the task.
                combo = this.parser.parse(f2);
            } catch (Exception e) {
                context.getCounter("ERROR", "PARSE-LINE-EXCEPTION").increment(
                    1);
                return;
            }
            {
                Map<Descriptors.FieldDescriptor, Object> map = combo
                    .getAllFields();
                // One INPUT counter is bumped per top-level combo field that is set; here that is
                // the doc-sig field, so it counts parsed records per input.
                for (FieldDescriptor fd : map.keySet()) {
                    context.getCounter("INPUT", fd.getName()).increment(1);
                }
            }
            byte bytes[] = combo.toByteArray();
            byte docid[] = new DocId(f1, 0).getDocIdBytes();
            // Only a 32-byte id becomes a row key; a null or any other length is counted and the
            // record is dropped, so every reduce key has the same width.
            if (docid == null || docid.length != 32) {
                context.getCounter("ERROR", "DOCID-LENGTH-ERROR").increment(1);
                return;
            }
            context.write(new ImmutableBytesWritable(docid), new BytesWritable(
                bytes));
        }
        
    }

    
    /**
     * Same flow as DocSigMapper, but the payload becomes a MsgSelectDoc via SelectDocItem.
     */
    private static class SelectDocMapper extends
        Mapper<LongWritable, Text, ImmutableBytesWritable, BytesWritable> {
        
    private static interface LineParser {
            public MsgLACombo parse(String line) throws IOException;
        }
        
        LineParser parser = null;
        
        protected void setup(Context context) throws IOException,
            InterruptedException {
            parser = new LineParser() {
                
                public MsgLACombo parse(String line) {
                    SelectDocItem item = new SelectDocItem();
                    item.formatFromString(line);
                    MsgSelectDoc selectDoc = item.toProto();
                    MsgLACombo.Builder builder = MsgLACombo.newBuilder();
                    builder.setSelectDoc(selectDoc);
                    return builder.build();
                }
            };
        }
        
        protected void map(LongWritable key, Text value, Context context)
            throws IOException, InterruptedException {
            String line = value.toString();
            int idxTab = line.indexOf((byte) '\t');
            if (idxTab < 0) {
                context.getCounter("ERROR", "NO-TAB-FROM-INPUTLINE").increment(
                    1);
                return;
            }
            String f1 = line.substring(0, idxTab);
            String f2 = line.substring(idxTab + 1);
            MsgLACombo combo = null;
            try {
                combo = this.parser.parse(f2);
            } catch (Exception e) {
                context.getCounter("ERROR", "PARSE-LINE-EXCEPTION").increment(
                    1);
                return;
            }
            {
                Map<Descriptors.FieldDescriptor, Object> map = combo
                    .getAllFields();
                for (FieldDescriptor fd : map.keySet()) {
                    context.getCounter("INPUT", fd.getName()).increment(1);
                }
            }
            byte bytes[] = combo.toByteArray();
            // The id is built exactly as in DocSigMapper, so both inputs key their records the
            // same way.
            byte docid[] = new DocId(f1, 0).getDocIdBytes();
            if (docid == null || docid.length != 32) {
                context.getCounter("ERROR", "DOCID-LENGTH-ERROR").increment(1);
                return;
            }
            context.write(new ImmutableBytesWritable(docid), new BytesWritable(
                bytes));
        }
        
    }
    
    /**
     * Same flow again, but lines are decoded as GBK and the payload is split into a title and a
     * ctitle.
     */
    private static class TitleMapper extends
        Mapper<LongWritable, Text, ImmutableBytesWritable, BytesWritable> {
        
        private static interface LineParser {
            public MsgLACombo parse(String line) throws IOException;
        }
        
        LineParser parser = null;
        
        protected void setup(Context context) throws IOException,
            InterruptedException {
            parser = new LineParser() {
                
                public MsgLACombo parse(String line) throws IOException {
                    MsgPageTitle.Builder ptBuilder = MsgPageTitle
                        .newBuilder();
                    // The payload splits at its first tab: "A\tB" gives title "A" and ctitle "B".
                    // With no tab the whole payload is the title and ctitle is the empty string.
                    int idxTab = line.indexOf("\t");
                    if (idxTab >= 0) {
                        ptBuilder.setTitle(line.substring(0, idxTab));
                        ptBuilder.setCtitle(line.substring(idxTab + 1));
                    } else {
                        ptBuilder.setTitle(line);
                        ptBuilder.setCtitle("");
                    }
                    MsgLACombo.Builder builder = MsgLACombo
                        .newBuilder();
                    builder.setPageTitle(ptBuilder.build());
                    return builder.build();
                }
            };
        }
        
        protected void map(LongWritable key, Text value, Context context)
            throws IOException, InterruptedException {
            // Decodes the raw bytes as GBK rather than through Text.toString, which assumes UTF-8.
            // Only the first getLength bytes are valid, since the backing array can be longer when
            // Text objects are reused.
            String line = new String(value.getBytes(), 0, value.getLength(),"gbk");
            int idxTab = line.indexOf((byte) '\t');
            if (idxTab < 0) {
                context.getCounter("ERROR", "NO-TAB-FROM-INPUTLINE").increment(
                    1);
                return;
            }
            String f1 = line.substring(0, idxTab);
            String f2 = line.substring(idxTab + 1);
            MsgLACombo combo = null;
            try {
                combo = this.parser.parse(f2);
            } catch (Exception e) {
                context.getCounter("ERROR", "PARSE-LINE-EXCEPTION").increment(
                    1);
                return;
            }
            {
                Map<Descriptors.FieldDescriptor, Object> map = combo
                    .getAllFields();
                for (FieldDescriptor fd : map.keySet()) {
                    context.getCounter("INPUT", fd.getName()).increment(1);
                }
            }
            byte bytes[] = combo.toByteArray();
            // Unlike the other two mappers, the id is built with the one-argument DocId
            // constructor.
            byte docid[] = new DocId(f1).getDocIdBytes();
            if (docid == null || docid.length != 32) {
                context.getCounter("ERROR", "DOCID-LENGTH-ERROR").increment(1);
                return;
            }
            context.write(new ImmutableBytesWritable(docid), new BytesWritable(
                bytes));
        }
        
    }

    
    /**
     * Receives every combo written for one id by any mapper and emits at most one KeyValue for it.
     */
    private static class DocToHBaseBulkReduce
            extends
            Reducer<ImmutableBytesWritable, BytesWritable, ImmutableBytesWritable, KeyValue> {
        
        /**
         * Fixed when the reducer object is created, so every cell this task writes carries the
         * same timestamp.
         */
        long timestamp = System.currentTimeMillis();
        
        protected void reduce(ImmutableBytesWritable docid,
                Iterable<BytesWritable> values, Context context)
            throws IOException, InterruptedException {
            MsgLACombo.Builder builder = MsgLACombo
                .newBuilder();
            // mergeFrom merges sub-messages field by field, so one combo from each input yields a
            // builder with all three parts. If an input repeats an id, later singular values
            // overwrite earlier ones in arrival order.
            for (BytesWritable value : values) {
                MsgLACombo combo = MsgLACombo
                    .parseFrom(value.copyBytes());
                builder.mergeFrom(combo);
            }
            
            // Acts as an inner join: an id lacking any of the three parts is counted under MATCH
            // and writes nothing, so output holds only ids seen in all three inputs.
            if (!builder.hasSelectDoc()) {
                context.getCounter("MATCH", "NO-SELECTDOC").increment(1);
                return;
            }
            if (!builder.hasDocSig()) {
                context.getCounter("MATCH", "NO-DOCSIG").increment(1);
                return;
            }
            if (!builder.hasPageTitle()) {
                context.getCounter("MATCH", "NO-PAGETITLE").increment(1);
                return;
            }
            
            // //////////////////////////////////////////////////////////////////////
            // save proto
            MsgNormDbSelectDoc.Builder normBuilder = MsgNormDbSelectDoc
                .newBuilder();
            
            // Rank, probability, tag and title fields come from the select-doc part. Site rank,
            // signature, times and page-character fields come from the doc-sig part, and the two
            // title strings from the page-title part.
            normBuilder.setPageRank(builder.getSelectDoc().getPageRank());
            normBuilder.setUserRank(builder.getSelectDoc().getUserRank());
            normBuilder.setSiteRank(builder.getDocSig().getSiteRank());
            normBuilder.setSig(builder.getDocSig().getSig());
            normBuilder.setProbability(builder.getSelectDoc().getProbability());
            normBuilder.setTag(builder.getSelectDoc().getTag());
            normBuilder.setBuildTime(builder.getDocSig().getBuildTime());
            normBuilder.setFetchTime(builder.getDocSig().getFetchTime());
            normBuilder
                .setLastModifyTime(builder.getDocSig().getLastModifyTime());
            normBuilder
                .setPageCharacter(builder.getDocSig().getPageCharacter());
            normBuilder.setPageCharacter2(builder.getDocSig()
                .getPageCharacter2());
            normBuilder.setTitleLength(builder.getSelectDoc().getTitleLength());
            normBuilder.setTitleMD5(builder.getSelectDoc().getTitleMD5());
            normBuilder.setTitle(builder.getPageTitle().getTitle());
            normBuilder.setCtitle(builder.getPageTitle().getCtitle());
            byte value[] = normBuilder.build().toByteArray();
            
            // /////////////////////////////////////////////////////////////////
            // verify fields
            Map<FieldDescriptor, Object> map = builder.getAllFields();
            List<FieldDescriptor> fields = MsgLACombo.getDescriptor()
                .getFields();
            // getAllFields lists only set fields, so the counter name gives how many declared
            // combo fields stay unset; for example, 5 declared and 3 set gives MISSING-2. The
            // record is written below on either branch.
            if (map.size() != fields.size()) {
                context.getCounter("MATCH",
                    "MISSING-" + (fields.size() - map.size())).increment(1);
                
            } else {
                // 遍历
                MsgNormDbSelectDoc.Builder tempBuilder = MsgNormDbSelectDoc
                    .newBuilder();
                Descriptors.Descriptor normDesc = MsgNormDbSelectDoc
                    .getDescriptor();
                for (FieldDescriptor topFD : map.keySet()) {
                    GeneratedMessage topMsg = (GeneratedMessage) map.get(topFD);
                    Map<FieldDescriptor, Object> fieldsOfTop = topMsg
                        .getAllFields();
                    for (FieldDescriptor botFD : fieldsOfTop.keySet()) {
                        FieldDescriptor fdInNormdb = normDesc
                            .findFieldByName(botFD.getName());
                        if (fdInNormdb != null && !tempBuilder.hasField(fdInNormdb)) {
                            tempBuilder.setField(fdInNormdb,
                                fieldsOfTop.get(botFD));
                        }
                    }
                }
            }
            
            // The row key is the 32-byte id, family and qualifier are the select-doc pair from
            // Meta, and the value is the serialized MsgNormDbSelectDoc. Reduce keys arrive sorted,
            // which keeps cells in the row order HFiles need.
            context.write(docid, new KeyValue(docid.copyBytes(),
                Meta.CF_NORMDB_SelectDoc, Meta.QF_NORMDB_SelectDoc_SelectDoc,
                this.timestamp, value));
        }
    }
    
    
    public int run(String[] args) throws Exception {
        // Expects exactly three input paths followed by the output path; otherwise it prints usage
        // and ends the JVM with status 1.
        if (args.length != 4) {
            System.err
                .println("./DocToHBaseBulk <docsig_input> <selectdoc_input> <title_input> <output>");
            System.exit(1);
        }
        
        Path docsig_input = new Path(args[0]);
        Path selectdoc_input = new Path(args[1]);
        Path title_input = new Path(args[2]);
        Path output = new Path(args[3]);
        
        Job job = Job.getInstance(this.getConf(), "DocToHBaseBulk");
        job.setJarByClass(this.getClass());
        // Each input path gets its own mapper class, so the path, not the file's content, decides
        // which parser runs.
        MultipleInputs.addInputPath(job, docsig_input, TextInputFormat.class,
            DocSigMapper.class);
        MultipleInputs.addInputPath(job, selectdoc_input, TextInputFormat.class,
            SelectDocMapper.class);
        MultipleInputs.addInputPath(job, title_input, TextInputFormat.class,
            TitleMapper.class);
        
        job.setMapOutputKeyClass(ImmutableBytesWritable.class);
        job.setMapOutputValueClass(BytesWritable.class);
        
        FileOutputFormat.setOutputPath(job, output);
        
        HTable table = new HTable(this.getConf(), Meta.TN_NORMDB);
        // configureIncrementalLoad reads the table's region boundaries to set the partitioner and
        // one reduce task per region, plus the output format and classes. The reducer is set
        // afterwards so this job's reducer is the one in place.
        HFileOutputFormat2.configureIncrementalLoad(job, table);
        job.setReducerClass(DocToHBaseBulkReduce.class);
        
        // Returns 0 only when the job succeeds; the HFiles under the output path still have to be
        // bulk-loaded into the table.
        return job.waitForCompletion(true) ? 0 : 1;
    }
    
    
    public static void main(String[] args) throws Exception {
        Tool tool = new DocToHBaseBulk();
        // ToolRunner applies generic Hadoop options to the HBase configuration before run sees the
        // remaining arguments, and run's result becomes the exit code.
        System.exit(ToolRunner.run(HBaseConfiguration.create(), tool, args));
    }
    
}
