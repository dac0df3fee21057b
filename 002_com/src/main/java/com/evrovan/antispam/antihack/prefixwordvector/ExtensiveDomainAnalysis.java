/*
 * Reports domains where at least 70% of counted pages have a title containing a listed word.
 * ParseMapper loads words from a local file sifu.word in setup, then emits each page's domain with
 * "sifu" or "normal", skipping the domain's root page. ParseReducer counts both labels per domain
 * and writes the passing domains alone. run takes any number of input paths, then the output path
 * and the reducer count.
 */
package com.evrovan.antispam.antihack.prefixwordvector;

import com.evrovan.antispam.util.WebUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class ExtensiveDomainAnalysis extends Configured implements Tool {

    private static class ParseMapper extends Mapper<Object, Text, Text, Text> {
        /**
         * Filled once in setup and read by every map call; as a set, repeated words in the file
         * keep one entry.
         */
        public static HashSet<String> SIFU_WORDS = new HashSet<String>(); 
        @Override
        protected void setup(Mapper.Context context) throws IOException, InterruptedException {
			
            // The file is opened by relative name from the task's working directory, where the
            // -files option places it, and read as UTF-8.
            InputStreamReader isr = new InputStreamReader( new FileInputStream("sifu.word"), "utf-8");
            BufferedReader br = new BufferedReader(isr);
            String line = null;  
            while ((line = br.readLine()) != null) { 
                String word = line.trim();
                // Blank lines are skipped, since every title contains the empty string and a
                // single blank line would otherwise mark all pages as "sifu".
                if(!word.isEmpty()) {
                    SIFU_WORDS.add(word);
                }
            }
            System.out.println("Loading SIFU_WORDS OK!\t" + SIFU_WORDS.size());
            br.close();
            isr.close();
        }
		
        @Override
        protected void map(Object key, Text value, Mapper.Context context) throws IOException, InterruptedException {
            String line = new String(value.getBytes(), 0, value.getLength(), "utf8");
            String[] items = line.split("\t");
            boolean sifu_flag = false;
            // Only lines with exactly two tab fields count; a line whose title itself holds a tab
            // has three fields and is dropped.
            if(items.length == 2) {
                String url = items[0];
                String title = items[1];
                String domain = WebUtils.getDomain(url);
                if(url.equals("http://" + domain + "/") || url.equals("http://www." + domain + "/")) return;
                // The first word found as a substring of the title decides, so the iteration order
                // of the set does not change the result.
                for(String s : SIFU_WORDS) {
                    if(title.contains(s)) {
                        sifu_flag = true;
                        break;
                    }
                }

                if(sifu_flag) {
                    context.write(new Text(domain), new Text("sifu"));
                }
                else {
                    context.write(new Text(domain), new Text("normal"));
                }
            }

        }

        @Override
        protected void cleanup(Mapper.Context context) throws IOException, InterruptedException {
            super.cleanup(context);
        }
    }

    private static class ParseReducer extends Reducer<Text, Text, Text, Text> {
        @Override
        protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
            int sifu_count = 0;
            int total_count = 0;
            for (Text value : values) {
                // A "sifu" value adds to both counts and a "normal" value only to the total.
                if(value.toString().equals("sifu")) {
                    sifu_count += 1;
                    total_count += 1;
                }
                if(value.toString().equals("normal")) {
                    total_count += 1;
                }
            }

            // Multiplying by 1.0 forces floating-point division; 7 of 10 gives 0.7 and passes, 6
            // of 9 gives about 0.667 and fails. total_count is never zero here since every mapper
            // value is one of the two labels.
            if(1.0 * sifu_count / total_count >= 0.7) {
                // With a null value the default text output writes only the domain, without a
                // separator.
                context.write(key, null);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int ret = ToolRunner.run(new ExtensiveDomainAnalysis(), args);
        System.exit(ret);
    }

    @Override
    public int run(String[] args) throws Exception {
        if (args.length < 3) {
            System.out.println("./ExtensiveDomainAnalysis -files sifu.word <input> <output> <reducetasks> ");
            System.out.println(Arrays.toString(args));
            System.exit(1); 
        }

        // Every argument before the last two is an input path.
        Path[] inputPaths = new Path[args.length - 2];
        for(int i = 0; i < inputPaths.length; i++) {
            inputPaths[i] = new Path(args[i]);
        }

        String to = args[args.length - 2];

        int numReduceTasks = Integer.parseInt(args[args.length - 1]);

        Configuration conf = getConf();
        Job job = new Job(conf);	
		
        job.setJobName("ExtensiveDomainAnalysis");
        job.setJarByClass(ExtensiveDomainAnalysis.class);
        job.setMapperClass(ParseMapper.class);

        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);

        job.setReducerClass(ParseReducer.class);

        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

        job.setNumReduceTasks(numReduceTasks);

        FileInputFormat.setInputPaths(job, inputPaths);
        FileOutputFormat.setOutputPath(job, new Path(to));
        boolean success = job.waitForCompletion(true);
        return success ? 0 : 2;
    }
}
