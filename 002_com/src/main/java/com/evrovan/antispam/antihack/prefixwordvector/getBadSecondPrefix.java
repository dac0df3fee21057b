/*
 * Flags URL prefixes as bad by counting how many of their words fall into keyword lists, in a
 * Hadoop map job that runs from the command line. Each mapper first loads the word lists from
 * local files into static sets, then reads one prefix per input line along with its URL count and
 * its word:count entries. It sets a flag when one category gets enough matches, ORs the flags
 * together, and clears the result for whitelisted domains or for some categories that also match
 * hospital words. Flagged prefixes go to the main output, while prefixes ending in "article-" or
 * "thread-" go to a separate named output instead.
 */
package com.evrovan.antispam.antihack.prefixwordvector;

import com.evrovan.antispam.mapreduce.fileformat.GBKOutputFormat;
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
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Entry point run through ToolRunner, so generic options such as -files are removed from the
 * arguments before run sees them; the word files read by the mapper are expected in the task's
 * working directory.
 */
public class getBadSecondPrefix extends Configured implements Tool {

    /**
     * Holds all the classification logic: setup fills the word sets and opens the side output, map
     * scores one prefix line, and cleanup closes the side output.
     */
    private static class ParseMapper extends Mapper<Object, Text, Text, Text> {
        /**
         * The sets are static, so mapper instances loaded by the same class loader share them.
         * Each setup call adds to them again, which the set absorbs because duplicate words are
         * stored once. A blank line in a file is trimmed to the empty string and stored as a word
         * too.
         */
        public static HashSet<String> bad_words_bocai = new HashSet<String>();
        public static HashSet<String> bad_words_sifu = new HashSet<String>();
        public static HashSet<String> bad_words_seqing = new HashSet<String>();
        public static HashSet<String> bad_words = new HashSet<String>();
        public static HashSet<String> bad_words_gov_edu = new HashSet<String>();
        public static HashSet<String> domain_whitelist = new HashSet<String>();
        public static HashSet<String> dianxian = new HashSet<String>();
        public static HashSet<String> white_hospital_word = new HashSet<String>();
        public static HashSet<String> gupiao_word = new HashSet<String>();
        public static HashSet<String> zhuanzhang_word = new HashSet<String>();
        public static HashSet<String> banzheng_word = new HashSet<String>();
        public static HashSet<String> mijian_word = new HashSet<String>();
        public static HashSet<String> qiang_word = new HashSet<String>();
        public static HashSet<String> xiaojie_word = new HashSet<String>();
        public static HashSet<String> caiji_word = new HashSet<String>();
        public static HashSet<String> caiji2_word = new HashSet<String>();
        public static HashSet<String> kaijiang_word = new HashSet<String>();
        public static HashSet<String> majiangji_word = new HashSet<String>();
        public static HashSet<String> jianting_word = new HashSet<String>();
        public static HashSet<String> illegal_word = new HashSet<String>();
        public static HashSet<String> shishicai_word = new HashSet<String>();
        /**
         * Side writer for the "thread" named output registered in run; it is created in setup and
         * must be closed in cleanup, or its files may not be flushed.
         */
        private MultipleOutputs<Text, Text> mos;

        /**
         * Reads each list file line by line and stores the trimmed line as one word in its set. A
         * missing file makes FileInputStream throw, and the task then fails before any record is
         * mapped.
         */
        protected void setup(Context context) throws IOException, InterruptedException {
            mos = new MultipleOutputs<Text, Text>(context);
            // The name is relative, so the file is opened from the task's current directory, where
            // files shipped with -files are linked.
            InputStreamReader isr = new InputStreamReader(new FileInputStream("bad_words.txt"), "gbk");
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            String word = "";

            while ((line = br.readLine()) != null) {
                word = line.trim();
                bad_words.add(word);
            }
            System.out.println("Loading bad_words.txt OK!" + bad_words.size());

            isr = new InputStreamReader(new FileInputStream("bocai_word.txt"), "gbk");
            br = new BufferedReader(isr);
            line = null;
            word = "";
            while ((line = br.readLine()) != null) {
                word = line.trim();
                bad_words_bocai.add(word);
            }

            System.out.println("Loading bocai_word.txt OK!" + bad_words_bocai.size());

            isr = new InputStreamReader(new FileInputStream("sifu_word.txt"), "gbk");
            br = new BufferedReader(isr);
            line = null;
            word = "";

            while ((line = br.readLine()) != null) {
                word = line.trim();
                bad_words_sifu.add(word);
            }
            System.out.println("Loading sifu_word.txt OK!" + bad_words_sifu.size());

            isr = new InputStreamReader(new FileInputStream("seqing_word.txt"), "gbk");
            br = new BufferedReader(isr);
            line = null;
            word = "";

            while ((line = br.readLine()) != null) {
                word = line.trim();
                bad_words_seqing.add(word);
            }
            System.out.println("Loading seqing_word.txt OK!" + bad_words_seqing.size());

            isr = new InputStreamReader(new FileInputStream("bad_words_gov_edu.txt"), "gbk");
            br = new BufferedReader(isr);
            line = null;
            word = "";

            while ((line = br.readLine()) != null) {
                word = line.trim();
                bad_words_gov_edu.add(word);
            }
            System.out.println("Loading bad_words_gov_edu.txt OK!" + bad_words_gov_edu.size());

            // The whitelist is loaded like the word lists, but its size is not printed; its
            // entries are compared against UtilTools.getDomain of each prefix in map.
            isr = new InputStreamReader(new FileInputStream("domain_whitelist"), "gbk");
            br = new BufferedReader(isr);
            line = null;
            word = "";

            while ((line = br.readLine()) != null) {
                word = line.trim();
                domain_whitelist.add(word);
            }
            isr = new InputStreamReader(new FileInputStream("dianxian_word.txt"), "gbk");
            br = new BufferedReader(isr);
            line = null;
            word = "";

            while ((line = br.readLine()) != null) {
                word = line.trim();
                dianxian.add(word);
            }

            System.out.println("Loading dianxian_word.txt OK!" + dianxian.size());

            isr = new InputStreamReader(new FileInputStream("white_hospital_word.txt"), "gbk");
            br = new BufferedReader(isr);
            line = null;
            word = "";

            while ((line = br.readLine()) != null) {
                word = line.trim();
                white_hospital_word.add(word);
            }

            System.out.println("Loading white_hospital_word.txt OK!" + white_hospital_word.size());

            isr = new InputStreamReader(new FileInputStream("gupiao_word.txt"), "gbk");
            br = new BufferedReader(isr);
            line = null;
            word = "";

            while ((line = br.readLine()) != null) {
                word = line.trim();
                gupiao_word.add(word);
            }

            System.out.println("Loading gupiao_word.txt OK!" + gupiao_word.size());

            isr = new InputStreamReader(new FileInputStream("zhuanzhang_word.txt"), "gbk");
            br = new BufferedReader(isr);
            line = null;
            word = "";

            while ((line = br.readLine()) != null) {
                word = line.trim();
                zhuanzhang_word.add(word);
            }

            System.out.println("Loading zhuanzhang_word.txt OK!" + zhuanzhang_word.size());

            isr = new InputStreamReader(new FileInputStream("banzheng.txt"), "gbk");
            br = new BufferedReader(isr);
            line = null;
            word = "";

            while ((line = br.readLine()) != null) {
                word = line.trim();
                banzheng_word.add(word);
            }

            System.out.println("Loading banzheng.txt OK!" + banzheng_word.size());

            isr = new InputStreamReader(new FileInputStream("mijian.txt"), "gbk");
            br = new BufferedReader(isr);
            line = null;
            word = "";

            while ((line = br.readLine()) != null) {
                word = line.trim();
                mijian_word.add(word);
            }

            System.out.println("Loading mijian.txt OK!" + mijian_word.size());

            isr = new InputStreamReader(new FileInputStream("qiang.txt"), "gbk");
            br = new BufferedReader(isr);
            line = null;
            word = "";

            while ((line = br.readLine()) != null) {
                word = line.trim();
                qiang_word.add(word);
            }

            System.out.println("Loading qiang.txt OK!" + qiang_word.size());

            isr = new InputStreamReader(new FileInputStream("xiaojie.txt"), "gbk");
            br = new BufferedReader(isr);
            line = null;
            word = "";

            while ((line = br.readLine()) != null) {
                word = line.trim();
                xiaojie_word.add(word);
            }

            System.out.println("Loading xiaojie.txt OK!" + xiaojie_word.size());

            // This file, caiji_words2.txt, jianting.txt and shishicai.txt are decoded as UTF-8,
            // while the other lists use GBK, so each file must be saved in the encoding named
            // here.
            isr = new InputStreamReader(new FileInputStream("caiji_words.txt"), "utf-8");
            br = new BufferedReader(isr);
            line = null;
            word = "";

            while ((line = br.readLine()) != null) {
                word = line.trim();
                caiji_word.add(word);
            }

            System.out.println("Loading caiji_words.txt OK!" + caiji_word.size());

            isr = new InputStreamReader(new FileInputStream("caiji_words2.txt"), "utf-8");
            br = new BufferedReader(isr);
            line = null;
            word = "";

            while ((line = br.readLine()) != null) {
                word = line.trim();
                caiji2_word.add(word);
            }

            System.out.println("Loading caiji2_words.txt OK!" + caiji2_word.size());

            isr = new InputStreamReader(new FileInputStream("kaijiang_words.txt"), "gbk");
            br = new BufferedReader(isr);
            line = null;
            word = "";

            while ((line = br.readLine()) != null) {
                word = line.trim();
                kaijiang_word.add(word);
            }

            System.out.println("Loading kaijiang_words.txt OK!" + kaijiang_word.size());


            isr = new InputStreamReader(new FileInputStream("majiangji_words.txt"), "gbk");
            br = new BufferedReader(isr);
            line = null;
            word = "";

            while ((line = br.readLine()) != null) {
                word = line.trim();
                majiangji_word.add(word);
            }

            System.out.println("Loading majiangji_words.txt OK!" + majiangji_word.size());


            isr = new InputStreamReader(new FileInputStream("jianting.txt"), "utf-8");
            br = new BufferedReader(isr);
            line = null;
            word = "";

            while ((line = br.readLine()) != null) {
                word = line.trim();
                jianting_word.add(word);
            }

            System.out.println("Loading jianting.txt OK!" + jianting_word.size());

            isr = new InputStreamReader(new FileInputStream("illegal_word.txt"), "gbk");
            br = new BufferedReader(isr);
            line = null;
            word = "";

            while ((line = br.readLine()) != null) {
                word = line.trim();
                illegal_word.add(word);
            }

            System.out.println("Loading illegal_word.txt OK!" + illegal_word.size());

            isr = new InputStreamReader(new FileInputStream("shishicai.txt"), "utf-8");
            br = new BufferedReader(isr);
            line = null;
            word = "";

            while ((line = br.readLine()) != null) {
                word = line.trim();
                shishicai_word.add(word);
            }

            System.out.println("Loading shishicai.txt OK!" + shishicai_word.size());

            // Only the last reader opened, the one for shishicai.txt, is closed here.
            br.close();
            isr.close();


        }


        @Override
        protected void map(Object key, Text value, Context context) throws IOException, InterruptedException {
            // The Text bytes are decoded as GB18030 and not as Text's usual UTF-8; only the first
            // getLength bytes are valid, because the backing array can be longer.
            String line = new String(value.getBytes(), 0, value.getLength(), "gb18030");
            // Expected layout: field 0 is the prefix, field 1 is its URL count, and each later
            // field is "word:count". A line with fewer than two fields throws when field 1 is
            // read.
            String[] items = line.split("\t");
            String prefix = items[0];
            String processUrl = context.getConfiguration().get("processUrl");
            boolean debug = context.getConfiguration().getBoolean("debug", false);

            // With debug=true in the job configuration, only the line whose prefix equals the
            // processUrl setting is scored, and its match trace is written as well.
            if (debug == true) {
                if (!prefix.equals(processUrl)) {
                    return;
                }
            }
            // URL count for the prefix; it scales the per-word count thresholds below. A
            // non-numeric value throws NumberFormatException.
            Long url_number = Long.parseLong(items[1]);
            int count_sifu = 0, count_bad_words = 0, count_bocai = 0, count_seqing = 0, count_dianxian = 0, count_gupiao = 0, count_zhuanzhang = 0,
                    count_banzheng = 0, count_mijian = 0, count_qiang = 0, count_xiaojie = 0, count_caiji = 0, count_caiji2 = 0,
                    count_kaijiang = 0, count_majiangji = 0, count_jianting = 0, count_illegal = 0, count_health = 0, count_shishicai = 0;
            boolean final_result = false, sifu_flag = false, bad_words_flag = false, bocai_flag = false, seqing_flag = false,
                    dianxian_flag = false, gupiao_flag = false, zhuanzhang_flag = false, banzheng_flag = false, mijian_flag = false, qiang_flag = false,
                    xiaojie_flag = false, kaijiang_flag = false, majiangji_flag = false, jianting_flag = false, illegal_flag = false, caiji_flag = false, caiji_flag2 = false,
                    gov_edu_flag = false, thread_flag = false, health_flag = false, shishicai_flag = false;
            // Collects "category:word" tags for every recorded match, joined with no separator; it
            // is only written out in debug mode.
            StringBuilder sb = new StringBuilder();
            int i;
            // Prefixes whose domain contains gov.cn or edu.cn are checked against
            // bad_words_gov_edu alone; every other list is skipped for them.
            if (UtilTools.getDomain(prefix).contains("gov.cn") || UtilTools.getDomain(prefix).contains("edu.cn")) {
                int count_gov_edu = 0;
                for (i = 2; i < items.length; i++) {
                    // A word counts only if its own count exceeds 10. The flag turns on at the
                    // third such word, when count_gov_edu reaches 3.
                    if (bad_words_gov_edu.contains(items[i].split(":")[0]) && Integer.parseInt(items[i].split(":")[1]) > 10) {
                        count_gov_edu++;
                        sb.append("bad_words_gov_edu:" + items[i].split(":")[0].toString());
                        if (count_gov_edu > 2) {
                            gov_edu_flag = true;
                        }
                    }

                }
            } else {
                // Main scan over every word entry from field 2 on. One entry can match several
                // lists and raise several counters. Each list has its own match threshold, and a
                // flag stays set once reached.
                for (i = 2; i < items.length; i++) {


                    // Needs more than 100 URLs, and the word count must exceed url_number / 20
                    // using integer division. Example: with 400 URLs, a word needs more than 20
                    // occurrences, and 3 such words set sifu_flag. With 100 URLs or fewer,
                    // short-circuiting means the count is never parsed.
                    if (bad_words_sifu.contains(items[i].split(":")[0]) && url_number > 100 && Integer.parseInt(items[i].split(":")[1]) > url_number / 20) {
                        count_sifu++;
                        sb.append("bad_words_sifu:" + items[i].split(":")[0]);
                        if (count_sifu >= 3) {
                            sifu_flag = true;
                        }

                    }
                    // Membership alone counts here, whatever the word's occurrence count; 4
                    // matching entries set the flag.
                    if (bad_words_seqing.contains(items[i].split(":")[0])) {
                        count_seqing++;
                        sb.append("bad_words_seqing:" + items[i].split(":")[0]);
                        if (count_seqing >= 4) {
                            seqing_flag = true;
                        }

                    }
                    // Threshold is url_number / 12. Example: with 100 URLs, 100/12 = 8, so a word
                    // needs at least 9 occurrences, and 4 such words set bocai_flag.
                    if (bad_words_bocai.contains(items[i].split(":")[0]) && Integer.parseInt(items[i].split(":")[1]) > url_number / 12) {
                        count_bocai++;
                        sb.append("bad_words_bocai:" + items[i].split(":")[0]);
                        if (count_bocai >= 4) {
                            bocai_flag = true;
                        }

                    }
                    // Same scheme with url_number / 15. Example: with 300 URLs, a word must occur
                    // more than 20 times, and 4 words are needed.
                    if (bad_words.contains(items[i].split(":")[0]) && Integer.parseInt(items[i].split(":")[1]) > url_number / 15) {
                        count_bad_words++;
                        sb.append("bad_words:" + items[i].split(":")[0]);
                        if (count_bad_words >= 4) {
                            bad_words_flag = true;
                        }

                    }
                    // Only entries at fields 2 through 19 are considered, which is at most 18
                    // words, so a match further along the line is ignored.
                    if (dianxian.contains(items[i].split(":")[0]) && i < 20) {
                        count_dianxian++;
                        sb.append("dianxian:" + items[i].split(":")[0]);
                        if (count_dianxian >= 4) {
                            dianxian_flag = true;
                        }

                    }
                    // Uses the same url_number / 15 count threshold and four-word rule as
                    // bad_words above.
                    if (banzheng_word.contains(items[i].split(":")[0]) && Integer.parseInt(items[i].split(":")[1]) > url_number / 15) {
                        count_banzheng++;
                        sb.append("banzheng:" + items[i].split(":")[0]);
                        if (count_banzheng >= 4) {
                            banzheng_flag = true;
                        }

                    }
                    if (mijian_word.contains(items[i].split(":")[0])) {
                        count_mijian++;
                        sb.append("mijian:" + items[i].split(":")[0]);
                        if (count_mijian >= 4) {
                            mijian_flag = true;
                        }

                    }
                    if (qiang_word.contains(items[i].split(":")[0])) {
                        count_qiang++;
                        sb.append("qiang:" + items[i].split(":")[0]);
                        if (count_qiang >= 4) {
                            qiang_flag = true;
                        }

                    }
                    if (xiaojie_word.contains(items[i].split(":")[0])) {
                        count_xiaojie++;
                        sb.append("xiaojie:" + items[i].split(":")[0]);
                        if (count_xiaojie >= 4) {
                            xiaojie_flag = true;
                        }

                    }
                    // caiji matches are counted but not added to the debug trace. It takes 13
                    // listed words to set caiji_flag, the highest threshold here.
                    if (caiji_word.contains(items[i].split(":")[0])) {
                        count_caiji = count_caiji + 1;
                        if (count_caiji >= 13) {
                            caiji_flag = true;
                        }

                    }
                    // Limited to fields 2 through 19 like dianxian; 5 matches in that window set
                    // caiji_flag2, also without adding to the trace.
                    if (caiji2_word.contains(items[i].split(":")[0]) && i < 20) {
                        count_caiji2 = count_caiji2 + 1;
                        if (count_caiji2 >= 5) {
                            caiji_flag2 = true;
                        }

                    }
                    // kaijiang, majiangji and shishicai each need 5 matching words; jianting and
                    // illegal each need 6.
                    if (kaijiang_word.contains(items[i].split(":")[0])) {
                        count_kaijiang++;
                        sb.append("kaijiang:" + items[i].split(":")[0]);
                        if (count_kaijiang >= 5) {
                            kaijiang_flag = true;
                        }

                    }
                    if (majiangji_word.contains(items[i].split(":")[0])) {
                        count_majiangji++;
                        sb.append("majiangji:" + items[i].split(":")[0]);
                        if (count_majiangji >= 5) {
                            majiangji_flag = true;
                        }

                    }
                    if (jianting_word.contains(items[i].split(":")[0])) {
                        count_jianting++;
                        sb.append("jianting:" + items[i].split(":")[0]);
                        if (count_jianting >= 6) {
                            jianting_flag = true;
                        }

                    }
                    if (shishicai_word.contains(items[i].split(":")[0])) {
                        count_shishicai++;
                        sb.append("shishicai:" + items[i].split(":")[0]);
                        if (count_shishicai >= 5) {
                            shishicai_flag = true;
                        }

                    }
                    if (illegal_word.contains(items[i].split(":")[0])) {
                        count_illegal++;
                        sb.append("illegal:" + items[i].split(":")[0]);
                        if (count_illegal >= 6) {
                            illegal_flag = true;
                        }

                    }

                }
                // gupiao words are searched only in fields 2 through 10, at most nine entries, and
                // 6 matches are needed. Example: a line with 30 fields still stops at index 10.
                for (i = 2; i < (items.length > 11 ? 11 : items.length); i++) {

                    if (gupiao_word.contains(items[i].split(":")[0])) {
                        count_gupiao++;
                        sb.append("gupiao:" + items[i].split(":")[0]);
                        if (count_gupiao >= 6) {

                            gupiao_flag = true;
                        }

                    }

                }
                // zhuanzhang uses a separate full pass with no count threshold; 5 matching words
                // set the flag.
                for (i = 2; i < items.length; i++) {
                    if (zhuanzhang_word.contains(items[i].split(":")[0])) {
                        count_zhuanzhang++;
                        sb.append("zhuanzhang:" + items[i].split(":")[0]);
                        if (count_zhuanzhang >= 5) {
                            zhuanzhang_flag = true;
                        }

                    }

                }
                // health_flag is never enough to flag a prefix. It is used only below to cancel
                // caiji or seqing results.
                for (i = 2; i < items.length; i++) {
                    if (white_hospital_word.contains(items[i].split(":")[0])) {
                        count_health++;
                        sb.append("health:" + items[i].split(":")[0]);
                        if (count_health >= 5) {
                            health_flag = true;
                        }

                    }

                }


            }
            // Any single category flag is enough to mark the prefix as bad.
            if (sifu_flag) {
                final_result = true;
            }
            if (bad_words_flag) {
                final_result = true;
            }
            if (bocai_flag) {
                final_result = true;
            }
            if (seqing_flag) {
                final_result = true;
            }
            if (dianxian_flag) {
                final_result = true;
            }
            if (gupiao_flag) {
                final_result = true;
            }
            if (zhuanzhang_flag) {
                final_result = true;
            }
            if (banzheng_flag) {
                final_result = true;
            }
            if (mijian_flag) {
                final_result = true;
            }
            if (qiang_flag) {
                final_result = true;
            }
            if (xiaojie_flag) {
                final_result = true;
            }
            if (kaijiang_flag) {
                final_result = true;
            }
            if (majiangji_flag) {
                final_result = true;
            }
            if (jianting_flag) {
                final_result = true;
            }
            if (illegal_flag) {
                final_result = true;
            }
            if (caiji_flag) {
                final_result = true;

            }
            if (caiji_flag2) {
                final_result = true;

            }
            if (gov_edu_flag) {
                final_result = true;
            }
            if (shishicai_flag) {
                final_result = true;
            }
            // Prefixes ending in "article-" or "thread-" are always written to the "thread" side
            // output, whatever their score, under the base file name "thread".
            if (prefix.endsWith("article-") || prefix.endsWith("thread-")) {
                thread_flag = true;
                mos.write("thread", new Text(prefix), new Text("INCLUSIVE\tDISALLOWED"), "thread");
            }


            // Overrides run after the OR, so a whitelisted domain is never flagged. This holds for
            // gov/edu prefixes too.
            if (domain_whitelist.contains(UtilTools.getDomain(prefix))) {
                final_result = false;
            }
            // A caiji match or a seqing match is cancelled when at least 5 hospital words also
            // match. Other categories are not affected by health_flag.
            if (caiji_flag && health_flag) {
                final_result = false;

            }
            if (seqing_flag && health_flag) {
                final_result = false;

            }


            // Thread and article prefixes are left out of the main output even when flagged,
            // because they have already gone to the side output. The value is empty, so only the
            // prefix matters.
            if (final_result && (!thread_flag)) {
                context.write(new Text(prefix), new Text(""));
            }
            // Writes the trace as a key with an empty value. It is written even when the prefix
            // was not flagged, so the reason for a decision can be checked.
            if (debug) {
                context.write(new Text(sb.toString()), new Text());
            }


        }

        /**
         * Closing mos flushes and closes every named-output writer this task opened.
         */
        @Override
        protected void cleanup(Context context)
                throws IOException, InterruptedException {
            mos.close();
            super.cleanup(context);
        }

    }

    /**
     * Gets the mapper's prefix/empty pairs grouped by prefix when numReduceTasks is above zero.
     */
    private static class ParseReducer extends Reducer<Text, Text, Text, Text> {
        @Override
        protected void setup(Context context)
                throws IOException, InterruptedException {
            super.setup(context);
        }

        /**
         * Writes nothing for any key. With zero reduce tasks, Hadoop skips this class and the
         * output format writes the map output directly.
         */
        protected void reduce(Text key, Iterable<Text> values, Context context)
                throws IOException, InterruptedException {
        }

    }

    /**
     * The exit status is run's return value: 0 on success and 2 on job failure. Too few arguments
     * exit with 1 inside run.
     */
    public static void main(String[] args) throws Exception {
        int ret = ToolRunner.run(new getBadSecondPrefix(), args);
        System.exit(ret);
    }

    @Override
    public int run(String[] args) throws Exception {
        // At least three arguments are needed after generic options: one or more input paths, then
        // the output path, then the reduce task count.
        if (args.length < 3) {
            System.out.println("./getBadSecondPrefix -files get_badwords.txt <input> <output> <reducetasks> ");
            System.out.println(Arrays.toString(args));
            System.exit(1);

        }

        // Every argument except the last two is an input path. Example: args [a, b, out, 0] give
        // inputs a and b, output out, and 0 reduce tasks.
        Path[] inputPaths = new Path[args.length - 2];
        for (int i = 0; i < inputPaths.length; i++) {
            inputPaths[i] = new Path(args[i]);
        }
        String to = args[args.length - 2];
        // A non-integer last argument throws NumberFormatException before the job is built.
        int numReduceTasks = Integer.parseInt(args[args.length - 1]);

        Configuration conf = getConf();

        Job job = new Job(conf);

        job.setJobName("getBadSecondPrefix");
        job.setJarByClass(getBadSecondPrefix.class);

        job.setMapperClass(ParseMapper.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);

        job.setReducerClass(ParseReducer.class);

        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

        job.setNumReduceTasks(numReduceTasks);
        // GBKOutputFormat is used for the main output and for the "thread" named output.
        job.setOutputFormatClass(GBKOutputFormat.class);

        // Output is block-compressed with LzopCodec, which is set by class name, so that codec
        // class must be on the task classpath or writing fails.
        job.getConfiguration().set("mapred.output.compress", "true");
        job.getConfiguration().set("mapred.output.compression.type", "BLOCK");
        job.getConfiguration().set("mapred.output.compression.codec", "com.hadoop.compression.lzo.LzopCodec");

        FileInputFormat.setInputPaths(job, inputPaths);
        FileOutputFormat.setOutputPath(job, new Path(to));
        // The name must match the one the mapper passes to mos.write; this registration must
        // happen before the job is submitted.
        MultipleOutputs.addNamedOutput(job, "thread", GBKOutputFormat.class, Text.class, Text.class);

        // waitForCompletion(true) blocks until the job ends and prints progress, and its result is
        // mapped to exit code 0 or 2.
        boolean success = job.waitForCompletion(true);
        return success ? 0 : 2;
    }

}
