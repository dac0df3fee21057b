/*
 * Runs a Hadoop job that keeps URLs of known adaptive sites and sums their page views. Each mapper
 * loads adaption.txt in setup. For each input line whose first field starts with http, it checks
 * the URL's domain against the site set and, failing that, its UrlPrefixUtils prefix against the
 * prefix set. A match emits the URL with the sum of its next ten fields, and the reducer adds up
 * those sums per URL.
 */
package com.evrovan.web.selector.wapdig;

import com.evrovan.web.selector.urllib.URLUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class MrAdaptionUrlGenerator extends Configured implements Tool{
	public static class IntSumReducer
    extends Reducer<Text,Text,Text,Text> {

		/**
		 * Sums the per-line counts for one URL; every value must be an integer string or the
		 * reduce fails.
		 */
		public void reduce(Text key, Iterable<Text> values,
				Context context
		) throws IOException, InterruptedException {
			Integer pv=0;
			for(Text val: values){
				pv+=new Integer(val.toString());
			}
			
			context.write(key, new Text(pv.toString()));
		}
	}

	public static class TokenizerMapper
	extends Mapper<Object, Text, Text, Text> {
	
		HashSet<String> ada_site;
		HashSet<String> ada_prefix;
		
		@Override
		protected void setup(Context context) throws IOException{
			ada_site=new HashSet<String>();
			ada_prefix=new HashSet<String>();
			
			// Each line is a tag of site or prefix, a tab, then the entry; lines with other tags
			// are ignored, and a line without a tab throws.
			BufferedReader br=new BufferedReader(new FileReader(new File("adaption.txt")));
			String line;
			while((line=br.readLine())!=null){
				String segs[]=line.split("\t");
				if(segs[0].equals("site"))
					ada_site.add(segs[1]);
				else if(segs[0].equals("prefix"))
					ada_prefix.add(segs[1]);
			}
			br.close();
		}
		
		public void map(Object key, Text value, Context context
		) throws IOException, InterruptedException {
			String segs[]=value.toString().split("\t");
			if(segs[0].startsWith("http")){
				String url=segs[0];
				String site=URLUtils.getDomainWithoutPort(url);
				boolean is_adaptive=false;
				// A site match is counted and skips the prefix lookup; the prefix set is consulted
				// only for URLs whose domain is not listed.
				if(ada_site.contains(site)){
					context.getCounter("Monitor", "ada site urls").increment(1L);
					is_adaptive=true;
				}
				else{
					String prefix=UrlPrefixUtils.getPrefix(url);
					if(ada_prefix.contains(prefix)){
						context.getCounter("Monitor", "ada prefix urls").increment(1L);
						is_adaptive=true;
					}
				}
				
				if(is_adaptive==false)
					return;
				
				// Fields 1 to 10 are summed only when the line has more than ten fields, otherwise
				// 0 is emitted; fields holding 1 through 10 give 55, and a non-integer field
				// throws NumberFormatException.
				Integer pv=0;
				if(segs.length>10){
					for(int i=1;i<=10;i++){
							pv+=new Integer(segs[i]);
					}
				}
				context.write(new Text(url), new Text(pv.toString()));
			}
		}
	}
	
	public int run(String [] args) throws Exception{
	    Job job = new Job(getConf(), "MrAdaptionUrlGenerator");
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
	Tool tool = new MrAdaptionUrlGenerator();
	System.exit(ToolRunner.run(tool, args));
	}
}
