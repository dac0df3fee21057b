/*
 * Runs a MapReduce job that draws, for each listed site, a random sample of up to 1000 of its URLs
 * along with their page-view totals. TokenizerMapper loads a site list in setup and keys every
 * input line whose URL host is in that list by host. It passes on the URL with the sum of columns
 * 1 to 10. IntSumReducer reservoir-samples those URL and count pairs per host, then writes the
 * number of URLs considered, the summed counts of the sample and the sampled URLs, all
 * tab-separated.
 */
package com.evrovan.web.selector.wapdig;

import com.evrovan.web.selector.urllib.URLUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class MrSampleWapSiteUrl extends Configured implements Tool {

	public static class IntSumReducer extends Reducer<Text, Text, Text, Text> {

		String separator = "\t";
		Random random = new Random();

		public void reduce(Text key, Iterable<Text> values,
				Context context)
				throws IOException, InterruptedException {

			HashSet<String> urls = new HashSet<String>();
			// urls holds exactly the URL field of each entry in urls_arr, so repeat checks are set
			// lookups; the two must always change together.
			ArrayList<String> urls_arr = new ArrayList<String>();   // 候选样本

			int cnt = 0; // 页面数
			int sample_num = 1000;  // 抽样数
			int max_int = Integer.MAX_VALUE;  // 最大接收页面数

			for (Text val : values) {

				if (cnt == max_int) break;

				String[] segs = val.toString().split("\t");
				String url = segs[0];

				if (urls.contains(url))
					continue;

				// Reservoir sampling: the first 1000 new URLs fill the sample, and the cnt-th URL
				// after that replaces a random slot with probability 1000/cnt. For example, at cnt
				// 4000, nextInt(4000) falls below 1000 one time in four.
				if (cnt < sample_num) {
					urls.add(url);
					urls_arr.add(val.toString());
					cnt += 1;
				} else {
					cnt += 1;
					int index = random.nextInt(cnt);
					if (index < sample_num)  // 替代候选样本
					{
						String[] segs2 = urls_arr.get(index).split("\t");
						// The evicted URL leaves the set before the new entry is stored, which
						// keeps the set and the list in step.
						urls.remove(segs2[0]);
						urls_arr.set(index, val.toString());
						urls.add(url);
					}
				}

			}

			StringBuffer urls_str = new StringBuffer();
			int all_pv = 0;
			for (String str : urls_arr) {
				String[] segs = str.split("\t");
				// Field 1 is the summed count from the mapper; a non-numeric value throws
				// NumberFormatException and fails the task.
				int pv = (new Integer(segs[1])).intValue();
				all_pv += pv;
				String url = segs[0];
				urls_str.append(url);
				urls_str.append(separator);
			}
			if (urls_str.length() > 0)
				urls_str.deleteCharAt(urls_str.length() - 1);

			// cnt counts every URL considered, not just the sampled ones, so it can exceed 1000
			// while at most 1000 URLs are listed.
			context.write(key, new Text(cnt + "\t" + all_pv + "\t" + urls_str.toString()));

		}
	}

	public static class TokenizerMapper extends
			Mapper<Object, Text, Text, Text> {

		HashSet<String> site_dict = new HashSet<String>();

		protected void setup(Context context) throws IOException, InterruptedException {
			try {
				Configuration conf = new Configuration();
				FileSystem hdfs = FileSystem.get(conf);

				// Reads the site list from the task's working directory, so the file must be
				// shipped with the job; on failure the task fails.
				BufferedReader reader = new BufferedReader(new FileReader(new File("redirect_all.txt")));
				String line = null;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.startsWith("#"))
						continue;
					// Lines are trimmed and lines starting with '#' are skipped; each remaining
					// line is reduced to its host so it matches the key map() computes.
					site_dict.add(URLUtils.getDomainWithoutPort(line));
				}
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
				throw new IOException(e);
			}
		}

		public void map(Object key, Text value, Context context
		) throws IOException, InterruptedException {

			String[] segs = value.toString().split("\t"); 
			String url = segs[0];

			int pv = 0;
			// Only lines with more than ten fields contribute counts, summing fields 1 through 10;
			// shorter lines pass through with pv 0, and a non-numeric field fails the task.
			if (segs.length > 10) {
				for (int i = 1; i <= 10; ++i)
					pv += new Integer(segs[i]).intValue();
			}
			String site = URLUtils.getDomainWithoutPort(url);
			if (site_dict.contains(site))
				context.write(new Text(site), new Text(url + "\t" + pv));
		}
	}

	public int run(String[] args) throws Exception {

		Job job = new Job(getConf(), "GetWapSiteUrls");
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
		Tool tool = new MrSampleWapSiteUrl();
		System.exit(ToolRunner.run(tool, args));
	}
}
