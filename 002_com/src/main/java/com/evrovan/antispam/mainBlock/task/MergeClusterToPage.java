/*
 * Joins each cluster's base record with the per-URL records of the same cluster and re-keys the
 * result by URL. TotalMap reads the first input, tags each line's cluster key with _0 and prefixes
 * its value with a "base" marker. XpathMap reads the second input and tags the key with _1.
 * UrlPartitioner hashes only the cluster field, so both tagged keys of a cluster reach the same
 * reducer, where Text sort order puts the _0 key before the _1 key. DumpReducer keeps the base
 * line in a field across reduce calls and attaches it to each following URL line that is not a
 * home page.
 */
package com.evrovan.antispam.mainBlock.task;

import com.evrovan.antispam.util.WebUtils;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class MergeClusterToPage extends Configured implements Tool{
	public static void main(String[] args) throws Exception {
		int status = ToolRunner.run(new MergeClusterToPage(), args);
		System.exit(status);
	}
	
	@Override
	public int run(String[] args) throws Exception {
		// Four arguments are needed; with fewer, the process exits with status 1 instead of
		// returning a code.
		if (args.length < 4) {
			System.err.println("./MainBlockPageCheck2_2 <result> <#task> <input_xpath> <input>...");
			System.exit(1);
		}

		int i = 0;
		String outputDir = args[i++];
		int reduceCount = Integer.parseInt(args[i++]);

		Configuration conf = getConf();

		Job job = new Job(conf, "MergeClusterToPage");
		job.setJarByClass(MergeClusterToPage.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		job.setPartitionerClass(UrlPartitioner.class);
		job.setReducerClass(DumpReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(reduceCount);

		// The third argument feeds TotalMap and the fourth feeds XpathMap, and arguments after the
		// fourth are not read; MultipleInputs assigns the mapper per path, which is why no mapper
		// class is set on the job.
		MultipleInputs.addInputPath(job, new Path(args[i++]), TextInputFormat.class, MergeClusterToPage.TotalMap.class);
		MultipleInputs.addInputPath(job, new Path(args[i++]), TextInputFormat.class, MergeClusterToPage.XpathMap.class);

		Path outputPath = new Path(outputDir);
		FileOutputFormat.setOutputPath(job, outputPath);
		boolean succeed = job.waitForCompletion(true);
		System.err.println("output: " + outputDir);
		return succeed ? 0 : 2;
	}

	public static class UrlPartitioner extends Partitioner<Text, Object> {
		@Override
		public int getPartition(Text key, Object val, int numPartitions) {
			String line = key.toString();
			String[] info = line.split("\t");
			String cluster = info[0];
			// Masking the sign bit keeps a negative hashCode from giving a negative partition, and
			// leaving out the _0/_1 tag makes both halves of a cluster share one reducer.
			return (cluster.hashCode() & Integer.MAX_VALUE) % numPartitions;
		}
	}

	// cluster_id url node_count cluster_score host total_nodes
    public static class XpathMap extends Mapper<LongWritable, Text, Text, Text> {
        private Text keyText = new Text();
        private Text valueText = new Text();

        public void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
            String line = value.toString().trim();
            String[] info = line.split("\t");

            // Lines with four or more tab fields are kept and keyed by their first field, the
            // cluster id.
            if (info.length > 3) {
            	String cluster = info[0];
				// For the same cluster the _1 tag sorts after TotalMap's _0, so the reducer has
				// already stored the base line when these records arrive.
				keyText.set(cluster + "\t" + "_1");
				valueText.set(line);
				context.write(keyText, valueText);
            }
        }
    }
    
    public static class TotalMap extends Mapper<LongWritable, Text, Text, Text> {
        private Text keyText = new Text();
        private Text valueText = new Text();
        
        @Override
        public void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
            String line = value.toString().trim();
            String[] info = line.split("\t");
            StringBuffer sb = new StringBuffer();
            if (info.length > 3) {
            	String cluster = info[0];
				keyText.set(cluster  + "\t" + "_0");
				sb.setLength(0);
				// The "base" marker is how DumpReducer tells these lines apart from XpathMap
				// lines; it is stripped again there.
				sb.append("base").append(line);
				valueText.set(sb.toString());
				context.write(keyText, valueText);
            }
        }
    }
    
    public static class DumpReducer extends Reducer<Text, Text, Text, Text> {
        // base line of the cluster, carried over from the "_0" key to the following "_1" key
        private String last_prefix = null;
        private Text keyText = new Text();
        private Text valueText = new Text();
        
        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);
        }
        
        @Override
        protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
            // Counts one per reduce call, that is per distinct cluster-and-tag key, so a cluster
            // present in both inputs is counted twice.
            Counter counter = context.getCounter("MergeClusterToPage", "parse cluster count");
            counter.increment(1);
            String keyCluster = key.toString().split("\t")[0];
            // Clearing the stored base when the key belongs to another cluster stops a cluster
            // with no _0 record from inheriting the previous cluster's base, so its _1 lines are
            // dropped instead.
            if (last_prefix != null && !last_prefix.split("\t")[0].equals(keyCluster)) {
                last_prefix = null;
            }
            String line = null;
            for (Text value : values) {
                line = value.toString();
                if (line.startsWith("base")) {
                    // Removes the four-letter marker; when a cluster has several base lines, the
                    // last one read is the one kept.
                    line = line.substring(4);
                    last_prefix = line;
                } else {
                    if (last_prefix != null) {
                        String[] urlArr = line.split("\t");
                        String cluster = urlArr[0];
                        String url = urlArr[1];
                        int i = 5;
                        // The sixth field is parsed as a float and written back in float form, so
                        // for example "3" comes out as "3.0".
                        float url_node_count = Float.parseFloat(urlArr[i]);
                        // Home pages are skipped. Other URLs are written keyed by URL, with the
                        // base line, the parsed count and the whole record joined by tabs in that
                        // order.
                        boolean is_home = WebUtils.isHomePage(url);
                        if(!is_home){
                        	keyText.set(url);
                        	valueText.set(last_prefix + "\t" + url_node_count + "\t" + line);
                        	context.write(keyText, valueText);

                        }
                    }
                }
            }
        }
        
        @Override
        protected void cleanup(Context context) throws IOException, InterruptedException {
            super.cleanup(context);
        }
    }
}
