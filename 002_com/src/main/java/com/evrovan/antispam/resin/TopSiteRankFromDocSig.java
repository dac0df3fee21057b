/*
 * Runs a Hadoop MapReduce job that finds the highest site rank seen for each domain in
 * pipe-separated input lines. run builds the job from the command line. ParserMapper emits each
 * line's domain with its rank text. ParserReducer gets all ranks of one domain and writes the
 * largest, if it is positive.
 */
package com.evrovan.antispam.resin;

import com.evrovan.web.selector.urllib.UrlInfo;
import com.evrovan.antispam.util.WebUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class TopSiteRankFromDocSig extends Configured implements Tool
{
    /**
     * ToolRunner moves generic Hadoop options into the configuration and passes the remaining
     * arguments to run; run's return value becomes the exit status.
     */
    public static void main( String[] args ) throws Exception
    {
        int status = ToolRunner.run(new TopSiteRankFromDocSig(), args);
        System.exit(status);
    }
    
    @Override
    public int run(String[] args) throws Exception {
        
        // Exactly three arguments are expected: comma-separated input paths, the output path and
        // the reduce task count; any other count exits with status 1.
        if(args.length != 3)
        {
            
            System.err.println("./ResinSourcePredictor <input1,input2...> <output> <#task> ");
            System.exit(1);
        }
        int numTasks = Integer.parseInt(args[args.length - 1]);
        Job job = Job.getInstance(getConf(), "TopSiteRankFromDocSig");
        job.setJarByClass(TopSiteRankFromDocSig.class);
        job.setMapperClass(ParserMapper.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        job.setReducerClass(ParserReducer.class); 
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        job.setNumReduceTasks(numTasks);         
        
        ArrayList<Path> inputs = new ArrayList<Path>();
        // Every argument before the last two is read as a comma-separated list, and blank entries
        // such as the middle of "a,,b" are skipped.
        for(int i = 0; i < args.length - 2; i++)
        {
            String[] inputPathes = args[i].split(",");
            for(String path : inputPathes)
            {
                if(!path.trim().isEmpty())
                {
                    inputs.add(new Path(path));
                }
            }
        }

        Path output_path = new Path(args[args.length - 2]);
        Path[] input_path = new Path[inputs.size()];
        inputs.toArray(input_path);
        
        FileInputFormat.setInputPaths(job, input_path);
        FileOutputFormat.setOutputPath(job, output_path);
        
        // run
        boolean succeed = job.waitForCompletion(true);
        System.err.println("OutputPath : " + output_path);
        return succeed ? 0 : 2;
    }
    
    public static class ParserMapper extends
            Mapper<LongWritable, Text, Text, Text>
    {
        @Override
        protected void map( LongWritable key, Text value, Context context )
                throws IOException, InterruptedException
        {
           
            String line = new String(value.getBytes(), 0, value.getLength(), Charset.forName("UTF-8"));
            // Each line needs at least seven '|' columns, with the URL second to last and the rank
            // seventh; these lookups are outside the try, so a shorter line throws out of map.
            String[] columns = line.trim().split("\\|");
            String url = columns[columns.length - 2].trim();
            
            String siteRank = columns[6].trim();
            // A failure in getDomain or the write is counted under MISMATCH_DOMAIN_URL and the URL
            // printed, dropping the line without failing the task.
            try {
                context.write(new Text(WebUtils.getDomain(url)), new Text(siteRank));
            } catch (Exception e) {
                context.getCounter("Exception","MISMATCH_DOMAIN_URL").increment(1);
                System.err.println(url);
            }
                
        }
        
        private static int getUrlDepth(String queryUrl){
            int depth = 1;
            int i = 0;
            if(queryUrl.startsWith("http://")){
                i = 8;
            }
            else if(queryUrl.startsWith("https://")){
                i = 9;
            }
            // count the slashes after the scheme, ignoring a trailing one
            i = queryUrl.indexOf("/", i);
            while((i > -1) && (i != queryUrl.length() - 1)){
                depth++;
                i = queryUrl.indexOf("/", i + 1);
            }
            return depth;
        }
        /**
         * A URL is a home page if WebUtils says so, or if it has depth 2 and the text after
         * ul.getHostTail() + 1 reads "index" up to its first dot, as in "index.html".
         */
        private static boolean isHomePage(String url){
            if(WebUtils.isTopHomePage(url)) {
                return true;
            } else if(getUrlDepth(url) == 2) {
                UrlInfo ul = new UrlInfo(url);
                String path = url.substring(ul.getHostTail() + 1);
                String[] pathes = path.trim().split("\\.");
                if(pathes.length > 0 && pathes[0].equals("index")){
                    return true;
                }
                else{
                    return false;
                }
            } else {
                return false;
            }
        }
    }
    
    public static class ParserReducer extends
            Reducer<Text, Text, Text, Text>
    {
        
        @Override
        protected void reduce(Text key, Iterable<Text> values, Context context)
                throws IOException, InterruptedException
        {
            // The comparison is strict, so among equal ranks the first one seen is kept; a value
            // that is not a number makes parseDouble throw.
            Double siteRank = 0.0;
            String domainRank = new String();
            for(Text val : values)
            {
                Double currentSiteRank = Double.parseDouble(val.toString().trim());
                if(currentSiteRank > siteRank)
                {
                    siteRank = currentSiteRank;
                    domainRank = val.toString();
                }
            }
            // Because the maximum starts at 0.0, a domain whose ranks are all zero or negative
            // writes nothing.
            if(siteRank > 0)
                context.write(key, new Text(domainRank));
        }
    }

}
