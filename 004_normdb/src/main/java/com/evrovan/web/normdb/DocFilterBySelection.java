/*
 * Joins several text inputs keyed by document id and keeps only the documents that have every kind
 * of record. Each map task picks a line parser from its file path: docsig, selectdoc or
 * page_title, each overridable by configuration. The parser wraps the line's payload in an
 * MsgLACombo message with one field set. The reducer merges all combos for an id and drops it
 * unless every top-level field is present. It then copies the sub-message fields, by name, into a
 * flat MsgNormDbSelectDoc and writes it to a SequenceFile keyed by the 32-byte id.
 */
package com.evrovan.web.normdb;

import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessage;
import com.evrovan.web.selector.urllib.DocId;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class DocFilterBySelection extends Configured implements Tool {
  
  /**
   * The mapper emits the document id as key and a serialised MsgLACombo as value.
   */
  private static class DocFilterBySelectionMap extends Mapper<LongWritable, Text, ImmutableBytesWritable, BytesWritable> {
    /**
     * Each parser returns the row key plus a combo holding exactly one sub-message, whose kind
     * depends on the input file type.
     */
    private interface LineParser {
      ParseResult parse(Text lineText) throws IOException;
      class ParseResult {
        ImmutableBytesWritable key = null;
        MsgLA.MsgLACombo val = null;
      }
    }

    /**
     * Stays null until setup runs; map then uses it for every line of the split.
     */
    LineParser parser = null;
    
    protected void setup(Context context) throws IOException,
    InterruptedException {
      // The cast assumes a file-based split, which TextInputFormat supplies, so the path can
      // identify the input type.
      FileSplit split = (FileSplit)context.getInputSplit();
      String path = split.getPath().toString();
      String docsigID = context.getConfiguration().get("norm.DocSigID", "docsig");
      String selectdocID = context.getConfiguration().get("norm.SelectDocID", "selectdoc");
      String pagetitleID = context.getConfiguration().get("norm.PageTitleID", "page_title");
      // The checks run in order docsig, selectdoc, page_title, so a path containing more than one
      // id gets the first match. For example, "/in/docsig/part-00000" gets the DocSig parser under
      // the default ids.
      if (path.contains(docsigID)) {
        // Parse DocSig
        parser = new LineParser() {
          @Override
          public ParseResult parse(Text lineText) throws IOException {
            String line = lineText.toString();
            String f1, f2;
            int idxTab = line.indexOf("\t");
            // A line without a tab throws, which fails the task attempt instead of skipping the
            // line.
            if (idxTab < 0) {
              throw new IOException("NO-TAB-FROM-INPUTLINE");
            }
            f1 = line.substring(0, idxTab);
            // The payload is everything after the first tab and may itself contain tabs.
            f2 = line.substring(idxTab+1);
            byte[] docid = new DocId(f1, 0).getDocIdBytes();
            // Ids that do not convert to exactly 32 bytes fail the task, so every key the reducer
            // sees is 32 bytes long.
            if (docid == null || docid.length != 32) {
              throw new IOException("DOCID-LENGTH-ERROR");
            }
            // DocSigItem parses the payload text and converts it to the protobuf message.
            DocSigItem item = new DocSigItem();
            item.formatFromString(f2);
            MsgLA.MsgDocSig docSig = item.toProto();
            MsgLA.MsgLACombo.Builder builder = MsgLA.MsgLACombo.newBuilder();
            builder.setDocSig(docSig);
            
            ParseResult pr = new ParseResult();
            pr.key = new ImmutableBytesWritable(docid);
            pr.val = builder.build();
            return pr;
          }
        };
      } else if (path.contains(selectdocID)) {
        // Parse SelectDoc
        parser = new LineParser() {
          @Override
          public ParseResult parse(Text lineText) throws IOException {
            String line = lineText.toString();
            String f1, f2;
            int idxTab = line.indexOf("\t");
            if (idxTab < 0) {
              throw new IOException("NO-TAB-FROM-INPUTLINE");
            }
            f1 = line.substring(0, idxTab);
            f2 = line.substring(idxTab+1);
            byte[] docid = new DocId(f1, 0).getDocIdBytes();
            if (docid == null || docid.length != 32) {
              throw new IOException("DOCID-LENGTH-ERROR");
            }
            // The same steps as the DocSig parser, but the payload becomes a SelectDoc message.
            SelectDocItem item = new SelectDocItem();
            item.formatFromString(f2);
            MsgLA.MsgSelectDoc selectDoc = item.toProto();
            MsgLA.MsgLACombo.Builder builder = MsgLA.MsgLACombo.newBuilder();
            builder.setSelectDoc(selectDoc);
            
            ParseResult pr = new ParseResult();
            pr.key = new ImmutableBytesWritable(docid);
            pr.val = builder.build();
            return pr;
          }
        };
      } else if (path.contains(pagetitleID)) {
        parser = new LineParser() {
          // Page-title files are decoded as GBK, not as the UTF-8 that Text assumes.
          Charset GBK = Charset.forName("GBK");
          MessageDigest md = null;
          @Override
          public ParseResult parse(Text lineText) throws IOException {
            // The digest is created on the first call and kept for this parser's lifetime; a
            // missing MD5 provider becomes an IOException.
            if (md == null) {
              try {
                md = MessageDigest.getInstance("MD5");
              } catch (NoSuchAlgorithmException e) {
                throw new IOException("MD5-NOT-AVAILABLE");
              }
            }
            // getLength limits decoding to the valid bytes, since Text's backing array can be
            // longer than its content.
            String line = new String(lineText.getBytes(), 0, lineText.getLength(), GBK);
            int idxTab = line.indexOf("\t");
            if (idxTab < 0) {
              throw new IOException("NO-TAB-FROM-INPUTLINE");
            }
            String f1 = null, f2 = null;
            f1 = line.substring(0, idxTab);
            f2 = line.substring(idxTab + 1);
            // The line needs at least three fields: id, title and ctitle. For example,
            // "id\tA\tB\tC" gives title "A" and ctitle "B\tC", because ctitle takes everything
            // after the second tab.
            idxTab = f2.indexOf("\t");
            if (idxTab < 0) {
              throw new IOException("Cannot find TAB from input");
            }
            MsgLA.MsgPageTitle.Builder ptBuilder = MsgLA.MsgPageTitle.newBuilder();
            ptBuilder.setTitle(f2.substring(0, idxTab));
            ptBuilder.setCtitle(f2.substring(idxTab + 1));
            MsgLA.MsgLACombo.Builder builder2 = MsgLA.MsgLACombo.newBuilder();
            builder2.setPageTitle(ptBuilder.build());
            // Unlike the other two parsers, this one builds the id with the one-argument DocId
            // constructor, but it applies the same 32-byte check.
            byte[] docid = new DocId(f1).getDocIdBytes();
            if (docid == null || docid.length != 32) {
              throw new IOException("DOCID-LENGTH-ERROR");
            }
            ParseResult pr = new ParseResult();
            pr.key = new ImmutableBytesWritable(docid);
            pr.val = builder2.build();
            return pr;
          }
        };
      }
      // A file that matches none of the three path ids fails setup, so every input file must
      // belong to one of these types.
      if (parser == null) {
        throw new IOException("NULL PARSER FOR " + path);
      }
    }
    
    
    @Override
    protected void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
      LineParser.ParseResult pr = parser.parse(value);
      // Write COUNTERS
      Map<Descriptors.FieldDescriptor, Object> fields = pr.val.getAllFields(); 
      for (Descriptors.FieldDescriptor fd:fields.keySet()) {
        context.getCounter("INPUT", "HAS-" + fd.getName().toUpperCase()).increment(1);
      }
      
      // 如果Docsig selectTag为0,需过滤掉
      if (pr.val.hasDocSig() && pr.val.getDocSig().getSelectTag() == 0) {
        context.getCounter("INPUT", "DOCSIG-ZERO-SELECTTAG-FILT").increment(1);
        return;
      }
      // The combo travels as serialised bytes, which the reducer parses back.
      byte[] msgBytes = pr.val.toByteArray();
      context.write(pr.key, new BytesWritable(msgBytes));
    }
  } 
  
  /**
   * The reducer receives every combo for one id and writes at most one flattened record per id.
   */
  private static class DocFilterBySelectionReduce extends Reducer<ImmutableBytesWritable, BytesWritable, ImmutableBytesWritable, BytesWritable> {
    @Override
    protected void reduce(ImmutableBytesWritable docid,
        Iterable<BytesWritable> values, Context context) throws IOException,
    InterruptedException {
      MsgLA.MsgLACombo.Builder builder = MsgLA.MsgLACombo.newBuilder();
      for (BytesWritable value : values) {
        // copyBytes takes only the valid bytes, because BytesWritable's backing array can be
        // longer than its length.
        MsgLA.MsgLACombo combo = MsgLA.MsgLACombo.parseFrom(value.copyBytes());
        // mergeFrom merges set sub-messages field by field, so separate one-field combos add up to
        // one combo with several fields.
        builder.mergeFrom(combo);
      }
      Map<Descriptors.FieldDescriptor, Object> fields = builder.getAllFields();
      List<Descriptors.FieldDescriptor> comboDescFields = MsgLA.MsgLACombo.getDescriptor().getFields();
      // A record counts as complete only when every top-level field of MsgLACombo is set. For
      // example, if the combo defines 3 fields and only 2 arrived, "MISSING-1" and one "MISSING-"
      // counter per absent field name are incremented, and nothing is written.
      if (fields.size() != comboDescFields.size()) {
        context.getCounter("MATCH", "MISSING-" + (comboDescFields.size() - fields.size())).increment(1);
        // Identify missing fields
        for (Descriptors.FieldDescriptor fd : comboDescFields) {
          if (!fields.containsKey(fd)) {
            context.getCounter("MATCH", "MISSING-" + fd.getName().toUpperCase()).increment(1);
          }
        }
        return;
      }
      context.getCounter("MATCH", "FIELD-COMPLETE").increment(1);
      // 取出所有字段
      MsgLA.MsgNormDbSelectDoc.Builder normBuilder = MsgLA.MsgNormDbSelectDoc.newBuilder();
      Descriptors.Descriptor normDesc = MsgLA.MsgNormDbSelectDoc.getDescriptor();
      // Each top-level value is cast to a message, so every MsgLACombo field is taken to be a
      // message type.
      for(Descriptors.FieldDescriptor topFD : fields.keySet()) {
        GeneratedMessage topMsg = (GeneratedMessage) fields.get(topFD);
        Map<Descriptors.FieldDescriptor, Object> botFields = topMsg.getAllFields();
        for (Descriptors.FieldDescriptor botFD: botFields.keySet()) {
          // Sub-fields are matched to MsgNormDbSelectDoc by name. Names the target lacks are
          // skipped. If two sub-messages carry the same name, the first one visited keeps its
          // value.
          Descriptors.FieldDescriptor fdInNormdb = normDesc.findFieldByName(botFD.getName());
          if (fdInNormdb == null) {
            continue;
          } else if (normBuilder.hasField(fdInNormdb)) {
            continue;
          } else {
            normBuilder.setField(fdInNormdb, botFields.get(botFD));
          }
        }
      }
      // The output key is the 32-byte id and the value is the serialised flat record, the same
      // types DocFilterToHBaseBulk's mapper reads.
      byte[] value = normBuilder.build().toByteArray();
      context.write(docid, new BytesWritable(value));
    }
  }
  
  @Override
  public int run(String[] args) throws Exception {
    Job job = Job.getInstance(getConf(), "DocFilterBySelection");
    job.setJarByClass(this.getClass());
    job.setInputFormatClass(TextInputFormat.class);
    job.setMapperClass(DocFilterBySelectionMap.class);
    job.setMapOutputKeyClass(ImmutableBytesWritable.class);
    job.setMapOutputValueClass(BytesWritable.class);
    job.setReducerClass(DocFilterBySelectionReduce.class);
    // SequenceFile output keeps both key and value as raw binary writables.
    job.setOutputFormatClass(SequenceFileOutputFormat.class);
    job.setOutputKeyClass(ImmutableBytesWritable.class);
    job.setOutputValueClass(BytesWritable.class);
    
    // Input and output paths come from the generic configuration options only, since args are
    // never read here.
    return job.waitForCompletion(true) ? 0 : 1;
  }
  
  /**
   * The process exit status is run's return value.
   */
  public static void main(String[] args) throws Exception {
    Tool tool = new DocFilterBySelection();
    System.exit(ToolRunner.run(HBaseConfiguration.create(), tool, args));
  } 
}
