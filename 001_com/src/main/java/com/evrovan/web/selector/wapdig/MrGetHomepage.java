/*
 * Runs a Hadoop job that finds each site's homepage URL and the site's total page views. The
 * mapper keys every URL by its domain, tagging it 1 with the URL when urlIsHomepage accepts it and
 * 2 otherwise, together with the sum of its ten count fields. The reducer adds up the views per
 * domain. It writes the homepage only when one was seen and the total reaches 100.
 */
package com.evrovan.web.selector.wapdig;

import com.evrovan.web.selector.urllib.URLUtils;

import java.io.IOException;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class MrGetHomepage extends Configured implements Tool{
	public static class IntSumReducer
	extends Reducer<Text,Text,Text,Text> {
		
		@Override
		public void reduce(Text key, Iterable<Text> values,
				Context context
		) throws IOException, InterruptedException {
			Integer pv=0;
			String homepage="";
			for(Text val: values){
				String[] segs=val.toString().split("\t");
				if(segs.length==3){
					// When several homepage URLs arrive for one site, the last one seen wins, and
					// the order of the values is not fixed.
					homepage=segs[2];
				}
				pv+=new Integer(segs[1]);
			}
			// Example: a homepage line with 60 views and another line with 50 give pv 110, so the
			// homepage is written with 110 and the domain.
			if(homepage.length()>0 && pv>=100){
				context.write(new Text(homepage), new Text(pv+"\t"+key.toString()));
			}
		}
	}

	public static class TokenizerMapper
	extends Mapper<Object, Text, Text, Text> {

		public static boolean urlIsHomepage(String url){
			int idx_path_begin=url.indexOf('/',9);
			if(idx_path_begin<=0){
				return false;
			}
			
			if(url.length()==idx_path_begin+1){
				return true;
			}
			int url_length=url.length();
			for(int i=idx_path_begin+1;i<url_length;i++){
				char c=url.charAt(i);
				if(c=='?' || c=='/' || c=='='){
					return false;
				}
			}
			
			String path=url.substring(idx_path_begin+1);
			if(path.startsWith("index.")){
				return true;
			}
			if(path.startsWith("default.")){
				return true;
			}
			if(path.startsWith("home.")){
				return true;
			}
			if(path.startsWith("homepage.")){
				return true;
			}
			if(path.startsWith("main.")){
				return true;
			}
			if(path.equals("home")){
				return true;
			}
			return false;
		}
		
		public void map(Object key, Text value, Context context
		) throws IOException, InterruptedException {
			String[] segs=value.toString().split("\t");
			String url=segs[0];
			int pv=0;
			// Page views are the sum of fields 1 to 10, or 0 when the line has ten fields or
			// fewer.
			if(segs.length>10){
				for(int i=1;i<=10;i++){
					pv+=new Integer(segs[i]);
				}
			}
			
			String site=URLUtils.getDomainWithoutPort(url);
			
//check if the url is a homepage
			if(urlIsHomepage(url)){
				context.write(new Text(site), new Text("1\t"+pv+"\t"+url));
			}
			else{
				context.write(new Text(site), new Text("2\t"+pv));
			}

		}
	}
	
	public int run(String [] args) throws Exception{
	    Job job = new Job(getConf(), "GetHomepage");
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
	Tool tool = new MrGetHomepage();
	System.exit(ToolRunner.run(tool, args));
	}
}
