/*
 * Runs a Hadoop job that maps PC URLs from tab-separated input lines to wap URLs and sums a
 * page-view figure per emitted URL, with a fallback mapping. setup loads the TcWeb2WapUrl
 * dictionaries, the wap and adaption lists, and finally a Web2WapGenerator built from two local
 * rule files. map fills the per-record fields, then calls handleWeb2WapUrls, handleAdaptionUrls
 * and handleRedirectUrls in that order. The hit_rank_web2wap flag is set when handleWeb2WapUrls
 * reaches its write, so handleRedirectUrls emits its own mapping only for records the first path
 * rejected. Every emit carries "type\tpv", which ScanReducer sums per key.
 */
package com.evrovan.web.selector.wapcoverage;

import com.evrovan.mapreduce.lib.input.CombineFileMultiTextInputFormat;
import com.evrovan.mapreduce.lib.input.CombineFileSplit;
import com.evrovan.web.selector.urllib.URLUtils;
import com.evrovan.web.selector.wapdig.UrlPrefixUtils;
import com.evrovan.web.selector.wapdig.Web2WapGenerator;
import com.sohu.searchhub.data2.TcWeb2WapUrl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class MrWeb2WapGeneratorV2 extends Configured implements Tool {

	/**
	 * Per-record fields are filled by map and tc_web2wap, read by the three handle methods, and
	 * reset by clear() before each line.
	 */
	private static class ScanMapper extends Mapper<Object, Text, Text, Text> {
		TcWeb2WapUrl tc;
		RedirectUrlGenerator redirect_generator;

		InvalidParmsTrimer invalid_parms_trimer;
		/**
		 * Fallback mapper from PC URL to wap URL, used by handleRedirectUrls when the rank mapping
		 * emitted nothing.
		 */
		Web2WapGenerator redirect_web2wap_generator;
		
		HashSet<String> site_dict = new HashSet<String>();
		ArrayList<String> levelsite_dict = new ArrayList<String>();
		
		String wap_pattern = "";
		String wap_url     = "";
		String pc_url      = "";
		String type        = "";
		Integer pv         = 0;
		
		/**
		 * True once handleWeb2WapUrls reaches its write for the current record; while it is set,
		 * handleRedirectUrls skips the fallback.
		 */
		boolean hit_rank_web2wap = false;
		
		HashSet<String> ada_site = new HashSet<String>();
		HashSet<String> ada_prefix = new HashSet<String>();
		
		
		
		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			
			// Any failure while loading the dictionaries fails setup.
			try {
				// Names the counter group and starts every emitted value; map calls type.equals,
				// so the configuration must set it.
				type = context.getConfiguration().get("type");
				FileSystem filesys = FileSystem.get(new Configuration());
				tc = TcWeb2WapUrl.getInstance();
                
				// Joined to file names without a separator, so it must end with one.
				String web2wap_path = context.getConfiguration().get("web2wap_path");
				{
					BufferedReader city_data_reader = new BufferedReader(new InputStreamReader(
							filesys.open(new Path(web2wap_path+"city.list")), "gbk"));
					TcWeb2WapUrl.cityData.fillData(city_data_reader);
				}
				
				{
					BufferedReader lashou_reader = new BufferedReader(new InputStreamReader(
							filesys.open(new Path(web2wap_path+"lashoucate.lst")),"gbk"));
					TcWeb2WapUrl.lashoucate.fillData(lashou_reader);
				}
				
				{
					BufferedReader pc_reader = new BufferedReader(new InputStreamReader(
							filesys.open(new Path(web2wap_path+"mapweb2wap.lst")),"gbk"));
					TcWeb2WapUrl.pcweb2wap.fillData(pc_reader);
				}
				
				{
					BufferedReader soso_reader = new BufferedReader(new InputStreamReader(
							filesys.open(new Path(web2wap_path+"soweb2wap.lst")),"gbk"));
					TcWeb2WapUrl.soweb2wap.fillData(soso_reader);
				}
				
				{
					List<BufferedReader> readers = new ArrayList<BufferedReader>();
					readers.add(new BufferedReader(new InputStreamReader(
							filesys.open(new Path(web2wap_path+"pattern_sogou.xml")), "gbk")));
					readers.add(new BufferedReader(new InputStreamReader(
							filesys.open(new Path(web2wap_path+"url_sogou.xml")), "gbk")));
					
					TcWeb2WapUrl.xmlWeb2wap.fillMultiData(readers);
				}
				
				{
					BufferedReader tc_reader = new BufferedReader(new InputStreamReader(
							filesys.open(new Path(web2wap_path+"tc2wap.list")), "gbk"));
					tc.fillData(tc_reader);
				}
                
			} catch (Exception e) {
				throw new IOException(e);
			}
			
			// Relative names here and below are opened from the task's working directory, not from
			// the filesystem used above.
			redirect_generator = new RedirectUrlGenerator("redirect_rule.txt", "redirect_err.txt");
			
            this.invalid_parms_trimer = new InvalidParmsTrimer("invalid_parms2.txt");
			try {
				BufferedReader reader = new BufferedReader(new FileReader(new File("site.txt")));
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.startsWith("#")) continue;
					this.site_dict.add(line);
				}
				reader.close();
				
				reader = new BufferedReader(new FileReader(new File("levelsite.txt")));
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.isEmpty() || line.startsWith("#")) continue;
					this.levelsite_dict.add(line);
				}
				reader.close();
			} catch (Exception e) {
				throw new IOException(e);
			}
			
			
			// Lines are "site<TAB>x" or "prefix<TAB>x", and other first fields are skipped. A
			// matching line with no second field throws ArrayIndexOutOfBoundsException.
			BufferedReader reader = new BufferedReader(new FileReader(new File("adaption.txt")));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] segs = line.split("\t");
				if(segs[0].equals("site"))
					ada_site.add(segs[1]);
				else if(segs[0].equals("prefix"))
					ada_prefix.add(segs[1]);
			}
			reader.close();
			
			this.redirect_web2wap_generator = new Web2WapGenerator("filtered_redirect_rules.txt", "site_level_rule.txt");
		}

		/**
		 * Emits the mapped wap URL after the wap check, error filter, redirect rewrite and
		 * parameter trimming. Each early return leaves hit_rank_web2wap false, which lets
		 * handleRedirectUrls try the fallback for that record.
		 */
		private void handleWeb2WapUrls(Context context) {
			if(this.wap_url==null || this.wap_url.length()==0) {
				context.getCounter(type, "null wap url").increment(1);
				return;
			}
				
			
			// A URL without a pattern bypasses the wap check and the rewrites, is counted as "no
			// pattern urls" and is still emitted.
			if (this.wap_pattern.length() > 0) {
				// determine whether this is a wap url
				boolean is_wap = false;
				for(int i=0;i<this.levelsite_dict.size();++i){
					// Prefix match: an entry "a/b" accepts "a/b/c" but not "x/a/b"; a domain
					// listed in site_dict also accepts the URL.
					if(this.wap_url.indexOf(this.levelsite_dict.get(i)) == 0){
						is_wap = true;
						break;
					}
				}
				
				String site = URLUtils.getDomainWithoutPort(wap_url);
				if (this.site_dict.contains(site)) {
					is_wap = true;
				}
				if (!is_wap) {
					context.getCounter(type, "not wap url").increment(1);
					return;
				}

				// get wap url with redirect rule and invalid parms trimer
				if (wap_pattern != null && wap_pattern.length() > 0) {
					// Error patterns are dropped before the redirect check, so a pattern in both
					// lists never redirects.
					if (this.redirect_generator.isRedirectError(wap_pattern)) {
						context.getCounter(type, "err url").increment(1);
						return;
					} else if (this.redirect_generator.isRedirect(wap_pattern)) {
						context.getCounter(type, "redirect url").increment(1);
						String temp_wap_url_r = this.redirect_generator
								.getRedirectUrl(wap_pattern, wap_url);
						wap_url = temp_wap_url_r;
					}

					// Trimming sees the redirected URL but is keyed by the original pattern.
					String new_url = this.invalid_parms_trimer.trimInvalidParms(wap_url, wap_pattern);
					if (!new_url.equals(wap_url)) {
						wap_url = new_url;
						context.getCounter(type, "invalid parms").increment(1);
					}
				}
			} else {
				context.getCounter(type, "no pattern urls").increment(1);
			}
			URLUtils.getDomainWithoutPort(wap_url);
			context.getCounter(type, "today urls").increment(1);

			try {
				// The flag is set before writing, so a failed write that is only printed still
				// suppresses the fallback.
				this.hit_rank_web2wap = true;
				context.write(new Text(this.wap_url),
						new Text(new String(type + "\t" + pv)));
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

		/**
		 * wap_pattern becomes the first tab-separated field of tc.hit_rule, so "p1\tx" gives "p1".
		 * If getMappingURL throws, wap_url stays empty and the record counts as "null wap url".
		 */
		public void tc_web2wap(String url) {
			try {
				this.wap_url = tc.getMappingURL(url, 5);
				if (this.wap_url != null) {
					String hit_rule = tc.hit_rule.toString();
					if (hit_rule.length() > 0) {
						this.wap_pattern = hit_rule.split("\t")[0];
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Ignores the flag, so an adaptive PC URL is emitted even when a wap URL was also emitted.
		 * Site is tested before prefix, so at most one counter rises.
		 */
		public void handleAdaptionUrls(Context context) throws IOException, InterruptedException {
			String site = URLUtils.getDomainWithoutPort(this.pc_url);
			boolean is_adaptive = false;
			
			if(this.ada_site.contains(site)) {
				context.getCounter(type, "ada site urls").increment(1);
				is_adaptive = true;
			} else {
				String prefix = UrlPrefixUtils.getPrefix(this.pc_url);
				if(this.ada_prefix.contains(prefix)) {
					context.getCounter(type, "ada prefix urls").increment(1);
					is_adaptive = true;
				}
			}
			
			if(!is_adaptive) return;
			
			context.write(new Text(this.pc_url),
					new Text(new String(type + "\t" + pv)));
		}

		/**
		 * Overwrites wap_url, which handleWeb2WapUrls has already finished with for this record. A
		 * null or empty result emits nothing.
		 */
		public void handleRedirectUrls(Context context) throws IOException, InterruptedException {
			if(this.hit_rank_web2wap) return;
			
			this.wap_url = this.redirect_web2wap_generator.web2wap(this.pc_url);
			if(this.wap_url!=null && this.wap_url.length()>0) {
				context.getCounter(type, "redirect web2wap urls").increment(1);
				context.write(new Text(this.wap_url), new Text(new String(type + "\t" + pv)));
			}
		}
		
		public void clear() {
			wap_pattern = "";
			wap_url = "";
			pc_url = "";
			pv = 0;
			// Without this reset, one record's emitted wap URL would block the fallback for every
			// later record in the task. pv and wap_pattern need the reset too, since pv is added
			// to and wap_pattern is only set on a rule hit.
			this.hit_rank_web2wap = false;
		}

		@Override
		protected void map(Object key, Text value, Context context)
				throws IOException, InterruptedException {
			clear();
			
			CombineFileSplit fs = (CombineFileSplit) context.getInputSplit();
			String[] segs = value.toString().split("\t");
	
			if(segs[0].startsWith("http")) {	
				pc_url = segs[0];
				
				// pv is the sum of columns 1 to 10, but only for "Display" lines with more than 10
				// fields; values 1 through 10 give 55. A non-numeric column throws
				// NumberFormatException.
				if(this.type.equals("Display") && segs.length > 10) {
					for (int i = 1; i <= 10; ++i) {
						this.pv += new Integer(segs[i]);
					}
				}
				this.tc_web2wap(pc_url);
				
				this.handleWeb2WapUrls(context);
				this.handleAdaptionUrls(context);
				// Must follow handleWeb2WapUrls, whose flag it reads.
				this.handleRedirectUrls(context);
			}

		}
	}

	/**
	 * Adds the second tab field of up to 100 values per key. The limit is tested before adding, so
	 * with 150 values only the first 100 delivered count.
	 */
	private static class ScanReducer extends Reducer<Text, Text, Text, Text> {

		@Override
		public void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			int count = 0;
			Integer pv = 0;
			
			for (Text val : values) {
				String[] segs = val.toString().split("\t");
				if(count >= 100) break;
				pv += new Integer(segs[1]);
				++count;
			}
			
			Integer score = pv;
			
			context.write(key, new Text(score.toString()));
		}
	}

	@Override
	public int run(String[] args) throws Exception {

		// The "type" and "web2wap_path" settings come from getConf(), which ToolRunner fills from
		// generic command-line options.
		Job job = new Job(getConf(), "Web2WapGenerator");
		job.setJarByClass(getClass());

		job.setMapperClass(ScanMapper.class);
		job.setReducerClass(ScanReducer.class);
		
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		
		// map casts its split to CombineFileSplit, so this input format must produce that type.
		job.setInputFormatClass(CombineFileMultiTextInputFormat.class);
		
		// run() returns 0 only when the job completes successfully.
		if (!job.waitForCompletion(true)) {
			return 1;
		}

		return 0;
	}

	public static void main(String[] args) throws Exception {
		Tool tool = new MrWeb2WapGeneratorV2();
		System.exit(ToolRunner.run(tool, args));
	}
}
