/*
 * Runs a MapReduce job that splits tab-separated update lines into 1024 cycle groups. Each line is
 * keyed by the URL in its first field. Mappers load a UrlCycle from the big-site file named in the
 * configuration, take the host without its port from the URL, and key the whole line by the cycle
 * UrlCycle returns. Reducers write each line back unchanged. Unlike the info splitter, no line is
 * copied to more than one cycle.
 */
package com.evrovan.web.selector.urllib.selector;

import com.evrovan.web.selector.urllib.URLUtils;
import com.evrovan.web.selector.urllib.UrlCycle;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FsUrlStreamHandlerFactory;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class CycleSplitterForUPD extends Configured implements Tool {

	static final String UPD_INPUT = "com.evrovan.web.selector.result.upd.input";
	static final String UPD_OUTPUT = "com.evrovan.web.selector.result.upd.output";
	static final String CYCLE_BIGSITE = "com.evrovan.web.selector.cycle.bigsite";
	static class Map extends Mapper<LongWritable, Text, LongWritable, Text> {
		UrlCycle urlCycle = null;

		@Override
		protected void cleanup(Context context)
				throws IOException, InterruptedException {
			super.cleanup(context);
		}

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			try {
				// Registers Hadoop's URL handler so the big-site file can be opened through
				// java.net.URL. The JVM allows this only once, so a later task in the same JVM
				// gets an Error that is caught here.
				URL.setURLStreamHandlerFactory(new FsUrlStreamHandlerFactory());
			} catch (Error alreadySet) {
				// set by an earlier task in this JVM: it serves this one too
			}
			super.setup(context);
			String bigsite_file = context.getConfiguration().get(CYCLE_BIGSITE, "");
			InputStream in =  new URL(bigsite_file).openStream();
			urlCycle = UrlCycle.buildFromInputStream(in);
			IOUtils.closeStream(in);
		}

		protected void map(LongWritable key, Text value,
                Context context)
				throws IOException, InterruptedException {
			String value_s = value.toString();
			
			
			int pos_tab = value_s.indexOf('\t');
			// Lines without a tab are skipped.
			if (pos_tab < 0) return;
			String url = value_s.substring(0, pos_tab);

			// The cycle is chosen from both the host and the full URL.
			String host = URLUtils.getDomainWithoutPort(url);

			int cycle = urlCycle.getUrlCycle(host, url, REDUCER_COUNT);
			context.write(new LongWritable(cycle), value);
		}
	}
	
	static class Reduce extends Reducer<LongWritable, Text, Text, NullWritable> {
		@Override
		protected void cleanup(Context context)
				throws IOException, InterruptedException {
			super.cleanup(context);
		}
		@Override
		protected void reduce(LongWritable key, Iterable<Text> values,
                Context context)
				throws IOException, InterruptedException {
			for (Text t : values) {
				// Only the line is printed, because the value is a NullWritable.
				context.write(t, NullWritable.get());
			}			
		}
		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			super.setup(context);
		}
		
	}
	/**
	 * The mapper uses this as the cycle count and run uses it as the reduce task count. Map tasks
	 * run in their own JVMs and read the value from this initializer, so the two uses stay equal
	 * only as long as it is not changed at run time.
	 */
	static int REDUCER_COUNT = 1024;
	public int run(String[] args) throws Exception {
        Job job = new Job(getConf(), "CycleSplitterForUpd");
        job.setJarByClass(getClass());
        String input_path = getConf().get(UPD_INPUT, "");
        String out_path = getConf().get(UPD_OUTPUT, ""); 
        
        // Unlike the info splitter, the input path is added even when the property is empty.
        TextInputFormat.addInputPath(job, new Path(input_path));
        TextOutputFormat.setOutputPath(job, new Path(out_path));

        job.setMapperClass(Map.class);
		job.setMapOutputKeyClass(LongWritable.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(Reduce.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(NullWritable.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		// CyclePartitioner routes each cycle key to a reduce task.
		job.setPartitionerClass(CyclePartitioner.class);
		job.setNumReduceTasks(REDUCER_COUNT);
		return job.waitForCompletion(true) ? 0 : 1;
	}	
    public static void main(String[] args) throws Exception {
        CycleSplitterForUPD csfu = new CycleSplitterForUPD();
        System.exit(ToolRunner.run(csfu, args));
    }
}
