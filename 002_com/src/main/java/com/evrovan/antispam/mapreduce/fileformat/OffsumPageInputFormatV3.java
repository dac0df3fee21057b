package com.evrovan.antispam.mapreduce.fileformat;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;

/**
 * Reads files of offline summary pages, as {@link OffsumPageOutputFormatV3} writes them: the key
 * is the url, the value the page, or null for a record that doesn't parse.
 */
public class OffsumPageInputFormatV3 extends FileInputFormat<ImmutableBytesWritable, OffsumPageWritableV3> {

	/** Not split: see {@link PageRecordReader}. */
	@Override
	protected boolean isSplitable(JobContext context, Path file) {
		// Each file goes whole to one reader, so a record never straddles two splits.
		return false;
	}

	@Override
	public RecordReader<ImmutableBytesWritable, OffsumPageWritableV3> createRecordReader(InputSplit split,
			TaskAttemptContext context) {
		return new OffsumPageRecordReader();
	}

	public static class OffsumPageRecordReader extends PageRecordReader<OffsumPageWritableV3> {

		@Override
		protected OffsumPageWritableV3 build(byte[] record) {
			OffsumPageWritableV3 page = new OffsumPageWritableV3();
			// buildFromBytes returns 0 on success; any other result makes the value null, and
			// readers must skip such records.
			return page.buildFromBytes(record, false) == 0 ? page : null;
		}
	}
}
