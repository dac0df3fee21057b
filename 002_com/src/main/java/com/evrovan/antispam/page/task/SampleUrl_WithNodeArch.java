/*
 * Joins URL prefix rules with base URLs from the same site and writes each site's rules that
 * survive overlap removal, with the site's base URL count. Both mappers key lines by the
 * scheme-and-host part of their first field and tag the value "1" for a rule or "2" for a base
 * URL. The reducer gathers rules into a set and inserts base URLs into a UrlTree counting URLs per
 * node. Sites with ten or fewer base URLs send their rules to the DISCARD named output; otherwise
 * any rule that extends another is dropped before writing.
 */
package com.evrovan.antispam.page.task;

import com.evrovan.web.selector.urllib.UrlInfo;
import com.evrovan.antispam.mapreduce.fileformat.GBKOutputFormat;
import com.evrovan.antispam.urltree.Node;
import com.evrovan.antispam.urltree.NodeVisitor;
import com.evrovan.antispam.urltree.UrlTree;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class SampleUrl_WithNodeArch extends Configured implements Tool {
    public static void main(String[] args) throws Exception {
        int status = ToolRunner.run(new SampleUrl_WithNodeArch(), args);
        System.exit(status);
    }

    /**
     * Expects exactly five arguments: rule input, base input, output directory, reduce task count
     * and a float threshold stored in the configuration as Threshold; otherwise prints usage and
     * exits with status 1.
     */
    public int run(String[] args) throws Exception {
        if (args.length != 5) {
            System.err
                    .println("./Pages2Prefix_HostDegree <INPUT: Prefix Rule> <INPUT: Prefix Base> <OUTPUT> <NumOfRed> <Threshold>");
            System.exit(1);
        }
        int i = 0;
        Path input_rule = new Path(args[i++]);
        Path input_base = new Path(args[i++]);
        Path output = new Path(args[i++]);
        int numTasks = Integer.parseInt(args[i++]);
        float ths = Float.parseFloat(args[i++]);

        Configuration conf = getConf();
        conf.setFloat("Threshold", ths);

        Job job = new Job(conf, "PrefixMerge_HostDegree");
        job.setJarByClass(SampleUrl_WithNodeArch.class);
        job.setReducerClass(PrefixMergeReducer.class);

        job.setOutputFormatClass(GBKOutputFormat.class);

        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        job.setNumReduceTasks(numTasks);

        MultipleInputs.addInputPath(job, input_rule, TextInputFormat.class, PrefixRule_Mapper.class);
        MultipleInputs.addInputPath(job, input_base, TextInputFormat.class, PrefixBase_Mapper.class);

        FileOutputFormat.setOutputPath(job, output);
        boolean succeed = job.waitForCompletion(true);

        return succeed ? 0 : 2;
    }
    
    public static class PrefixRule_Mapper extends Mapper<LongWritable, Text, Text, Text> {
        static Text keyText = new Text();
        static Text valueText = new Text();

        @Override
        protected void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {

            // Text's backing array can be longer than its content, so only getLength bytes are
            // decoded, using the platform default charset.
            String line = new String(value.getBytes(), 0, value.getLength());
            try {
                String[] splits = line.split("\t");
                String rule = splits[0];
                UrlInfo ui = new UrlInfo(rule);
                String site = rule.substring(0, ui.getHostTail());
                if (site.equals("http://auction1.paipai.com")) {
                    return;
                }
                keyText.set(site);
                valueText.set("1" + "\t" + rule);

                context.write(keyText, valueText);
            } catch (Exception e) {
                // Any failure, such as a first field UrlInfo cannot parse, prints the line to
                // stderr and drops it.
                System.err.println(line);
                return;
            }
        }
    }

    /**
     * Same keying as PrefixRule_Mapper but tags the first field with "2" so the reducer can tell
     * base URLs from rules.
     */
    public static class PrefixBase_Mapper extends Mapper<LongWritable, Text, Text, Text> {
        static Text keyText = new Text();
        static Text valueText = new Text();

        @Override
        protected void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {


            String line = new String(value.getBytes(), 0, value.getLength());
            try {
                String[] splits = line.split("\t");
                String url = splits[0];
                UrlInfo ui = new UrlInfo(url);
                String site = url.substring(0, ui.getHostTail());

                keyText.set(site);
                valueText.set("2" + "\t" + url);
                context.write(keyText, valueText);


            } catch (Exception e) {
                System.err.println(line);
                return;
            }

        }

    }

    public static class PrefixMergeReducer extends Reducer<Text, Text, Text, Text> {
        
        private MultipleOutputs<Text, Text> mos;
        
        /**
         * Counts the node's children whose path starts with any prefix in the set; returns false
         * when none match, otherwise true only if the matching share is strictly above
         * keep_threshold, e.g. 3 of 4 children gives 0.75, which passes 0.6. A node with no
         * children returns false.
         */
        public static boolean judgeNode(Node node, Set<String> prefix_set, double keep_threshold) {
            // check whether the host tree node can be treated as a prefix
            double childHitPrefix = 0;
            double childFailPrefix = 0;
            for (Node child : node.children()) {
                String childPath = child.getPath();
                boolean isExcept = true;
                for (String prefix_item : prefix_set) {
                    if (childPath.startsWith(prefix_item)) {
                        isExcept = false;
                        break;
                    }
                }

                if (isExcept) {
                    childFailPrefix += 1.0;
                } else {
                    childHitPrefix += 1.0;
                }
            }

            if (childHitPrefix < 1.0) {
                return false;
            }

            if (childHitPrefix / (childHitPrefix + childFailPrefix) > keep_threshold) {
                return true;
            } else {
                return false;
            }
        }

        public static void Normalize_PrefixSet(String nodePath, Set<String> prefix_set) {
            Set<String> toDel_temp = new HashSet<String>();
            for (String prefix : prefix_set) {
                if (prefix.startsWith(nodePath)) {
                    toDel_temp.add(prefix);
                }
            }
            for (String toDel_item : toDel_temp) {
                prefix_set.remove(toDel_item);
            }
            prefix_set.add(nodePath);
        }

        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);
            // Created per reduce task and closed in cleanup; it writes the DISCARD file beside the
            // normal output.
            mos = new MultipleOutputs<Text,Text>(context);
        }

        @Override
        protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
            Counter counter1 = context.getCounter("PrefixMerge_HostDegree", "prefix rule");
            Counter counter2 = context.getCounter("PrefixMerge_HostDegree", "prefix base");
            context.getCounter("PrefixMerge_HostDegree", "Discard rule");
            Counter counter4 = context.getCounter("PrefixMerge_HostDegree", "Got Merge Prefix");
            Counter counter5 = context.getCounter("PrefixMerge_HostDegree", "Base Url Sampled");

            
            double keep_threshold = context.getConfiguration().getFloat("threshold", 0.6f);

            Set<String> prefix_set = new HashSet<String>();
            
            
            String line = key.toString();
            Long base_sample = 0l;
            // The site is the key up to its first tab, or the whole key when it has none.
            int ti = line.indexOf('\t');
            ti = ti >= 0 ? ti : line.length();
            String site = new String(line.getBytes(), 0, ti);

            UrlTree tree = new UrlTree(2048, 8192);
            for (Text value : values) {
                String data = value.toString();
                int loc = data.indexOf('\t');
                if (loc != 1 || data.length() <= 2) {
                    System.err.println("Error format:" + data);
                    continue;
                }
                String clean_target = data.substring(2);
                if (data.charAt(0) == '1') {
                    prefix_set.add(clean_target);
                    counter1.increment(1);
                }
                if (data.charAt(0) == '2') {

                    counter2.increment(1);
                    // Counted before insertion, so base URLs the tree rejects still add to
                    // base_sample.
                    base_sample++;
                    try {
                        tree.update(clean_target, null,
                                new NodeVisitor() {
                                    @Override
                                    public void onEnter(Node node, int depth, UrlTree tree) {
                                        // Each node on the URL's path gets url.count started at 0
                                        // and raised by one, so a node's count is the number of
                                        // inserted URLs passing through it.
                                        Map<String, Object> attrs = node.getDynamicAttributes();
                                        if (!attrs.containsKey("url.count")) {
                                            attrs.put("url.count", 0l);
                                        }
                                        attrs.put("url.count", 1 + (Long) attrs.get("url.count"));
                                    }

                                });
                    } catch (URISyntaxException e1) {
                        e1.printStackTrace();
                    } catch (IllegalArgumentException ie){
                        System.err.println("IllegalFormat:"+clean_target);
                        continue;
                    }
                }
            }
            // progress() tells the framework the task is alive during long per-site work, so it is
            // not killed for inactivity.
            context.progress();
            // With ten or fewer base URLs, e.g. exactly 10, each rule goes to DISCARD with that
            // count and nothing reaches the main output for this site.
            if (base_sample <= 10) {
                for (String rule_item : prefix_set) {
                    mos.write(new Text(rule_item),new Text(String.valueOf(base_sample)), "DISCARD"); //rule -> base_sample
                }
                return;
            }

            Set<String> prefix_set_delete_temp = new HashSet<String>();
            
            // remove overlap rules, smaller is better
            for (String prefix_i : prefix_set) {
                for (String prefix_j : prefix_set) {
                    if (!prefix_j.equals(prefix_i) && prefix_j.startsWith(prefix_i)) {
                        prefix_set_delete_temp.add(prefix_j);
                    }
                }
                context.progress();
            }
            
            
            
            for (String drop_item : prefix_set_delete_temp) {
                prefix_set.remove(drop_item);
            }
            
            
            context.progress();
            

            tree.breadthFirst(new NodeVisitor() {
                @Override
                public void onEnter(Node node, int depth, UrlTree tree) {
                    // Only the root adds its url.count, the number of base URLs inserted for this
                    // site, to the Base Url Sampled counter.
                    if(depth==0){
                        counter5.increment((Long) node.getDynamicAttributes().get("url.count"));
                    }
                   
                    boolean toSample = false;
                    int cn = node.childrenNum();
                    if (node == null || cn == 0) {
                        return;
                    }

                    Random r = new Random();

                    int index = r.nextInt(cn);
                    index = 0;
                    for (Node child : node.children()) {
                        index++;
                    }
                }

                @Override
                public void onLeave(Node node, int depth, UrlTree tree) {

                }
            });
            

            // Each surviving rule is written with the site's base URL count as its value.
            for (String prefix : prefix_set) {
                context.write(new Text(prefix), new Text(String.valueOf(base_sample)));
                counter4.increment(1);
            }
            
            
        }

        @Override
        protected void cleanup(Context context) throws IOException, InterruptedException {
            // flush the DISCARD output
            mos.close();
            super.cleanup(context);
        }
    }

}
