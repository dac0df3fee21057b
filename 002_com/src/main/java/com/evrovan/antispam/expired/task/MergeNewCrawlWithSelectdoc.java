/*
 * Runs a Hadoop join that keeps only the newly crawled URLs whose document id also appears in a
 * select-doc list. NewCrawledExpiredPageMapper turns each crawled URL into its docid string as the
 * key, with an "ne:"-tagged value. SelectDocMapper emits each listed docid with an "sd:" tag.
 * OpDocIdPartitioner routes both by docid, so matching records meet in one reduce call, and
 * MergeReducer writes the URL when both tags arrived for a key. run wires these together from
 * command-line paths and returns 0, 1 or 2 as the exit status.
 */
package com.evrovan.antispam.expired.task;

import com.evrovan.web.selector.urllib.DocId256;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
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

public class MergeNewCrawlWithSelectdoc extends Configured implements Tool {

    /**
     * Partitions on the docid bytes: keys starting with http go through url2docId, and other keys
     * are parsed back from docid strings, so records for the same document from both mappers reach
     * the same reducer.
     */
    public static class OpDocIdPartitioner extends Partitioner<Text, Object> {
        @Override
        public int getPartition(Text key, Object val, int numPartitions) {
            try {
                String url = key.toString();
                byte[] docid;
                if (url.startsWith("http")) {
                    docid = DocId256.url2docId(url);
                } else {
                    docid = DocId256.docidToBytes(key.toString());
                }
                // Keys that parse land in partitions 1..n-1 and any key that fails to parse goes
                // to partition 0, so with a single reducer numPartitions - 1 is zero and this
                // cycle call gets a zero range.
                return DocId256.getDocIdCycleByNumber(docid, numPartitions - 1) + 1;
            } catch (Exception e) {
                return 0;
            }
        }
    }

    public static class NewCrawledExpiredPageMapper extends Mapper<Object, Text, Text, Text> {

        @Override
        protected void map(Object key, Text value, Context context) throws IOException, InterruptedException {
            String line = value.toString();
            // Only the first whitespace-separated field is used. Lines whose first field does not
            // start with http are counted as failures and dropped.
            String[] fields = line.split("\\s+");
            String url = fields[0];
            if (!url.startsWith("http")) {
                Counter ct = context.getCounter("My Counters", "failure url");
                ct.increment(1);
                return;
            }

            // The key is the docid in string form so it joins with the select-doc keys, and the
            // value keeps the original URL after the ne: tag so the reducer can emit it.
            String docid = DocId256.bytesToDocid(DocId256.url2docId(url));
            context.write(new Text(docid), new Text("ne:" + url));
            Counter ct = context.getCounter("My Counters", "newcrawled expired candidate doc number");
            ct.increment(1);
        }
    }

    public static class SelectDocMapper extends Mapper<Object, Text, Text, Text> {

        @Override
        protected void map(Object key, Text value, Context context) throws IOException, InterruptedException {
            String line = value.toString();
            String[] fields = line.split("\\s+");
            // Only lines with exactly two whitespace-separated fields count. The first field is
            // taken as a docid already in string form, and the second is not used.
            if(fields.length != 2)
            	return;
            String docid = fields[0];
            // An empty payload after the sd: tag is enough, because the reducer only needs to know
            // that the docid was selected.
            context.write(new Text(docid), new Text("sd:"));
            Counter ct = context.getCounter("My Counters", "select doc number");
            ct.increment(1);
        }
    }

    public static class MergeReducer extends Reducer<Text, Text, Text, Text> {


        @Override
        protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
            boolean isNewCrawled = false;
            boolean isSelected = false;
            String url = null;

            // Values arrive in no fixed order and a docid may repeat. The flags record presence
            // only, and if several ne: values arrive, the last URL seen is the one written.
            for (Text value : values) {
                String valueStr = value.toString();
                if (valueStr.startsWith("ne:")) {
                    isNewCrawled = true;
                    url = valueStr.substring(3);
                } else if (valueStr.startsWith("sd:")) {
                    isSelected = true;
                }
            }
            if (isNewCrawled && isSelected) {
                context.write(new Text(url), null);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        System.exit(ToolRunner.run(new MergeNewCrawlWithSelectdoc(), args));
    }

    public int run(String[] args) throws Exception {
        try {

            // Expects the new-URL paths, the select-doc path, the output path and the reducer
            // count, in that order. Any other count prints usage and returns 1.
            if (args.length != 4) {
                System.out.println("Usage: hadoop jar xxx.jar com.sohu.video.listpage.IntersectListPageWithSelectDoc");
                System.out.println("<newurl> <selectdoc> <output> <reducer task number>");
                return 1;
            }

            Configuration conf = getConf();

            String newUrlDir = args[0];
            String selectdocDir = args[1];
            String output = args[2];
            // The reducer count is also numPartitions for OpDocIdPartitioner, so partition 0
            // receives unparseable keys and the remaining partitions split the docids.
            int taskNum = Integer.parseInt(args[3]);

            Job job = new Job(conf);

            job.setReducerClass(MergeReducer.class);
            job.setPartitionerClass(OpDocIdPartitioner.class);
            job.setJarByClass(MergeNewCrawlWithSelectdoc.class);
            job.setJobName("merge_newurl_with_selectedoc");
            job.setMapOutputKeyClass(Text.class);
            job.setMapOutputValueClass(Text.class);
            job.setOutputKeyClass(Text.class);
            job.setOutputValueClass(Text.class);
            job.setNumReduceTasks(taskNum);
            // The new-URL argument can list several directories separated by |. Directories that
            // do not exist are skipped without notice, so the job can run with only the select-doc
            // input.
            String[] fields = newUrlDir.split("\\|");
            FileSystem fileSystem = FileSystem.get(conf);
            for (String path : fields) {
                Path tempPath = new Path(path);
                if (fileSystem.exists(tempPath)) {
                    MultipleInputs.addInputPath(job, tempPath, TextInputFormat.class, NewCrawledExpiredPageMapper.class);
                }
            }

            MultipleInputs.addInputPath(job, new Path(selectdocDir), TextInputFormat.class, SelectDocMapper.class);
            Path outputPath = new Path(output);

            FileOutputFormat.setOutputPath(job, outputPath);

            // Any failure, including an exception thrown during setup, yields 2.
            boolean flag = job.waitForCompletion(true);
            if (!flag || !job.isSuccessful()) {
                return 2;
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 2;
        }

    }


}
