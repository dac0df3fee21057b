/*
 * Hadoop job that groups URLs by site and builds a refined pattern tree for each site. The mapper
 * takes the text after the first tab of each input line and keys it by domain, or by the site
 * field for INFOCOUNT records. The reducer loads earlier pattern counts into the static
 * UrlPatternUtility.patCountMap and builds patterns from the plain URLs. It then runs the
 * rearrange, merge and write steps in a RefineThread and waits at most 15 minutes. Failures and
 * timeouts go to per-site counters, increased by that site's URL count.
 */
package com.evrovan.web.selector.urlpattern;

import com.evrovan.web.selector.urllib.URLUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class UrlListToRefine extends Configured implements Tool {

    static final String NAME = "UrlListToRefine";

    static class RefineMapper extends Mapper<LongWritable, Text, Text, Text> {
	@Override
	public void map(LongWritable lineNo, Text line_text, Context context)
	    throws IOException, InterruptedException
	{
	    String line = line_text.toString();
	    int posTab = line.indexOf('\t');
	    String url = null;
	    // Lines with no tab, or with a tab at position 0, give no URL and are dropped.
	    if (posTab > 0) url = line.substring(posTab + 1);

	    if (url == null) return;

	    String site = "";
	    if (url.startsWith("INFOCOUNT")) {
		// The nine-character INFOCOUNT tag is followed by a tab at index 9, so the site runs from
		// index 10 up to the next tab.
		int tab = url.indexOf('\t', 10);	// INFOCOUNT	xxx\.yyy\.zzz\t
		if (tab < 0) return;
		site = url.substring(10, tab);
	    } else {
		site = URLUtils.getDomainWithoutPort(url);
	    }

	    context.write(new Text(site), new Text(url));
	}
    }

    static class RefineReducer extends Reducer<Text, Text, Text, Text> {
	/**
	 * The most plain URLs fed to pattern building for one site; any URLs after that are only
	 * counted.
	 */
	static final int LIMIT = 1000000;
	Pattern tabPat = Pattern.compile("\t");

	@Override
	protected void reduce(Text key, Iterable<Text> values, Context context)
	    throws IOException, InterruptedException 
	{
	    System.err.println("KEY: " + key);
	    int count = 0;
	    ArrayList<String> refineUrls = new ArrayList<String>();
	    // patCountMap is static, so it is cleared before each site to keep counts from the
	    // previous key out of this one.
	    UrlPatternUtility.patCountMap.clear();
	    UrlPatternUtility upu = new UrlPatternUtility();
	    
	    for (Text value : values) {
		String url = value.toString();
		if (!url.contains("\t")) {
		    ++count;
		    // count keeps rising past LIMIT so that the scaling below knows the true total.
		    if (count > LIMIT) continue;
		    refineUrls.add(value.toString());
		} else {
		    String[] splits = tabPat.split(url);
		    // Only INFOCOUNT records with exactly seven fields are used.
		    if (splits.length != 7) continue;
		    // splits[0]: INFOCOUNT
		    // splits[1]: site 
		    // splits[2]: pat 
		    // splits[3]: exemplar 
		    // splits[4]: count_exact 
		    // splits[5]: count_not_exact 
		    // splits[6]: count_parent_total_with_sub 
		    UrlPatternUtility.PatternCount pc = new UrlPatternUtility.PatternCount();
		    pc.count_exact = Long.parseLong(splits[4]);
		    pc.count_not_exact = Long.parseLong(splits[5]);
		    pc.count_parent_total_with_sub = Long.parseLong(splits[6]);
		    UrlPatternUtility.patCountMap.put(splits[2], pc);
		}
	    }
	    if (count > LIMIT) {
		// Scales the stored counts down to the sample. With 4,000,000 URLs, mod is 0.25, so a
		// count_exact of 800 becomes 200; the compound assignment truncates the result back to
		// long.
		double mod = (double) LIMIT / count;
		System.err.println("EXCEEDING LIMIT=1000000; MOD=" + mod);
		for (UrlPatternUtility.PatternCount pc: UrlPatternUtility.patCountMap.values()) {
		    pc.count_exact *= mod; 
		    pc.count_not_exact *= mod; 
		    pc.count_parent_total_with_sub *= mod; 
		}
	    }
	    try {
		upu.buildPatterns(refineUrls);
	    } catch (Throwable e) {
		e.printStackTrace();
		context.getCounter("REFINE-FAILED", key.toString()).increment(count);
		return;
	    }
	    RefineThread rt = new RefineThread(upu, context);
	    rt.count = count;
	    rt.key = key;
	    rt.start();
	    // Waits 1000*60*15 ms, which is 15 minutes. A thread still running after that is stopped,
	    // and its URL count is added to REFINE-TIMEOUT.
	    rt.join(1000*60*15);
	    if (rt.isAlive()) {
		rt.stop();
		context.getCounter("REFINE-TIMEOUT", key.toString()).increment(count);
	    }

	    // drop references so the pattern tree can be freed
	    for (URLPattern up: upu.hostPatMap.values()) {
		up.children.clear();
		up.parent=null;
		up.originsMap.clear();
	    }
	}

   }

    /**
     * Runs the per-root refinement off the reducer thread so that the reducer can limit how long
     * it takes. key and count must be set before start, because the failure counter uses them.
     */
    static class RefineThread extends Thread {
	UrlPatternUtility upu = null;
	Reducer.Context context = null;
	Text key = null;
	int count = 0;

	public RefineThread(UrlPatternUtility upu, Reducer.Context context) {
	    this.upu = upu;
	    this.context = context;
	}

	@Override
	public void run() {
	    try {
		for (URLPattern rootPat: upu.hostPatMap.values()) {
		    rootPat.reArrangeChildPatFrags();
		    upu.merge(rootPat);
		    StringBuilder sb = new StringBuilder();
		    rootPat.writeAll(sb);
		    // Each root's whole tree becomes one RESULT record. Newlines are replaced by the
		    // "|^||^|" marker, which also prefixes the value, so the multi-line output fits on one
		    // text line.
		    context.write(new Text("RESULT"), new Text("|^||^|" + sb.toString().replaceAll("\n", "|^||^|")));
		}
	    } catch (Throwable e) {
		e.printStackTrace();
		context.getCounter("REFINE-FAILED", key.toString()).increment(count);
	    }
	}
    }

    public static Job createSubmittableJob(Configuration conf, String[] args)
	throws IOException 
    {
	Job job = new Job(conf, NAME);
	job.setJarByClass(UrlListToRefine.class);
	job.setMapperClass(RefineMapper.class);
	job.setReducerClass(RefineReducer.class);
	job.setMapOutputKeyClass(Text.class);
	job.setMapOutputValueClass(Text.class);
	job.setOutputKeyClass(Text.class);
	job.setOutputValueClass(Text.class);
	job.setOutputFormatClass(TextOutputFormat.class);
	return job;
    }

    public int run(String[] args) throws Exception {
	Job job = createSubmittableJob(getConf(), args);
	return job.waitForCompletion(true) ? 0 : 1;
    }

    public static void main(String[] args) throws Exception {
	Configuration conf = HBaseConfiguration.create();
	UrlListToRefine rc = new UrlListToRefine();
	System.exit(ToolRunner.run(conf, rc, args));
    }
}
