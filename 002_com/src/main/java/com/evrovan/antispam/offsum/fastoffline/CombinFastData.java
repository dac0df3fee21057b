/*
 * Runs a MapReduce job that compares docid lists from several input files and writes each docid
 * that should be added or deleted. The mapper tags the first field of every line with a code
 * chosen by substrings of its input file path. The reducer gathers all codes seen for one docid
 * and writes it to at most one of the add/ or delete/ outputs. After a successful job, run()
 * writes the "Custom Counter" group to a local log file. The static path and fileDate fields are
 * filled in mapper setup and read by every map call in the same JVM.
 */
package com.evrovan.antispam.offsum.fastoffline;

import com.evrovan.web.selector.urllib.DocId;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Vector;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.CounterGroup;
import org.apache.hadoop.mapreduce.Counters;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class CombinFastData extends Configured implements Tool {

    /**
     * Set by ParseMapper.setup from the current split's file path and read by ParseMapper.map, so
     * map can choose the tag without inspecting the split again.
     */
    private static String path = "";
    private static String fileDate = "";

    public static void main(String[] args) throws Exception {
        int ret = ToolRunner.run(new CombinFastData(), args);
        System.exit(ret);
    }

    /**
     * Every argument except the last is an input path and the last is the output directory. Exits
     * with 1 when there are fewer than two arguments, returns 2 if the job fails and returns 0 on
     * success.
     */
    public int run(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("./CombinFastData <input1> <input2>... <output>");
            System.out.println(Arrays.toString(args));
            System.exit(1);
        }

        Configuration conf = new Configuration();
        conf.set("mapred.output.compress", "true");
        conf.set("mapred.output.compression.type", "BLOCK");
        conf.set("mapred.output.compression.codec", "com.hadoop.compression.lzo.LzopCodec");
        FileSystem hdfs = FileSystem.get(conf);
        Vector<Path> inpath = new Vector<Path>();
        // Takes args[0] through args[length-2] as inputs; for example, the arguments a b c out
        // give the inputs a, b and c.
        for (int i = 0; i < args.length - 1; i++) {
            hdfs.exists(new Path(args[i]));
            inpath.add(new Path(args[i]));
        }
        Path[] inputPaths = new Path[inpath.size()];
        for (int i = 0; i < inputPaths.length; ++i) {
            inputPaths[i] = inpath.elementAt(i);
        }


        int numReduceTasks = 512;

        // The job is built from getConf(), the configuration that ToolRunner parsed from the
        // command line, which is a different object from conf above.
        Job job = Job.getInstance(this.getConf());
        job.setJobName("CombinFastUrl");
        job.setJarByClass(CombinFastData.class);

        job.setMapperClass(ParseMapper.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        job.setReducerClass(ParseReducer.class);

        job.setOutputValueClass(Text.class);
        job.setOutputKeyClass(Text.class);

        job.setNumReduceTasks(numReduceTasks);

        String to = args[args.length - 1];

        FileInputFormat.setInputPaths(job, inputPaths);
        FileOutputFormat.setOutputPath(job, new Path(to));

        boolean success = job.waitForCompletion(true);

        if (success) {
            // Only counters in group "Custom Counter" are written, one "name<TAB>value" line each,
            // to a file under ./log named by counterlog (default combine.count). FileOutputStream
            // replaces any earlier contents of that file.
            File dir = new File("./log");
            dir.mkdirs();
            String file = conf.get("counterlog", "combine.count");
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
     * Map output value by input file:
     * 0: Base
     * 1: select
     * 2: modify
     * 3: protect
     * 4: gap
     */
    private static class ParseMapper extends Mapper<Object, Text, Text, Text> {
        /**
         * fileDate is only replaced when the path splits on "/" into at least two parts; otherwise
         * it keeps its previous value.
         */
        @Override
        protected void setup(Mapper.Context context) throws IOException, InterruptedException {
            path = ((FileSplit) context.getInputSplit()).getPath().toString();
            String[] items = path.split("/");
            if (items.length >= 2) {
                fileDate = path;    
            }
        }
     
            
        /**
         * Decodes the line as GBK, takes the trimmed first tab field as the docid and emits
         * (docid, tag). The path checks run in order, so a path containing both "base" and
         * "modify" gets tag 0, and a path matching none of them emits nothing. Any exception
         * counts one "Failed lines" and drops the line.
         */
        @Override 
        protected void map(Object key, Text value, Context context) 
                    throws IOException, InterruptedException {
            try {
                String line = new String(value.getBytes(), 0,  value.getLength(), "gbk");
                String[] items = line.split("\t");
                String docid = items[0].trim();
                
                if (fileDate.contains("base")) {
                    context.write(new Text(docid), new Text("0"));
                } else if (fileDate.contains("fast.selectdoc")) {
                    context.write(new Text(docid), new Text("1"));
                } else if (fileDate.contains("modify")) {
                    context.write(new Text(docid), new Text("2"));    
                } else if (fileDate.contains("protect")) {
                    // Protect lines hold a URL after a two-character prefix; DocId turns that URL
                    // into a docid, so the key matches the docids emitted for the other inputs.
                    String url = docid.substring(2);
                    DocId docId = new DocId(url);
                    String id = docId.getDocId();
                    context.write(new Text(id), new Text("3"));
                    Counter ct = context.getCounter("Custom Counter", "Protect Url");
                    ct.increment(1);
                } else if (fileDate.contains("gap")) {
                    context.write(new Text(docid), new Text("4"));
                }
                
            } catch (Exception e) {
                e.printStackTrace();
                Counter counter = context.getCounter("Custom Counter", "Failed lines");
                counter.increment(1);;
            }
        }

        @Override
        protected void cleanup(Mapper.Context context) throws IOException, InterruptedException {
            super.cleanup(context);
        }
    }

    private static class ParseReducer extends Reducer<Text, Text, Text, Text> {
        
        private MultipleOutputs<Text, Text> mos;

        @Override
        protected void setup(Reducer.Context context) throws IOException, InterruptedException {
            mos = new MultipleOutputs<Text, Text>(context);
        }

        @Override
        protected void cleanup(Reducer.Context context)
                        throws IOException, InterruptedException {
            mos.close();
        } 

        /**
         * Records which inputs mentioned the docid; duplicate codes change nothing and unknown
         * codes are ignored.
         */
        @Override
        protected void reduce(Text key, Iterable<Text> values, Context context) 
                    throws IOException, InterruptedException {
            try {
                boolean lasthave = false;
                boolean nowhave = false;
                boolean changed = false;
                boolean protect = false;
                boolean gap = false;

                for (Text value : values) {
                    String type = value.toString();
                    if (type.equals("0")) {
                        lasthave = true;
                    } else if (type.equals("1")) {
                        nowhave = true;
                    } else if (type.equals("2")) {
                        changed = true;
                    } else if (type.equals("3")) {
                        protect = true;
                    } else if (type.equals("4")) {
                        gap = true;
                    }
                }

                // The order of cases matters. A docid in select but not base is added; one in base
                // but not select is deleted; otherwise (in both or in neither) a modified,
                // unprotected docid is added, and failing that a gap docid is added. Example:
                // codes {0,1,2} give a Modified Url add, {0,1,2,3} without 4 give nothing, {0}
                // alone gives a delete, and {2} alone gives an add.
                if (!lasthave && nowhave) {
                    // MultipleOutputs with base path "add/" puts these records in an add
                    // subdirectory of the job output, with an empty value.
                    mos.write(key, new Text(""), "add/");
                    Counter ct = context.getCounter("Custom Counter", "Add Url");
                    ct.increment(1); 
                } else if (lasthave && !nowhave) {
                    mos.write(key, new Text(""), "delete/");
                    Counter ct = context.getCounter("Custom Counter", "Delete Url");
                    ct.increment(1); 
                } else if (!protect && changed) {
                    mos.write(key, new Text(""), "add/");
                    Counter ct = context.getCounter("Custom Counter", "Modified Url");
                    ct.increment(1); 
                } else if (gap) {
                    mos.write(key, new Text(""), "add/");
                    Counter ct = context.getCounter("Custom Counter", "Gap Url");
                    ct.increment(1); 
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (e instanceof IOException) {
                    throw (IOException) e;
                }
            }
        }
    }
}
