/*
 * Maps sampled URLs to their URL patterns. For pages with a Final-Redirect attribute, it also
 * turns the redirect target into a pattern by putting the pattern's argument tokens where the
 * source URL's parameter values reappear. Each mapper task first fills a URL-to-pattern table in
 * setup from a local tab-separated file, and map depends on that table. The mapper keys every
 * output line by the normalized pattern and the reducer passes values through unchanged, so the
 * output groups matched URLs and redirect patterns under their pattern.
 */
package com.evrovan.web.selector.wapcoverage;

import com.evrovan.antispam.mapreduce.fileformat.OriginPageInputFormatV3;
import com.evrovan.antispam.mapreduce.fileformat.OriginPageWritable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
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

public class GetRedirectUrl2 extends Configured implements Tool {

	private static class ScanMapper extends
	Mapper<ImmutableBytesWritable, OriginPageWritable, Text, Text>{

		/**
		 * Filled once in setup, from sampled URL to normalized pattern; a URL listed on several
		 * lines keeps the pattern of the last such line.
		 */
		HashMap<String,String> url_pattern = new HashMap<String, String>();
		/**
		 * Characters that count as a boundary when scoring where a parameter value sits in the
		 * redirect URL.
		 */
		HashSet<String> separator = new HashSet<String>();
				
		/**
		 * Collects each dollar-plus-one-digit token in order of appearance, so "a/$1/b$2" gives
		 * [$1, $2]; for "$12" only "$1" is taken.
		 */
		private static List<String> getArgs(String src_p){
			Pattern p = Pattern.compile("\\$[0-9]");
			Matcher m = p.matcher(src_p);
			List<String> res = new ArrayList<String>();
			while (m.find()) {
				res.add(m.group(0));
			}
			return res;
		}
		
		/**
		 * Collects braced tokens such as ${3}; a brace holding more than one digit does not match.
		 */
		private static List<String> getArgs2(String src_p){
			Pattern p = Pattern.compile("\\$\\{[0-9]\\}");
			Matcher m = p.matcher(src_p);
			List<String> res = new ArrayList<String>();
			while (m.find()) {
				res.add(m.group(0));
			}
			return res;
		}
		
		/**
		 * Rewrites $N tokens to {N_.}, so "x/$1?id=$2" becomes "x/{1_.}?id={2_.}". Only when no $N
		 * token exists are ${N} tokens rewritten to {N_w}, so "x/${1}" becomes "x/{1_w}". A
		 * pattern mixing both forms keeps its ${N} tokens, and a pattern with no tokens comes back
		 * as it is.
		 */
		private String normalizePattern(String pattern){
			List<String> args;
			String new_p = null;
			args = getArgs(pattern);
			if(args.size() > 0){
				new_p = pattern;
				for(int i = 0; i < args.size(); i++){
					new_p = new_p.replace(args.get(i), "{"+args.get(i).charAt(1)+"_.}");
				}
				return new_p;
			}
			args = getArgs2(pattern);
			if(args.size() > 0){
				new_p = pattern;
				for(int i = 0; i < args.size(); i++){
					new_p = new_p.replace(args.get(i), "{"+args.get(i).charAt(2)+"_w}");
				}
				return new_p;
			}
			new_p = pattern;
			return new_p;
		}
		
		@Override
		protected void setup(Context context)
				throws IOException, InterruptedException {
			System.out.println(((FileSplit) context.getInputSplit()).getPath());
			// Reads sample_urls2.txt from the task's working directory. Each tab-separated line
			// holds the pattern in column 0, an ignored column 1, and URLs from column 2 on, so a
			// line with fewer than three columns adds nothing.
			BufferedReader reader = new BufferedReader(new FileReader(new File("sample_urls2.txt")));
			String line;
			while ((line = reader.readLine()) != null){
				String[] segs = line.split("\t");
				for(int i = 2; i < segs.length; i++){
					String pattern = normalizePattern(segs[0]);
					url_pattern.put(segs[i],pattern);
				}
			}
			System.out.println(url_pattern.size());
			reader.close();
			
			String[] separator_arr = {"=", ":", ".", "-", "_", "&", "?", "/"};
			for(int i = 0; i < separator_arr.length; i++){
				separator.add(separator_arr[i]);
			}
		}	
		
		/**
		 * For each of the first min(args, parms) pairs, finds the i-th parameter value of the
		 * source URL in the current redirect string and replaces its best-placed occurrence with
		 * the i-th argument token. Replacements are applied in sequence, so later values are
		 * searched in the string already rewritten. If MappingUtils yields a null list, the inputs
		 * are printed and the redirect URL is returned unchanged.
		 */
		private String getRedirectPattern(String src_pattern, String src_url, String redirect_url){
			int pos;
			String dest_pattern = redirect_url;
			
			String regex = MappingUtils.getRegex(src_pattern);
			List<String> parms = MappingUtils.getParms(src_url, regex);
			List<String> args = MappingUtils.getArgs(src_pattern);
			if(args == null || parms == null){
				System.out.println(src_pattern+"\t"+src_url+"\t"+redirect_url);
				return dest_pattern;
			}
			int min = args.size() > parms.size() ? parms.size() : args.size(); 
			
			for(int i = 0; i < min; i++){
				// An empty value would match at every position, and with a zero-length step the
				// search loop below would never advance.
				if(parms.get(i).length() <= 0){
					continue;
				}
				String parm = parms.get(i);
				pos = dest_pattern.indexOf(parm);
				int max_score = -1;
				int fit_pos = -1;
				// Scores each occurrence from 0 to 2: one point for a string start or separator on
				// the left, and one for a string end or separator on the right. Only a strictly
				// higher score changes the choice, so ties keep the earliest occurrence. For value
				// 12 in "a12/12/x", position 1 scores 1 and position 4 scores 2, which gives
				// "a12/ARG/x".
				while(pos >= 0){
					int score = 0;
					int left_pos, right_pos;
					left_pos = pos -1;
					right_pos = pos + parm.length();
					if(left_pos < 0){
						score ++;
					}
					else{
						String left_s = String.valueOf(dest_pattern.charAt(left_pos));
						if(separator.contains(left_s) == true){
							score ++ ;
						}
					}
					
					if(right_pos >= dest_pattern.length()){
						score ++;
					}
					else{
						String right_s = String.valueOf(dest_pattern.charAt(right_pos));
						if(separator.contains(right_s) == true){
							score ++ ;
						}
					}
					if(score > max_score){
						max_score = score;
						fit_pos = pos;
					}
					// Resuming the search just past the match skips overlapping occurrences.
					pos = dest_pattern.indexOf(parm, pos + parm.length());
				}//while1
				if(fit_pos != -1){
					String left = dest_pattern.substring(0, fit_pos);
					String right = dest_pattern.substring(fit_pos + parm.length());
					dest_pattern = left + args.get(i) + right;
				}
			}//for
			return dest_pattern;
		}
		
		@Override
		protected void map(ImmutableBytesWritable key, OriginPageWritable value,
				Context context) throws IOException, InterruptedException {
			if(key == null){
				return;
			}
			String url = value.url.toString();
			// Only URLs from the loaded sample table produce output.
			if(url_pattern.containsKey(url) == false){
				return;
			}
			
			String pattern = url_pattern.get(url);
			
			
			OriginPageWritable.Attribute redirected_url = value.getAttribute("Final-Redirect");
			
			// With a redirect, the value is the URL, the redirect pattern and the redirect target,
			// separated by tabs; without one, only the URL is written.
			if(redirected_url != null){
				String redirect_pattern = getRedirectPattern(pattern, url, redirected_url.val.toString());
				context.write(new Text(pattern), new Text(url +"\t"+ redirect_pattern +"\t"+ redirected_url.val.toString()));
			}
			else{
				context.write(new Text(pattern), new Text(url));
			}
		}
	}
	
	private static class ScanReducer extends
	Reducer<Text, Text, Text, Text>{

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {			
		}

		@Override
		public void reduce(Text key, Iterable<Text> values, final Context context)
				throws IOException, InterruptedException {
			// Writes every value under its pattern key, so the output differs from the map output
			// only by the shuffle's grouping and sorting.
			for (Text val : values) {
				context.write(key, val);
			}
		}
	}
	
	
	@Override
	public int run(String[] args) throws Exception {
		Job job = new Job(getConf(), "GetRedirectUrls");
		job.setJarByClass(getClass());
		
		job.setMapperClass(ScanMapper.class);
		job.setReducerClass(ScanReducer.class);
		
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		
    	job.setOutputKeyClass(Text.class);
    	job.setOutputValueClass(Text.class);
    	
		// Keys and values from this input format must match ScanMapper's input types.
		job.setInputFormatClass(OriginPageInputFormatV3.class);
		
		return job.waitForCompletion(true) ? 0 : 1;
	}
	
	public static void main(String[] args) throws Exception {
		Tool tool = new GetRedirectUrl2();
		System.exit(ToolRunner.run(tool, args));
	}

}
