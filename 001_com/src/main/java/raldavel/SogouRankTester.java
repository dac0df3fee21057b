/*
 * Runs a Hadoop MapReduce job that groups browsing records by machine id and keeps the sites that
 * the machine viewed under two or more titles. The mapper parses each line starting with "tp=base"
 * into a BaseItem. It drops records with no domain, no title or no sign of user activity, and
 * emits the machine id with a tab-joined site and title. The reducer buckets these values by site
 * and writes back every pair for sites that reach the two-title threshold.
 */
package raldavel;

import com.evrovan.sogourank.combined.BaseItem;
import com.evrovan.web.selector.urllib.URLUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class SogouRankTester extends Configured implements Tool {
	public static class IntSumReducer
	extends Reducer<Text,Text,Text,Text> {

		/**
		 * Reused across reduce calls; it is cleared at the end of each call so that sites from one
		 * machine id never carry over into the next.
		 */
		HashMap<String, ArrayList<String>> site2title = new HashMap<String, ArrayList<String>>();		

		@Override
		public void reduce(Text key, Iterable<Text> values,
				Context context
				) throws IOException, InterruptedException {

			Integer result = 0;
			for (Text val : values) {
				String s = val.toString();
				int pos = s.indexOf("\t");
				// A value without a tab cannot be split into a site and a title, so it is skipped.
				if (pos < 0)
					continue;

				String site = s.substring(0, pos);
				String title = s.substring(pos + 1);

				ArrayList<String> titles = site2title.get(site);
				if (titles != null) {
					titles.add(title);
				} else {
					titles = new ArrayList<String> ();
					titles.add(title);
					site2title.put(site, titles);
				}
			}


			// Emit only sites seen with at least two titles for this machine id
			for (String site : site2title.keySet()) {
				ArrayList<String> titles = site2title.get(site);
				// Titles are counted with repeats, so two visits to a site under the same title
				// qualify and produce two output lines.
				if (titles.size() >= 2) {
					for (String title : titles) {
						context.write(key, new Text(site + "\t" + title));
					}
				}
			}

			site2title.clear();
		}
	}


	public static class TokenizerMapper
	extends Mapper<Object, Text, Text, Text>{
		@Override
		protected void setup(
				Mapper<Object, Text, Text, Text>.Context context)
						throws IOException, InterruptedException {

		}


		public void map(Object key, Text value, Context context
				) throws IOException, InterruptedException {

			String s = value.toString();
			if (s.startsWith("tp=base")) {
				BaseItem item = new BaseItem();
				item.formatFromString(s);
				String url = item.getUrl();
				int stayTime = item.getStayTime();
				int mouseClick = item.getMouseClick();
				int mouseWheel = item.getMouseWheel();
				int keyPress = item.getKeyPress();

				String debug = String.valueOf(stayTime) + "\t" +
						String.valueOf(mouseClick) + "\t" +
						String.valueOf(mouseWheel) + "\t" +
						String.valueOf(keyPress);
							
				String title = item.getTitle();
				String site = URLUtils.getDomainWithoutPort(url);
				
				// Records with no domain or an empty title are dropped before their activity is
				// checked.
				if (site == null || title == null || title.length() == 0) {
					return;
				}
				
				String yyid = item.getMachineId();

				// Keep only visits showing some user activity
				if (stayTime > 2 || mouseWheel > 0 || mouseClick > 0) {
					// For example, a stayTime of 2 with no clicks or wheel scrolls is dropped, and
					// key presses alone never qualify.
					context.write(new Text(yyid), new Text(site + "\t" + title));
				}
			}
		}
	}


	public int run(String[] args) throws Exception {
		Job job = new Job(getConf(), "sogourank_tester");
		job.setJarByClass(this.getClass());
		job.setMapperClass(TokenizerMapper.class);
		job.setReducerClass(IntSumReducer.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		// Waits for the job while printing progress, and turns success into exit code 0 and
		// failure into 1.
		return job.waitForCompletion(true) ? 0 : 1;
	}

	public static void main(String[] args) throws Exception {
		Tool tool = new SogouRankTester();
		// ToolRunner applies generic Hadoop options to the configuration before it calls run with
		// the remaining arguments.
		System.exit(ToolRunner.run(tool, args));
	}
}
