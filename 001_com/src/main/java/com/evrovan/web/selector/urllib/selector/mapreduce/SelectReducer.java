/*
 * A Hadoop reducer over Text keys and PatStatWritable values that writes Text pairs, able to route
 * them to several named outputs through MultipleOutputs. Setup opens that output helper, registers
 * six counters in a group named after the job, and loads two sets of pattern indexes from HDFS
 * text files. Cleanup closes the output helper.
 */
package com.evrovan.web.selector.urllib.selector.mapreduce;

import com.evrovan.web.selector.urllib.selector.PatStatWritable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Set;
import java.util.TreeSet;

import org.apache.hadoop.fs.FsUrlStreamHandlerFactory;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;

public class SelectReducer extends
		Reducer<Text, PatStatWritable, Text, Text> {

	/**
	 * Created in setup and closed in cleanup; closing flushes and closes the writers it opened, so
	 * named outputs may be incomplete if cleanup does not run.
	 */
	private MultipleOutputs<Text, Text> mos = null;
	private boolean hasError = false;

	/**
	 * Every counter sits in a group named after the job, so the counts show up under that name in
	 * the job's counters.
	 */
	Counter updCounter = null;
	Counter forceCounter = null;
	Counter infoCounter = null;
	Counter runCounter = null;
	Counter sampleCounter = null;
	Counter deadCounter = null;

	/**
	 * Sorted sets of pattern indexes, used for membership tests; the first is filled from the
	 * few-update file and the second from the no-need file.
	 */
	private Set<Long> lowModRatioPatSet = new TreeSet<Long>();
	private Set<Long> lowNoNeedPatSet = new TreeSet<Long>();

	//
	// setUp
	//
	@Override
	protected void setup(Context context) throws IOException,
			InterruptedException {
		super.setup(context);
		mos = new MultipleOutputs<Text, Text>(context);
		updCounter = context.getCounter(context.getJobName(), "upd-count");
		forceCounter = context.getCounter(context.getJobName(), "force-count");
		infoCounter = context.getCounter(context.getJobName(), "info-count");
		runCounter = context.getCounter(context.getJobName(), "run-count");
		sampleCounter = context.getCounter(context.getJobName(), "sample-count");
		deadCounter = context.getCounter(context.getJobName(), "dead-count");
		try {
			URL.setURLStreamHandlerFactory(new FsUrlStreamHandlerFactory());
		} catch (Exception e) {
		}
		// patterns with few updates, one "index<TAB>..." per line
		InputStream in = new URL(
				"hdfs://namenode.example:6230/user/datauser/data.pat.fewupdate.20120615")
				.openStream();
		InputStreamReader t = new InputStreamReader(in);
		BufferedReader r = new BufferedReader(t);
		String line = null;
		while ((line = r.readLine()) != null) {
			// The index is the text before the first tab, so "42\tx" yields 42. A line without a
			// tab makes substring(0, -1) throw, and a non-numeric index throws
			// NumberFormatException; because this load sits outside any try, either one ends
			// setup.
			int indx = line.indexOf("\t");
			Long patIndex = Long.parseLong(line.substring(0, indx));
			lowModRatioPatSet.add(patIndex);
		}
		IOUtils.closeStream(in);
		// This second load is wrapped in a try, so a failure is only printed; setup goes on with
		// whatever indexes were read so far, possibly none.
		try {
			InputStream in1 = new URL(
					"hdfs://namenode.example:6230/user/datauser/data.pat.noneed.20120815")
					.openStream();
			InputStreamReader t1 = new InputStreamReader(in1);
			BufferedReader r1 = new BufferedReader(t1);
			String line1 = null;
			while ((line1 = r1.readLine()) != null) {
				// Each line here must be a bare number, with no tab or trailing text.
				Long patIndex = Long.parseLong(line1);
				lowNoNeedPatSet.add(patIndex);
			}
			IOUtils.closeStream(in1);
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("Failed loading data.pat.noneed.20120815");
		}
	}

	//
	// cleanUp
	//
	@Override
	protected void cleanup(Context context) throws IOException,
			InterruptedException {
		// Closes the output helper after the parent cleanup runs.
		super.cleanup(context);
		mos.close();
	}

	//
	// Reduce
	//
	@Override
	protected void reduce(Text text, Iterable<PatStatWritable> iterable,
			Context context) throws IOException, InterruptedException {
		throw new Error(
				"Unresolved compilation problem: \n\tThe method getPath() is undefined for the type PatStatWritable\n");
	}
}
