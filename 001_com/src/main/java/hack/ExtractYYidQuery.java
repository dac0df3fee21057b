/*
 * A Hadoop job that pulls search queries per machine id out of access-log lines. The mapper parses
 * each line into a BaseItem and classifies its url, refer and frame refer with NiPatternUtil. It
 * drops a record unless at least one of the three is a search-result or redirect page, and drops
 * it if any is an ad link. It then takes the query from the refer, falling back to the frame
 * refer, and emits (machine id, query). The reducer writes every pair back out grouped by id. run
 * returns 0 on success, 1 on too few arguments, 2 on job failure and 3 on an exception.
 */
package hack;

import com.evrovan.sogourank.combined.BaseItem;
import com.evrovan.antispam.mapreduce.fileformat.GBKOutputFormat;
import com.evrovan.sogourank.tool.ParseUrlQuery;
import com.sohu.sogourank.request.ni.NiPatternUtil;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class ExtractYYidQuery extends Configured implements Tool {


    public static class NewNiMapper extends
            Mapper<Object, Text, Text, Text> {
    	/**
    	 * Created in setup, so map depends on setup having run first in the task.
    	 */
    	NiPatternUtil niPatternUtil = null;
        @Override
        protected void cleanup(Context context) throws IOException, InterruptedException {
            super.cleanup(context);
        }
        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
        	niPatternUtil = new NiPatternUtil();
        }
        @Override
        protected void map(Object key, Text value, Context context)  throws IOException, InterruptedException {
            try {
                String line = value.toString();
                BaseItem baseItem = new BaseItem();
                baseItem.formatFromString(line);
                String url = baseItem.getUrl();
                String refer = baseItem.getReferUrl();
                String realRefer = baseItem.getReferFrameUrl();
                String yyid = baseItem.getMachineId();
                //判断是否radirect url
                String sourceRefer = niPatternUtil.getSearchResultPatternWithSogou(refer);
                String redirectRefer = niPatternUtil.getRedirectPattern(refer);

                String sourceRealRefer = niPatternUtil.getSearchResultPatternWithSogou(realRefer);
                String redirectRealRefer = niPatternUtil.getRedirectPattern(realRefer);

                boolean isReferAd = false;
                // isAdvertise is consulted only when a search-result source was found. A "sogou"
                // source never counts as an ad.
                if (sourceRefer != null && refer != null) {
                    isReferAd = niPatternUtil.isAdvertise(sourceRefer, refer);
                }
                boolean isRealReferAd = false;
                if (sourceRealRefer != null && realRefer != null) {
                    isRealReferAd = niPatternUtil.isAdvertise(sourceRealRefer, realRefer);
                }
                String sourceUrl = niPatternUtil.getSearchResultPatternWithSogou(url);
                String redirectUrl = niPatternUtil.getRedirectPattern(url);

                boolean isUrlAd = false;
                if (sourceUrl != null && url != null) {
                    isUrlAd = niPatternUtil.isAdvertise(sourceUrl, url);
                }
                // Keeps the record only if at least one of the six classifications matched.
                if (sourceRealRefer == null && redirectRealRefer == null &&
                        redirectRefer == null && sourceRefer == null && sourceUrl == null && redirectUrl == null) {
                    return;
                }
                // A single ad match among the three URLs drops the whole record.
                if (isReferAd || isRealReferAd || isUrlAd) {
                    return;
                }
                String query = "";
                
                // A failure here is logged and leaves query at its last value. If the refer
                // throws, query stays "". If the frame refer throws, query keeps what the refer
                // gave, such as "-", which the length check then drops.
                try{
                	query = ParseUrlQuery.getQuery(refer);
                	if(query==null||query.equals("")||query.equals("-")){
                		query = ParseUrlQuery.getQuery(realRefer);
                	}
                } catch(Exception e){
                	e.printStackTrace();
                }
                // Queries shorter than two characters, such as "-", are not emitted.
                if(query==null||query.length()<2){
                	return;
                }
                context.write(new Text(yyid), new Text(query));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static class NewNiReducer extends
            Reducer<Text, Text, Text, Text> {
    	int id = 0;
        @Override
        public void setup(Context context) throws IOException, InterruptedException {
            // The reduce task's index, used here only for the log line.
            id = context.getTaskAttemptID().getTaskID().getId();
            System.out.println("current TaskId:" + id);
        }

        @Override
        public void reduce(Text key, Iterable<Text> values, Context context)
                throws IOException, InterruptedException {
            try {
            	// Identity reduce. All queries of one machine id arrive together, in no guaranteed
            	// order.
            	for(Text value : values){
            		context.write(key, value);
            	}
                return ;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected void cleanup(Context context) throws IOException, InterruptedException {
        }
    }

    public static void main(String[] args) throws Exception {
        System.exit(ToolRunner.run(new ExtractYYidQuery(), args));
    }

    @Override
    public int run(String[] args) throws Exception {
        try {
            // Expects input, output, reducer count and job name, in that order.
            if (args.length < 4) {
                System.out.println("<input>" + " <output>" + " <taskNum>" + " <jobName>" + "...");
                return 1;
            }
            String inputDir = args[0];
            String outputDir = args[1];
            // A non-numeric count throws, and the outer catch returns 3.
            int reduceCount = Integer.parseInt(args[2]);
            String jobName = args[3];
            Configuration conf = getConf();
            Job job = new Job(conf, jobName);
            job.setMapperClass(NewNiMapper.class);
            job.setReducerClass(NewNiReducer.class);
            job.setJarByClass(ExtractYYidQuery.class);
            job.setOutputFormatClass(GBKOutputFormat.class);
            job.setMapOutputKeyClass(Text.class);
            job.setMapOutputValueClass(Text.class);
            job.setOutputKeyClass(Text.class);
            job.setOutputValueClass(Text.class);
            job.setNumReduceTasks(reduceCount);
            // "a|b|c" gives three input paths. Paths that do not exist are skipped, and only the
            // existing ones are logged and added.
            String[] items = inputDir.split("\\|");
            FileSystem fileSystem = FileSystem.get(conf);
            for (String item : items) {
                Path path = new Path(item);
                if (fileSystem.exists(path)) {
                    System.err.println("input:" + path);
                    FileInputFormat.addInputPath(job, path);
                }
            }
            Path outputPath = new Path(outputDir);
            FileOutputFormat.setOutputPath(job, outputPath);
            boolean flag = job.waitForCompletion(true);
            if (flag && job.isSuccessful()) {
                return 0;
            } else {
                return 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 3;
        }
    }

}
