package com.evrovan.antispam.weixin.hourly;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;

/**
 * Reads XML files as records that each run from the tag set in "xmlinput.start" to the next tag
 * set in "xmlinput.end", both included. The key is the byte offset of the record in its file.
 * A record belongs to the split in which its start tag begins, so splits may cut through records.
 */
public class XmlInputFormat extends TextInputFormat {

	public static final String START_TAG_KEY = "xmlinput.start";
	public static final String END_TAG_KEY = "xmlinput.end";

	@Override
	public RecordReader<LongWritable, Text> createRecordReader(InputSplit split,
			TaskAttemptContext context) {
		return new XmlRecordReader();
	}

	public static class XmlRecordReader extends RecordReader<LongWritable, Text> {
		private byte[] startTag;
		private byte[] endTag;
		private long start;
		private long end;
		private FSDataInputStream in;
		private final DataOutputBuffer buffer = new DataOutputBuffer();
		private final LongWritable key = new LongWritable();
		private final Text value = new Text();

		@Override
		public void initialize(InputSplit genericSplit, TaskAttemptContext context)
				throws IOException {
			Configuration conf = context.getConfiguration();
			String startTagText = conf.get(START_TAG_KEY);
			String endTagText = conf.get(END_TAG_KEY);
			if (startTagText == null || endTagText == null) {
				throw new IOException(START_TAG_KEY + " and " + END_TAG_KEY + " must be set");
			}
			startTag = startTagText.getBytes(StandardCharsets.UTF_8);
			endTag = endTagText.getBytes(StandardCharsets.UTF_8);
			FileSplit split = (FileSplit) genericSplit;
			start = split.getStart();
			end = start + split.getLength();
			Path file = split.getPath();
			FileSystem fs = file.getFileSystem(conf);
			in = fs.open(file);
			in.seek(start);
		}

		@Override
		public boolean nextKeyValue() throws IOException {
			// A record is read only if its start tag begins before the split end; later ones
			// belong to the next split.
			if (in.getPos() >= end || !readUntil(startTag, false, end)) {
				return false;
			}
			// The stream is just past the start tag, so this is the offset of the tag's first
			// byte.
			long recordStart = in.getPos() - startTag.length;
			buffer.reset();
			// The start tag was consumed without being kept, so it is written back to begin the
			// record.
			buffer.write(startTag);
			// No limit here: a record whose start tag lies in this split is read to its end tag,
			// even past the split end.
			if (!readUntil(endTag, true, Long.MAX_VALUE)) {
				return false;
			}
			key.set(recordStart);
			value.set(buffer.getData(), 0, buffer.getLength());
			return true;
		}

		/**
		 * Reads until the bytes of tag have been read, keeping what is read when keep is true.
		 * Returns false at the end of the file, or when no match started before limit.
		 */
		private boolean readUntil(byte[] tag, boolean keep, long limit) throws IOException {
			int matched = 0;
			while (true) {
				int b = in.read();
				if (b == -1) {
					return false;
				}
				if (keep) {
					buffer.write(b);
				}
				if (b == tag[matched]) {
					matched++;
					if (matched == tag.length) {
						return true;
					}
				} else {
					matched = (b == tag[0]) ? 1 : 0;
					// The limit applies only while no match is under way, so a start tag that
					// begins before the limit is read to its end even if it crosses it.
					if (matched == 0 && !keep && in.getPos() >= limit) {
						return false;
					}
				}
			}
		}

		@Override
		public LongWritable getCurrentKey() {
			return key;
		}

		@Override
		public Text getCurrentValue() {
			return value;
		}

		@Override
		public float getProgress() throws IOException {
			// An empty split reports done instead of dividing by zero.
			if (end == start) {
				return 1.0f;
			}
			// Capped at 1 because reading the last record can go past end.
			return Math.min(1.0f, (in.getPos() - start) / (float) (end - start));
		}

		@Override
		public void close() throws IOException {
			if (in != null) {
				in.close();
			}
		}
	}
}
