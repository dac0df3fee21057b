/*
 * Runs a Hadoop job that keeps tab-separated url/title lines whose URL is a homepage and whose
 * title contains a word from a loaded list, writing each such line with the matched word. setup
 * fills static sets from local files before any map call, and map consults only bad_words_caiji_1.
 * run wires the mapper, an empty reducer and LZO-compressed output. main does not start the job.
 */
package com.evrovan.antispam.antihack.prefixwordvector;

import com.evrovan.antispam.mapreduce.fileformat.GBKOutputFormat;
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

public class Test extends Configured implements Tool {

    private static class ParseMapper extends
            Mapper<Object, Text, Text, Text> {

        /**
         * Static, so every mapper instance in the same JVM shares these sets; repeated setup calls
         * re-add the same words, which a HashSet ignores.
         */
        public static HashSet<String> bad_words_caiji_1 = new HashSet<String>();
        public static HashSet<String> bad_words_caiji_2 = new HashSet<String>();
        public static HashSet<String> domain_whitelist = new HashSet<String>();

        protected void setup(Context context) throws IOException,
                InterruptedException {
            // Files are opened by relative name, so they must be in the task's working directory,
            // as the -files option in the usage line arranges; a missing file throws and fails the
            // task. The whitelist is decoded as GBK and the word lists as UTF-8, and each file
            // must be saved that way for its entries to match.
            InputStreamReader isr = new InputStreamReader(new FileInputStream(
                    "domain_whitelist"), "gbk");
            BufferedReader br = new BufferedReader(isr);
            String line = null;

            br = new BufferedReader(isr);
            line = null;
            while ((line = br.readLine()) != null) {
                String word = line.trim();
                domain_whitelist.add(word);
            }
            System.out.println("Loading domain_whitelist OK!" + domain_whitelist.size());

            isr = new InputStreamReader(new FileInputStream("caiji_words.txt"), "utf-8");
            br = new BufferedReader(isr);
            line = null;
            while ((line = br.readLine()) != null) {
                String word = line.trim();
                bad_words_caiji_1.add(word);
            }
            System.out.println("Loading caiji_words.txt OK!:" + bad_words_caiji_1.size());

            isr = new InputStreamReader(new FileInputStream("caiji_words2.txt"), "utf-8");
            br = new BufferedReader(isr);
            line = null;
            while ((line = br.readLine()) != null) {
                String word = line.trim();
                bad_words_caiji_2.add(word);
            }
            System.out.println("Loading caiji_words2.txt OK!:" + bad_words_caiji_2.size());
            br.close();
            isr.close();
            return;
        }

        @Override
        protected void map(Object key, Text value, Context context)
                throws IOException, InterruptedException {

            // Only the first getLength() bytes are valid, because the Text backing array can be
            // longer than its content.
            String line = new String(value.getBytes(), 0, value.getLength(), "gb18030");
            String items[] = line.split("\t");
            if (items.length < 2) {
                return;
            }
            String url = items[0].trim();
            String title = items[1].trim();
            if (!WebUtils.isHomePage(url)) {
                return;
            }
            // emit the line once, with the first matching word
            for (String s : bad_words_caiji_1) {
                if (title.contains(s)) {
                    context.write(new Text(line), new Text(s));
                    break;
                }
            }
            return;
        }


        protected void cleanup(Context context) throws IOException,
                InterruptedException {
            super.cleanup(context);
        }
    }

    private static class ParseReducer extends
            Reducer<Text, Text, Text, Text> {
        /**
         * Writes nothing, so map output reaches the output directory only when the reduce-task
         * count is zero and Hadoop skips the reduce phase.
         */
        protected void reduce(Text key, Iterable<Text> values, Context context)
                throws IOException, InterruptedException {
        }
    }

    public static void main(String[] args) throws Exception {
        // Prints the domain that WebUtils.getDomain returns for a fixed address; run is not called
        // from here.
        System.out.println(WebUtils.getDomain("http://1.1.1.1/"));
    }

    @SuppressWarnings("deprecation")
    public int run(String[] args) throws Exception {
        // The last argument is the reduce-task count, the one before it is the output path, and
        // all earlier ones are inputs: in1 in2 out 0 gives two inputs, output out and no reducers.
        // With fewer than three arguments the JVM exits with status 1.
        if (args.length < 3) {
            System.out.println("./getCaijiHost -files caiji.txt <input> <output> <reducetasks> ");
            System.out.println(Arrays.toString(args));
            System.exit(1);
        }

        Path[] inputPaths = new Path[args.length - 2];
        for (int i = 0; i < inputPaths.length; i++) {
            inputPaths[i] = new Path(args[i]);
        }

        String to = args[args.length - 2];
        int numReduceTasks = Integer.parseInt(args[args.length - 1]);

        Configuration conf = this.getConf();
        Job job = new Job(conf);
        job.setJobName("Dianxian count");

        job.setJarByClass(Test.class);
        job.setMapperClass(ParseMapper.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        job.setReducerClass(ParseReducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        job.setNumReduceTasks(numReduceTasks);
        job.setOutputFormatClass(GBKOutputFormat.class);
        // Old-style mapred.* keys turn on block-level LZO output compression; the LzopCodec class
        // must be on the task classpath.
        job.getConfiguration().set("mapred.output.compress", "true");
        job.getConfiguration().set("mapred.output.compression.type", "BLOCK");
        job.getConfiguration().set("mapred.output.compression.codec", "com.hadoop.compression.lzo.LzopCodec");
        FileInputFormat.setInputPaths(job, inputPaths);
        FileOutputFormat.setOutputPath(job, new Path(to));

        boolean success = job.waitForCompletion(true);
        // Returns 0 on success and 2 on failure.
        return success ? 0 : 2;
    }
}
