/*
 * Runs a Hadoop job that turns PC URLs from tab-separated input lines into wap URLs and totals a
 * page-view figure per emitted URL. setup loads the URL-mapping dictionaries from the directory
 * named by the "web2wap_path" setting, and several filter lists from local files. For each line,
 * map resets the per-record fields and sums pv. It then asks TcWeb2WapUrl for a mapped URL and
 * rule pattern. handleWeb2WapUrls filters and rewrites that URL, and handleAdaptionUrls emits the
 * PC URL itself when its site or prefix is listed as adaptive. Both emit "type\tpv" keyed by URL,
 * and the reducer adds up the pv fields per key.
 */
package com.evrovan.web.selector.wapcoverage;

import com.evrovan.mapreduce.lib.input.CombineFileMultiTextInputFormat;
import com.evrovan.mapreduce.lib.input.CombineFileSplit;
import com.evrovan.web.selector.urllib.URLUtils;
import com.evrovan.web.selector.wapdig.UrlPrefixUtils;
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

public class MrWeb2WapGenerator extends Configured implements Tool {

	/**
	 * Keeps the current record in instance fields that tc_web2wap fills and the two handle methods
	 * read, so those methods rely on the call order used in map.
	 */
	private static class ScanMapper extends Mapper<Object, Text, Text, Text> {
		TcWeb2WapUrl tc;
		RedirectUrlGenerator redirect_generator;

		InvalidParmsTrimer invalid_parms_trimer;
		HashSet<String> site_dict = new HashSet<String>();
		ArrayList<String> levelsite_dict = new ArrayList<String>();
		
		String wap_pattern = "";
		String wap_url     = "";
		String pc_url      = "";
		String type        = "";
		/**
		 * Sum of input columns 1 to 10 for "Display" records, otherwise 0, and written into every
		 * emitted value.
		 */
		Integer pv         = 0;
		
		HashSet<String> ada_site = new HashSet<String>();
		HashSet<String> ada_prefix = new HashSet<String>();
		
		
		
		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			
			// Any failure while loading the dictionaries from the filesystem fails setup.
			try {
				// Used as the counter group and as the first field of every emitted value; map
				// calls type.equals, so the job configuration must set it.
				type = context.getConfiguration().get("type");
				FileSystem filesys = FileSystem.get(new Configuration());
				tc = TcWeb2WapUrl.getInstance();
                
				// File names are appended directly to this value, so it must end with a path
				// separator.
				String web2wap_path = context.getConfiguration().get("web2wap_path");
				{
					// Each dictionary is decoded as GBK, and the static tables on TcWeb2WapUrl are
					// filled before the table of the tc instance.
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
			
			// These relative names, like the text files below, resolve against the task's working
			// directory rather than the filesystem opened above.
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
			
			
			// Each line is "site<TAB>value" or "prefix<TAB>value", and other first fields are
			// ignored. A site or prefix line with no second field throws
			// ArrayIndexOutOfBoundsException, failing setup.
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
			
		}

		/**
		 * Emits the mapped wap URL, possibly rewritten, unless it is missing, fails the wap check
		 * or its pattern is a redirect error. Write failures are printed rather than thrown, so
		 * that record's output is lost while the task goes on.
		 */
		private void handleWeb2WapUrls(Context context) {
			if(this.wap_url==null || this.wap_url.length()==0) {
				context.getCounter(type, "null wap url").increment(1);
				return;
			}
				
			
			// Without a pattern, the URL skips the wap check and every rewrite and is emitted
			// exactly as the mapping returned it.
			if (this.wap_pattern.length() > 0) {
				// determine whether this is a wap url
				boolean is_wap = false;
				for(int i=0;i<this.levelsite_dict.size();++i){
					// indexOf equal to 0 is a prefix test: entry "a/b" matches "a/b/c" but not
					// "x/a/b"; a domain listed in site_dict also passes.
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
					// The error check comes first, so a pattern listed as both an error and a
					// redirect is dropped.
					if (this.redirect_generator.isRedirectError(wap_pattern)) {
						context.getCounter(type, "err url").increment(1);
						return;
					} else if (this.redirect_generator.isRedirect(wap_pattern)) {
						context.getCounter(type, "redirect url").increment(1);
						String temp_wap_url_r = this.redirect_generator
								.getRedirectUrl(wap_pattern, wap_url);
						wap_url = temp_wap_url_r;
					}

					// Trimming runs on the URL after any redirect rewrite, keyed by the same
					// pattern.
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
				// The value is type, tab, pv, for example "Display\t55"; the reducer parses the
				// second field.
				context.write(new Text(this.wap_url),
						new Text(new String(type + "\t" + pv)));
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

		/**
		 * Sets wap_url to the mapping of the PC URL, which may be null, and wap_pattern to the
		 * first tab field of tc.hit_rule, so "p1\tx" gives "p1". If getMappingURL throws, wap_url
		 * stays empty from clear() and the record counts as "null wap url".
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
		 * Runs whatever the wap result was. Site is tested before prefix, so at most one of the
		 * two counters rises per URL, and the PC URL reaches the same reducer as wap URLs.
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
		 * Must run before each record: pv is added to rather than set, and wap_pattern is only
		 * overwritten on a rule hit, so stale values would otherwise leak into the next record.
		 */
		public void clear() {
			wap_pattern = "";
			wap_url = "";
			pc_url = "";
			pv = 0;
		}

		@Override
		protected void map(Object key, Text value, Context context)
				throws IOException, InterruptedException {
			clear();
			
			CombineFileSplit fs = (CombineFileSplit) context.getInputSplit();
			String[] segs = value.toString().split("\t");
	
			// Lines whose first field does not start with "http" produce no output.
			if(segs[0].startsWith("http")) {	
				pc_url = segs[0];
				
				// Only "Display" lines with more than 10 fields get a pv; columns 1 to 10 holding
				// 1 through 10 give 55. A non-numeric column throws NumberFormatException and
				// fails the task.
				if(this.type.equals("Display") && segs.length > 10) {
					for (int i = 1; i <= 10; ++i) {
						this.pv += new Integer(segs[i]);
					}
				}
				this.tc_web2wap(pc_url);
				
				this.handleWeb2WapUrls(context);
				this.handleAdaptionUrls(context);
			}

		}
	}

	/**
	 * Sums the pv field of at most 100 values per URL key, because the limit is checked before
	 * adding. With 150 values only 100 count, and which ones depends on the order Hadoop delivers
	 * them.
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

		// The "type" and "web2wap_path" settings read in setup come from getConf(), which
		// ToolRunner fills from generic command-line options.
		Job job = new Job(getConf(), "Web2WapGenerator");
		job.setJarByClass(getClass());

		job.setMapperClass(ScanMapper.class);
		job.setReducerClass(ScanReducer.class);
		
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		
		// map casts its split to CombineFileSplit, so the input format must produce that type.
		job.setInputFormatClass(CombineFileMultiTextInputFormat.class);
		
		// The exit code is 0 only when the job succeeded.
		return job.waitForCompletion(true) ? 0 : 1;
	}

	public static void main(String[] args) throws Exception {
		Tool tool = new MrWeb2WapGenerator();
		System.exit(ToolRunner.run(tool, args));
	}
}
