package com.evrovan.web.selector.lib;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.LineRecordReader;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;

/**
 * Text lines, like TextInputFormat, but a file that fails to read (a broken or cut compressed
 * log) ends its split where it broke instead of failing the job; the failures are counted under
 * "CatchExceptionTextInputFormat", "READ-ERROR".
 */
public class CatchExceptionTextInputFormat extends TextInputFormat {

	@Override
	public RecordReader<LongWritable, Text> createRecordReader(InputSplit split,
			TaskAttemptContext context) {
		final String delimiter = context.getConfiguration().get("textinputformat.record.delimiter");
		return new LineRecordReader(delimiter == null ? null : delimiter.getBytes()) {
			private TaskAttemptContext context;

			@Override
			public void initialize(InputSplit split, TaskAttemptContext context) throws IOException {
				this.context = context;
				super.initialize(split, context);
			}

			@Override
			public boolean nextKeyValue() throws IOException {
				try {
					return super.nextKeyValue();
				} catch (IOException e) {
					System.err.println("read error, the rest of the split is skipped: " + e);
					context.getCounter("CatchExceptionTextInputFormat", "READ-ERROR").increment(1);
					return false;
				}
			}
		};
	}
}
