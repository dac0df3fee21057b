/*
 * Counts records per domain for URLs that belong to listed sites. In setup, each mapper loads two
 * local files: site.txt into a set of domains and levelsite.txt into a list of URL prefixes. map
 * emits the domain of a record's first tab field when the URL starts with any listed prefix or
 * when the domain is in the set. The reducer writes the number of records per domain.
 */
package com.evrovan.web.selector._sunjian_test;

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

public class MrStatWapSite extends Configured implements Tool {

	public static class IntSumReducer extends
			Reducer<Text, Text, Text, Text> {
		String separator = "\t";
		Random random = new Random();
		public void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			Integer cnt = 0;
			// Values are empty strings and only their number matters, so each count equals the
			// number of matching records.
			for (Text val : values) {
				cnt += 1;
			}
			
			context.write(key, new Text(cnt.toString()));
		}
	}

	public static class TokenizerMapper extends
			Mapper<Object, Text, Text, Text> {
		HashSet<String> site_dict = new HashSet<String>();
		ArrayList<String> levelsite_dict = new ArrayList<String>();
		protected void setup(Context context) throws IOException,
				InterruptedException {
			// A missing or unreadable dictionary file fails the task setup.
			try {
				FileSystem fs = FileSystem.get(new Configuration());
				BufferedReader reader = new BufferedReader(new FileReader(new File("site.txt")));
				String line;
				// Trimmed lines starting with "#" are skipped; unlike in levelsite.txt, blank
				// lines are kept here and add an empty entry.
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if(line.startsWith("#")){
						continue;
					}
					site_dict.add(line);
				}
				reader.close();
				
				// The same reader variable is reused after the first file is closed, and prefixes
				// are kept in file order.
				reader = new BufferedReader(new FileReader(new File("levelsite.txt")));
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if(line.isEmpty() || line.startsWith("#")){
						continue;
					}
					levelsite_dict.add(line);
				}
				reader.close();
				
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
		
		

		public void map(Object key, Text value, Context context)
				throws IOException, InterruptedException {
			String[] segs = value.toString().split("\t");
			// A record with fewer than three tab-separated fields is skipped, because the third
			// field is split below.
			if(segs.length < 3){
				return;
			}
			String url = segs[0];
			String[] segs2 = segs[2].trim().split(" ");
			String pattern = segs2[0];
			String site = URLUtils.getDomainWithoutPort(url);
			
			// indexOf equal to 0 means the URL starts with the prefix. The first matching prefix
			// emits the domain and returns, so a record is counted once even if its domain is also
			// in site_dict.
			for(int i=0;i < levelsite_dict.size();i++){
				if(url.indexOf(levelsite_dict.get(i)) == 0){
					context.write(new Text(site), new Text(""));
					return;
				}
			}
			
			if(site_dict.contains(site)){
				context.write(new Text(site), new Text(""));
			}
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
		Tool tool = new MrStatWapSite();
		System.exit(ToolRunner.run(tool, args));
	}

}
