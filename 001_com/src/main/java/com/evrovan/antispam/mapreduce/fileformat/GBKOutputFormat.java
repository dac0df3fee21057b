/*
 * Writes each record as GBK-encoded text: getRecordWriter takes the separator from the text output
 * setting (a tab by default), picks a codec when output compression is on, creates the task's work
 * file with that codec's extension and hands the stream to a GBKRecordWriter. The writer then puts
 * out key, separator, value and newline for each record, and close ends the stream, which for
 * compressed output is the codec's stream over the file.
 */
package com.evrovan.antispam.mapreduce.fileformat;

import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.GzipCodec;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * Text output in GBK: one "key TAB value" line a record, both written through toString() and
 * encoded as GBK. A null or NullWritable key or value is left out with its tab. The separator and
 * the output compression are the text output's settings.
 */
public class GBKOutputFormat<K, V> extends FileOutputFormat<K, V> {

	public static final String CHARSET = "GBK";

	protected static class GBKRecordWriter<K, V> extends RecordWriter<K, V> {
		private final DataOutputStream out;
		private final byte[] separator;

		public GBKRecordWriter(DataOutputStream out, String separator) throws IOException {
			this.out = out;
			// Encoded once here so each write reuses the same GBK bytes.
			this.separator = separator.getBytes(CHARSET);
		}

		private void writeObject(Object o) throws IOException {
			// Characters GBK cannot map are replaced by the charset's default replacement bytes
			// rather than failing the write.
			out.write(o.toString().getBytes(CHARSET));
		}

		@Override
		public synchronized void write(K key, V value) throws IOException {
			boolean nullKey = key == null || key instanceof NullWritable;
			boolean nullValue = value == null || value instanceof NullWritable;
			// With both sides empty nothing is written, not even a blank line; a key "a" with a
			// null value gives the line "a\n".
			if (nullKey && nullValue) {
				return;
			}
			if (!nullKey) {
				writeObject(key);
			}
			if (!nullKey && !nullValue) {
				out.write(separator);
			}
			if (!nullValue) {
				writeObject(value);
			}
			// write(int) puts out only the low byte, so this is a single LF byte with no CR.
			out.write('\n');
		}

		@Override
		public synchronized void close(TaskAttemptContext context) throws IOException {
			// For compressed output this closes the codec stream, which finishes it and closes the
			// file stream beneath.
			out.close();
		}
	}

	@Override
	public RecordWriter<K, V> getRecordWriter(TaskAttemptContext job) throws IOException,
			InterruptedException {
		Configuration conf = job.getConfiguration();
		String separator = conf.get("mapreduce.output.textoutputformat.separator", "\t");
		boolean compress = getCompressOutput(job);
		CompressionCodec codec = null;
		String extension = "";
		if (compress) {
			// GzipCodec is used when the job names no codec class.
			Class<? extends CompressionCodec> codecClass = getOutputCompressorClass(job, GzipCodec.class);
			codec = ReflectionUtils.newInstance(codecClass, conf);
			extension = codec.getDefaultExtension();
		}
		Path file = getDefaultWorkFile(job, extension);
		FileSystem fs = file.getFileSystem(conf);
		// The false flag makes create fail if the work file already exists instead of overwriting
		// it.
		FSDataOutputStream fileOut = fs.create(file, false);
		if (!compress) {
			return new GBKRecordWriter<K, V>(fileOut, separator);
		}
		return new GBKRecordWriter<K, V>(new DataOutputStream(codec.createOutputStream(fileOut)),
				separator);
	}
}
