/*
 * Runs a Hadoop job that marks URL prefixes as bad by matching their word statistics against
 * keyword lists. Each input line holds a prefix, a URL count and word:count tokens. The mapper
 * loads every keyword set once in setup, then for each line counts the tokens that fall in each
 * category's set. When a category's count reaches its threshold, a flag is set and a label is
 * added to a rule string. A prefix is written with that rule when some flag survives the whitelist
 * and health exceptions, while prefixes ending in "article-" or "thread-" go to a separate
 * "thread" output instead. run builds the job from command-line arguments, with an empty reducer,
 * GBK output and LZO block compression.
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
 * ToolRunner parses generic Hadoop options, such as the -files option named in the usage text,
 * into the Configuration that getConf returns. run then receives only the remaining arguments.
 */
public class getBadSecondPrefixWithRule extends Configured implements Tool {
    /**
     * Decides each input line on its own, using only that line and the keyword sets filled in
     * setup; no state carries over from one map call to the next.
     */
    private static class ParseMapper extends Mapper<Object, Text, Text, Text> {
        /**
         * Writer for the "thread" named output. It is created in setup, before any map call can
         * use it, and closed in cleanup.
         */
        private MultipleOutputs<Text, Text> mos;
        /**
         * The keyword sets are static, so every mapper instance in the same JVM shares them, and
         * setup adds to their contents rather than replacing them. Each set holds the trimmed
         * lines of one file, and duplicate lines collapse into one entry.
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
        //采集、发站、改链、复印件--单个关键词匹配
        public static HashSet<String> caiji_word = new HashSet<String>();
        /**
         * Filled from caiji_words2.txt; in map it is matched only among the first 18 word tokens
         * of a line.
         */
        public static HashSet<String> caiji2_word = new HashSet<String>();
        //开奖
        public static HashSet<String> kaijiang_word = new HashSet<String>();
        //麻将机
        public static HashSet<String> majiangji_word = new HashSet<String>();
        public static HashSet<String> jianting_word = new HashSet<String>();
        public static HashSet<String> illegal_word = new HashSet<String>();
        public static HashSet<String> shishicai_word = new HashSet<String>();

        /**
         * Reads every keyword file in a fixed order before any map call. The names are relative
         * paths, resolved against the task's working directory, and a missing file makes
         * FileInputStream throw, which fails the task.
         */
        protected void setup(Context context) throws IOException, InterruptedException
        {
            mos = new MultipleOutputs<Text, Text>(context);

            // Most lists are decoded as GBK, but caiji_words.txt, caiji_words2.txt, jianting.txt
            // and shishicai.txt are read as UTF-8. A file saved in a different charset yields
            // entries that will not equal the words decoded from the input.
            InputStreamReader isr = new InputStreamReader(new FileInputStream("bad_words.txt"), "gbk");
            BufferedReader br = new BufferedReader(isr);
            String line = null;

            while ((line = br.readLine()) != null) {
                // Only surrounding whitespace is trimmed, so the whole line becomes one entry,
                // compared later with the word part of each token.
                String word = line.trim();
                bad_words.add(word);
            }
            // The printed size counts distinct entries after duplicates are merged; it goes to
            // standard output, which lands in the task log.
            System.out.println("Loading bad_words.txt OK!" + bad_words.size());
            isr = new InputStreamReader(new FileInputStream("bocai_word.txt"), "gbk");
            br = new BufferedReader(isr);
            line = null;
            while ((line = br.readLine()) != null) {
                String word = line.trim();
                bad_words_bocai.add(word);
            }
            System.out.println("Loading bocai_word.txt OK!" + bad_words_bocai.size());

            isr = new InputStreamReader(new FileInputStream("sifu_word.txt"), "gbk");
            br = new BufferedReader(isr);
            line = null;
            while ((line = br.readLine()) != null) {
                String word = line.trim();
                bad_words_sifu.add(word);
            }
            System.out.println("Loading sifu_word.txt OK!" + bad_words_sifu.size());

            isr = new InputStreamReader(new FileInputStream("seqing_word.txt"), "gbk");
            br = new BufferedReader(isr);
            line = null;
            while ((line = br.readLine()) != null) {
                String word = line.trim();
                bad_words_seqing.add(word);
            }
            System.out.println("Loading seqing_word.txt OK!" + bad_words_seqing.size());

            isr = new InputStreamReader(new FileInputStream("bad_words_gov_edu.txt"), "gbk");
            br = new BufferedReader(isr);
            line = null;
            while ((line = br.readLine()) != null) {
                String word = line.trim();
                bad_words_gov_edu.add(word);
            }
            System.out.println("Loading bad_words_gov_edu.txt OK!" + bad_words_gov_edu.size());

            // These entries are compared with UtilTools.getDomain(prefix) at the end of map, and a
            // hit clears the result.
            isr = new InputStreamReader(new FileInputStream("domain_whitelist"), "gbk");
            br = new BufferedReader(isr);
            line = null;
            while ((line = br.readLine()) != null) {
                String word = line.trim();
                domain_whitelist.add(word);
            }
            isr = new InputStreamReader(new FileInputStream("dianxian_word.txt"), "gbk");
            br = new BufferedReader(isr);
            line = null;
            while ((line = br.readLine()) != null) {
                String word = line.trim();
                dianxian.add(word);
            }
            System.out.println("Loading dianxian_word.txt OK!" + dianxian.size());

            isr = new InputStreamReader(new FileInputStream("white_hospital_word.txt"), "gbk");
            br = new BufferedReader(isr);
            line = null;
            while ((line = br.readLine()) != null) {
                String word = line.trim();
                white_hospital_word.add(word);
            }
            System.out.println("Loading white_hospital_word.txt OK!" + white_hospital_word.size());

            isr = new InputStreamReader(new FileInputStream("gupiao_word.txt"), "gbk");
            br = new BufferedReader(isr);
            line = null;
            while ((line = br.readLine()) != null) {
                String word = line.trim();
                gupiao_word.add(word);
            }
            System.out.println("Loading gupiao_word.txt OK!" + gupiao_word.size());

            isr = new InputStreamReader(new FileInputStream("zhuanzhang_word.txt"), "gbk");
            br = new BufferedReader(isr);
            line = null;
            while ((line = br.readLine()) != null) {
                String word = line.trim();
                zhuanzhang_word.add(word);
            }
            System.out.println("Loading zhuanzhang_word.txt OK!" + zhuanzhang_word.size());

            isr = new InputStreamReader(new FileInputStream("banzheng.txt"), "gbk");
            br = new BufferedReader(isr);
            line = null;
            while ((line = br.readLine()) != null) {
                String word = line.trim();
                banzheng_word.add(word);
            }
            System.out.println("Loading banzheng.txt OK!" + banzheng_word.size());

            isr = new InputStreamReader(new FileInputStream("mijian.txt"), "gbk");
            br = new BufferedReader(isr);
            line = null;
            while ((line = br.readLine()) != null) {
                String word = line.trim();
                mijian_word.add(word);
            }
            System.out.println("Loading mijian.txt OK!" + mijian_word.size());

            isr = new InputStreamReader(new FileInputStream("qiang.txt"), "gbk");
            br = new BufferedReader(isr);
            line = null;
            while ((line = br.readLine()) != null) {
                String word = line.trim();
                qiang_word.add(word);
            }
            System.out.println("Loading qiang.txt OK!" + qiang_word.size());
            isr = new InputStreamReader(new FileInputStream("xiaojie.txt"), "gbk");
            br = new BufferedReader(isr);
            line = null;
            while ((line = br.readLine()) != null) {
                String word = line.trim();
                xiaojie_word.add(word);
            }
            System.out.println("Loading xiaojie.txt OK!" + xiaojie_word.size());
            // From here caiji_words.txt is read as UTF-8 instead of GBK.
            isr = new InputStreamReader(new FileInputStream("caiji_words.txt"), "utf-8");

            br = new BufferedReader(isr);
            line = null;
            while ((line = br.readLine()) != null) {
                String word = line.trim();
                caiji_word.add(word);
            }
            System.out.println("Loading caiji_words.txt OK!" + caiji_word.size());
            isr = new InputStreamReader(new FileInputStream("caiji_words2.txt"), "utf-8");
            br = new BufferedReader(isr);
            line = null;
            while ((line = br.readLine()) != null) {
                String word = line.trim();
                caiji2_word.add(word);
            }
            System.out.println("Loading caiji2_words.txt OK!" + caiji2_word.size());

            isr = new InputStreamReader(new FileInputStream("kaijiang_words.txt"), "gbk");
            br = new BufferedReader(isr);
            line = null;
            while ((line = br.readLine()) != null) {
                String word = line.trim();
                kaijiang_word.add(word);
            }
            System.out.println("Loading kaijiang_words.txt OK!" + kaijiang_word.size());
            isr = new InputStreamReader(new FileInputStream("majiangji_words.txt"), "gbk");
            br = new BufferedReader(isr);
            line = null;
            while ((line = br.readLine()) != null) {
                String word = line.trim();
                majiangji_word.add(word);
            }
            System.out.println("Loading majiangji_words.txt OK!" + majiangji_word.size());
            isr = new InputStreamReader(new FileInputStream("jianting.txt"), "utf-8");
            br = new BufferedReader(isr);
            line = null;
            while ((line = br.readLine()) != null) {
                String word = line.trim();
                jianting_word.add(word);
            }
            System.out.println("Loading jianting.txt OK!" + jianting_word.size());

            isr = new InputStreamReader(new FileInputStream("illegal_word.txt"), "gbk");
            br = new BufferedReader(isr);
            line = null;
            while ((line = br.readLine()) != null) {
                String word = line.trim();
                illegal_word.add(word);
            }
            System.out.println("Loading illegal_word.txt OK!" + illegal_word.size());
            isr = new InputStreamReader(new FileInputStream("shishicai.txt"), "utf-8");
            br = new BufferedReader(isr);
            line = null;
            while ((line = br.readLine()) != null) {
                String word = line.trim();
                shishicai_word.add(word);
            }
            System.out.println("Loading shishicai.txt OK!" + shishicai_word.size());


            // Closing br also closes the shishicai reader it wraps.
            br.close();
            isr.close();


        }

        /**
         * Parses one line and writes at most one main-output record (prefix and rule), at most one
         * thread record and, in debug mode, one debug record. Flags only ever turn on during the
         * counting loops; nothing resets them.
         */
        protected void map(Object key, Text value, Context context)
                throws IOException, InterruptedException {
            //Originate from HDFS, decode by gb18030
            String line = new String(value.getBytes(), 0, value.getLength(), "gb18030");
            // A category label is appended each time its count is at or above the threshold, so
            // the label repeats once per further match. For example, sifu matches 3, 4 and 5 give
            // "sifusifusifu". Labels are joined without separators, in the order thresholds are
            // crossed.
            String rule = "";
            //<prefix, url_count, word:count ...>
            String[] items = line.split("\t");
            // A line with no tab still gives one item, but the parse of items[1] below then throws
            // and fails the task.
            String prefix = items[0];
            // processUrl and debug come from the job Configuration, for example set with -D. In
            // debug mode only a line whose prefix equals processUrl exactly is processed; if
            // processUrl is unset, every line returns here.
            String processUrl = context.getConfiguration().get("processUrl");
            boolean debug = context.getConfiguration().getBoolean("debug", false);
            if (debug) {
                if (!prefix.equals(processUrl))
                    return;
            }
            // A missing or non-numeric URL count throws. The share thresholds below divide this
            // long with integer division, so 400 URLs give a sifu threshold of 400/20 = 20.
            Long url_number = Long.parseLong(items[1]);
            // Each counter records the word tokens whose word is in that category's set and which
            // pass the category's extra test.
            int count_sifu = 0;
            int count_bad_words = 0;
            int count_bocai = 0;
            int count_seqing = 0;
            int count_dianxian = 0;
            int count_gupiao = 0;
            int count_zhuanzhang = 0;
            int count_banzheng = 0;
            int count_mijian = 0;
            int count_qiang = 0;
            int count_xiaojie = 0;

            int count_caiji = 0;
            int count_caiji2 = 0;
            int count_kaijiang = 0;  //开奖
            int count_majiangji = 0;  //麻将机
            int count_jianting = 0;
            int count_illegal = 0;
            int count_health = 0;
            int count_shishicai = 0;

            // Becomes true if any category flag is set, and is later cleared by the whitelist and
            // health exceptions.
            boolean final_result = false;
            boolean sifu_flag = false;
            boolean bad_words_flag = false;
            boolean bocai_flag = false;
            boolean seqing_flag = false;
            boolean dianxian_flag = false;
            boolean gupiao_flag = false;
            boolean zhuanzhang_flag = false;
            boolean banzheng_flag = false;
            boolean mijian_flag = false;
            boolean qiang_flag = false;
            boolean xiaojie_flag = false;

            boolean kaijiang_flag = false; //开奖
            boolean majiangji_flag = false;  //麻将机
            boolean jianting_flag = false;
            boolean illegal_flag = false;
            boolean caiji_flag = false;
            boolean caiji_flag2 = false;
            boolean gov_edu_flag = false;

            // These three are not triggers in themselves: thread_flag sends the prefix to the
            // thread output, and health_flag only cancels caiji and seqing hits.
            boolean thread_flag = false;
            boolean health_flag = false;
            boolean shishicai_flag = false;

            // Collects category:word for every recorded match, with no separators, and is written
            // only in debug mode. caiji and caiji2 matches are not added to it.
            StringBuilder sb = new StringBuilder();

            // A prefix whose domain contains "gov.cn" or "edu.cn" anywhere as a substring is
            // checked only against the gov/edu list in the else branch. All other categories apply
            // only to the remaining prefixes.
            if (!UtilTools.getDomain(prefix).contains("gov.cn") && !UtilTools.getDomain(prefix).contains("edu.cn")) {
                // Word tokens start at index 2, after the prefix and URL count, and each is split
                // on ':' into word and count. A token is tested against every category on its own,
                // so one word can count toward several categories.
                for (int i = 2; i < items.length; i++) {
                    // With &&, membership and url_number > 100 are checked before the count is
                    // parsed, so the count field is parsed only for listed words in prefixes of
                    // more than 100 URLs. sifu needs 3 such words, each with a count above
                    // url_number/20; at 400 URLs each count must be 21 or more.
                    if (bad_words_sifu.contains(items[i].split(":")[0]) &&
                            url_number > 100 &&
                            Integer.parseInt(items[i].split(":")[1]) > (url_number / 20)) {
                        count_sifu++;
                        sb.append("bad_words_sifu:" + items[i].split(":")[0]);
                        if (count_sifu >= 3) {
                            sifu_flag = true;
                            rule += "sifu";
                        }
                    }
                    //色情类二级域名
                    if (bad_words_seqing.contains(items[i].split(":")[0])) {
                        count_seqing++;
                        sb.append("bad_words_seqing:" + items[i].split(":")[0]);
                        if (count_seqing >= 4) {
                            seqing_flag = true;
                            rule += "seqing";
                        }
                    }
                    //博彩类二级域名
                    if (bad_words_bocai.contains(items[i].split(":")[0]) &&
                            Integer.parseInt(items[i].split(":")[1]) > (url_number / 12)) {
                        count_bocai++;
                        sb.append("bad_words_bocai:" + items[i].split(":")[0]);
                        if (count_bocai >= 4) {
                            bocai_flag = true;
                            rule += "bocai";
                        }
                    }
                    //综合类二级域名
                    if (bad_words.contains(items[i].split(":")[0]) &&
                            Integer.parseInt(items[i].split(":")[1]) > (url_number / 15)) {
                        count_bad_words++;
                        sb.append("bad_words:" + items[i].split(":")[0]);
                        if (count_bad_words >= 4) {
                            bad_words_flag = true;
                            rule += "bad";
                        }
                    }
                    //点线类二级域名
                    if (dianxian.contains(items[i].split(":")[0]) && i < 20) {
                        count_dianxian++;
                        sb.append("dianxian:" + items[i].split(":")[0]);
                        if (count_dianxian >= 4) {
                            dianxian_flag = true;
                            rule += "dianxian";
                        }
                    }
                    // banzheng uses the same url_number/15 share test and the same 4-match
                    // threshold as the general list.
                    if (banzheng_word.contains(items[i].split(":")[0]) &&
                            Integer.parseInt(items[i].split(":")[1]) > (url_number / 15)) {
                        count_banzheng++;
                        sb.append("banzheng:" + items[i].split(":")[0]);
                        if (count_banzheng >= 4) {
                            banzheng_flag = true;
                            rule += "banzheng";
                        }

                    }
                    // mijian, qiang and xiaojie count any listed word regardless of its count, and
                    // each needs 4 matches.
                    if (mijian_word.contains(items[i].split(":")[0])) {
                        count_mijian++;
                        sb.append("mijian:" + items[i].split(":")[0]);
                        if (count_mijian >= 4) {
                            mijian_flag = true;
                            rule += "mijian";
                        }
                    }
                    if (qiang_word.contains(items[i].split(":")[0])) {
                        count_qiang++;
                        sb.append("qiang:" + items[i].split(":")[0]);
                        if (count_qiang >= 4) {
                            qiang_flag = true;
                            rule += "qiang";
                        }
                    }
                    if (xiaojie_word.contains(items[i].split(":")[0])) {
                        count_xiaojie++;
                        sb.append("xiaojie:" + items[i].split(":")[0]);
                        if (count_xiaojie >= 4) {
                            xiaojie_flag = true;
                            rule += "xiaojie";
                        }
                    }
                    // caiji has the highest threshold in this loop: 13 listed words, with no count
                    // test.
                    if (caiji_word.contains(items[i].split(":")[0])) {
                        count_caiji++;
                        if (count_caiji >= 13) {
                            caiji_flag = true;
                            rule += "caiji1";
                        }
                    }

                    // caiji2 combines the first-18-token limit with a threshold of 5 matches.
                    if (caiji2_word.contains(items[i].split(":")[0]) && i < 20) {
                        count_caiji2++;
                        if (count_caiji2 >= 5) {
                            caiji_flag2 = true;
                            rule += "caiji2";
                        }
                    }

                    // kaijiang, majiangji and shishicai need 5 matches, while jianting and illegal
                    // need 6; none of them checks the word's count.
                    if (kaijiang_word.contains(items[i].split(":")[0])) {
                        count_kaijiang++;
                        sb.append("kaijiang:" + items[i].split(":")[0]);
                        if (count_kaijiang >= 5) {
                            kaijiang_flag = true;
                            rule += "kaijiang";
                        }
                    }
                    if (majiangji_word.contains(items[i].split(":")[0])) {
                        count_majiangji++;
                        sb.append("majiangji:" + items[i].split(":")[0]);
                        if (count_majiangji >= 5) {
                            majiangji_flag = true;
                            rule += "majiangji";
                        }
                    }

                    if (jianting_word.contains(items[i].split(":")[0])) {
                        count_jianting++;
                        sb.append("jianting:" + items[i].split(":")[0]);
                        if (count_jianting >= 6) {
                            jianting_flag = true;
                            rule += "jianting";
                        }
                    }
                    if (shishicai_word.contains(items[i].split(":")[0])) {
                        count_shishicai++;
                        sb.append("shishicai:" + items[i].split(":")[0]);
                        if (count_shishicai >= 5) {
                            shishicai_flag = true;
                            rule += "shishicai";
                        }
                    }
                    if (illegal_word.contains(items[i].split(":")[0])) {
                        count_illegal++;
                        sb.append("illegal:" + items[i].split(":")[0]);
                        if (count_illegal >= 6) {
                            illegal_flag = true;
                            // In the rule string the illegal category is labeled "weifa", not by
                            // its list name.
                            rule += "weifa";
                        }
                    }

                }
                // gupiao looks only at indexes 2 through 10, the first 9 word tokens, and needs 6
                // of them listed. Shorter lines are bounded by items.length instead.
                for (int i = 2; i < (items.length > 11 ? 11 : items.length); i++) {
                    //股票类二级域名
                    if (gupiao_word.contains(items[i].split(":")[0])) {
                        count_gupiao++;
                        sb.append("gupiao:" + items[i].split(":")[0]);
                        if (count_gupiao >= 6) {
                            gupiao_flag = true;
                            rule += "gupiao";
                        }
                    }
                }
                // zhuanzhang scans all tokens in its own loop, so its labels come after those from
                // the first loop; 5 matches set the flag.
                for (int i = 2; i < items.length; i++) {
                    //转账类
                    if (zhuanzhang_word.contains(items[i].split(":")[0])) {
                        count_zhuanzhang++;
                        sb.append("zhuanzhang:" + items[i].split(":")[0]);
                        if (count_zhuanzhang >= 5) {
                            zhuanzhang_flag = true;
                            rule += "zhuanzhang";
                        }
                    }
                }
                // health needs 5 matches and adds "jiankang" to the rule, but it never sets
                // final_result on its own; it only cancels caiji and seqing below.
                for (int i = 2; i < items.length; i++) {
                    if (white_hospital_word.contains(items[i].split(":")[0])) {
                        count_health++;
                        sb.append("health:" + items[i].split(":")[0]);
                        if (count_health >= 5) {
                            health_flag = true;
                            rule += "jiankang";
                        }
                    }
                }


            } else {
                // In this branch a word qualifies when its count is above a fixed 10, and the flag
                // needs more than 2 such words. For example, listed words with counts 11, 12 and
                // 15 set it on the third.
                int count_gov_edu = 0;
                for (int i = 2; i < items.length; i++) {
                    if (bad_words_gov_edu.contains(items[i].split(":")[0]) &&
                            Integer.parseInt(items[i].split(":")[1]) > 10) {
                        count_gov_edu++;
                        sb.append("bad_words_gov_edu:" + items[i].split(":")[0].toString());
                        if (count_gov_edu > 2) {
                            gov_edu_flag = true;
                            rule += "gov";
                        }
                    }
                }
            }
            // Any one category flag marks the prefix as bad; the checks below may then clear the
            // result.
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
            // This test runs on every processed line whatever the flags are. Each prefix ending in
            // "article-" or "thread-" gets a fixed-value thread record and, through thread_flag,
            // never reaches the main output.
            if (prefix.endsWith("article-") || prefix.endsWith("thread-")) {
                thread_flag = true;
                mos.write("thread", new Text(prefix), new Text("INCLUSIVE\tDISALLOWED"), "thread");
            }
            // The whitelist is checked after every flag, so an exact match on the domain string
            // overrides any category.
            if (domain_whitelist.contains(UtilTools.getDomain(prefix))) {
                final_result = false;
            }
            // A health match clears the whole result when caiji (not caiji2) or seqing is flagged,
            // even if another category such as bocai is flagged as well.
            if (caiji_flag && health_flag) {
                final_result = false;
            }
            if (seqing_flag && health_flag) {
                final_result = false;
            }
            // The main record's key is the prefix and its value is the concatenated rule labels.
            if (final_result && !thread_flag) {
                context.write(new Text(prefix), new Text(rule));
            }
            // The debug record uses the match list as its key and an empty value. It is written
            // even when the prefix was not flagged.
            if (debug) {
                context.write(new Text(sb.toString()), new Text());
            }
        }

        /**
         * Closing mos flushes and closes the thread output files before the task ends.
         */
        protected void cleanup(Context context)
                throws IOException, InterruptedException {
            mos.close();
            super.cleanup(context);
        }
    }

    /**
     * reduce emits nothing, so map records sent to reduce tasks produce no main output. Map
     * records are written straight through the output format only when the reduce task count is 0.
     */
    private static class ParseReducer extends Reducer<Text, Text, Text, Text> {
        protected void setup(Context context) throws IOException, InterruptedException
        {
            super.setup(context);
        }

        protected void reduce(Text key, Iterable<Text> values, Context context)
                throws IOException, InterruptedException {
        }
    }

    /**
     * Exits with run's result: 0 on success, 2 if the job fails, or 1 from the usage check.
     */
    public static void main(String[] args) throws Exception {
        int ret = ToolRunner.run(new getBadSecondPrefixWithRule(), args);
        System.exit(ret);
    }

    public int run(String[] args) throws Exception {
        // Needs at least three arguments: one or more inputs, the output directory and the reduce
        // task count. Otherwise it prints the usage text and the arguments, then exits with 1.
        if (args.length < 3) {
            System.out.println("./getBadSecondPrefix -files get_badwords.txt <input> <output> <reducetasks> ");
            System.out.println(Arrays.toString(args));
            System.exit(1);
        }

        // Every argument except the last two is an input path. For example, [a, b, out, 0] gives
        // inputs a and b, output out and 0 reduce tasks.
        Path[] inputPaths = new Path[args.length - 2];

        for (int i = 0; i < inputPaths.length; i++) {
            inputPaths[i] = new Path(args[i]);
        }
        String to = args[args.length - 2];
        // A non-numeric last argument throws NumberFormatException before the job is built.
        int numReduceTasks = Integer.parseInt(args[args.length - 1]);

        Configuration conf = getConf();
        Job job = new Job(conf);
        job.setJobName("getBadSecondPrefix");
        job.setJarByClass(getBadSecondPrefixWithRule.class);

        job.setMapperClass(ParseMapper.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);

        job.setReducerClass(ParseReducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        job.setNumReduceTasks(numReduceTasks);
        // The main output and the "thread" named output both use GBKOutputFormat.
        job.setOutputFormatClass(GBKOutputFormat.class);
        // The old mapred.* property names ask for block-compressed output using the LZO codec
        // class named below, which must be loadable on the cluster.
        job.getConfiguration().set("mapred.output.compress", "true");
        job.getConfiguration().set("mapred.output.compression.type", "BLOCK");
        job.getConfiguration().set("mapred.output.compression.codec", "com.hadoop.compression.lzo.LzopCodec");

        FileInputFormat.setInputPaths(job, inputPaths);
        FileOutputFormat.setOutputPath(job, new Path(to));

        //multiple outputs
        MultipleOutputs.addNamedOutput(job, "thread", GBKOutputFormat.class, Text.class, Text.class);

        // waitForCompletion(true) blocks until the job ends, printing progress, and its result
        // becomes the 0 or 2 exit code.
        boolean success = job.waitForCompletion(true);
        return success ? 0 : 2;
    }
}
