/*
 * Merges offline page dumps into one page set with a MapReduce job keyed on a docid followed by a
 * one-letter source tag. The job reads four positional inputs: a list of deleted docids, a list of
 * index URLs and two page dumps, each handled by its own mapper. KeyPartitioner hashes the docid
 * without its tag, so every record of one doc reaches the same reducer. The reducer carries
 * per-doc flags in instance fields across reduce calls. It writes the chosen page to the main
 * output and writes docids under url/ or gap/. After a successful job, run() logs the "Custom
 * Counter" group locally.
 */
package com.evrovan.antispam.offsum.fastoffline;

import com.evrovan.web.selector.urllib.DocId;
import com.evrovan.antispam.mapreduce.fileformat.OffsumPageInputFormatV3;
import com.evrovan.antispam.mapreduce.fileformat.OffsumPageOutputFormatV3;
import com.evrovan.antispam.mapreduce.fileformat.OffsumPageWritableV3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.CounterGroup;
import org.apache.hadoop.mapreduce.Counters;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class CombinFastPage extends Configured implements Tool {

    /**
     * Filled in DumpMapper.setup from the split's file path and read by DumpMapper.map to tell
     * new-page dumps from base-page dumps.
     */
    private static String path = "";
    private static String fileDate = "";

    public static void main(String[] args) throws Exception {
        int ret = ToolRunner.run(new CombinFastPage(), args);
        System.exit(ret);
    }

    /**
     * Inputs are taken by position: args[0] is deleted docids, args[1] is index URLs, args[2] and
     * args[3] are page dumps, and the last argument is the output. Inputs after the fourth are
     * collected but never registered with the job.
     */
    public int run(String[] args) throws Exception {
        String[] otherArgs = args;
        if (otherArgs.length < 2) {
            System.out.println("./CombinFastPage <input1> <input2>... <output>");
            System.out.println(Arrays.toString(args));
            System.exit(1);
        }
        Configuration conf = new Configuration();
        FileSystem hdfs = FileSystem.get(conf);

        Vector<Path> inpath = new Vector<Path>();
        for (int i = 0; i < otherArgs.length - 1; i++) {
            hdfs.exists(new Path(otherArgs[i]));
            inpath.add(new Path(otherArgs[i]));
        }
        Path[] inputPaths = new Path[inpath.size()];
        for (int i = 0; i < inputPaths.length; ++i) {
            inputPaths[i] = inpath.elementAt(i);
        }
        String to = otherArgs[otherArgs.length - 1];
        int numReduceTasks = 2048;
        Job job = Job.getInstance(this.getConf());
        job.setJobName("Combinfastpage");
        job.setJarByClass(CombinFastPage.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(OffsumPageWritableV3.class);

        job.setPartitionerClass(KeyPartitioner.class);
        job.setReducerClass(ParseReducer.class);

        job.setOutputKeyClass(OffsumPageWritableV3.class);
        job.setOutputValueClass(Text.class);
        job.setNumReduceTasks(numReduceTasks);

        // The main output is written through OffsumPageOutputFormatV3 with the page object as the
        // key, which matches the reducer's context.write(value, null) calls.
        job.setOutputFormatClass(OffsumPageOutputFormatV3.class);


        // Each input is given its own input format and mapper. args[2] and args[3] share
        // DumpMapper, which tells them apart only by substrings of their file paths, not by their
        // position.
        MultipleInputs.addInputPath(job, inputPaths[0], TextInputFormat.class, DeleteMapper.class);
        MultipleInputs.addInputPath(job, inputPaths[1], TextInputFormat.class, IndexUrlMapper.class);
        MultipleInputs.addInputPath(job, inputPaths[2], OffsumPageInputFormatV3.class, DumpMapper.class);
        MultipleInputs.addInputPath(job, inputPaths[3], OffsumPageInputFormatV3.class, DumpMapper.class);

        // MOSURL is the named output the reducer uses for docid lists, split into the url/ and
        // gap/ subdirectories by the base path passed to each write.
        MultipleOutputs.addNamedOutput(job, "MOSURL", TextOutputFormat.class, Text.class, Text.class);
        MultipleOutputs.addNamedOutput(job, "GAP", TextOutputFormat.class, Text.class, Text.class);

        OffsumPageOutputFormatV3.setOutputPath(job, new Path(to));
        boolean success = job.waitForCompletion(true);
        if (success) {
            // Only group "Custom Counter" goes to the file under ./log named by counterlog
            // (default merge.count); the "My Counters" and "DEBUG" groups used for tracing are not
            // logged.
            File dir = new File("./log");
            dir.mkdirs();
            String file = conf.get("counterlog", "merge.count");
            File counterFile = new File(dir, file);
            counterFile.createNewFile();
            OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(counterFile.getPath()));

            Counters counters = job.getCounters();
            CounterGroup cg = counters.getGroup("Custom Counter");
            for (Counter ct : cg) {
                osw.write(ct.getName() + "\t");
                osw.write(Long.toString(ct.getValue()));
                osw.write('\n');
            }
            osw.flush();
            osw.close();
        } else {
            return 2;
        }

        return 0;
    }    

    /*
     * Map keys are the docid plus a one-letter source tag:
     * A: delete, B: new page, C: base page, D: index url
     */
    private static class DeleteMapper extends Mapper<Object, Text, Text, OffsumPageWritableV3> {
        /**
         * The first tab field of each GBK line is taken as an already computed docid and tagged A.
         * The value is an empty placeholder page because the reducer never reads the values of A
         * keys. Failed lines are counted and dropped.
         */
        @Override 
        protected void map(Object key, Text value, Context context) 
            throws IOException, InterruptedException {
            try {
                String line = new String(value.getBytes(), 0,  value.getLength(), "gbk");
                String[] items = line.split("\t");
                String field = items[0];

                context.write(new Text(field + "A"), 
                        new OffsumPageWritableV3("", true, new ArrayList<String>())); 
                Counter counter = context.getCounter("My Counters", "Input Delete");
                counter.increment(1);
                
            } catch (Exception e) {
                e.printStackTrace();
                Counter counter = context.getCounter("My Counters", "Failed Input Delete lines");
                counter.increment(1);;
            }
        }

        @Override
        protected void cleanup(Mapper.Context context) throws IOException, InterruptedException {
            super.cleanup(context);
        }
    }

    private static class IndexUrlMapper extends Mapper<Object, Text, Text, OffsumPageWritableV3> {
        /**
         * The first whitespace-separated field is a URL; DocId converts it to a docid, which is
         * tagged D with the same kind of placeholder value that DeleteMapper uses.
         */
        @Override 
        protected void map(Object key, Text value, Context context)
            throws IOException, InterruptedException {
            try {
                String line = new String(value.getBytes(), 0, value.getLength(), "gbk");
                String[] items = line.split("\\s+");
                String field = items[0];
                DocId docId = new DocId(field);
                String id = docId.getDocId();
                context.write(new Text(id + "D"),
                         new OffsumPageWritableV3("", true, new ArrayList<String>()));
                Counter counter = context.getCounter("My Counters", "Input Index");
                counter.increment(1);

            } catch (Exception e) {
                e.printStackTrace();
                Counter counter = context.getCounter("My Counters", "Failed Input Index lines");
                counter.increment(1);;
            }
        }

        @Override
        protected void cleanup(Mapper.Context context) throws IOException, InterruptedException {
            super.cleanup(context);
        }

    }

    private static class DumpMapper extends Mapper<ImmutableBytesWritable, OffsumPageWritableV3, Text, OffsumPageWritableV3> {
        /**
         * Needs the underlying FileSplit to read the file path; fileDate is then set to the full
         * path when it splits on "/" into at least two parts.
         */
        @Override
        protected void setup(Mapper.Context context) throws IOException, InterruptedException {
            InputSplit split = context.getInputSplit();
            Class<? extends InputSplit> splitClass = split.getClass();
            FileSplit fileSplit = null;

            // MultipleInputs wraps the real split in a non-public TaggedInputSplit
            if (splitClass.equals(FileSplit.class)) {
                fileSplit =  (FileSplit) split;
            } else if (splitClass.getName().equals(
                       "org.apache.hadoop.mapreduce.lib.input.TaggedInputSplit")) {
                try {
                    // getInputSplit is called by reflection and made accessible first; any
                    // reflection failure aborts setup with an IOException.
                    Method getInputSplitMethod = splitClass.getDeclaredMethod("getInputSplit");
                    getInputSplitMethod.setAccessible(true);
                    fileSplit = (FileSplit) getInputSplitMethod.invoke(split);
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }

            path = fileSplit.getPath().toString();
            String[] items = path.split("/");
            if (items.length >= 2) {
                fileDate = path;
            }
        }
     
        /**
         * Derives the docid from the page's url and tags it by path. "page_add" must be tested
         * before "page" because every page_add path also contains "page". A path with neither
         * substring is ignored, null values are skipped, and exceptions are counted as "Failed sum
         * lines".
         */
        @Override 
        protected void map(ImmutableBytesWritable key, OffsumPageWritableV3 value, Context context) {
            try {
                if (value == null) {
                    return;
                }

                String url = value.url;
                DocId docId = new DocId(url);
                String id = docId.getDocId();

                
                if (fileDate.contains("page_add")) {
                    context.write(new Text(id + "B"), value);
                    if (value.url.trim().isEmpty()) {
                        Counter ct = context.getCounter("DEBUG", "Map Empty URL 1");
                        ct.increment(1);;

                    }
                    Counter counter = context.getCounter("My Counters", "Input New");
                    counter.increment(1);
                } else if (fileDate.contains("page")) {
                    context.write(new Text(id + "C"), value);
                    if (value.url.trim().isEmpty()) {
                        Counter ct = context.getCounter("DEBUG", "Map Empty URL 2");
                        ct.increment(1);;
                    }

                    Counter counter = context.getCounter("My Counters", "Input Base");
                    counter.increment(1);
                }

            } catch (Exception e) {
                e.printStackTrace();
                Counter counter = context.getCounter("My Counters", "Failed sum lines");
                counter.increment(1);;
            }   
        }   

        @Override
        protected void cleanup(Mapper.Context context) throws IOException, InterruptedException {
            super.cleanup(context);
        }
    }

    // Partitions on the docid without its source tag so all tags of one doc meet in one reducer
    private static class KeyPartitioner extends Partitioner<Text, Object> {
        
        /**
         * Drops the last character, the tag, before hashing. For example, the keys "x1A", "x1C"
         * and "x1D" all hash "x1" and land in one partition; hashing the whole key would scatter
         * them across reducers.
         */
        public int getPartition(Text key, Object value, int numPartitions) {
            String docid = key.toString();
            String temp = docid.substring(0, docid.length() - 1);
            return (Math.abs(temp.hashCode())) % numPartitions;
        }
    }    

    private static class ParseReducer extends 
            Reducer<Text, OffsumPageWritableV3, OffsumPageWritableV3, Text> {
        /**
         * These flags and docid outlive a single reduce call because one doc's tags arrive as
         * separate keys. They are reset when the docid part of the key changes.
         */
        private boolean deleteDoc = false;
        private boolean sumhave = false;
        private boolean newhave = false;
        private boolean index = false;
        private String docid = "";
        private MultipleOutputs<OffsumPageWritableV3, Text> mos;

        @Override
        protected void setup(Reducer.Context context) throws IOException, InterruptedException {
            mos = new MultipleOutputs<OffsumPageWritableV3, Text>(context);
        }

        @Override
        protected void cleanup(Reducer.Context context)
                        throws IOException, InterruptedException {
            mos.close();
        }

        /**
         * Called once per docid+tag key; the tag alone decides which step runs, and the flags
         * record what earlier keys of the same doc contained.
         */
        @Override
        protected void reduce(Text key, Iterable<OffsumPageWritableV3> values, Context context) 
                throws IOException, InterruptedException {
            try {
                
                String keystr = key.toString();
                Counter counter = context.getCounter("My Counters", "Reduce Total");
                counter.increment(1);

                // keys of one doc arrive sorted by tag; reset state when a new doc starts
                if (!docid.equals(keystr.substring(0, keystr.length() - 1))) {
                    deleteDoc = false;
                    sumhave = false;
                    newhave = false;
                    index = false;
                    docid = keystr.substring(0, keystr.length() - 1);
                }

                // Marks the doc as deleted so that its later B and C keys write no page.
                if (keystr.endsWith("A")) {
                    deleteDoc = true;
                    Counter counter1 = context.getCounter("My Counters", "Reduce Delete");
                    counter1.increment(1);
                    Counter ct = context.getCounter("Custom Counter", "Delete");
                    ct.increment(1);
                } else if (keystr.endsWith("B")) {
                    newhave = true;
                    Counter counter2 = context.getCounter("My Counters", "Reduce New");
                    counter2.increment(1);
                    // Only the first page in the group is written to the main output with a null
                    // value, and the docid goes to url/. Any further pages under the same key are
                    // skipped.
                    if (deleteDoc == false) { 
                        Iterator<OffsumPageWritableV3> itv = values.iterator();
                        if (itv.hasNext()) {
                            OffsumPageWritableV3 value = itv.next(); 
                            context.write(value, null);
                            if (value.url.trim().isEmpty()) {
                                Counter ct = context.getCounter("DEBUG", "Reduce Empty URL New");
                                ct.increment(1);;
                            }

                            mos.write("MOSURL",
                                       new Text(keystr.substring(0, keystr.length() - 1)),
                                       NullWritable.get(),
                                      "url/");
                            Counter ct = context.getCounter("Custom Counter", "New");
                            ct.increment(1);
                        }
                    }
                } else if (keystr.endsWith("C")) {
                    sumhave = true;
                    Counter counter3 = context.getCounter("My Counters", "Reduce Base");
                    counter3.increment(1);
                    // A base page is written only when the doc was neither deleted nor given a new
                    // page, so a new page replaces the base page for the same doc.
                    if (deleteDoc == false && newhave == false) {
                        Iterator<OffsumPageWritableV3> itv = values.iterator();
                        if (itv.hasNext()) {
                            OffsumPageWritableV3 value = itv.next(); 
                            context.write(value, null);
                            if (value.url.trim().isEmpty()) {
                                Counter ct = context.getCounter("DEBUG", "Reduce Empty URL Base");
                                ct.increment(1);;
                            }
                        }
                        mos.write("MOSURL",
                                   new Text(keystr.substring(0, keystr.length() - 1)),
                                   NullWritable.get(),
                                   "url/");
                        Counter ct = context.getCounter("Custom Counter", "Base");
                        ct.increment(1);
                    }
                } else if (keystr.endsWith("D")) {
                    index = true;
                    Counter counter4 = context.getCounter("My Counters", "Reduce Index");
                    counter4.increment(1);

                    // index was set just above, so a gap is recorded exactly when no new or base
                    // page was seen for the doc, whether or not it was deleted. Examples: tags A,D
                    // give a gap/ entry; A,B,D and C,D give none; D alone gives a gap/ entry.
                    if (index && newhave == false && sumhave == false) {
                        mos.write("MOSURL",
                                   new Text(keystr.substring(0, keystr.length() - 1)),
                                      NullWritable.get(),
                                   "gap/");
                        Counter ct = context.getCounter("Custom Counter", "Gap");
                        ct.increment(1);
                    }
                    Counter ct = context.getCounter("Custom Counter", "Index");
                    ct.increment(1);

                } else {
                    // Keys ending in any other letter are only counted.
                    Counter counter5 = context.getCounter("My Counters", "Reduce other key");
                    counter5.increment(1);
                }
            } catch (Exception e) {
                // Non-IO exceptions are counted and the key is skipped, but flags set before the
                // failure stay in place for later keys of the same doc. An IOException is
                // rethrown, so the task fails.
                e.printStackTrace();
                Counter counter6 = context.getCounter("My Counters", "reduce exception");
                counter6.increment(1);
                if (e instanceof IOException) {
                    throw (IOException) e;
                }
            }
        }
    }
}
