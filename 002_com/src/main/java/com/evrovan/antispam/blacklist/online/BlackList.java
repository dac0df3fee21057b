/*
 * Configures and runs a MapReduce job that brings domain lists, prefix lists and URL inputs
 * together under shared keys. Each input path is bound to one of three mappers. The reducer count
 * sets both the number of reduce tasks and "total.circle", which the mappers use to build keys
 * whose numeric part the partitioner reads. Returns 0 on success, 1 when arguments are too few, 2
 * when the job fails and 3 on any exception.
 */
package com.evrovan.antispam.blacklist.online;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class BlackList extends Configured implements Tool {
	public static void main(String[] args) throws Exception {
		System.exit(ToolRunner.run(new BlackList(), args));
	}

	public int run(String[] args) throws Exception {
		try {
			// Seven arguments are needed, so at least one URL input follows the six fixed ones.
			if (args.length < 7) {
				System.out
						.println("<domainList> <siteList> <antihack-prefixList> <jobName> <output> <reduce> <input1> ...");
				return 1;
			}

			String domainListFile = args[0];
			String siteListFile = args[1];
			String prefixListFile = args[2];

			String jobName = args[3];
			String outputDir = args[4];
			int reduceCount = Integer.parseInt(args[5]);

			Configuration conf = getConf();
			// Mappers read this value in setup to size their key space, so it must match the
			// reducer count.
			conf.setInt("total.circle", reduceCount);

			Job job = new Job(conf, "web_blacklist " + jobName);
			job.setReducerClass(BlackListReducer.class);
			job.setPartitionerClass(BlackListPartitioner.class);
			job.setJarByClass(BlackList.class);

			job.setMapOutputKeyClass(Text.class);
			job.setMapOutputValueClass(Text.class);
			job.setOutputKeyClass(Text.class);
			job.setOutputValueClass(Text.class);

			job.setNumReduceTasks(reduceCount);

			MultipleInputs.addInputPath(job, new Path(domainListFile),
					TextInputFormat.class, BlackListDomainListMapper.class);
			// The site list goes through the prefix mapper, the same as each prefix file.
			MultipleInputs.addInputPath(job, new Path(siteListFile),
					TextInputFormat.class, BlackListPrefixListMapper.class);

			// One argument can name several prefix lists, separated by "#".
			String[] prefixItems = prefixListFile.split("#");
			for (int num = 0; num < prefixItems.length; num++) {
				MultipleInputs.addInputPath(job, new Path(prefixItems[num]),
						TextInputFormat.class, BlackListPrefixListMapper.class);
			}

			// Every argument from the seventh on is a URL input.
			for (int i = 6; i < args.length; i++) {
				MultipleInputs.addInputPath(job, new Path(args[i]),
						TextInputFormat.class, BlackListUrlMapper.class);
			}
			Path outputPath = new Path(outputDir);
			FileOutputFormat.setOutputPath(job, outputPath);
			boolean flag = job.waitForCompletion(true);
			System.err.println("output: " + outputDir);

			if (flag && job.isSuccessful()) {
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 3;
		}
		return 2;
	}
}
