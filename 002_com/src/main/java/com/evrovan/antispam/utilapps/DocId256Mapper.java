/*
 * Old-API mapper that keys each input line by its first field, splitting on tab or space, and
 * passes the whole line through as the value. Lines whose first field begins with "http" are
 * dropped.
 */
package com.evrovan.antispam.utilapps;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;

public class DocId256Mapper implements Mapper<LongWritable, Text, Text, Text> {
	Text keyText = new Text();
	Text valueText = new Text();

	@Override 
	public void map(LongWritable key, Text value,
			OutputCollector<Text, Text> output, Reporter reporter)
			throws IOException {
		String line = value.toString();
		String[] info = line.split("\t| ");
		// split drops trailing empty strings, so a line made only of tabs or spaces yields an
		// empty array and is skipped here. An empty line yields one empty field and is emitted
		// with an empty key.
		if (info.length > 0) {
			if(info[0].startsWith("http"))
				return;
			String docid = info[0];
			keyText.set(docid);
			valueText.set(line);
			output.collect(keyText, valueText);
		}
	}

	@Override
	public void configure(JobConf job) {
	}

	@Override 
	public void close() throws IOException {

	}

}
