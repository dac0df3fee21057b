/*
 * Labels domains named in analysis inputs by whether the title input shows at least one of their
 * pages with a title free of every listed word. The first input path goes to TitleMapper, which
 * loads words from sifu.word and emits "normal" for each page whose title contains none of them;
 * later paths go to AnalysisMapper, which emits "hit" for the first field of each line. HitReducer
 * writes "CHILD" for a domain with both labels and "TOTAL" for one with only "hit"; domains
 * without "hit" produce nothing. The word set is a static field of the outer class, filled by
 * TitleMapper setup.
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
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class ExtensiveDomainCheck extends Configured implements Tool {

    /**
     * Only TitleMapper fills and reads this set; AnalysisMapper and HitReducer never touch it.
     */
    public static HashSet<String> SIFU_WORDS = new HashSet<String>(); 

    private static class TitleMapper extends Mapper<Object, Text, Text, Text> {
		
        @Override
        protected void setup(Mapper.Context context) throws IOException, InterruptedException {
            // Blank lines in sifu.word are skipped, since an empty word would match every title
            // and no page would be reported as normal.
            InputStreamReader isr = new InputStreamReader(new FileInputStream("sifu.word"), "utf-8");
            BufferedReader br = new BufferedReader(isr);
            String line = null;  
            while ((line = br.readLine()) != null) { 
                String word = line.trim();
                if (word.length() > 0)
                    SIFU_WORDS.add(word);
            }
            System.out.println("Loading SIFU_WORDS OK!\t" + SIFU_WORDS.size());
            br.close();
            isr.close();
        }
		
        @Override
        protected void map(Object key, Text value, Mapper.Context context) throws IOException, InterruptedException {
            String line = new String(value.getBytes(), 0, value.getLength(), "utf-8");
            // Starts true and is cleared by the first listed word found in the title.
            boolean normal_home_page = true;
            // Lines with two or more tab fields are used, taking the first two; unlike the
            // analysis job, the domain's root page is not skipped.
            if(line.split("\t").length >= 2) {
                String url = line.split("\t")[0];
                String title = line.split("\t")[1];
                String domain = WebUtils.getDomain(url);
                for(String s : SIFU_WORDS) {
                    if(title.contains(s)) {
                        normal_home_page = false;
                        break;
                    }
                }

                // Pages whose title matches send nothing, so a domain whose pages all match gets
                // no "normal" value.
                if(normal_home_page) {
                    context.write(new Text(domain), new Text("normal"));
                }
            }

        }

        @Override
        protected void cleanup(Mapper.Context context) throws IOException, InterruptedException {
            super.cleanup(context);
        }
    }

    private static class AnalysisMapper extends Mapper<Object, Text, Text, Text> {
		
        @Override
        protected void setup(Mapper.Context context) throws IOException, InterruptedException {
        }
		
        @Override
        protected void map(Object key, Text value, Mapper.Context context) throws IOException, InterruptedException {
            String line = new String(value.getBytes(), 0, value.getLength(), "utf-8");
            // The first field is used as the domain as it stands, without WebUtils.getDomain, so
            // it must be in the same form TitleMapper emits for both labels to meet in one reduce
            // call; a line with no tab uses the whole line.
            String domain = line.split("\t")[0];
            context.write(new Text(domain), new Text("hit"));
        }

        @Override
        protected void cleanup(Mapper.Context context) throws IOException, InterruptedException {
            super.cleanup(context);
        }
    }

    private static class HitReducer extends Reducer<Text, Text, Text, Text> {
        @Override
        protected void setup(Reducer.Context context) throws IOException, InterruptedException { 

        }

        @Override
        protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
            boolean hit = false;
            boolean normal = false;
            for (Text t : values) {
                // Substring checks are enough because the mappers emit only the exact labels
                // "normal" and "hit".
                if (t.toString().contains("normal"))
                    normal = true;
                if (t.toString().contains("hit"))
                    hit = true;
            }
            // For example [hit, normal, normal] gives CHILD, [hit, hit] gives TOTAL, and [normal]
            // alone writes nothing.
            if (hit && normal)
                context.write(key, new Text("CHILD"));
            if (hit && !normal)
                context.write(key, new Text("TOTAL"));

        }

        @Override
        protected void cleanup(Reducer.Context context) throws IOException, InterruptedException {
        }
    }

    public static void main(String[] args) throws Exception {
        int ret = ToolRunner.run(new ExtensiveDomainCheck(), args);
        System.exit(ret);
    }

    @Override
    public int run(String[] args) throws Exception {
        if (args.length < 4) {
            System.out.println("./ExtensiveDomainCheck <input_1> <input_2> <output> <reducetasks>");
            System.out.println(Arrays.toString(args));
            System.exit(1);
        }

        // All arguments except the last two are input paths, so four arguments give two inputs.
        Path[] inputPaths = new Path[args.length - 2];
        for(int i = 0; i < args.length - 2; i++) {
            inputPaths[i] = new Path(args[i]);
        }
        String to = args[args.length - 2];
        int numReduceTasks = Integer.parseInt(args[args.length - 1]);

        Configuration conf = getConf();
        Job job = new Job(conf);	

        // Only index 0 gets TitleMapper, so the title input must be the first argument, and every
        // later input path uses AnalysisMapper.
        for(int i = 0; i < 1; i++) {
            MultipleInputs.addInputPath(job, inputPaths[i], TextInputFormat.class, TitleMapper.class);
        }

        for(int i = 1; i < args.length - 2; i++) {
            MultipleInputs.addInputPath(job, inputPaths[i], TextInputFormat.class, AnalysisMapper.class);
        }

        job.setJobName("BlackUrlHitBaiduNi");
        job.setJarByClass(ExtensiveDomainCheck.class);

        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);

        job.setReducerClass(HitReducer.class);

        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
				
        job.setNumReduceTasks(numReduceTasks);

        FileInputFormat.setInputPaths(job, inputPaths);
        FileOutputFormat.setOutputPath(job, new Path(to));
        boolean success = job.waitForCompletion(true);
        // Exit code 2 marks a failed job, distinct from 1 for bad arguments.
        return success ? 0 : 2;
    }
}
