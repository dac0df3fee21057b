/*
 * Runs a map-only Hadoop job that turns crawled page records into one text line per page: the URL,
 * a tab, then a template extracted from the page's HTML. The mapper converts each record to a Page
 * and rejects HTML of a million characters or more. It runs HtmlParser.GetTemplate on a single
 * worker thread with a 450-second limit and drops templates that are null or longer than 2000
 * characters. It then rewrites every "[#name]({name:...})" slot to "[name]()" and writes the line
 * as a key with a null value through GBKOutputFormat. The mapper also holds a parser for a raw
 * record layout (URL line, attribute lines, a blank line, then the stored content of every item
 * back to back) and a decoder that turns the parsed snapshot item into text.
 */
package com.evrovan.antispam.sample;

import com.evrovan.antispam.mapreduce.fileformat.GBKOutputFormat;
import com.evrovan.antispam.mapreduce.fileformat.OffsumPageInputFormatV3;
import com.evrovan.antispam.mapreduce.fileformat.OffsumPageWritableV3;
import com.evrovan.antispam.page.Page;
import com.evrovan.base.PageParseUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class Pages2Template extends Configured implements Tool{
	public static class ContentItem {
		public String type = "";
		public int storeSize = 0;
		public int originalSize = 0;
		public byte[] content = new byte[0];
	}
	public List<String> attributes = new ArrayList<String>();
	public List<ContentItem> contentItems = new ArrayList<ContentItem>(4);
	
	public static void main( String[] args ) throws Exception
    {
		// ToolRunner removes generic Hadoop options such as -D before run sees the arguments, and
		// the JVM exits with whatever run returns.
		int status = ToolRunner.run(new Pages2Template(p2tReducer.class), args);
		System.exit(status);
    }
	private Class<? extends Reducer<?,?,?,?>> reducerClass = null;
	public Pages2Template(Class<? extends Reducer<?,?,?,?>> reducerClass)
	{
		this.reducerClass = reducerClass;
	}
    
    @Override
    public int run(String[] args) throws Exception {
    	// Exactly two positional arguments are accepted, input path and output directory; any
    	// other count prints the usage line and ends the JVM with status 1 instead of returning.
    	if (args.length != 2) 
    	{
    		System.err.println("./Pages2Template <input> <output>");
			System.exit(1);
		}
    	Path input = new Path(args[0]);
    	Path output = new Path(args[1]);
    	
    	Configuration conf = getConf();
    	
    	Job job = new Job(conf, "Pages2Template");
    	job.setJarByClass(Pages2Template.class);
    	
    	job.setMapperClass(p2tMapper.class);
    	job.setMapOutputKeyClass(Text.class);
    	job.setMapOutputValueClass(Text.class);
    	
    	job.setReducerClass(p2tReducer.class);
    	job.setOutputKeyClass(Text.class);
    	job.setOutputValueClass(Text.class);
    	// With zero reduce tasks the job is map-only, so mapper output goes straight to the output
    	// format and no reduce phase runs.
    	job.setNumReduceTasks(0);
    	
    	job.setInputFormatClass(OffsumPageInputFormatV3.class);
        job.setOutputFormatClass(GBKOutputFormat.class);
        
        FileInputFormat.setInputPaths(job, input);
        FileOutputFormat.setOutputPath(job, output);
        
        // Blocks until the job finishes, printing progress; success maps to 0 and failure to 2.
        boolean succeed = job.waitForCompletion(true);
        return (succeed ? 0 : 2);
    	
    }
    
    public static class p2tMapper extends Mapper<ImmutableBytesWritable, OffsumPageWritableV3, Text, Text>
    {
    	
    	static Text keyText = new Text();
    	static Text valueText = new Text();
    	
        /**
         * Static, so it is shared by every mapper instance in the JVM; map assigns a new parser on
         * each record before the worker thread reads it.
         */
        static HtmlParser hp = null;
        /**
         * Set by buildFromBytes while parsing and overwritten by map with each page's URL.
         */
        String url = new String("");
        public boolean isDeleted = false;
        public List<String> attributes = new ArrayList<String>();
        public List<ContentItem> contentItems = new ArrayList<ContentItem>(4);
        
        
        /**
         * Uses the first content item typed "snapshot", inflates it into a buffer of its declared
         * originalSize and decodes it as text, returning only the part after the headers. Returns
         * null when no such item exists, when originalSize exceeds 3,000,000, or when the zlib
         * data is malformed. contentItems must already be filled by buildFromBytes.
         */
        public String getSnapshot() {
            for(ContentItem ci : contentItems) {
                if(!ci.type.equals("snapshot"))
                    continue;
                if(ci.originalSize > 3000000) //Too large
                    return null;
                // The buffer holds exactly originalSize bytes, so inflate writes at most that many
                // and resultLength bounds the text decoded below.
                byte[] output = new byte[ci.originalSize];
                Inflater decompresser = new Inflater();
                decompresser.setInput(ci.content);
                int resultLength;
                try {
                    resultLength = decompresser.inflate(output);
                } catch (DataFormatException e) {
                    e.printStackTrace();
                    return null;
                }
                decompresser.end();
                // GBK is the default; the charset is looked up in the first 2000 bytes, decoded
                // with the platform charset and lowercased, and the first line whose charset=
                // token names a charset this JVM supports wins, e.g. a line ending in
                // charset="utf-8" selects utf-8.
                String charset = "gbk";
                String headers = new String(output, 0, (2000 <= output.length) ? 2000 : output.length).toLowerCase();
                String []lines = headers.split("\r\n|\n");
                Pattern charsetPattern = Pattern.compile("charset=(?:\"|'|)([a-zA-Z0-9][a-zA-Z0-9\\.:_-]*)");
                for(String line : lines) {
                    Matcher m = charsetPattern.matcher(line);
                    if(m.find())
                        if(Charset.isSupported(m.group(1))) {
                            charset = m.group(1);
                            break;
                        }
                }
                String snapshot = new String(output, 0, resultLength, Charset.forName(charset));
                // Text after the first CRLF CRLF is taken as the body; without such a separator
                // the whole decoded text is returned.
                int i = snapshot.indexOf("\r\n\r\n");
                if (i>= 0)
                    return snapshot.substring(i+4);
                return snapshot;
            }
            return null;
        }
        /**
         * Parses one raw record into url, attributes and contentItems and returns 0 on success, or
         * -1 when no URL line is found, -3 when no blank line ends the attributes, -4 when Type is
         * "deleted", -8 when fewer content bytes arrive than declared, and -100 for any exception,
         * including malformed size headers. All fields are reset first, so a failed parse leaves
         * nothing from the previous record.
         */
        public int buildFromBytes(byte[]bytes, boolean verbose) {
            attributes.clear();
            contentItems.clear();
            isDeleted = false;
            url = new String("");
            try {
                ByteArrayInputStream dais = new ByteArrayInputStream(bytes);
                DataInputStream dis = new DataInputStream(dais);
                while (dis.available() > 0 && (url = PageParseUtil.readLine(dis)) != null && !url.startsWith("http"));
                if(url == null || url.trim().length() == 0) {
                    return -1;
                }
                int ret = -1;
                
                String line="";
                // Attribute lines are collected up to an empty line; running out of data before
                // one leaves ret at -1.
                while (dis.available() > 0 && (line = PageParseUtil.readLine(dis))!=null){
                    if (line.equals("")) {
                        ret = 0;
                        break;
                    } else {
                        attributes.add(line);
                    }
                }
                
                if (ret != 0) {
                    System.err.println("Read attributes error." + url);
                    return -3;
                }

                String type;
                
                if ((type = PageParseUtil.getValueByKeyName(attributes, "Type", ":")) != null && type.equals("deleted")) {
                    isDeleted = true;
                    return -4;
                }
                
                int storeSizeFull = 0;
                
                // Content-Type lists items as "type,storeSize" separated by semicolons, e.g.
                // "snapshot,120;meta,30" creates two items storing 120 and 30 bytes, so
                // storeSizeFull becomes 150.
                if ((type = PageParseUtil.getValueByKeyName(attributes, "Content-Type", ":")) != null) {                   
                    String [] ctSize = type.split(";");
                    for (int i = 0; i < ctSize.length; i++) {
                        int pos_comma = ctSize[i].indexOf(',');
                        if (pos_comma < 0)
                            throw new IOException("NO COMMA IN Content-Type: " + ctSize[i]);
                        ContentItem ci = new ContentItem();
                        ci.type = ctSize[i].substring(0, pos_comma);
                        ci.storeSize =  Integer.parseInt(ctSize[i].substring(pos_comma+1).trim());
                        contentItems.add(ci);
                        storeSizeFull += ci.storeSize;
                    }
                } else {
                    throw new IOException("Read Content-Type error." + url);
                }
                
                // Original-Size must list the same types in the same order: entry i fills item i,
                // a type mismatch throws, and an extra entry fails on contentItems.get, both
                // ending in -100.
                if ((type = PageParseUtil.getValueByKeyName(attributes, "Original-Size", ":")) != null) {
                    String [] oSize = type.split(";");
                    for (int i = 0; i < oSize.length; i++) {
                        int pos_comma = oSize[i].indexOf(',');
                        if (pos_comma < 0)
                            throw new IOException("NO COMMA IN Original-Size: " + oSize[i]);
                        
                        ContentItem ci = contentItems.get(i);
                        if (!ci.type.equals(oSize[i].substring(0, pos_comma)))
                            throw new IOException("CONFLICING Content-Type and Original-Size");
                        ci.originalSize = Integer.parseInt(oSize[i].substring(pos_comma+1).trim());
                    }
                } else {
                    throw new IOException("Read Original-Size error." + url);
                }
                
                // The payloads of all items follow the blank line back to back, so the full length
                // is read once and then sliced.
                byte[] content_full = new byte[storeSizeFull];                
                int size = PageParseUtil.readBytes(dis, content_full, storeSizeFull);
                if (size != storeSizeFull) {
                    System.err.println("Content-Type and Content cann't match." + url);
                    return -8;
                }
                
                // Slices in Content-Type order: with sizes 120 and 30 the first item gets bytes 0
                // to 119 and the second bytes 120 to 149.
                int content_offset = 0;
                for (ContentItem ci : contentItems) {
                    ci.content = new byte[ci.storeSize];
                    System.arraycopy(content_full, content_offset, ci.content, 0, ci.storeSize);
                    content_offset += ci.storeSize;
                }
                
            } catch (Exception ex) {
                 if (verbose) System.err.println(ex.getMessage());
                    return -100;
            }
            return 0;
        }
    	/**
    	 * Prints the name of the file this split reads from; the cast requires the input format to
    	 * produce FileSplit instances.
    	 */
    	protected void setup(Context context) throws IOException ,InterruptedException {
    		super.setup(context);
    		InputSplit inputSplit =  context.getInputSplit();
			String dirName = ((FileSplit)inputSplit).getPath().getName();
			System.out.println(dirName);
    	}
    	
        protected void map(ImmutableBytesWritable key, OffsumPageWritableV3 value, Context context) 
        		throws IOException ,InterruptedException 
        {
        	String template = new String("");
        	String html = new String("");
        	String prefix = new String("");
        	try {
		    	if (value == null) {
		    		System.out.println("Bad record");
		    		return;
		    	}
		    	Page page = value.toPage();
		    	// When toPage yields null, prefix stays empty; the charAt call below then throws
		    	// and the outer catch drops the record without output.
		    	if (page!=null){
		    		url = page.getUrl();
		    		html = page.getHtml();
		    		// A final copy is needed because the anonymous Callable below can only read
		    		// final locals.
		    		final String h_temp = html;
		    		if (html.length() >= 1000000) //Too Large
		    		{
		    			System.err.println("Length of RawHtml is Too Large!\t" + url);
		    			return;
		    		}
		    		try {
		    			hp = new HtmlParser();
		    		} catch (Exception e){
		    			System.err.println("Parsing HTML Error!\t" + url);
		    			return;
		    		}
		    		// Template extraction runs on a separate thread so it can be abandoned after a timeout
		    		ExecutorService executor = Executors.newSingleThreadExecutor();
		    		try {
		    			FutureTask<String> future =
		    					new FutureTask<String>(new Callable<String>() {
		    						public String call() throws Exception {
		    							return hp.GetTemplate(h_temp);
		    						}});
		    			executor.execute(future);
		    			try {
		    				// Waits at most 450 seconds; a timeout or any exception thrown by
		    				// GetTemplate cancels the task with interruption, stops the executor
		    				// and skips the record.
		    				template = future.get(450, TimeUnit.SECONDS);
		    			} catch (Exception e) {
		    				future.cancel(true);
		    				executor.shutdownNow();
		    				return;
		    			} finally {
		    				// Also runs on the success path, so the worker thread is stopped after
		    				// every record.
		    				executor.shutdownNow();
		    			}
		    			if ( (template == null) || (template.length() > 2000)){
		    				System.err.println("Template too large!\t" + url);
		    				return;
		    			}
		    		} catch (Exception e){
		    			// Any other failure while setting up the extraction writes the bare URL
		    			// with no template.
		    			context.write(new Text(url), null);
		    			return;
		    		}
		    		// Replace each "[#name]({name:...})" slot with "[name]()"
		    		String newTem = new String("");
		    		try {
			    		// The \1 backreference requires the braces to begin with the same name as
			    		// the brackets: "[#title]({title:abc})" matches and becomes "[title]()",
			    		// while "[#title]({body:x})" is left as it is.
			    		String regEx = "\\[#(.+)\\]\\(\\{\\1:[^\\}]*\\}\\)";
			    		Pattern p = Pattern.compile(regEx);
			    		int count_temp = 0;
			    		Matcher m = p.matcher(template);
			    		int start_sentniel = 0;
			    		while(m.find()) {
			    			count_temp ++;
			    			// Every 100th match reports progress to the framework, so a long
			    			// rewrite still counts as activity for the task.
			    			if(count_temp%100==0)
			                {
			    				context.progress();
			                	System.out.println("Already find in 100 times\t" + url);
			                }
			    			// Copies the text between the previous match and this one before
			    			// appending the rewritten slot.
			    			newTem = newTem + template.substring(start_sentniel, m.start());
			    			start_sentniel = m.end();
			    			String match_str = m.group();
			    			int temp_sentniel = match_str.indexOf(']');
			    			// The name runs from after "[#" (two characters) up to the first ']',
			    			// e.g. "title" in "[#title]({title:abc})".
			    			String name = match_str.substring(2, temp_sentniel);
			    			newTem = newTem + "[" + name + "]()";
			    		}
			    		// Appends whatever follows the last match, or the whole template when
			    		// nothing matched.
			    		newTem = newTem + template.substring(start_sentniel);
		    		} catch (Exception e){
		    			System.err.println("Cannot normalize template\t" + url);
		    			return;
		    		}
		    		prefix = url + '\t' + newTem;
		    	}
		    	// A single trailing newline is removed so the written line does not end with an
		    	// extra line break.
		    	if(prefix.charAt(prefix.length()-1) == '\n') {
		    		prefix = prefix.substring(0, prefix.length()-1);
		    	}
		    	Text toWriteText = new Text(prefix);
				// The line is written as the key alone, with a null value.
				context.write(toWriteText, null);
        	}
        	catch (Exception e){	
        		return;
        	}
        }
    }
    
    
    
    /**
     * Writes every value under its key unchanged.
     */
    public static class p2tReducer extends Reducer<Text, Text, Text, Text>
    {
        protected void reduce(Text key, Iterable<Text> values, Context context)
        		throws IOException, InterruptedException 
        {
        	for (Text value : values) {
        		context.write(key, value);
        	}
        }
    }
}
