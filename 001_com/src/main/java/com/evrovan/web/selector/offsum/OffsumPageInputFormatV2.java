package com.evrovan.web.selector.offsum;

import com.evrovan.antispam.mapreduce.fileformat.PageRecordReader;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;

/**
 * Reads files of offline summary pages (the record layout is in {@link OffsumPageWritableV2}):
 * the key is the url, the value the page, or null for a record that doesn't parse.
 */
public class OffsumPageInputFormatV2 extends FileInputFormat<ImmutableBytesWritable, OffsumPageWritableV2> {

	/** Not split: see {@link PageRecordReader}. */
	@Override
	protected boolean isSplitable(JobContext context, Path file) {
		return false;
	}

	@Override
	public RecordReader<ImmutableBytesWritable, OffsumPageWritableV2> createRecordReader(InputSplit split,
			TaskAttemptContext context) {
		return new OffsumPageRecordReader();
	}

	public static class OffsumPageRecordReader extends PageRecordReader<OffsumPageWritableV2> {

		@Override
		protected OffsumPageWritableV2 build(byte[] record) {
			OffsumPageWritableV2 page = new OffsumPageWritableV2();
			return page.buildFromBytes(record, false) == 0 ? page : null;
		}
	}
}
