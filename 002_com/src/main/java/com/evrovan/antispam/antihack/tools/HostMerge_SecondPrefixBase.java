/*
 * Joins a URL rule list with a URL base by host in one MapReduce job and outputs each host whose
 * second-level directories match the rules often enough. Both mappers cut a URL down to its host
 * prefix and tag it: 1 for a rule, 2 for a base URL. The reducer therefore sees every rule and
 * every base URL of one host together. It collects the rules into a set and builds a UrlTree from
 * the base URLs. Hosts with at most 10 base URLs go to the DISCARD output; for the others, the
 * children of the host root are tested against the rule set. The threshold and count given on the
 * command line reach the reducer through the job Configuration.
 */
package com.evrovan.antispam.antihack.tools;

import com.evrovan.antispam.mapreduce.fileformat.GBKOutputFormat;
import com.evrovan.antispam.urltree.Node;
import com.evrovan.antispam.urltree.NodeVisitor;
import com.evrovan.antispam.urltree.UrlTree;
import com.evrovan.web.selector.urllib.UrlInfo;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Map;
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

/**
 * 输入：分为2类；1、prefix rule：待匹配规则库，map输出为key=host，value=1\t规则；2、prefix base：网址库，map输出为key=host，value=2\t网址
 * 流程为：按host汇总两类数据，网址数不超过10的host输出到DISCARD；否则若该host下命中规则库的二级目录比例超过阈值或数目超过指定值（用户在参数列表中指定），
 * 则输出该host
 */
public class HostMerge_SecondPrefixBase extends Configured implements Tool {
    public static void main(String[] args) throws Exception {
        int status = ToolRunner.run(new HostMerge_SecondPrefixBase(), args);
        System.exit(status);
    }

    public int run(String[] args) throws Exception {
        // Exactly six arguments are required; otherwise the usage is printed and the process exits
        // with status 1 before any job is built.
        if (args.length != 6) {
            System.err
                    .println("./HostMerge_SecondPrefixBase <INPUT: Prefix Rule> <INPUT: Prefix Base> <OUTPUT> <NumOfRed> <Threshold> <bad num>");
            System.exit(1);
        }
        Path input_rule = new Path(args[0]);
        Path input_base = new Path(args[1]);
        Path output = new Path(args[2]);
        int numTasks = Integer.parseInt(args[3]);
        float ths = Float.parseFloat(args[4]);
        int num = Integer.parseInt(args[5]);
        Configuration conf = getConf();
        // Stored under the keys Threshold and BadNum, which the reducer reads back with defaults
        // of 0.2 and 20 when they are absent.
        conf.setFloat("Threshold", ths);
        conf.setInt("BadNum", num);
        Job job = new Job(conf, "HostMerge_SecondPrefixBase");
        job.setJarByClass(HostMerge_SecondPrefixBase.class);

        // 设置reduce
        job.setReducerClass(PrefixMergeReducer.class);

        // 设置输出类
        job.setOutputFormatClass(GBKOutputFormat.class);

        // 设置输出key/value格式
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

        job.setNumReduceTasks(numTasks);

        // Each input path gets its own mapper, so the tag a record carries depends only on which
        // input it came from.
        MultipleInputs.addInputPath(job, input_rule, TextInputFormat.class,
                PrefixRule_Mapper.class);
        MultipleInputs.addInputPath(job, input_base, TextInputFormat.class,
                PrefixBase_Mapper.class);

        FileOutputFormat.setOutputPath(job, output);
        boolean succeed = job.waitForCompletion(true);
        // Returns 0 on success and 2 on job failure; main passes ToolRunner's result on as the
        // exit status.
        return succeed ? 0 : 2;
    }

    public static class PrefixRule_Mapper extends
            Mapper<LongWritable, Text, Text, Text> {
        /**
         * Static and reused for every record; this works because context.write serializes key and
         * value at once, so later set calls do not change records already written.
         */
        static Text keyText = new Text();
        static Text valueText = new Text();

        @Override
        protected void map(LongWritable key, Text value, Context context)
                throws IOException, InterruptedException {
            String line = new String(value.getBytes(), 0, value.getLength());
            try {
                String[] splits = line.split("\t");
                String rule = splits[0];
                UrlInfo ui = new UrlInfo(rule);
                // The host key is the URL text up to the index UrlInfo.getHostTail returns, so a
                // rule and a base URL on the same host land in the same reduce call.
                String site = rule
                        .substring(0, ui.getHostTail());
                keyText.set(site);
                valueText.set("1" + "\t" + rule);
                context.write(keyText, valueText);
            } catch (Exception e) {
                System.err.println(line);
            }
        }
    }

    public static class PrefixBase_Mapper extends
            Mapper<LongWritable, Text, Text, Text> {
        static Text keyText = new Text();
        static Text valueText = new Text();

        @Override
        protected void map(LongWritable key, Text value, Context context)
                throws IOException, InterruptedException {
            String line = new String(value.getBytes(), 0, value.getLength());
            try {
                String[] splits = line.split("\t");
                String base = splits[0];
                UrlInfo ui = new UrlInfo(base);
                String site = base.substring(0, ui.getHostTail());
                keyText.set(site);
                // Tag 2 marks a base URL; the reducer tells the two inputs apart by this first
                // character.
                valueText.set("2" + "\t" + base);
                context.write(keyText, valueText);
            } catch (Exception e) {
                System.err.println(line);
            }
        }
    }

    public static class PrefixMergeReducer extends
            Reducer<Text, Text, Text, Text> {
        private MultipleOutputs<Text, Text> mos;

        @Override
        protected void setup(Context context) throws IOException,
                InterruptedException {
            super.setup(context);
            // Created once per task and closed in cleanup, which flushes the DISCARD files;
            // without that close those records can be lost.
            mos = new MultipleOutputs<Text, Text>(context);
        }

        @Override
        protected void cleanup(Context context) throws IOException,
                InterruptedException {
            mos.close();
            super.cleanup(context);
        }

        // 检查node下的二级子目录在prefix_set下的比例，若超过设定的阈值则返回true
        public static boolean judgeNode(Node node, Set<String> prefix_set,
                double keep_threshold) {

            // A child counts as a hit when its path starts with any entry of prefix_set, and as a
            // failure otherwise; the counts are doubles so the ratio is a floating division. With
            // 3 hits and 1 failure the ratio is 0.75, which is true for a threshold of 0.5. With
            // no hits the result is false whatever the threshold, and this also covers a node
            // without children.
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

            // 若命中规则集的目录为0，直接输出false
            if (childHitPrefix < 1) {
                return false;
            }
            if (childHitPrefix / (childHitPrefix + childFailPrefix) > keep_threshold) {
                return true;
            } else {
                return false;
            }
        }

        // 在新增前缀前，把该前缀下prefix_set中小的前缀剔除
        public static void Normalize_PrefixSet(String nodePath,
                Set<String> prefix_set) {
            // Matches are collected first and removed afterwards, because removing from a HashSet
            // while iterating it throws ConcurrentModificationException. Example: with {a/b/c,
            // a/x} and nodePath a/b, a/b/c is removed and a/b is added, giving {a/x, a/b}.
            Set<String> toDel_temp = new HashSet<String>();
            for (String prefix : prefix_set) {
                if (prefix.startsWith(nodePath)) {
                    toDel_temp.add(prefix);
                }
            }
            for (String toDel_item : toDel_temp)
                prefix_set.remove(toDel_item);
            prefix_set.add(nodePath);
        }

        @Override
        protected void reduce(Text key, Iterable<Text> values, Context context)
                throws IOException, InterruptedException {
            final Counter counter1 = context.getCounter("HostMerge",
                    "prefix rule");
            final Counter counter2 = context.getCounter("HostMerge",
                    "prefix base");
            final Counter counter3 = context.getCounter("HostMerge",
                    "output host");
            double keep_threshold = context.getConfiguration().getFloat(
                    "Threshold", 0.2f);
            int num = context.getConfiguration().getInt("BadNum", 20);

            final Set<String> rule_set = new HashSet<String>();
            // A one-element array lets the anonymous visitor below set the keep flag, since a
            // local variable captured by it must be effectively final.
            final int[] arr = new int[1];
            arr[0] = 0;
            String line = key.toString();
            
            Long base_sample = 0L;
            final String site;
            // The key is cut at its first tab if it has one; mapper keys hold no tab, so site is
            // normally the whole host key.
            int ti = line.indexOf('\t');
            ti = ti >= 0 ? ti : line.length();
            site = new String(line.getBytes(), 0, ti);
            final UrlTree tree = new UrlTree(2048, 8192);

            for (Text value : values) {
                String data = value.toString();
                int loc = data.indexOf('\t');
                // A valid value is a one-character tag, a tab and a non-empty payload, so the tab
                // must sit at index 1 and the length must exceed 2; anything else is logged and
                // skipped.
                if (loc != 1 || data.length() <= 2) {
                    System.err.println("Error format:" + data);
                    continue;
                }
                String  clean_target = data.substring(2);
                if (data.charAt(0)=='1') {
                    rule_set.add(clean_target);
                    counter1.increment(1);
                }
                if (data.charAt(0)=='2') {
                    counter2.increment(1);
                    base_sample += 1;
                    try {
                        // The visitor passed to update sets url.count and pre.printed on a node it
                        // meets for the first time, then adds one to url.count. A URL the tree
                        // rejects is logged and skipped, but it has already been counted in
                        // base_sample.
                        tree.update(clean_target, null, new NodeVisitor() {
                            @Override
                            public void onEnter(Node node, int depth, UrlTree tree) {
                                Map<String, Object> attrs = node
                                        .getDynamicAttributes();
                                if (!attrs.containsKey("url.count")) {
                                    attrs.put("url.count", 0l);
                                }
                                if (!attrs.containsKey("pre.printed")) {
                                    attrs.put("pre.printed", false);
                                }
                                attrs.put("url.count",
                                        1l + (Long) attrs.get("url.count"));
                            }
                        });
                    } catch (URISyntaxException e1) {
                        e1.printStackTrace();
                    } catch(IllegalArgumentException ie){
                    	System.err.println("IllegalFormat:"+clean_target);
                    }
                }
            }
            context.progress();
            // Hosts with 10 or fewer base URLs skip the rule test and go out as the host plus a
            // slash, with the count as value; the three-argument write uses DISCARD as a base
            // output path.
            if (base_sample <= 10) {
                mos.write(new Text(site + "/"), new Text(
                        String.valueOf(base_sample)), "DISCARD");
                return;
            }
            context.progress();
            try {
                tree.breadthFirst(new NodeVisitor() {
                    @Override
                    public void onEnter(Node node, int depth, UrlTree tree) {
                        if (node == null) {
                        	return;
                        }
                        if(node.childrenNum() == 0)
                        	return;

                        // Only the host root, whose path is site plus a slash, is tested, and its
                        // children are the second-level directories; other nodes are visited but
                        // ignored.
                        if (node.getPath().equals(site + "/")) {
							long total = node.childrenNum();
							long bad_children = 0;

							for (Node child : node.children()) {
								String secondprefix = child.getPath();
								// A child counts as bad only when its exact path is in rule_set,
								// unlike the prefix match in judgeNode.
								if (rule_set.contains(secondprefix)) {
									bad_children += 1;
								}
							}

							// Example: with threshold 0.2 and BadNum 20, a root with 8 children of
							// which 2 are bad gives p = 0.25 and keeps the host. A root with 25
							// bad out of 200 gives 0.125 but still passes, because 25 exceeds 20.
							float p = (float) bad_children / total;

							if (p > keep_threshold || (bad_children > num)) {
								arr[0] = 1;
							}
						}
                    }

                    @Override
                    public void onLeave(Node node, int depth, UrlTree tree) {

                    }

                });
            } catch (Exception e) {
                // An exception during the traversal prints its trace and writes nothing for this
                // host.
                e.printStackTrace();
                return;
            }

			// Kept hosts are written to the main output with an empty value and counted under
			// output host.
			if (arr[0] == 1) {
				context.write(new Text(site + "/"), new Text(""));
				counter3.increment(1);
			}
        }
    }
}
