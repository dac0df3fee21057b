/*
 * Sets up and runs the multi-domain blacklist job. Domain lists and the query blacklist go through
 * BlackListDomainListMapper, and the site list and '#'-separated prefix lists go through
 * BlackListPrefixListMapper. Every argument from index 7 onward is a URL input for
 * BlackListUrlMapper. All outputs meet in BlackListReducer, routed by BlackListPartitioner. The
 * run returns 1 on bad usage, 0 on success, 2 if the job fails and 3 on an exception.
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

public class MultiDomainBlackList extends Configured implements Tool {

	public static void main(String[] args) throws Exception {
		System.exit(ToolRunner.run(new MultiDomainBlackList(), args));
	}

	public int run(String[] args) throws Exception {
		try {
			// Eight arguments are required, so at least one URL input path is always given.
			if (args.length < 8) {
				System.out
						.println("<domainList> <domainList_query_web_blacklist> <siteList> <antihack-prefixList> <jobName> <output> <reduce> <input1> ...");
				return 1;
			}

			String domainListFile = args[0];
			String query_web_blacklistFile = args[1];
			String siteListFile = args[2];
			String prefixListFile = args[3];
			String jobName = args[4];
			String outputDir = args[5];
			int reduceCount = Integer.parseInt(args[6]);

			Configuration conf = getConf();
			// The DomainCircle circle count in the mappers is set equal to the number of reduce
			// tasks.
			conf.setInt("total.circle", reduceCount);

			Job job = new Job(conf, "MultiDomainBlackList web_blacklist "
					+ jobName);

			job.setReducerClass(BlackListReducer.class);
			job.setPartitionerClass(BlackListPartitioner.class);

			job.setJarByClass(MultiDomainBlackList.class);

			job.setMapOutputKeyClass(Text.class);
			job.setMapOutputValueClass(Text.class);

			job.setOutputKeyClass(Text.class);
			job.setOutputValueClass(Text.class);

			job.setNumReduceTasks(reduceCount);

			// No single mapper class is set on the job; MultipleInputs gives each input path its
			// own mapper.
			MultipleInputs.addInputPath(job, new Path(domainListFile),
					TextInputFormat.class, BlackListDomainListMapper.class);

			MultipleInputs.addInputPath(job, new Path(query_web_blacklistFile),
					TextInputFormat.class, BlackListDomainListMapper.class);

			MultipleInputs.addInputPath(job, new Path(siteListFile),
					TextInputFormat.class, BlackListPrefixListMapper.class);

			// For example "p1#p2" adds two prefix-list paths.
			String[] prefixItems = prefixListFile.split("#");
			for (int num = 0; num < prefixItems.length; num++) {
				MultipleInputs.addInputPath(job, new Path(prefixItems[num]),
						TextInputFormat.class, BlackListPrefixListMapper.class);
			}

			// Arguments 0 to 6 are fixed; each one after that is a URL input.
			for (int i = 7; i < args.length; i++) {
				MultipleInputs.addInputPath(job, new Path(args[i]),
						TextInputFormat.class, BlackListUrlMapper.class);
			}

			Path outputPath = new Path(outputDir);
			FileOutputFormat.setOutputPath(job, outputPath);

			boolean flag = job.waitForCompletion(true);
			System.err.println("output: " + outputDir);
			// Both the return value and isSuccessful must report success for exit code 0.
			if (flag && job.isSuccessful()) {
				return 0;
			} else {
				return 2;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 3;
		}
	}

}
