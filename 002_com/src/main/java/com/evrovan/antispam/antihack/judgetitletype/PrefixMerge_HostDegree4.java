/*
 * Runs a Hadoop job that, for each host, picks the URL path prefixes to output from a set of
 * prefix rules and a set of base URLs. The two mappers key each line they can parse by its host,
 * tagging rules "1" and base URLs "2", so both meet in one reduce call. The reducer loads rules
 * into a PrefixTrie and base URLs into a UrlTree. A bottom-up pass counts URLs and marks nodes
 * that a rule covers or whose weighted bad share passes the threshold, and a top-down pass adds
 * the highest large marked nodes to the trie, which is then written out. Threshold, Alpha, Beta
 * and BIGRULE go from the command line to the reducer through the Configuration.
 */
package com.evrovan.antispam.antihack.judgetitletype;

import com.evrovan.antispam.mapreduce.fileformat.GBKOutputFormat;
import com.evrovan.antispam.urltree.Node;
import com.evrovan.antispam.urltree.NodeVisitor;
import com.evrovan.antispam.urltree.UrlTree;
import com.evrovan.antispam.util.PrefixTrie;
import com.evrovan.web.selector.urllib.UrlInfo;
import com.evrovan.antispam.util.UtilTools;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class PrefixMerge_HostDegree4 extends Configured implements Tool {

    public PrefixMerge_HostDegree4() {}

    public static void main(String[] args) throws Exception {
        int status = ToolRunner.run(new PrefixMerge_HostDegree4(), args);
        System.exit(status);
    }

    /**
     * Any argument count other than eight prints usage and exits with status 1. Numeric arguments
     * are parsed before any job is built, so a malformed one throws here. Returns 0 when the job
     * succeeds and 2 when it fails.
     */
    public int run(String[] args) throws Exception {
        if (args.length != 8) {
            System.err
                    .println("./Pages2Prefix_HostDegree <INPUT: Prefix Rule> <INPUT: "
                            + "Prefix Base> <OUTPUT> <NumOfRed> <Threshold> <Alpha> <Beta> <bigrule>");
            System.exit(1);
        }

        Path input_rule = new Path(args[0]);
        Path input_base = new Path(args[1]);
        Path output = new Path(args[2]);
        int numTasks = Integer.parseInt(args[3]);
        float ths = Float.parseFloat(args[4]);
        float alpha = Float.parseFloat(args[5]);
        float beta = Float.parseFloat(args[6]);
        long bigrule = Long.parseLong(args[7]);

        // Set before the Job is created, because the Job takes its own copy of this Configuration.
        // The reducer reads the values back under the same keys, with its own defaults.
        Configuration conf = getConf();
        conf.setFloat("Threshold", ths);
        conf.setFloat("Alpha", alpha);
        conf.setFloat("Beta", beta);
        conf.setLong("BIGRULE", bigrule);

        Job job = new Job(conf, "PrefixMerge_HostDegree");
        job.setJarByClass(PrefixMerge_HostDegree4.class);
        // All records with the same host key hash to one partition, so a host's rules and base
        // URLs reach a single reduce call.
        job.setPartitionerClass(HashPartitioner.class);
        job.setReducerClass(PrefixMergeReducer.class);
        job.setOutputFormatClass(GBKOutputFormat.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        job.setNumReduceTasks(numTasks);

        // Each input path gets its own mapper. Both write host-keyed Text pairs, and only the
        // leading tag tells the reducer which source a value came from.
        MultipleInputs.addInputPath(job, input_rule, TextInputFormat.class,
                PrefixRule_Mapper.class);
        MultipleInputs.addInputPath(job, input_base, TextInputFormat.class,
                PrefixBase_Mapper.class);
        FileOutputFormat.setOutputPath(job, output);

        boolean succeed = job.waitForCompletion(true);
        return succeed ? 0 : 2;
    }

    /**
     * Emits the trimmed line as a rule, keyed by the substring between the host offsets that
     * UrlInfo reports, with value "1\t" plus the rule. A line that fails to parse has its stack
     * trace printed and is dropped.
     */
    public static class PrefixRule_Mapper extends
            Mapper<LongWritable, Text, Text, Text> {
        static Text keyText = new Text();
        static Text valueText = new Text();

        protected void map(LongWritable key, Text value, Context context)
                throws IOException, InterruptedException {
            // Only getLength() bytes are decoded, since the Text backing array can be longer than
            // its content; decoding uses the platform default charset.
            String line = new String(value.getBytes(), 0, value.getLength());
            try {
                final String rule = line.trim();
                UrlInfo ui = new UrlInfo(rule);
                String site = rule.substring(ui.getHostHead(), ui.getHostTail());
                keyText.set(site);
                valueText.set("1" + "\t" + rule);
                context.write(keyText, valueText);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the first tab-separated field is used as the URL, and the value is "2\t" plus that URL.
     * Lines that throw, for example on parsing, are dropped without any message.
     */
    public static class PrefixBase_Mapper extends
            Mapper<LongWritable, Text, Text, Text> {
        static Text keyText = new Text();
        static Text valueText = new Text();

        protected void map(LongWritable key, Text value, Context context)
                throws IOException, InterruptedException {
            String line = new String(value.getBytes(), 0, value.getLength());
            try {
                String[] splits = line.split("\t");
                String url = splits[0];
                UrlInfo ui = new UrlInfo(url);
                String site = url.substring(ui.getHostHead(), ui.getHostTail());
                keyText.set(site);
                valueText.set("2" + "\t" + url);
                context.write(keyText, valueText);
            } catch (Exception e) {
            }
        }
    }

    public static class HashPartitioner<K, V> extends Partitioner<K, V> {
        public int getPartition(K key, V value, int numReduceTasks) {
            // Clearing the sign bit keeps the index non-negative: a hashCode of -7 becomes
            // 2147483641 before the modulus.
            return (key.hashCode() & 0x7FFFFFFF) % numReduceTasks;
        }
    }

    public static class PrefixMergeReducer extends Reducer<Text, Text, Text, Text> {
        /**
         * Opened in setup and closed in cleanup. It is used only to record under "site/" the hosts
         * whose rule count passed BIGRULE.
         */
        private MultipleOutputs<Text, Text> mos;

        /**
         * Weighted share of bad urls among all urls.
         */
        public static double calType(long goodnum, long badnum, double alpha,
                double beta) {
            // Example: alpha 0.1, beta 0.1, 3 good and 7 bad gives 0.7 / 1.0 = 0.7. With both
            // counts zero the result is 0/0, which is NaN, and NaN compared with the threshold is
            // false.
            return beta * badnum / (alpha * goodnum + beta * badnum);
        }

        /**
         * Sums getUrlNum of the direct children, split by their prefix flag. This relies on the
         * children already being set, which holds because it runs from onLeave after every child
         * is done. Returns true only when the share strictly exceeds th.
         */
        public static boolean judgeNode(Node node, double th, double alpha, double beta) {

            boolean type = false;
            long goodnum = 0;
            long badnum = 0;
            for (Node child : node.children()) {
                if (child.isPrefixtype()) {
                    badnum += child.getUrlNum();
                } else {
                    goodnum += child.getUrlNum();
                }
            }

            if (node.getPath().equals("http://www.it.com.cn/jiankang/baike/")) {
                System.err.println("path:" + node.getPath() + "goodnum:" + goodnum
                        + " badnum:" + badnum);
            }

            type = calType(goodnum, badnum, alpha, beta) > th ? true : false;
            return type;
        }

        protected void setup(Context context) throws IOException,
                InterruptedException {
            mos = new MultipleOutputs<Text, Text>(context);
            super.setup(context);
        }

        /**
         * Rules go into the trie while rule_counter is at most big_rule, so the first big_rule+1
         * rules are stored. Each later rule sets flag and is written straight out. With big_rule
         * 2, rules one to three are stored and the fourth onward are written.
         */
        protected void reduce(Text key, Iterable<Text> values, Context context)
                throws IOException, InterruptedException {
            PrefixTrie<String> prefix_trie = new PrefixTrie<String>();
            double keep_threshold = context.getConfiguration().getFloat("Threshold",
                    0.6f);
            double keep_alpha = context.getConfiguration().getFloat("Alpha", 0.1f);
            double keep_beta = context.getConfiguration().getFloat("Beta", 0.1f);
            long big_rule = context.getConfiguration().getLong("BIGRULE", 100000);

            boolean flag = false;
            String line = key.toString();
            long rule_counter = 0;
            Long base_sample = 0l;

            int ti = line.indexOf('\t');
            ti = ti >= 0 ? ti : line.length();
            String host = new String(line.getBytes(), 0, ti);

            // Each node may have at most 2048 children, and the tree at most 10,000,000 nodes. A
            // URL that would pass either limit is stored only up to that point.
            final UrlTree tree = new UrlTree(2048, 10000000);
            for (Text value : values) {
                String data = value.toString();
                int loc = data.indexOf('\t');
                // A value must look like "<tag>\t<payload>", with the tab at index 1 and a
                // non-empty payload; anything else is skipped.
                if (loc != 1 || data.length() <= 2) {
                    continue;
                }
                String clean_target = data.substring(2);
                if (data.charAt(0) == '1') {
                    Counter counter = context.getCounter("Content", "RULE");
                    counter.increment(1);
                    if (rule_counter > big_rule) {
                        flag = true;
                        context.write(new Text(clean_target), new Text(""));
                    } else {
                        prefix_trie.update(clean_target, "");
                        rule_counter++;
                    }
                }

                if (data.charAt(0) == '2') {
                    Counter counter = context.getCounter("Content", "BASE");
                    counter.increment(1);
                    Counter counter2 = context.getCounter("Content", "Outside");
                    if (clean_target.startsWith("http://www.it.com.cn/jiankang/baike/")) {
                        counter2.increment(1);
                    }
                    base_sample = base_sample + 1;
                    try {
                        // onEnter runs on every node along the URL's path, adding one to that
                        // node's "url.count".
                        tree.update(clean_target, new NodeVisitor() {
                            @Override
                            public void onEnter(Node node, int depth, UrlTree tree) {
                                Map<String, Object> attrs = node.getDynamicAttributes();
                                if (!attrs.containsKey("url.count"))
                                    attrs.put("url.count", 0l);
                                if (!attrs.containsKey("pre.printed"))
                                    attrs.put("pre.printed", false);
                                attrs.put("url.count", 1l + (Long) attrs.get("url.count"));
                            }
                        }, context);

                    } catch (URISyntaxException e1) {
                        e1.printStackTrace();
                    } catch (IllegalArgumentException ie) {
                        continue;
                    }
                }
            }

            // For a host with too many rules, the stored rules are printed and written as well, so
            // every rule is output unchanged. The host is recorded under "site/" and both tree
            // passes are skipped.
            if (flag == true) {
                List<String> Paths = new ArrayList();
                List<String> s = new ArrayList();
                prefix_trie.print(Paths, s);
                for (String ss : Paths) {
                    context.write(new Text(ss), new Text(""));
                }
                mos.write(key, new Text(""), "site/");
                Counter counter = context.getCounter("Content", "BIG RULE");
                counter.increment(1);
                return;
            }

            // First pass, post-order. A leaf gets urlNum 1 and is not marked, and returning false
            // keeps onLeave from running for it. Each inner node's onLeave sums its children, so
            // urlNum counts the leaves below it. A node with two leaf children plus an inner child
            // holding three leaves gets 5.
            tree.depthFirst(new NodeVisitor() {

                @Override
                public boolean onEnter_break(Node node, int depth, UrlTree tree) {
                    if (node == null) {
                        return false;
                    }

                    String path = node.getPath();
                    if (node.childrenNum() == 0) {
                        long numurl = 1;
                        boolean type = false;
                        node.setPrefixtype(type);
                        node.setUrlNum(numurl);
                        return false;
                    } else {
                        return true;
                    }
                }

                @Override
                public void onLeave(Node node, int depth, UrlTree tree) {
                    String path = node.getPath();
                    boolean type = false;
                    long numurl = 0;
                    for (Node child : node.children()) {
                        numurl += child.getUrlNum();
                    }
                    // When the trie reports this path from the rules, the node is marked whatever
                    // its ratio.
                    if (prefix_trie.contains(path)) {
                        type = true;
                    } else {
                        type = judgeNode(node, keep_threshold, keep_alpha, keep_beta);
                    }

                    node.setPrefixtype(type);
                    node.setUrlNum(numurl);
                }

            });

            tree.depthFirst(new NodeVisitor() {

                @Override
                public boolean onEnter_break(Node node, int depth, UrlTree tree) {

                    if (node == null) {
                        return false;
                    }

                    if (node.isPrefixtype() == true
                            && node.getPath().startsWith("http://")
                            && node.getUrlNum() > 10) {
                        prefix_trie.update(node.getPath(), "1");
                        return false;
                    } else {
                        return true;
                    }
                }

                @Override
                public void onLeave(Node node, int depth, UrlTree tree) {
                }

            });

            List<String> Paths = new ArrayList();
            List<String> s = new ArrayList();
            prefix_trie.print(Paths, s);

            // A path equal to its bare site root plus "/" is not emitted, so a whole host is never
            // output as a prefix. Printed paths end with the trie's ' ' end mark, hence the trim.
            for (String ss : Paths) {
                if (ss.trim().equals(UtilTools.getSite(ss) + "/"))
                    continue;
                else {
                    context.write(new Text(ss), new Text(""));
                }

            }
        }

        /**
         * Closing mos flushes whatever was written under "site/".
         */
        protected void cleanup(Context context) throws IOException,
                InterruptedException {
            mos.close();
            super.cleanup(context);
        }

    }

}
