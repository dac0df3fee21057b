/*
 * Runs a MapReduce job that splits tab-separated info lines into 64 cycle groups by their host.
 * Each mapper first loads a UrlCycle from the file named in the configuration, then assigns every
 * valid line either to one cycle or, for big-site hosts, to all of the cycles. Mappers key each
 * line by its cycle number. Reducers write the lines back out unchanged, one output file per
 * reduce task. Lines with too few fields or an out-of-range index are dropped.
 */
package com.evrovan.web.selector.urllib.selector;

import com.evrovan.web.selector.urllib.UrlCycle;
import com.evrovan.web.selector.urllib.UrlInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.hadoop.conf.Configuration;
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

public class CycleSplitterForINFO extends Configured implements Tool {

	static final String INFO_INPUT = "com.evrovan.web.selector.result.info.input";
	static final String INFO_OUTPUT = "com.evrovan.web.selector.result.info.output";
	static final String CYCLE_BIGSITE = "com.evrovan.web.selector.cycle.bigsite";
	/**
	 * This value is both the number of cycles the mapper computes and the number of reduce tasks,
	 * so each cycle key has a reducer index to match.
	 */
	static final int CYCLE_NUM = 64;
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
				// Registers Hadoop's handler so java.net.URL can open file system URLs such as
				// hdfs ones. The JVM allows this only once and throws Error on a second call.
				URL.setURLStreamHandlerFactory(new FsUrlStreamHandlerFactory());
			} catch (Error alreadySet) {
				// set by an earlier task in this JVM: it serves this one too
			}
			super.setup(context);
			String bigsite_file = context.getConfiguration().get(CYCLE_BIGSITE, "");
			// The big-site file must be readable through the factory registered above; it is
			// loaded in full before any map call.
			InputStream in =  new URL(bigsite_file).openStream();
			urlCycle = UrlCycle.buildFromInputStream(in);
			IOUtils.closeStream(in);
		}

		protected void map(LongWritable key, Text value,
				Context context)
				throws IOException, InterruptedException {
			String value_s = value.toString();
			
			
			int pos_tab = value_s.indexOf('\t');
			if (pos_tab < 0) return;
			String key_s = value_s.substring(0, pos_tab);
			// A non-numeric first field throws NumberFormatException, which is not caught here.
			long infoidx = Long.parseLong(key_s);
			// Only indexes from 1 through 4294967295, the unsigned 32-bit range, pass.
			if (infoidx <= 0 || infoidx > 4294967295L) return;
			
			int pos_host_begin = pos_tab + 1;
			pos_tab = value_s.indexOf('\t', pos_host_begin);
			if (pos_tab < 0) return;
			
			String host = value_s.substring(pos_host_begin, pos_tab);
			int type = urlCycle.getHostCycleType(host);
			
			// A host beginning with a dot overrides the looked-up type and is sent to every cycle.
			if (host.startsWith(".")) type = 2;
			
			String host_url = "http://" + host + "/";
			
			// a type 1 host that is its own domain is treated as type 2
			if (type == 1) {
				UrlInfo ui = new UrlInfo(host_url);
				String domain = ui.getDomain();
				if (host.equals(domain)) type = 2;
			}
			
			// types 0 and 1 go to a single cycle
			if (type == 0 || type == 1) {
				int cycle = urlCycle.getUrlCycle(host, host_url, CYCLE_NUM);
				// The whole input line, not just the host, is the value, so reducers can re-emit
				// it as is.
				context.write(new LongWritable(cycle), value);
			} else if (type == 2) {
				// else if bigsite, go to all reducers
				for (int i = 0; i < CYCLE_NUM; ++i) {
					context.write(new LongWritable(i), value);
				}
			}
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
			// Writing the line as the key with a NullWritable value makes TextOutputFormat print
			// only the line.
			for (Text t : values) {
				context.write(t, NullWritable.get());
			}			
		}
		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			super.setup(context);
		}
		
	}
	public int run(String[] args) throws Exception {
        Job job = new Job(getConf(), "CycleSplitterForInfo");
        job.setJarByClass(getClass());
        String input_path = getConf().get(INFO_INPUT, "");
        String out_path = getConf().get(INFO_OUTPUT, ""); 
        // With an empty input property, no input path is added here.
        if (input_path.length() > 0) {
            TextInputFormat.addInputPath(job, new Path(input_path));
        }
        TextOutputFormat.setOutputPath(job, new Path(out_path));
        
        job.setMapperClass(Map.class);
		job.setMapOutputKeyClass(LongWritable.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(Reduce.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(NullWritable.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		// CyclePartitioner decides which reduce task receives each cycle key.
		job.setPartitionerClass(CyclePartitioner.class);
		job.setNumReduceTasks(CYCLE_NUM);
		return job.waitForCompletion(true) ? 0 : 1;
	}
    public static void main(String[] args) throws Exception {
        Configuration conf = new Configuration();
        CycleSplitterForINFO csfi = new CycleSplitterForINFO();
        // ToolRunner applies generic command-line options such as -D settings to the configuration
        // before it calls run.
        System.exit(ToolRunner.run(conf, csfi, args));
    }
}
