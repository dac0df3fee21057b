/*
 * Merges URL prefix rules per host by growing them over a tree of base URLs, and writes the
 * resulting prefix set. PrefixRule_Mapper emits each rule under its host with tag 1.
 * PrefixBase_Mapper emits each base URL under its host with tag 2. For one host,
 * PrefixMergeReducer puts the rules into a set and inserts the base URLs into a UrlTree that
 * counts URLs per node. It then walks the tree breadth-first. A node whose children are covered by
 * prefixes above the Threshold fraction, set in run, replaces its descendant prefixes. The merge
 * then climbs through parents that also qualify. Each final prefix is written with the number of
 * base URLs seen for the host.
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

public class PrefixMerge_HostDegree extends Configured implements Tool {

	public static void main(String[] args) throws Exception {
		int status = ToolRunner.run(new PrefixMerge_HostDegree(), args);
		System.exit(status);
	}

	@Override
	public int run(String[] args) throws Exception {
		// Needs exactly five arguments. Otherwise it prints the usage line and exits the JVM with
		// status 1 instead of returning.
		if (args.length != 5) {
			System.err
					.println("./Pages2Prefix_HostDegree <INPUT: Prefix Rule> <INPUT: Prefix Base> <OUTPUT> <NumOfRed> <Threshold>");
			System.exit(1);
		}

		Path input_rule = new Path(args[0]);
		Path input_base = new Path(args[1]);
		Path output = new Path(args[2]);
		int numTasks = Integer.parseInt(args[3]);
		float ths = Float.parseFloat(args[4]);

		Configuration conf = getConf();
		// Stored as a float under Threshold. The reducer reads it back with a default of 0.5 when
		// it is absent.
		conf.setFloat("Threshold", ths);//比例
		
		Job job = new Job(conf, "PrefixMerge_HostDegree");
		job.setJarByClass(PrefixMerge_HostDegree.class);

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
			// getBytes may return a backing array longer than the content, so only the first
			// getLength bytes are decoded, using the platform default charset.
			String line = new String(value.getBytes(), 0, value.getLength());
			try {
				String[] splits = line.split("\t");
				String rule = splits[0];
				UrlInfo ui = new UrlInfo(rule);
				// Keys by the substring between the host offsets that UrlInfo reports, so rules
				// and base URLs of one host meet in one reduce call.
				String site = rule.substring(ui.getHostHead(), ui.getHostTail());
				//输出：key = site + value = 1 + rule
				keyText.set(site);
				valueText.set("1\t" + rule);
				context.write(keyText, valueText);
			} catch (Exception e) {
				System.err.println(line);
			}
		}
	}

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
				String site = url.substring(ui.getHostHead(), ui.getHostTail());
				//输出：key = site+ value = 2 + url
				keyText.set(site);
				// The single-character tag followed by a tab is the shape the reducer checks
				// before splitting off the URL.
				valueText.set("2\t" + url);
				context.write(keyText, valueText);
			} catch (Exception e) {
				System.err.println(line);
			}
		}
	}

	public static class PrefixMergeReducer extends Reducer<Text, Text, Text, Text> {
		private MultipleOutputs<Text, Text> mos;
		
		//prefix_set:存储的前缀集合，不断更新

		public static boolean judgeNode(Node node, Set<String> prefix_set, double keep_threshold) {
			double childHitPrefix = 0.0;
			double childFailPrefix = 0.0;
			//对需要返回的节点，判断其子节点是否在prefix_set中
			for (Node child : node.children()) {
				//获取节点的全路径PATH
				String childPath = child.getPath();
				boolean isExcept = true;
				for (String prefix_item : prefix_set) {//对一条rule而言
					//剥离后的rule是否在url中
					if (childPath.startsWith(prefix_item)) {
						isExcept = false;
						break;
					}
				}
				if (isExcept)
					childFailPrefix += 1;
				else
					childHitPrefix += 1;
			}
			//如果没有一个符合规则的children,直接放弃子节点
			if (childHitPrefix < 1)
				return false;
			//返回子节点中在list集合中的比例 是否大于阈值
			if ((childHitPrefix / (childHitPrefix + childFailPrefix)) > keep_threshold)
				return true;
			return false;
		}
		
		//prefix_set:规则集合,包括的是url模式串，不是原始URL
		//nodePath:规则
		//删除所有该规则的儿子规则,包括自己
		public static void Normalize_PrefixSet(String nodePath, Set<String> prefix_set) {
			Set<String> toDel_temp = new HashSet<String>();
			for (String prefix : prefix_set)
				if (prefix.startsWith(nodePath))
					toDel_temp.add(prefix);
			for (String toDel_item : toDel_temp)
				prefix_set.remove(toDel_item);
			prefix_set.add(nodePath);
		}
		
		@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override
		protected void setup(Context context) throws IOException, InterruptedException {
			super.setup(context);
			mos = new MultipleOutputs(context);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
			Counter counter1 = context.getCounter("PrefixMerge_HostDegree", "prefix rule");
			Counter counter2 = context.getCounter("PrefixMerge_HostDegree", "prefix base");
			Counter counter3 = context.getCounter("PrefixMerge_HostDegree", "Discard rule");
			Counter counter4 = context.getCounter("PrefixMerge_HostDegree", "Got Merge Prefix");
			Counter counter5 = context.getCounter("PrefixMerge_HostDegree", "Base Url Sampled");

			//得到比例阈值 0.5
			double keep_threshold = context.getConfiguration().getFloat("Threshold", 0.5f);
			
			Set<String> prefix_set = new HashSet<String>();
			String line = key.toString();
			//基本url采样数
			Long base_sample = 0L;
			// The key is the host alone, so no tab is expected and ti normally becomes the full
			// length.
			int ti = line.indexOf((byte) '\t');
			ti = ti >= 0 ? ti : line.length();
			String source = new String(line.getBytes(), 0, ti);
			//初始化tree的大小
			UrlTree tree = new UrlTree(2 * 1024, 8192);
			
			//遍历reduce的value
			//重点在树的结构
			for (Text value : values) {
				String data = value.toString();
				int loc = data.indexOf((byte) '\t');
				if (loc != 1 || data.length() <= 2) {
					System.err.println("Error format:" + data);
					continue;
				}
				String clean_target = data.substring(2);// 得到列的后半部分，不要标识符
				if (data.charAt(0) == '1') {
					//prefix_set中存储的就是url模式串
					prefix_set.add(clean_target);
					counter1.increment(1);
				}
				//将url插入树中
				if (data.charAt(0) == '2') {
					counter2.increment(1);
					// Counts every tag-2 value, including URLs the tree later rejects. This is the
					// number written beside each prefix.
					base_sample += 1;
					try {
						//插入树中
						//clean_target完整的url
						tree.update(clean_target, null, new NodeVisitor() {
							@Override
							public void onEnter(Node node, int depth, UrlTree tree) {
								Map<String, Object> attrs = node.getDynamicAttributes();
								if (!attrs.containsKey("url.count"))
									attrs.put("url.count", 0L);//是否有url
								if (!attrs.containsKey("pre.printed"))
									attrs.put("pre.printed", false);//是否打印
								//url数量计数
								attrs.put("url.count", 1L + (Long) attrs.get("url.count"));
							}
						});
					} catch (URISyntaxException e1) {
						e1.printStackTrace();
					} catch (IllegalArgumentException ie) {
						System.err.println("IllegalFormat:" + clean_target);
					}
				}
			}
			// Reports progress after a possibly long insertion loop, so the framework does not
			// treat the task as hung.
			context.progress();
			context.progress();

			// Parse UrlTree
			tree.breadthFirst(new NodeVisitor() {
				public void onEnter(Node node, int depth, UrlTree tree) {
					// Leaves are skipped because judgeNode needs children to measure coverage.
					if (node == null || node.childrenNum() == 0)
						return;
					if (depth == 0) {
						//统计url数
						counter5.increment((Long) node.getDynamicAttributes().get("url.count"));
					}
					// Depth 0 and 1 are never merged. Only nodes from depth 2 whose path starts
					// with http can become prefixes.
					if (depth <= 1)
						return;

					String nodePath = node.getPath();
					if (!nodePath.startsWith("http"))
						return;
					//判断是否规则
					boolean legal = judgeNode(node, prefix_set, keep_threshold);
					if (legal) {
						Normalize_PrefixSet(nodePath, prefix_set);
						boolean flag = true;
						//上条数据
						Node previous = null;
						Node current = node;
						// Climbs toward the root. Each parent is judged against the set as just
						// updated, so the child prefix added a step earlier now counts as a hit
						// for it. The climb stops at a null parent, at a parent without an http
						// path, or at the first parent that fails.
						while (flag) {
							previous = current;
							Node parent = current.getParent();
							if (parent == null)//不存在
								break;
							String parentPath = parent.getPath();
							if (!parentPath.startsWith("http"))
								break;
							flag = judgeNode(parent, prefix_set, keep_threshold);
							if (flag)
								Normalize_PrefixSet(parentPath, prefix_set);
							current = parent;
							context.progress();
						}
						// If the climb ended still passing, current is the highest qualifying
						// node. If a parent failed, previous holds the last node that passed.
						// Either way that node ends up as the covering prefix.
						if (flag)
							Normalize_PrefixSet(current.getPath(), prefix_set);
						else
							Normalize_PrefixSet(previous.getPath(), prefix_set);
						// Incremented once for each starting node that qualifies, however far the
						// climb went.
						counter3.increment(1);
					}
				}

				public void onLeave(Node node, int depth, UrlTree tree) {
				}
			});
			//输出
			for (String prefix : prefix_set) {
				// Writes every surviving prefix for this host, both original rules and merged
				// nodes, each with the same base URL count.
				context.write(new Text(prefix), new Text(String.valueOf(base_sample)));
				counter4.increment(1);
			}
		}
	}

}
