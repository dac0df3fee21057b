/*
 * Joins page records from three tab-separated inputs by domain and emits, for each domain found in
 * a host input, a space-joined random sample of up to 100 content titles. The first two input
 * paths go through HostMapper, which tags a URL's domain with "1", and the third through
 * TitleMapper, which tags it with "2" plus the line's third field. HashPartitioner sends every
 * record of one domain to the same reducer, where ParseReducer keeps a reservoir of titles and
 * writes only if a "1" record arrived.
 */
package com.evrovan.antispam.antihack.prefixwordvector;

import com.evrovan.antispam.util.WebUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class ContentTitleSample extends Configured implements Tool {

    private static class HostMapper extends Mapper<Object, Text, Text, Text> {
        @Override
        protected void setup(Mapper.Context context) throws IOException, InterruptedException {
        }
		
        @Override
        protected void map(Object key, Text value, Mapper.Context context) throws IOException, InterruptedException {
            // Only getLength() bytes are decoded because the Text backing array can be longer than
            // the current record; the bytes are read as GB18030.
            String line = new String(value.getBytes(), 0, value.getLength(), "gb18030");
            String[] items = line.split("\t");

            String url = items[0].trim();
            String domain = WebUtils.getDomain(url);

            // The "1" and tab prefix is what ParseReducer checks to mark the domain; the URL after
            // it is not read there.
            context.write(new Text(domain), new Text("1\t" + url));
        }

        @Override
        protected void cleanup(Mapper.Context context) throws IOException, InterruptedException {
            super.cleanup(context);
        }
    }

    private static class TitleMapper extends Mapper<Object, Text, Text, Text> {
        @Override
        protected void setup(Mapper.Context context) throws IOException, InterruptedException {
        }
		
        @Override
        protected void map(Object key, Text value, Mapper.Context context) throws IOException, InterruptedException {
            String line = new String(value.getBytes(), 0, value.getLength(), "gb18030");
            String[] items = line.split("\t");
            // Lines with fewer than three tab fields are dropped, so they add no title for their
            // domain.
            if(items.length >= 3) {
                String url = items[0].trim();
                String content = items[1].trim();
                String content_title = items[2].trim();

                String domain = WebUtils.getDomain(url);
                // ParseReducer recovers the title by cutting the first two characters; a title
                // that is empty after trim is sent as "2" plus a tab and then skipped by the
                // reducer's length check.
                context.write(new Text(domain), new Text("2\t" + content_title));
            }
        }

        @Override
        protected void cleanup(Mapper.Context context) throws IOException, InterruptedException {
            super.cleanup(context);
        }
    }

    public static class HashPartitioner<K, V> extends Partitioner<K, V> {

        @Override
            public int getPartition(K key, V value, int numReduceTasks) {
			// The mask clears the sign bit so a negative hashCode still gives a partition in 0 to
			// numReduceTasks-1: hash -7 becomes 2147483641, which with 10 reducers lands in
			// partition 1.
			return (key.hashCode() & Integer.MAX_VALUE) % numReduceTasks;
		}
	}

    private static class ParseReducer extends Reducer<Text, Text, Text, Text> {
        @Override
        protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
            String[] sample = new String[100];
            int counter = 0;
            boolean flag = false;
            for(Text value : values) {
                String data = value.toString();
                int loc = data.indexOf('\t');
                // A value is used only when the tab sits at index 1 and at least one character
                // follows it, as in 1, a tab, then x; anything else is skipped.
                if(loc != 1 || data.length() <= 2) 
                    continue;
                // One host record anywhere in the group is enough to make the domain eligible,
                // whatever the order of host and title values.
                if(data.charAt(0) == '1') {
                    flag = true;
                }
				
                if(data.charAt(0) == '2') {
                    String clean_target = data.substring(2);
					
                    // reservoir sampling of up to 100 titles
                    if(counter < 100) {
                        sample[counter++] = clean_target;
                    }
                    else {
                                    // Sampling stops once 20000 titles have been counted, so any
                                    // later titles for a large domain are never sampled.
                                    if(counter >= 20000) continue;
                        counter++;
                        // On the 101st title counter becomes 101 and j is drawn from 0 to 100, so
                        // the title replaces slot j with probability 100/101.
                        int j = new Random().nextInt(counter);
                        if (j < 100) {  
                            sample[j] = clean_target;
                        }
                    }
                }
            }
            StringBuilder sb = new StringBuilder();
            // All 100 slots are appended, each followed by one space, whether or not the domain
            // had 100 titles.
            for(int i = 0; i < 100; i++) {
                sb.append(sample[i] + " ");
            }
            // Domains seen only in the title input produce no output, however many titles they
            // had.
            if(flag) {
                context.write(new Text(key), new Text(sb.toString()));

            }
        }
    }

    public static void main(String[] args) throws Exception {
        int ret = ToolRunner.run(new ContentTitleSample(), args);
        System.exit(ret);
    }

    @Override
    public int run(String[] args) throws Exception {
        // The first four arguments are paths and the reducer count is read from the last, so any
        // arguments in between are ignored.
        if (args.length < 5) {
            System.out.println("./ContentTitleSample -files caiji.txt <input> <output> <reducetasks> ");
            System.out.println(Arrays.toString(args));
            System.exit(1); 
        }
        
        Path input_host = new Path(args[0]);
        Path input_hbase = new Path(args[1]);
        Path input_page_title = new Path(args[2]);
        String to = args[3];
        int numReduceTasks = Integer.parseInt(args[args.length - 1]);

        Configuration conf = getConf();
        Job job = new Job(conf);
        job.setJobName("ContentTitleSample");
        job.setJarByClass(ContentTitleSample.class);
        MultipleInputs.addInputPath(job, input_host, TextInputFormat.class, HostMapper.class);
        MultipleInputs.addInputPath(job, input_hbase, TextInputFormat.class, HostMapper.class);
        MultipleInputs.addInputPath(job, input_page_title, TextInputFormat.class, TitleMapper.class);

				
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);

        job.setReducerClass(ParseReducer.class);
		job.setPartitionerClass(HashPartitioner.class);
			
				
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

				
        job.setNumReduceTasks(numReduceTasks);
		job.getConfiguration().set("mapred.output.compress", "true");
		job.getConfiguration().set("mapred.output.compression.type", "BLOCK");
		job.getConfiguration().set("mapred.output.compression.codec", "com.hadoop.compression.lzo.LzopCodec");
				
        FileOutputFormat.setOutputPath(job, new Path(to));
        boolean success = job.waitForCompletion(true);
        // Exit code 2 marks a failed job, distinct from 1 for bad arguments.
        return success ? 0 : 2;
    }
}
