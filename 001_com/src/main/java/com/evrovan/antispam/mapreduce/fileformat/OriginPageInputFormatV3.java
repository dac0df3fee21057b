package com.evrovan.antispam.mapreduce.fileformat;

import com.evrovan.base.PageParseUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;

/**
 * Reads original page files. A record:
 * <pre>
 * url
 * attribute lines "Key: value" (Store-Size gives the stored body's bytes, Original-Size the
 * inflated size of a compressed body)
 * (empty line)
 * HTTP header lines
 * (empty line)
 * body
 * </pre>
 * The key is the url, the value the page as an {@link OriginPageWritable}.
 */
public class OriginPageInputFormatV3 extends FileInputFormat<ImmutableBytesWritable, OriginPageWritable> {

	/** Not split: see {@link PageRecordReader}. */
	@Override
	protected boolean isSplitable(JobContext context, Path file) {
		// A url line can't be told from body content, so no record start could be found inside a
		// file.
		return false;
	}

	@Override
	public RecordReader<ImmutableBytesWritable, OriginPageWritable> createRecordReader(InputSplit split,
			TaskAttemptContext context) {
		return new OriginPageRecordReader();
	}

	public static class OriginPageRecordReader extends PageRecordReader<OriginPageWritable> {

		@Override
		protected int blocks() {
			// There are two blocks, attributes and then HTTP headers; only the first block's lines
			// reach contentSize.
			return 2;
		}

		@Override
		protected long contentSize(List<String> lines) {
			// A missing Store-Size means an empty body, and a value that is not a number gives -1,
			// so the record is broken.
			String size = PageParseUtil.getValueByKeyName(lines, "Store-Size", ":");
			try {
				return size == null ? 0 : Long.parseLong(size);
			} catch (NumberFormatException e) {
				return -1;
			}
		}

		@Override
		protected OriginPageWritable build(byte[] record) {
			try {
				// The record holds the url line, both blocks and the body, and is parsed again
				// here from its bytes.
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
				Text url = new Text(PageParseUtil.readLine(dis));
				List<OriginPageWritable.Attribute> attributes = readAttributes(dis);
				List<OriginPageWritable.Attribute> headers = readAttributes(dis);
				// Everything left after the second empty line is the body, that is the Store-Size
				// bytes the reader took.
				byte[] body = new byte[dis.available()];
				PageParseUtil.readBytes(dis, body, body.length);
				OriginPageWritable page = new OriginPageWritable(url, false, attributes,
						attributes.size(), headers, headers.size(), new ArrayList<Text>(), 0,
						new org.apache.hadoop.io.BytesWritable(body));
				// An Original-Size attribute marks the body as compressed; its value is not
				// checked here.
				page.isBodyCompressed = page.getAttribute("Original-Size") != null;
				return page;
			} catch (IOException e) {
				// A read failure gives a null value, which the reader reports as a broken record.
				return null;
			}
		}

		/** Lines up to an empty one, each split at its first ':' into key and trimmed value. */
		private static List<OriginPageWritable.Attribute> readAttributes(DataInputStream dis)
				throws IOException {
			List<OriginPageWritable.Attribute> list = new ArrayList<OriginPageWritable.Attribute>();
			String line;
			// Stops at an empty line or at the end of the record; the empty line is consumed.
			while ((line = PageParseUtil.readLine(dis)) != null && !line.isEmpty()) {
				OriginPageWritable.Attribute attr = new OriginPageWritable.Attribute();
				int pos = line.indexOf(':');
				// A line without ':' becomes a key with an empty value.
				attr.key.set(pos < 0 ? line : line.substring(0, pos).trim());
				attr.val.set(pos < 0 ? "" : line.substring(pos + 1).trim());
				list.add(attr);
			}
			return list;
		}
	}
}
