package com.evrovan.antispam.resin;

import com.evrovan.web.selector.urllib.UrlInfo;
import com.evrovan.antispam.util.WebUtils;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableComparator;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class WapResinSourceParser extends Configured implements  Tool
{
	public static class UrlMapper extends
            Mapper<LongWritable, Text, Text, Text>
    {
        private Text keyText = new Text();
        private Text valueText = new Text();

        @Override
        protected void setup( Context context )
                throws IOException, InterruptedException
        {
        }
        
        @Override
        protected void map(LongWritable key, Text value, Context context)
                  throws IOException, InterruptedException 
        {
            context.getCounter("Record","RESIN_RECORD_LINES").increment(1);
            String line = new String(value.getBytes(), 0, value.getLength(), "gb18030");
            String[] columns = line.trim().split("\t");
            try 
            {
                if(line.startsWith("[INFO]") && columns[0].endsWith("[pv4st]"))
                {
                	String queryString = new String();
                    String urllist = new String();
                    for(String column : columns)
                    {
                        if(column.split(":")[0].equals("query"))
                        {
                            queryString = column.split(":")[1];
                        }
                        else if(column.split(":")[0].equals("urls"))
                        {
                            urllist = column.substring(5);
                        }
                    }
                    String query = queryString;
                    
                    if(query.isEmpty() || urllist.isEmpty())
                    {
                        context.getCounter("Exception","URLLIST_WITHOUT_QUERY").increment(1);
                    }
                    else
                    {
                        // url entries are separated by 0x03
                    	String[] urls = urllist.trim().split("\u0003");
                    	for(int i = 0; i < urls.length; i++){
                    		String[] fields = urls[i].split("_");
                    		keyText.clear();
                    		if(fields.length > 1 && fields[fields.length - 1].startsWith("http://")){
                    			keyText.set(WebUtils.getDomain(fields[fields.length - 1])+ "\t" + query);
                    		}
                    		if(!keyText.toString().trim().isEmpty()){
                    			if(!fields[fields.length - 1].isEmpty()){
                    				valueText.set("0\t"+fields[fields.length - 1]);
                    				context.write(keyText, valueText);
                    			}
                    			context.getCounter("Record", "MAP_WRITE_QUERY").increment(1);
                    		}
                    	}
                    			
                    	
                    }
                    	
                }
            }
            catch (Exception e)  
            {
                context.getCounter("Exception","RESIN_RECORD_LINES_BAD").increment(1);
                System.err.println(line);
                e.printStackTrace();
            }	
        }
	}

	public static class UrlReducer extends
		Reducer<Text, Text, Text, Text>
	{
		public static int top_num = 10;
        private static TreeMap<String,Long> topHintQuery = new TreeMap<String,Long>(new Comparator(){
        	public int compare(Object o1, Object o2){
        		if(o1 == null || o2 == null)
        			return 0;
        		return Long.parseLong(String.valueOf(o1).split("\t")[0]) > Long.parseLong(String.valueOf(o2).split("\t")[0]) ? 1 : -1;
        	}
        });
		private static TreeMap<String,Long> topOtherQuery = new TreeMap<String,Long>(new Comparator(){
        	public int compare(Object o1, Object o2){
        		if(o1 == null || o2 == null)
        			return 0;
        		return Long.parseLong(String.valueOf(o1).split("\t")[0]) > Long.parseLong(String.valueOf(o2).split("\t")[0]) ? 1 : -1;
        	}
        });
		private static Map<String, String> hintQueryUrl = new TreeMap<String, String>();
		private static Map<String, String> otherQueryUrl = new TreeMap<String, String>();
		@Override
		protected void setup( Context context )
			throws IOException, InterruptedException
		{
			top_num = context.getConfiguration().getInt("QueryThread",10);
		}
		
		@SuppressWarnings("rawtypes")
		@Override
        protected void reduce(Text key, Iterable<Text> values, Context context)
                throws IOException, InterruptedException
        {
        	String hintQueryOutput = "";
        	String otherQueryOutput = "";
        	String lastQuery = "";
			String query = "";
        	long queryHintCount = 0;
        	long queryOtherCount = 0;
			String url = "";
			topHintQuery.clear();
			topOtherQuery.clear();
			hintQueryUrl.clear();
			otherQueryUrl.clear();
			long hint = 0;
			long total = 0;
			long homePageUrl = 0;
			for(Text val : values)
            {
				total++;
				String[] types = val.toString().trim().split("\t");
				String[] keys = key.toString().trim().split("\t");
				if(types.length < 2 || keys.length < 2)
				{
					context.getCounter("Exception","WITHOUT_QUERY_URL").increment(1);
					continue;
				}
				query = keys[1].trim();
				url = types[1].trim();
				if(isHomePage(url)){
					homePageUrl++;
				}
				if(query.equals(lastQuery)){
					if(types[0].equals("1")){
						hint++;
						queryHintCount++;
						hintQueryUrl.put(query, url);
					}else{
						queryOtherCount++;
						otherQueryUrl.put(query, url);
					}
				}else{
					if(lastQuery.isEmpty()){
						lastQuery = query;
						if(types[0].equals("1")){
							hint++;
							queryHintCount++;
							hintQueryUrl.put(query, url);
						}else{
							queryOtherCount++;
							otherQueryUrl.put(query, url);
						}
					}else{
						// a new query starts: keep the previous one if it is among the top ones
						if(queryHintCount > 0){
							topHintQuery.put(queryHintCount+"\t"+lastQuery, queryHintCount);
							if(topHintQuery.size() > top_num){
								Map.Entry<String, Long> pairs = topHintQuery.pollFirstEntry();
								hintQueryUrl.remove(pairs.getKey().split("\t")[1]);
							}
							queryHintCount = 0;
						}
						if(queryOtherCount > 0){
							topOtherQuery.put(queryOtherCount+"\t"+lastQuery, queryOtherCount);
							if(topOtherQuery.size() > top_num){
								Map.Entry<String, Long> pairs = topOtherQuery.pollFirstEntry();
								otherQueryUrl.remove(pairs.getKey().split("\t")[1]);
							}
							queryOtherCount = 0;
						}
						lastQuery = query;
						if(types[0].equals("1")){
							hint++;
							queryHintCount = 1;
							hintQueryUrl.put(query, url);
						}else{
							queryOtherCount = 1;
							otherQueryUrl.put(query, url);
						}
					}
				}
            }
			if(queryHintCount > 0){
				topHintQuery.put(queryHintCount+"\t"+query, queryHintCount);
				if(topHintQuery.size() > top_num){
					Map.Entry<String, Long> pairs = topHintQuery.pollFirstEntry();
					hintQueryUrl.remove(pairs.getKey().split("\t")[1]);
				}
			}
			if(queryOtherCount > 0){
				topOtherQuery.put(queryOtherCount+"\t"+query, queryOtherCount);
				if(topOtherQuery.size() > top_num){
					Map.Entry<String, Long> pairs = topOtherQuery.pollFirstEntry();
					otherQueryUrl.remove(pairs.getKey().split("\t")[1]);
				}
			}
			//sort
			List<Map.Entry<String, Long>> hintList = new ArrayList<Map.Entry<String, Long>>(topHintQuery.entrySet());
			Collections.sort(hintList, new Comparator<Map.Entry<String, Long>>(){
				public int compare(Map.Entry<String,Long> o1, Map.Entry<String, Long> o2) {
					return (o2.getValue()).compareTo(o1.getValue());
				}
			});
			
			List<Map.Entry<String, Long>> otherList = new ArrayList<Map.Entry<String, Long>>(topOtherQuery.entrySet());
			Collections.sort(otherList, new Comparator<Map.Entry<String, Long>>(){
				public int compare(Map.Entry<String,Long> o1, Map.Entry<String, Long> o2) {
					return (o2.getValue()).compareTo(o1.getValue());
				}
			});
			
			//output
			for (Map.Entry<String, Long> mapping : hintList) {
				String queryKey = mapping.getKey().split("\t")[1];
				String queryDecodeString = queryKey.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
				queryDecodeString = URLDecoder.decode(queryDecodeString,"utf8");
				hintQueryOutput = hintQueryOutput + queryDecodeString+":"+mapping.getValue()+":"+hintQueryUrl.get(queryKey)+"\t"; 
			}
			for (Map.Entry<String, Long> mapping : otherList) {
				String queryKey = mapping.getKey().split("\t")[1];
				String queryDecodeString = queryKey.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
				queryDecodeString = URLDecoder.decode(queryDecodeString,"utf8");
				otherQueryOutput = otherQueryOutput + queryDecodeString+":"+mapping.getValue()+":"+otherQueryUrl.get(queryKey)+"\t"; 
			}
			context.write(new Text(key.toString().split("\t")[0]),new Text(String.valueOf(hint)+"\t"+
																			String.valueOf(total)+"\t"+
																			String.valueOf(homePageUrl)+"\t"+
																			"HINTQUERY:\t"+hintQueryOutput+
																			"OTHERQUERY:\t"+otherQueryOutput));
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
	
	  public static class DomainPartitioner extends Partitioner<Text, Object> {
			@Override
			public int getPartition(Text key, Object val, int numPartitions) {
				return ((key.toString().split("\t")[0].trim().hashCode()) & Integer.MAX_VALUE) % numPartitions;
			}
	  }
	  
	  public static class GroupingComparator extends WritableComparator {
			protected GroupingComparator() {
				super(Text.class, true);
			}

			public int compare(WritableComparable keyA, WritableComparable keyB) {
				String keyAString = ((Text) keyA).toString().split("\t")[0];
				String keyBString = ((Text) keyB).toString().split("\t")[0];
				return keyAString.compareTo(keyBString);
			}
	  }
	  
	public static void main( String[] args ) throws Exception
    {
        int status = ToolRunner.run(new WapResinSourceParser(), args);
        System.exit(status);
    }

    @Override
    public int run( String[] args ) throws Exception
    {
        if(args.length < 3)
        {
            
            System.err.println("./geturls <resin_log> <output> <#task> ");
            System.exit(1);
        }
        int numTasks = Integer.parseInt(args[args.length - 1]);
        Job job = Job.getInstance(getConf(), "Paser_Resin");
        job.setJarByClass(WapResinSourceParser.class);
        job.setMapperClass(UrlMapper.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        job.setReducerClass(UrlReducer.class); 
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        job.setPartitionerClass(DomainPartitioner.class);
        job.setGroupingComparatorClass(GroupingComparator.class);
        job.setNumReduceTasks(numTasks);         
        
        ArrayList<Path> inputs = new ArrayList<Path>();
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
        System.out.println("OutputPath : " + output_path);
        return succeed ? 0 : 2;
    }
}
