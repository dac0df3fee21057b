/*
 * Flags host prefixes as bad from per-prefix word statistics; the output comes from the map side.
 * setup loads word lists and a domain whitelist into static sets. map parses one prefix record and
 * counts how many of its word:count pairs fall in each list and pass that list's threshold. It
 * turns those counts into category flags, ORs them, then applies the whitelist and health_sex
 * exceptions before writing the prefix. Prefixes under gov.cn or edu.cn take a separate, narrower
 * check. The reducer writes nothing, so results appear only when the reduce-task count is zero.
 */
package com.evrovan.antispam.antihack.prefixwordvector;

import com.evrovan.antispam.util.UtilTools;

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

public class getBadHost extends Configured implements Tool {

    private static class ParseMapper extends
            Mapper<Object, Text, Text, Text> {

        /**
         * Static sets are shared by every mapper instance in the JVM and filled only in setup,
         * which therefore must run before map; re-running setup re-adds the same words, which a
         * HashSet ignores.
         */
        public static HashSet<String> bad_words_seqing = new HashSet<String>();
        public static HashSet<String> bad_words_bocai = new HashSet<String>();
        public static HashSet<String> bad_words_sifu = new HashSet<String>();
        public static HashSet<String> bad_words = new HashSet<String>();
        public static HashSet<String> bad_words_illegal = new HashSet<String>();
        public static HashSet<String> bad_words_gov_edu = new HashSet<String>();
        public static HashSet<String> bad_words_caiji_1 = new HashSet<String>();
        public static HashSet<String> bad_words_caiji_2 = new HashSet<String>();
        public static HashSet<String> domain_whitelist = new HashSet<String>();
        public static HashSet<String> bad_words_pojie = new HashSet<String>();
        public static HashSet<String> health_sex_words = new HashSet<String>();
        public static HashSet<String> bad_words_shishicai = new HashSet<String>();

        protected void setup(Context context) throws IOException,
                InterruptedException {
            // Each list is read line by line, trimmed and added to its set. Files are opened by
            // relative name from the task's working directory, as -files in the usage line
            // provides, and a missing file throws and fails the task. Each file's charset, GBK or
            // UTF-8 as given per file, must match how it was saved, or its words will not equal
            // tokens decoded from the input.
            InputStreamReader isr = new InputStreamReader(new FileInputStream(
                    "bad_words.txt"), "gbk");
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            while ((line = br.readLine()) != null) {
                String word = line.trim();
                bad_words.add(word);
            }
            System.out.println("Loading bad_words.txt OK!");

            isr = new InputStreamReader(new FileInputStream("bocai_word.txt"),
                    "utf-8");
            br = new BufferedReader(isr);
            line = null;
            while ((line = br.readLine()) != null) {
                String word = line.trim();
                bad_words_bocai.add(word);
            }
            System.out.println("Loading bocai_word.txt OK!" + bad_words_bocai.size());

            isr = new InputStreamReader(new FileInputStream("sifu_word.txt"),
                    "gbk");
            br = new BufferedReader(isr);
            line = null;
            while ((line = br.readLine()) != null) {
                String word = line.trim();
                bad_words_sifu.add(word);
            }
            System.out.println("Loading sifu_word.txt OK!" + bad_words_sifu.size());

            isr = new InputStreamReader(new FileInputStream("seqing_word.txt"),
                    "utf-8");
            br = new BufferedReader(isr);
            line = null;
            while ((line = br.readLine()) != null) {
                String word = line.trim();
                bad_words_seqing.add(word);
            }
            System.out.println("Loading seqing_word.txt OK!" + bad_words_seqing.size());


            isr = new InputStreamReader(new FileInputStream(
                    "bad_words_gov_edu.txt"), "gbk");
            br = new BufferedReader(isr);
            line = null;
            while ((line = br.readLine()) != null) {
                String word = line.trim();
                bad_words_gov_edu.add(word);
            }
            System.out.println("Loading bad_words_gov_edu.txt OK!" + bad_words_gov_edu.size());

            isr = new InputStreamReader(new FileInputStream(
                    "domain_whitelist"), "gbk");
            br = new BufferedReader(isr);
            line = null;
            while ((line = br.readLine()) != null) {
                String word = line.trim();
                domain_whitelist.add(word);
            }
            System.out.println("Loading domain_whitelist OK!" + domain_whitelist.size());

            isr = new InputStreamReader(new FileInputStream(
                    "illegal_word.txt"), "gbk");
            br = new BufferedReader(isr);
            line = null;
            while ((line = br.readLine()) != null) {
                String word = line.trim();
                bad_words_illegal.add(word);
            }
            System.out.println("Loading illegal_word.txt OK!" + bad_words_illegal.size());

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

            isr = new InputStreamReader(new FileInputStream("pojie.txt"), "utf-8");
            br = new BufferedReader(isr);
            line = null;
            while ((line = br.readLine()) != null) {
                String word = line.trim();
                bad_words_pojie.add(word);
            }
            System.out.println("Loading pojie_words.txt OK!:" + bad_words_pojie.size());

            isr = new InputStreamReader(new FileInputStream("health_sex.txt"), "utf-8");
            br = new BufferedReader(isr);
            line = null;
            while ((line = br.readLine()) != null) {
                String word = line.trim();
                health_sex_words.add(word);
            }
            System.out.println("Loading health_sex.txt OK!:" + health_sex_words.size());

            isr = new InputStreamReader(new FileInputStream("shishicai.txt"), "utf-8");
            br = new BufferedReader(isr);
            line = null;
            while ((line = br.readLine()) != null) {
                String word = line.trim();
                bad_words_shishicai.add(word);
            }
            System.out.println("Loading shishicai.txt OK!:" + bad_words_shishicai.size());

            br.close();
            isr.close();
            return;
        }

        @Override
        protected void map(Object key, Text value, Context context)
                throws IOException, InterruptedException {
            int seqing_num = 0;
            int bocai_num = 0;
            int sifu_num = 0;
            int illegal_num = 0;
            int pojie_num = 0;
            int caiji_num_1 = 0;
            int caiji_num_2 = 0;
            int health_sex_num = 0;
            int count_shishicai = 0;
            boolean final_result = false;
            boolean seqing_flag = false;
            boolean gov_edu_flag = false;
            boolean bocai_flag = false;
            boolean sifu_flag = false;
            boolean illegal_flag = false;
            boolean pojie_flag = false;
            boolean caiji_flag_1 = false;
            boolean caiji_flag_2 = false;
            boolean health_sex_flag = false;
            boolean shishicai_flag = false;

            // Fields 0 to 2 hold the prefix, its URL count and a CTR; a non-numeric value in
            // either number field throws and fails the task.
            String line = new String(value.getBytes(), 0, value.getLength(), "gb18030");
            String items[] = line.split("\t");
            String prefix = items[0];
            Long url_number = Long.parseLong(items[1]);
            double CTR = Double.parseDouble(items[2]);
            // items from index 3 on are "word:count" pairs
            if (UtilTools.getDomain(prefix).contains("gov.cn")
                    || UtilTools.getDomain(prefix).contains("edu.cn")) {
                for (int i = 3; i < items.length; i++) {
                    // Thresholds use long integer division: with url_number 95 the bar is 95/10 =
                    // 9, so a count of at least 10 is needed; below 10 URLs the bar is 0 and any
                    // positive count passes. The count is parsed only when the word is listed, so
                    // a listed word without a colon throws here.
                    if (bad_words_gov_edu.contains(items[i].split(":")[0])
                            && (Integer.parseInt(items[i].split(":")[1]) > url_number / 10)) {
                        // A qualifying gov_edu word sets the flag only at indexes 3 to 5, the
                        // first three pairs; at a later index the loop goes on.
                        if (i < 6) {
                            gov_edu_flag = true;
                            break;
                        }
                    }
                    // Shishicai words count whatever their count value, and the fifth hit sets the
                    // flag and stops the scan. Either break ends the loop, so a gov_edu hit at
                    // index 4 leaves later shishicai words uncounted.
                    if (bad_words_shishicai.contains(items[i].split(":")[0])) {
                        count_shishicai++;
                        if (count_shishicai >= 5) {
                            shishicai_flag = true;
                            break;
                        }
                    }
                }
            } else {
                // This loop never breaks, so every pair is checked against every list, and a flag
                // once set stays set.
                for (int i = 3; i < items.length; i++) {
                    // Example: url_number 300 gives a seqing bar of 300/30 = 10. A word with count
                    // 12 counts, one with 10 does not, and the flag needs more than four such
                    // words, so five.
                    if (bad_words_seqing.contains(items[i].split(":")[0])
                            && (Integer.parseInt(items[i].split(":")[1]) > url_number / 30)) {
                        seqing_num++;
                        if (seqing_num > 4) {
                            seqing_flag = true;
                        }
                    }
                    // Bocai uses a bar of url_number/20 and counts only pairs at indexes 3 to 19;
                    // four such words set the flag.
                    if (bad_words_bocai.contains(items[i].split(":")[0])
                            && (Integer.parseInt(items[i].split(":")[1]) > url_number / 20)) {
                        if (i < 20) {
                            bocai_num++;
                            if (bocai_num >= 4) {
                                bocai_flag = true;
                            }
                        }
                    }
                    // Sifu needs four words above url_number/30, and illegal needs three above
                    // url_number/10.
                    if (bad_words_sifu.contains(items[i].split(":")[0])
                            && (Integer.parseInt(items[i].split(":")[1]) > url_number / 30)) {
                        sifu_num++;
                        if (sifu_num >= 4) {
                            sifu_flag = true;
                        }
                    }
                    if (bad_words_illegal.contains(items[i].split(":")[0])
                            && (Integer.parseInt(items[i].split(":")[1]) > url_number / 10)) {
                        illegal_num++;
                        if (illegal_num >= 3) {
                            illegal_flag = true;
                        }
                    }
                    // Pojie, caiji_1 and health_sex words count whatever their count value: pojie
                    // needs more than five, caiji_1 at least 13 and health_sex at least 5.
                    if (bad_words_pojie.contains(items[i].split(":")[0])) {
                        pojie_num++;
                        if (pojie_num > 5) {
                            pojie_flag = true;
                        }
                    }
                    if (bad_words_caiji_1.contains(items[i].split(":")[0])) {
                        caiji_num_1++;
                        if (caiji_num_1 >= 13) {
                            caiji_flag_1 = true;
                        }
                    }
                    // Caiji_2 also ignores the count value but, like bocai, looks only at indexes
                    // 3 to 19, and it needs five hits.
                    if (bad_words_caiji_2.contains(items[i].split(":")[0])) {
                        if (i < 20) {
                            caiji_num_2++;
                            if (caiji_num_2 >= 5) {
                                caiji_flag_2 = true;
                            }
                        }
                    }
                    if (health_sex_words.contains(items[i].split(":")[0])) {
                        health_sex_num++;
                        if (health_sex_num >= 5) {
                            health_sex_flag = true;
                            continue;
                        }
                    }
                }
            }
            // Any one category flag is enough to mark the prefix; health_sex_flag is not among
            // them and acts only as an exception below.
            if (shishicai_flag == true) {
                final_result = true;
            }
            if (seqing_flag == true) {
                final_result = true;
            }
            if (sifu_flag == true) {
                final_result = true;
            }
            if (bocai_flag == true) {
                final_result = true;
            }
            if (illegal_flag == true) {
                final_result = true;
            }
            if (pojie_flag == true) {
                final_result = true;
            }
            if (gov_edu_flag == true) {
                final_result = true;
            }
            if (caiji_flag_1 == true) {
                final_result = true;
            }
            if (caiji_flag_2 == true) {
                final_result = true;
            }
            // The exceptions run after the OR, so they win. An exact whitelist match on the domain
            // clears the result, and so does health_sex_flag together with seqing_flag or
            // caiji_flag_1, even when another flag such as bocai_flag is also set.
            if (domain_whitelist.contains(UtilTools.getDomain(prefix))) {
                final_result = false;
            }
            if (seqing_flag == true && health_sex_flag == true) {
                final_result = false;
            }
            if (caiji_flag_1 == true && health_sex_flag == true) {
                final_result = false;
            }

            if (final_result) {
                // Writes the prefix with an empty value; this job sets no output format, so
                // Hadoop's default text output applies.
                context.write(new Text(prefix), new Text());
            }
        }


        protected void cleanup(Context context) throws IOException,
                InterruptedException {
            super.cleanup(context);
        }
    }

    private static class ParseReducer extends
            Reducer<Text, Text, Text, Text> {
        /**
         * Writes nothing, so prefixes reach the output only when the reduce-task count is zero and
         * Hadoop skips the reduce phase.
         */
        @Override
        protected void reduce(Text key, Iterable<Text> values, Context context)
                throws IOException, InterruptedException {
        }
    }

    /**
     * ToolRunner handles generic options such as -files before passing the remaining arguments to
     * run.
     */
    public static void main(String[] args) throws Exception {
        int ret = ToolRunner.run(new getBadHost(), args);
        System.exit(ret);
    }


    @SuppressWarnings("deprecation")
    @Override
    public int run(String[] args) throws Exception {
        // The last argument is the reduce-task count, the one before it is the output path, and
        // all earlier ones are input paths: in out 0 gives one input, output out and no reducers.
        // With fewer than three arguments the JVM exits with status 1.
        if (args.length < 3) {
            System.out.println("./getBadHost -files get_badwords.txt <input1> <output> <reducetasks> ");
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
        job.setJobName("getBadHost");

        job.setJarByClass(getBadHost.class);
        job.setMapperClass(ParseMapper.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        job.setReducerClass(ParseReducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        job.setNumReduceTasks(numReduceTasks);

        // Old-style mapred.* keys turn on block-level LZO output compression; LzopCodec must be on
        // the task classpath.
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
