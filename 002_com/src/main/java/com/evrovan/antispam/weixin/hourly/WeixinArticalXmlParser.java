/*
 * Joins article records parsed from XML with per-URL read counts in one MapReduce job, and writes
 * every joined URL to a "Total" output and those whose open id is listed in openids.txt to a
 * "Need" output. ParserMapper turns each XML record into one line per article, keyed by content
 * URL, with the value inner URL, open id and title. ReadMapper keys each three-field text line by
 * its URL with a single-field count. ParserReadReducer tells the two kinds of value apart by their
 * tab-field count. run wires each comma-separated input path to its mapper through MultipleInputs.
 */
package com.evrovan.antispam.weixin.hourly;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class WeixinArticalXmlParser extends Configured implements Tool {

    /**
     * Set by ToolRunner through setConf before run is called, and read back by run through
     * getConf.
     */
    private Configuration conf = null;
    
    protected void setup(Reducer.Context c){
    }
    
    public void setConf(Configuration conf){
      this.conf = conf;
    }

    @Override
    public Configuration getConf(){
        return conf;
    }
	


    public static class ParserMapper extends
            Mapper<LongWritable, Text, Text, Text> {

		/**
		 * Per mapper instance count of emitted articles, used only to sample one debug line every
		 * 10000.
		 */
		private long process_num = 0;

        
        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);
            System.out.println("reduce task id: " + context.getTaskAttemptID().getTaskID().getId());
        }
        
		private String GetSogouInnerUrlFromWeixinUrl(String weixin_url, String open_id)
		{
			// A prefix match, so an https URL or any other host gives "".
			if(! weixin_url.startsWith("http://mp.weixin.qq.com/")){
				return "";
			}
			List<NameValuePair> params = null;
			try {
				params = URLEncodedUtils.parse(new URI(weixin_url), "UTF-8");
			} catch (URISyntaxException e) {
				e.printStackTrace();
				// params is still null after a failed parse, so this returns "" instead of
				// iterating over null below.
				if(params == null)
					return "";
			}
			String mid = "";
			String idx = "";
			// "appmsgid" is accepted as "mid" and "itemidx" as "idx"; when a key repeats, the last
			// value read wins.
			for (NameValuePair param : params) {
				if(param.getName().equals("mid") || param.getName().equals("appmsgid")){
					mid = param.getValue();
				}else if(param.getName().equals("idx") || param.getName().equals("itemidx")){
					idx = param.getValue();
				}
			}
			// Both parts are required; a missing or empty value is logged and yields "".
			if(mid == null || mid.isEmpty()){
				System.out.println("mid is null" + weixin_url);
				return "";
			}
			if(idx == null || idx.isEmpty()){
				System.out.println("idx is null" + weixin_url);
				return "";
			}
			String inner_url = String.format("http://mp.weixin.qq.com/count/%s/%s/%s", open_id, mid, idx);
			return inner_url;
		}


        public void map(LongWritable key, Text value, Context context)
				throws IOException, InterruptedException {

            String one_record = value.toString();
            Text key_str = new Text(one_record);
            String url = "";


			try {
                // Strips control characters that XML 1.0 forbids (0x00-0x08, 0x0B, 0x0C,
                // 0x0E-0x1F) while keeping tab, LF and CR, so that such bytes do not make the
                // parse fail.
                String s1 = key_str.toString().replaceAll("[\\x00-\\x08\\x0b-\\x0c\\x0e-\\x1f]", "");

                // external entities and DTDs are not resolved
                SAXReader xml_reader = new SAXReader();
                xml_reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xml_reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                xml_reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                Document doc = xml_reader.read(new StringReader(s1));
                Element root = doc.getRootElement();
                // Null when there is no openid child; String.format then writes the text "null"
                // into the inner URL.
                String open_id = root.elementText("openid");
                
                context.getCounter("Parser", "xml_num").increment(1);
                String content_url = "";
                String title = "";

                // If baseAppMsgInfo is absent, element() returns null and the resulting exception
                // is counted as ParseError below, so nothing is emitted for the record.
                for ( Iterator i = root.element("baseAppMsgInfo").elementIterator( "list" ); i.hasNext(); ) {
                    context.getCounter("Parser", "parser_num").increment(1);
                    Element article = (Element) i.next();
                    content_url = article.elementText("content_url");
                    // Kept outside the loop so the catch block can log the last article URL that
                    // was reached.
                    url = content_url;
                    title = article.elementText("title");

                    String inner_url = GetSogouInnerUrlFromWeixinUrl(content_url, open_id);
                    if(inner_url == null || inner_url.isEmpty()){
                        context.getCounter("Parser", "NoInnerUrl").increment(1);
                        // Skips only this article, so later articles in the same list are still
                        // emitted.
                        continue;
                    }

                    process_num++;
                    if(process_num % 10000 == 0){
                        System.out.println("process num: " + process_num);
                        System.out.println("this turn data: " + inner_url +
                                "\t" + open_id + "\t" + title + "\t" + one_record.replace("\n", ""));
                    }
                    context.getCounter("Parser", "Total").increment(1);

                    // Keyed by content URL so ParserReadReducer receives it together with
                    // ReadMapper's count for the same URL. The value has three tab fields, which
                    // the reducer uses to tell it from a count.
                    context.write(new Text(content_url), new Text(inner_url + "\t" + open_id + "\t" + title));
                }
			} catch (Exception e) {
				// An exception part way through the list keeps the articles already written for
				// this record.
				context.getCounter("Parser", "ParseError").increment(1);
                System.err.println("url\ufffd\ufffd" + url);
				e.printStackTrace();
			}
		}
    }


    public static class ReadMapper extends
            Mapper<LongWritable, Text, Text, Text> {

        
        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);
            System.out.println("reduce task id: " + context.getTaskAttemptID().getTaskID().getId());
        }

        @Override
        public void map(LongWritable key, Text value, Context context)
                throws IOException, InterruptedException {

            String one_record = value.toString();
            try{
                String[] split_strs = one_record.split("\t");
                // Lines without exactly three tab fields are skipped; only the first two are used.
                if(split_strs.length != 3){
                    context.getCounter("Parser", "NotFormatLine").increment(1);
                    return;
                }
                String url = split_strs[0];
                String forwarding_num = split_strs[1];
                context.getCounter("Parser", "ReadNumRecord").increment(1);
                // The value is a single field with no tab, which is how the reducer recognises it
                // as a read count.
                context.write(new Text(url), new Text(forwarding_num));
            }catch (Exception e) {
                context.getCounter("Parser", "parse_error").increment(1);
                e.printStackTrace();
            }
        }
    }

    public static class ParserReadReducer extends Reducer<Text, Text, Text, Text> {

        MultipleOutputs<Text,Text> mos = null;
        private Set<String> need_openid;

		/**
		 * Reads one open id per untrimmed line from a file in the task's working directory. On an
		 * IOException it returns whatever was read up to that point, possibly an empty set, so no
		 * key would go to "Need".
		 */
		private Set<String> loadNeedRecords(String openid_file){
            Set<String> need_openids = new HashSet<String>();
            File file = new File(openid_file);
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file));
                String one_openid = null;
                int line = 1;
                while ((one_openid = reader.readLine()) != null) {
                    need_openids.add(one_openid);
                    line++;
                }
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e1) {
                    }
                }
            }
            return need_openids;
        }

        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);
            need_openid = new HashSet<String>();
            need_openid = loadNeedRecords("openids.txt");

            System.out.println("reduce task id: " + context.getTaskAttemptID().getTaskID().getId());
            // Must be created before any reduce call and closed in cleanup.
            mos = new MultipleOutputs(context);

        }

        @Override
        public void reduce(Text key, Iterable<Text> values, Context context)
                throws IOException, InterruptedException {


            context.getCounter("reducer_model", "total_host").increment(1);

            String base_info = "";
            String read_num = "";
            String open_id = "";
            // A one-field value is a read count and anything else is the article line, whose
            // second field is the open id. If a kind repeats for a key, the last one wins. For
            // example, "u1\tab\tT" and "57" give base_info "u1\tab\tT" and read_num "57".
            for (Text val : values) {
                
                String value_string = val.toString();
                String[] value_splits = value_string.split("\t");
                if(value_splits.length == 1){
                    read_num = value_splits[0];
                }else{
                    base_info = val.toString();
                    open_id = value_splits[1];
                }
            }

            // open_id stays "" when no article line arrived, so it only matches if openids.txt
            // holds a blank line.
            if(read_num.isEmpty()){
                context.getCounter("reducer_model", "NoReadNum").increment(1);
                if(need_openid.contains(open_id)){
                    context.getCounter("reducer_model", "NeedOpenIdNoReadNum").increment(1);
                }
            }else{
                context.getCounter("reducer_model", "HasReadNum").increment(1);
                if(need_openid.contains(open_id)){
                    context.getCounter("reducer_model", "NeedOpenIdHasReadNum").increment(1);
                }
            }

            if(need_openid.contains(open_id)){
                mos.write("Need", key, new Text(base_info + "\t" + read_num));
                context.getCounter("Parser", "Need").increment(1);
            }

            context.getCounter("Parser", "Total").increment(1);
            // Every key is written here, even when only a count or only an article line arrived,
            // which leaves an empty leading or trailing field.
            mos.write("Total", key, new Text(base_info + "\t" + read_num));
        }

        @Override
        protected void cleanup(Context context) throws IOException, InterruptedException {

            // Closing flushes and finishes the named output files.
            mos.close();
        }
    }

    @Override
    public int run(String[] args) throws Exception {
        Configuration conf = getConf();

        // Set before the Job is built, because the Job takes its own copy of conf.
        conf.set("xmlinput.start", "<ToPushAppMsgInfo>");
        conf.set("xmlinput.end", "</ToPushAppMsgInfo>");

        conf.setBoolean("all.files",true);

        // The job name comes from mapred.job.name and is null when that key is unset.
        Job job = new Job(conf, conf.get("mapred.job.name", null));
        job.setJarByClass(WeixinArticalXmlParser.class);

        job.setReducerClass(ParserReadReducer.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);


        //set mapper
		String input_dir = conf.get("weixin.artical.input", null);
        System.out.println("path: " + input_dir);
		if (input_dir != null) {
			// Comma-separated paths, each read with XmlInputFormat and parsed by ParserMapper.
			for (String p : input_dir.split(",")) {
				System.out.println("p:" + p);
				MultipleInputs.addInputPath(job, new Path(p),
											XmlInputFormat.class, ParserMapper.class);

			}
		} else {
			System.out.println("Warning! weixin.artical.input is null.");
		}

		input_dir = conf.get("weixin.artical_read_num.input", null);
        System.out.println("path: " + input_dir);
		if (input_dir != null) {
			// Read-count paths use plain text lines handled by ReadMapper.
			for (String p : input_dir.split(",")) {
				System.out.println("p:" + p);
				MultipleInputs.addInputPath(job, new Path(p),
											TextInputFormat.class, ReadMapper.class);

			}
		} else {
			System.out.println("Warning! merged.adsl.input is null.");
		}


		//output
        MultipleOutputs.addNamedOutput(job, "Total", TextOutputFormat.class, Text.class, Text.class);
        MultipleOutputs.addNamedOutput(job, "Need", TextOutputFormat.class, Text.class, Text.class);
        // Adds a counter per named output for the records written to it.
        MultipleOutputs.setCountersEnabled(job,true);

		
        if (job.waitForCompletion(true) && job.isSuccessful()) {
            return 0;
        } else {
            return -1;
        }
    }
    
    public static void main(String[] args) throws Exception {
        int res = ToolRunner.run(new Configuration(), new WeixinArticalXmlParser(),
                                 args);
        System.exit(res);
    }
}
