/*
 * Copies key-tab-value lines from the runtime.sorted URL into a MapFile at runtime.output, like
 * InfolibRuntimeStepTwo, but writes the data with RECORD compression. With RECORD compression each
 * value is compressed on its own and keys stay uncompressed. The key is the text before each
 * line's first tab and the value is the rest.
 */
package com.evrovan.web.selector.infolib.utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsUrlStreamHandlerFactory;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.MapFile;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class InfolibRuntimeStepTwoV2 extends Configured implements Tool {
	public static void main(String[] args) throws Exception {
		InfolibRuntimeStepTwoV2 step_two = new InfolibRuntimeStepTwoV2();
		ToolRunner.run(step_two, args);
    }
	
	public int run(String[] args) throws Exception {
		String input = getConf().get("com.evrovan.web.selector.infolib.runtime.sorted");
		String output = getConf().get("com.evrovan.web.selector.infolib.runtime.output");
		
		String uri = output;
		Configuration conf = new Configuration();
		FileSystem fs = FileSystem.get(URI.create(uri), conf);
		Text key = new Text();
		Text value= new Text();
		MapFile.Writer writer = null;
		InputStream in = null;
		try {
			URL.setURLStreamHandlerFactory(new FsUrlStreamHandlerFactory()); 
			in = new URL(input).openStream();
			InputStreamReader isr = new InputStreamReader(in);
			BufferedReader reader = new BufferedReader(isr);
			writer = new MapFile.Writer(conf, fs, uri, key.getClass(), value.getClass(),SequenceFile.CompressionType.RECORD);
			// With an interval of 100, only every 100th key enters the index, which trades lookup
			// scanning for a smaller index.
			writer.setIndexInterval(100);
			String line = null;
			long read = 0;
			long written = 0;
			while((line = reader.readLine()) != null){
				// Reports come before the increment, at read 0, 100000 and so on, with written
				// lagging by the number of skipped lines.
				if(read % 100000 == 0){
					System.out.println("read: " + read + "\twritten: " + written);
				}
				read ++;
				int pos_tab = line.indexOf("\t");
				if(pos_tab <= 0) continue;
				key.set(line.substring(0, pos_tab));
				value.set(line.substring(pos_tab + 1));
				// Keys must arrive in non-decreasing order, or append throws IOException and the
				// finally block closes the partial file.
				writer.append(key, value);
				written++;
			}
		}
		finally{
			IOUtils.closeStream(in);
			IOUtils.closeStream(writer);
		}
		return 0;
	}
}
