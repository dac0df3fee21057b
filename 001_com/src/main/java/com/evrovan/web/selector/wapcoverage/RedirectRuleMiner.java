/*
 * Hadoop job that mines redirect rules from crawled pages. The mapper keeps only pages whose URL
 * is listed in sample_urls2.txt. For pages with a Final-Redirect attribute, it turns the target
 * back into a pattern by putting the source pattern's placeholders where the source URL's captured
 * values reappear. Output is keyed by the normalized source pattern. The reducer counts distinct
 * URLs, redirected URLs and the frequency of each derived redirect pattern, in the tab layout that
 * RedirectRuleFilter reads.
 */
package com.evrovan.web.selector.wapcoverage;

import com.evrovan.antispam.mapreduce.fileformat.OriginPageInputFormatV3;
import com.evrovan.antispam.mapreduce.fileformat.OriginPageWritable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * to mine redirection rules from a large space
 */
public class RedirectRuleMiner extends Configured implements Tool{
	
	/**
	 * sample urls and their pattern are read from sample_urls2.txt
	 *  for each url, check whether it is a redirected url, 
	 *  if it is, then deduce how is it redirected
	 */
	private static class ScanMapper extends
		Mapper<ImmutableBytesWritable, OriginPageWritable, Text, Text>{
		/**
		 * Maps each sample URL to its normalized pattern; a URL listed under two patterns keeps
		 * the one read last.
		 */
		HashMap<String, String> url_pattern = new HashMap<String, String>();
		
		/**
		 * Characters treated as token boundaries when scoring where a parameter value sits inside
		 * the redirect URL.
		 */
		HashSet<String> separator = new HashSet<String>();
		class IndexSorter{
			int len;
			int index;
		}
		/**
		 * Sorts by len descending, so lengths 3, 10, 5 are processed as 10, 5, 3. Once a longer
		 * value has become a placeholder, a shorter value can no longer match inside its text.
		 */
		class IndexComparators implements Comparator {
			public int compare(Object o1, Object o2) {
				int len1 = ((IndexSorter)o1).len;
				int len2 = ((IndexSorter)o2).len;
				if(len1<len2){
					return 1;
				}else if(len1==len2){
					return 0;
				}else{
					return -1;
				}							
			}
		}	
		
		private static List<String> getArgs(String src_p){
			Pattern split = Pattern.compile("\\$[0-9]");
			Matcher matcher = split.matcher(src_p);
			List<String> args = new ArrayList<String>();
			while(matcher.find()){
				args.add(matcher.group(0));
			}
			return args;
		}
		
		private static List<String> getArgs2(String src_p){
			Pattern split = Pattern.compile("\\$\\{[0-9]\\}");
			Matcher matcher = split.matcher(src_p);
			List<String> args = new ArrayList<String>();
			while(matcher.find()){
				args.add(matcher.group(0));
			}
			return args;
		}
		
		/**
		 * Same normalization as PatternNormalizer.normalizePattern, so the mapper's output keys
		 * have the same form as the keys RedirectUrlGenerator looks up.
		 */
		private String normalizePattern(String pattern){
			String new_p = null;
			List<String> args = getArgs(pattern);
			if(args.size()>0){
				new_p = pattern;
				for(int i=0; i<args.size(); ++i){
					new_p = new_p.replace(
								args.get(i), 
								"{"+args.get(i).charAt(1)+"_.}"
							);
				}
			}else{
				args = getArgs2(pattern);
				if(args.size()>0){
					new_p = pattern;
					for(int i=0; i<args.size(); ++i){
						new_p = new_p.replace(
									args.get(i), 
									"{"+args.get(i).charAt(2)+"_w}"
								);
					}
				}else{
					new_p = pattern;
				}
			}
			return new_p;
		}
		
		@Override
		protected void setup(Context context) 
		throws IOException, InterruptedException {
			System.out.println(((FileSplit)context.getInputSplit()).getPath());
			BufferedReader reader = new BufferedReader(new FileReader(new File("sample_urls2.txt")));
			String line;
			while((line = reader.readLine())!=null) {
				String[] segs = line.split("\t");
				// Line layout is pattern, one other field, then sample URLs from the third field
				// on; every URL on the line maps to the same normalized pattern.
				for(int i=2;i<segs.length;++i){
					String pattern = normalizePattern(segs[0]);
					url_pattern.put(segs[i], pattern);
				}
			}
			System.out.println(url_pattern.size());
			reader.close();
			String[] separator_arr = new String[]{"=", ":", ".", "-", "_", "&", "?", "/"};
			for(int i=0; i<separator_arr.length; ++i){
				separator.add(separator_arr[i]);
			}
		}
		
		/**
		 * get out the apparent(explicit) redirected pattern from the redirected url
		 */
		private String getRedirectPattern(String src_pattern, String src_url, String redirect_url){
			String dest_pattern = redirect_url;
			// Values captured from src_url by the pattern's regex pair up by index with the
			// pattern's placeholder names. If either list is null, the redirect URL is logged and
			// returned as it is.
			String regex = MappingUtils.getRegex(src_pattern);
			List<String> parms = MappingUtils.getParms(src_url, regex);
			List<String> args = MappingUtils.getArgs(src_pattern);
			if(args == null || parms == null) {
				System.out.println(src_pattern+"\t"+src_url+"\t"+redirect_url);
				return dest_pattern;
			}
			// When the two lists differ in length, only the first min pairs are used.
			int min = args.size()>parms.size()?parms.size():args.size();
			IndexSorter[] index_sorter = new IndexSorter[min];
			for(int i=0; i<min; ++i){
				index_sorter[i] = new IndexSorter();
				index_sorter[i].index = i;
				index_sorter[i].len = parms.get(i).length();
			}
			IndexComparators index_comparator = new IndexComparators();
			Arrays.sort(index_sorter, index_comparator);
			
			for(int t=0; t<min; ++t){
				int i = index_sorter[t].index;
				// Empty captured values are skipped, since indexOf("") would match at every
				// position.
				if(parms.get(i).length()>0){
					String parm = parms.get(i);
					int pos = dest_pattern.indexOf(parm);
					int max_score = -1;
					int fit_pos = -1;
					// Each occurrence scores 0 to 2, one point per side that is the string edge or
					// a separator, and the strict > keeps the earliest of equal scores. Example:
					// "42" in "/b42/x?id=42" scores 1 at "b42" (right '/') and 2 at "=42" (left
					// '=', right end), so the second occurrence is chosen.
					while(pos>=0){
						int score = 0;
						int left_pos = pos-1;
						int right_pos = pos+parm.length();
						if(left_pos < 0){
							score += 1;
						}else{
							String left_s = String.valueOf(dest_pattern.charAt(left_pos));
							if(separator.contains(left_s))
								score += 1;
						}
						if(right_pos >= dest_pattern.length()){
							score += 1;
						}else{
							String right_s = String.valueOf(dest_pattern.charAt(right_pos));
							if(separator.contains(right_s))
								score += 1;
						}
						if(score>max_score){
							max_score = score;
							fit_pos = pos;
						}
						// The search resumes after the current match, so overlapping occurrences
						// are never considered.
						pos = dest_pattern.indexOf(parm, pos+parm.length());
					}
					if(fit_pos != -1){
						String left = dest_pattern.substring(0, fit_pos);
						String right = dest_pattern.substring(fit_pos+parm.length());
						// Only the chosen occurrence is replaced by the placeholder text.
						dest_pattern = left+args.get(i)+right;
					}
				}
			}
			return dest_pattern;
		}
		
		@Override
		protected void map(ImmutableBytesWritable key, 
				OriginPageWritable value, Context context) 
		throws IOException, InterruptedException {
			if(key ==  null)
				return;
			
			String url = value.url.toString();
			if(!url_pattern.containsKey(url))
				return;
			String pattern = url_pattern.get(url);
			// Redirected pages emit URL, derived pattern and actual target as three tab fields,
			// and other pages emit the URL alone; the reducer tells them apart by field count.
			OriginPageWritable.Attribute redirected_url = 
				value.getAttribute("Final-Redirect");
			if(redirected_url != null){
				String redirect_pattern = getRedirectPattern(
						pattern, 
						url, 
						redirected_url.val.toString()
					);
				context.write(new Text(pattern), new Text(url+"\t"+redirect_pattern+
							"\t"+redirected_url.val.toString()));
			}else{
				context.write(new Text(pattern), new Text(url));
			}
		}
	}
	
	/*
	 * field1 is the url path pattern
	 * to summarize how many redirected urls are redirected to each path pattern,
	 * and how many of the redirected urls of this pattern
	 */
	private static class ScanReducer extends Reducer<Text, Text, Text, Text> {
		@Override
		protected void setup(Context context) 
		throws IOException, InterruptedException {


		}		
				
		@Override
		public void reduce(Text key, Iterable<Text> values, Context context) 
				throws IOException, InterruptedException {
			// A URL repeated under one pattern is counted once, and only its first value decides
			// whether it counts as redirected.
			HashSet<String> urls = new HashSet<String>();
			HashMap<String, Integer> redirect_patterns = new HashMap<String, Integer>();
			int url_num = 0;
			int redirect_num = 0;
			for(Text val : values){
				String[] segs = val.toString().split("\t");
				if(!urls.contains(segs[0])){
					url_num += 1;
					urls.add(segs[0]);
					if(segs.length==3){
						redirect_num += 1;
						if(redirect_patterns.containsKey(segs[1])){
							Integer cnt = redirect_patterns.get(segs[1]);
							cnt = cnt+1;
							redirect_patterns.put(segs[1], cnt);
						}else{
							redirect_patterns.put(segs[1], 1);
						}
					}
				}
			}
			// The value is distinct URLs, redirected count, then pattern/count pairs in HashMap
			// order; for example, 12 URLs with 11 redirects split 10 and 1 gives
			// "12\t11\tp1\t10\tp2\t1".
			StringBuffer out_value = new StringBuffer("");
			out_value.append(url_num);
			out_value.append("\t");
			out_value.append(redirect_num);
			int i = 0;
			Iterator iter = redirect_patterns.entrySet().iterator(); 
			while(iter.hasNext()){
				Map.Entry entry = (Map.Entry) iter.next();

				String pattern = (String)entry.getKey();
				Integer num = (Integer)entry.getValue();
				out_value.append("\t");
				out_value.append(pattern);
				out_value.append("\t");
				out_value.append(num);
			}
			
			context.write(key, new Text(out_value.toString()));

		}

	}
		
	@Override
	public int run(String[] args) throws Exception {
		Job job = new Job(getConf(), "WapRedirectRuleMiner");
		job.setJarByClass(this.getClass());
		
		job.setMapperClass(ScanMapper.class);
		job.setReducerClass(ScanReducer.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setInputFormatClass(OriginPageInputFormatV3.class);
		// Blocks with progress output and maps success to exit code 0, anything else to 1.
		return job.waitForCompletion(true) ? 0 : 1;
	}
	
	public static void main(String[] args) throws Exception {
		Tool tool = new RedirectRuleMiner();
		System.exit(ToolRunner.run(tool, args));
	}
}
