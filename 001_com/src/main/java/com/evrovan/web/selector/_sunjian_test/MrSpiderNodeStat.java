/*
 * Averages twelve crawler status metrics per crawler node. The mapper takes the node id from the
 * input file name and keeps only log lines that mention both "checkStatus" and "Robot". From each
 * such line, getItem pulls one number out of each of twelve fixed comma-separated columns, and the
 * numbers are emitted tab-joined under the node id. The reducer sums each column across a node's
 * values and writes the integer average of each column.
 */
package com.evrovan.web.selector._sunjian_test;

import java.io.IOException;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class MrSpiderNodeStat extends Configured implements Tool {

	public static class IntSumReducer extends
			Reducer<Text, Text, Text, Text> {
		public void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			int len = 12;
			Integer[] items = new Integer[len];
			for(int i=0;i<len;i++){
				items[i] = 0;
			}
			
			// num counts every value, including the malformed ones skipped below, so those still
			// enlarge the divisor: with three values where one has the wrong field count and the
			// other two sum to 20 in a column, that column is written as 20 / 3 = 6.
			int num = 0;
			for (Text val : values) {
				num++;
				String[] segs = val.toString().split("\t");
				if (segs.length != len) {
					continue;
				} else {
					for (int i = 0; i < len; ++i) {
						// A field that is not an integer makes the Integer constructor throw,
						// which fails the reduce task.
						items[i] = items[i] + new Integer(segs[i]);
					}
				}
			}
			// Each average is followed by a tab, and the final trailing tab is removed, giving
			// twelve tab-separated integers.
			StringBuffer s = new StringBuffer();
			for (int i = 0; i < len; ++i) {
				s.append(items[i] / num + "\t");
			}
			s.deleteCharAt(s.length()-1);
			context.write(key, new Text(s.toString()));
		}
	}

	public static class TokenizerMapper extends
			Mapper<Object, Text, Text, Text> {
		
		/**
		 * Returns the text between the first "(" and the first "/" of the given column, such as
		 * "12" for "Host(12/50)", or null when either character is missing.
		 */
		public String getItem(String[] segs, int index) {
			String item = segs[index];
			int b, e;
			b = item.indexOf("(");
			e = item.indexOf("/");
			if (b < 0 || e < 0) {
				return null;
			} else {
				return item.substring(b + 1, e);
			}
		}

		public void map(Object key, Text value, Context context)
				throws IOException, InterruptedException {
			// getName already yields only the last path component, so the split by "/" below
			// leaves it whole.
			String path = ((FileSplit) context.getInputSplit()).getPath()
					.getName();
			String[] segs2 = path.split("/");
			String filename = segs2[segs2.length - 1];
			// ".spider" is seven characters long, so t1 points just past it; the node id runs up
			// to the next dot, so "x.spider03.log" yields "03".
			int t1 = filename.indexOf(".spider") + 7;
			int t = filename.indexOf(".", t1);
			String spider_num = filename.substring(t1, t);

			String line = value.toString();
			if (line.indexOf("checkStatus") < 0
					|| line.indexOf("Robot") < 0) {
				return;
			}

			String[] segs = line.split(",");
			// These are fixed comma-separated column positions. A line with fewer than 43 fields
			// is dropped.
			if (segs.length < 43) {
				return;
			}
			String ConnEstablished = getItem(segs, 1);
			String RobotsWaitFirst = getItem(segs, 5);
			String RobotsWaitUpdate = getItem(segs, 6);
			String DNSPadding = getItem(segs, 7);
			String DNSUpdateWait = getItem(segs, 9);
			String DNSRetryWait = getItem(segs, 10);
			String SrvNum = getItem(segs, 12);
			String SrvWaiting = getItem(segs, 13);
			String RxSpeed = getItem(segs, 19);
			String HostCache = getItem(segs, 40);
			String Host = getItem(segs, 41);
			String Url = getItem(segs, 42);
			// One unparsable column drops the whole line, so a line contributes either all twelve
			// numbers or nothing.
			if (ConnEstablished == null || RobotsWaitFirst == null
					|| RobotsWaitUpdate == null || DNSPadding == null
					|| DNSUpdateWait == null || DNSRetryWait == null
					|| SrvNum == null || SrvWaiting == null || RxSpeed == null
					|| HostCache == null || Host == null || Url == null) {
				return;
			}

			context.write(
					new Text(spider_num),
					new Text(ConnEstablished + "\t" + RobotsWaitFirst + "\t"
							+ RobotsWaitUpdate + "\t" + DNSPadding + "\t"
							+ DNSUpdateWait + "\t" + DNSRetryWait + "\t"
							+ SrvNum + "\t" + SrvWaiting + "\t" + RxSpeed
							+ "\t" + HostCache + "\t" + Host + "\t" + Url));

		}
	}

	public int run(String[] args) throws Exception {
		Job job = new Job(getConf(), "spidernodestat");
		job.setJarByClass(getClass());

		job.setMapperClass(TokenizerMapper.class);
		job.setReducerClass(IntSumReducer.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		return job.waitForCompletion(true) ? 0 : 1;
	}

	public static void main(String[] args) throws Exception {
		Tool tool = new MrSpiderNodeStat();
		System.exit(ToolRunner.run(tool, args));
	}

}
