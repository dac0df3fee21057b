/*
 * Runs a Hadoop MapReduce job that compares the fuzzy signature of each original URL's page, read
 * from offsum records, with the signatures of the variant URLs listed against it in a local file.
 * ScanMapper's setup loads that file into a URL-to-tags map. Its map inflates each xmlpage item,
 * reads the first title and fuzzy-sig, and emits one record per tag, keyed by the original URL.
 * ScanReducer joins an original's own record with its variants' records and writes, for each
 * parameter, whether the signatures match. run wires these into one job with the offsum input
 * format and GBK output format, and main launches it through ToolRunner.
 */
package com.evrovan.web.selector.wapcoverage;

import com.evrovan.antispam.mapreduce.fileformat.GBKOutputFormat;
import com.evrovan.web.selector.offsum.OffsumPageInputFormatV2;
import com.evrovan.web.selector.offsum.OffsumPageWritableV2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.Inflater;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

//与InvalidParmsMinerFromOffsumV2的区别是不去解析offsum中的网页内容
public class InvalidParmsMinerFromOffsumForDebug extends Configured implements Tool {
	private static class ScanMapper extends Mapper<ImmutableBytesWritable, OffsumPageWritableV2, Text, Text> {
		/**
		 * Maps each URL to its tags. The empty string marks the URL as an original (first column
		 * of a line), and "parm\toriginal_url" marks it as a variant of that original under that
		 * parm. A URL can carry both kinds, so one page may feed several reduce groups.
		 */
		HashMap<String, HashSet<String> > parms_urls = new HashMap<String, HashSet<String> >();
		protected void setup(Context context) throws IOException, InterruptedException {
			System.out.println(((FileSplit)context.getInputSplit()).getPath());
			// Opened by relative name from the task's working directory; e.g. the line
			// "U\tp1\tV1\tp2\tV2" gives U→{""}, V1→{"p1\tU"} and V2→{"p2\tU"}.
			BufferedReader reader = new BufferedReader(new FileReader(new File("invalid_parm_urls2.txt")));
			String line;
			while( (line = reader.readLine()) != null) {
				String[] segs = line.split("\t");
				String original_url = segs[0];
				if(parms_urls.containsKey(original_url)) {
					HashSet<String> tmp = parms_urls.get(original_url);
					tmp.add("");
					parms_urls.put(original_url, tmp);
				}
				else {
					HashSet<String> tmp = new HashSet<String>();
					tmp.add("");
					parms_urls.put(original_url, tmp);
				}
				for(int i = 1; i < segs.length; ++i) {
					String parm = segs[i];
					// The pre-increment makes each pass consume two fields, so the fields after
					// index 0 must come in parm/url pairs.
					String url = segs[++i];
					
					if(parms_urls.containsKey(url)) {
						HashSet<String> tmp = parms_urls.get(url);
						tmp.add(parm + "\t" + original_url);
						parms_urls.put(url, tmp);
					}
					else {
						HashSet<String> tmp = new HashSet<String>();
						tmp.add(parm + "\t" + original_url);
						parms_urls.put(url, tmp);
					}
				}
			}
			reader.close();
			System.out.println("parms_urls size:  " + parms_urls.size());
		}
		
		protected void map(ImmutableBytesWritable key, OffsumPageWritableV2 value, Context context) throws IOException, InterruptedException {
			if(key == null) {
				context.getCounter("SCANNER", "NullKey").increment(1);
				return;
			}
			if(value == null) {
				context.getCounter("SCANNER", "NullValue").increment(1);
				return;
			}
			String url = value.url;
			// Only records whose URL appears in the file produce output; the rest are just
			// counted.
			if(!parms_urls.containsKey(url)) {
				context.getCounter("SCANNER", "not_in_map_url").increment(1);
				return;
			}
			HashSet<String> parms_info = parms_urls.get(url);
			// Each xmlpage item is handled on its own, so a record with two such items emits its
			// tag records twice.
			for(OffsumPageWritableV2.ContentItem ci : value.contentItems) {
				if(!ci.type.equals("xmlpage")) {
					continue;
				}
				int originalSize = ci.originalSize;
				if(ci.content.length <= 0) {
					continue;
				}
				if(originalSize > 4 * 1024 * 1024) {
					// page too large: stop processing this record
					return;
				}
				// rc only becomes 2 when the inflated length check fails, so XML or XPath failures
				// are counted as ErrorContent:0.
				int rc = 0;
				try {
					String title = "";
					String fuzzy_sig = "";
					Inflater decompresser = new Inflater();
					decompresser.setInput(ci.content);
					// The buffer holds exactly originalSize bytes, so inflate can return at most
					// that many; a shorter result means the stream ended early and is treated as
					// an error.
					byte[] output = new byte[originalSize];
					int resultLength = decompresser.inflate(output);
					if(resultLength != originalSize) {
						rc = 2;
						throw new Exception("error");
					}
					decompresser.end();
					String xpage = new String(output, 0, resultLength, Charset.forName("UTF-16LE"));
					//parse the xpage to get title fuzzy_sig
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					// External general and parameter entities and external DTD loading are turned
					// off, so the parser reads only the inflated string.
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					DocumentBuilder db = dbf.newDocumentBuilder();
				    Document doc = db.parse(new InputSource(new StringReader(xpage)));
				    XPathFactory factory = XPathFactory.newInstance();
				    XPath xpath = factory.newXPath();
				    XPathExpression expr = xpath.compile("//title");
				    // XPathConstants.NODE yields only the first match in document order, or null
				    // when there is none.
				    Node node = (Node)expr.evaluate(doc, XPathConstants.NODE);
				    if(node != null) {
				    	title = node.getTextContent();
				    }
				    if(title.length() == 0) {
				    	title = "NULL";
				    }
				    
				    expr = xpath.compile("//fuzzy-sig");
				    node = (Node)expr.evaluate(doc, XPathConstants.NODE);
				    if(node != null) {
				    	fuzzy_sig = node.getTextContent();
				    }
				    // String.split drops trailing empty strings, so an empty fuzzy_sig would leave
				    // the value with only three fields and the reducer's segs[3] would not exist.
				    if(fuzzy_sig.length() == 0) {
				    	fuzzy_sig = "NULL";
				    }
				    
				    //emit form parms em_url
				    Text out_key = new Text();
				    // The empty tag emits the page's own record keyed by its URL with parm NULL; a
				    // variant tag is keyed by its original URL, so the reducer sees the original
				    // and all its variants together.
				    for(String item : parms_info) {
				    	Text out_val = new Text();
					    if(item.length() == 0) {
					    	out_key.set(url);
					    	out_val.set("NULL" + "\t" + url + "\t" + title + "\t" + fuzzy_sig );
					    }
					    else {
					    	String[] terms = item.split("\t");
					    	// Tags that split into anything but two fields are skipped; e.g.
					    	// "sid\t" splits into one field because the trailing empty string is
					    	// dropped.
					    	if(terms.length != 2) {
					    		continue;
					    	}
					    	out_key.set(terms[1]);
					    	out_val.set(terms[0] + "\t" + url + "\t" + title + "\t" + fuzzy_sig );
					    }
					    context.write(out_key, out_val);
				    }
				}
				catch(Throwable e) {
					// A failure stays within this item: it is counted and the loop moves on to the
					// next item.
					e.printStackTrace();
					context.getCounter("SCANNER", "ErrorContent:" + rc).increment(1);
				}
			}
		}
	}
	
	/**
	 * Each key is an original URL, and its values are the original's own NULL record plus its
	 * variants' records, each laid out as parm, url, title, fuzzy_sig.
	 */
	private static class ScanReducer extends Reducer<Text, Text, Text, Text> {
		public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
			// Values are keyed by parm, so duplicate parms keep only the last value seen, and
			// Hadoop does not fix the order in which values arrive.
			HashMap<String, String> parms_info = new HashMap<String, String>();
			for(Text val : values) {
				String[] segs = val.toString().split("\t");
				String parm = segs[0];
				parms_info.put(parm, val.toString());
			}
			String original_info = parms_info.get("NULL");
			// Without the original's own record there is nothing to compare against, so the group
			// is dropped.
			if(original_info == null) {
				return;
			}
			String[] original_segs = original_info.split("\t");
			String original_sig = original_segs[3];
			// Holds parm/flag pairs in HashMap order; e.g. sid with a matching signature and from
			// with a different one gives "sid\ttrue\tfrom\tfalse".
			String out_value = "";
			Iterator iter = parms_info.entrySet().iterator();
			int cnt = 0;
			while (iter.hasNext()) {
			    Map.Entry entry = (Map.Entry) iter.next();
			    String parm = (String)entry.getKey();
			    if(parm.equals("NULL")) {
			    	continue;
			    }
			    cnt += 1; 
			    String info = (String)entry.getValue();
			    String[] segs = info.split("\t");
			    String sig = segs[3];
			    if(out_value.length() == 0) {
			    	out_value = parm;
			    }
			    else {
			    	out_value += "\t" + parm;
			    }
			    if(sig.equals(original_sig)) {
			    	out_value += "\t" + "true";
			    }
			    else {
			    	out_value += "\t" + "false";
			    }
			}
			// cnt counts variants, so an original with no variant records writes nothing.
			if(cnt > 0) {
				context.write(key, new Text(out_value));
			}
		}	
	}
	
	@Override
	public int run(String[] args) throws Exception {
		// The job is built from getConf(), so input and output paths and any other settings must
		// already be in that configuration; run sets none itself.
		Job job = new Job(getConf(), "InvalidParmsMiner");
		job.setJarByClass(this.getClass());
		job.setMapperClass(ScanMapper.class);
	    job.setReducerClass(ScanReducer.class);
	    job.setMapOutputKeyClass(Text.class);
	    job.setMapOutputValueClass(Text.class);
	    job.setInputFormatClass(OffsumPageInputFormatV2.class);
	    job.setOutputFormatClass(GBKOutputFormat.class);
	    // Blocks until the job ends, printing progress, and maps success to exit code 0 and
	    // failure to 1.
	    return job.waitForCompletion(true) ? 0 : 1;
	}
	
	public static void main(String[] args) throws Exception {
		// ToolRunner parses generic Hadoop options into the configuration before calling run.
		Tool tool = new InvalidParmsMinerFromOffsumForDebug();
	    System.exit(ToolRunner.run(tool, args));
	    return;
	}
}
