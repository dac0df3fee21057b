/*
 * Streams a sorted tab-separated text file over a Hadoop URL into a MapFile. The text before the
 * first tab of each line becomes the key and the rest becomes the value. Lines with no tab or an
 * empty key are skipped, and both streams are closed in finally even when a write fails.
 */
package com.evrovan.web.selector.infolib.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsUrlStreamHandlerFactory;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.MapFile;
import org.apache.hadoop.io.Text;

public class InfolibMapFile2 {
	public static void main(String[] args) throws IOException{
		// -Dinfolib.mapfile=<uri> and -Dinfolib.sorted=<uri> point the map file and its sorted input elsewhere
		String uri = System.getProperty("infolib.mapfile", "hdfs://namenode.example:6230/user/someuser/infolib/infolib_mapfile");
		Configuration conf = new Configuration();
		FileSystem fs = FileSystem.get(URI.create(uri), conf);
		Text key = new Text();
		Text value= new Text();
		MapFile.Writer writer = null;
		InputStream in = null;
		try {
			URL.setURLStreamHandlerFactory(new FsUrlStreamHandlerFactory()); 
			in = new URL(System.getProperty("infolib.sorted", "hdfs://namenode.example:6230/user/someuser/infolib/sorted/part-00000")).openStream();
			InputStreamReader isr = new InputStreamReader(in);
			BufferedReader reader = new BufferedReader(isr);
			writer = new MapFile.Writer(conf, fs, uri, key.getClass(), value.getClass());
			// An interval of 1 puts every key into the index, so lookups need no scan past an
			// index entry.
			writer.setIndexInterval(1);
			String line = null;
			while((line = reader.readLine()) != null){
				int pos_tab = line.indexOf("\t");
				if(pos_tab <= 0) continue;
				key.set(line.substring(0, pos_tab));
				value.set(line.substring(pos_tab + 1));
				// append rejects a key that sorts before the previous one, so the input lines must
				// already be in key order.
				writer.append(key, value);
			}
		}
		finally{
			IOUtils.closeStream(in);
			IOUtils.closeStream(writer);
		}
	}
}
