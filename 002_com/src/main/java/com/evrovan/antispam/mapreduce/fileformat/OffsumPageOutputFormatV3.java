package com.evrovan.antispam.mapreduce.fileformat;

import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

/**
 * Writes each key page as its record bytes, one after another, so that
 * {@link OffsumPageInputFormatV3} reads them back; the value is not written.
 */
public class OffsumPageOutputFormatV3<V> extends FileOutputFormat<OffsumPageWritableV3, V> {

	@Override
	public RecordWriter<OffsumPageWritableV3, V> getRecordWriter(TaskAttemptContext job)
			throws IOException {
		Path file = getDefaultWorkFile(job, "");
		// With overwrite false, creation fails if the work file already exists.
		final DataOutputStream out = file.getFileSystem(job.getConfiguration()).create(file, false);
		return new RecordWriter<OffsumPageWritableV3, V>() {
			@Override
			public synchronized void write(OffsumPageWritableV3 page, V value) throws IOException {
				if (page != null) {
					// No separator or length is added, so the record bytes must frame themselves
					// for the reader.
					out.write(page.getOffsumPageBytes());
				}
			}

			@Override
			public synchronized void close(TaskAttemptContext context) throws IOException {
				out.close();
			}
		};
	}
}
