package com.evrovan.antispam.mapreduce.fileformat;

import com.evrovan.base.PageParseUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

/**
 * Reads the page record files: each record is a url line starting with "http", blocks of
 * "Key: value" lines each closed by an empty line, then the stored content, whose size the
 * first block gives. By default that is an offline summary page: one block, where Content-Type
 * lists the stored items as "type, size;". The key is the url, the value is built from the record's
 * bytes; a broken record gives a null key and value (callers skip by either). Lines before a url
 * line are skipped. The files are not split: a url line can't be told from a line of content.
 */
public abstract class PageRecordReader<V> extends RecordReader<ImmutableBytesWritable, V> {
	public FSDataInputStream dis;
	public long fileLength;
	/**
	 * A record must start before end, but once started it is read up to fileLength.
	 */
	public long end;
	private long start = 0;
	private final ImmutableBytesWritable key = new ImmutableBytesWritable();
	private V value;

	/** How many blocks of lines follow the url line. */
	protected int blocks() {
		return 1;
	}

	/**
	 * The content's size from the first block's lines, or -1 if they give it wrong: here the sum
	 * of the sizes in Content-Type, 0 without one.
	 */
	protected long contentSize(List<String> lines) {
		String types = PageParseUtil.getValueByKeyName(lines, "Content-Type", ":");
		if (types == null) {
			return 0;
		}
		long size = 0;
		// "text/html, 100;image/png, 20" sums to 120. A pair without a comma, including an empty
		// Content-Type value, gives -1.
		for (String pair : types.split(";")) {
			int comma = pair.indexOf(',');
			try {
				int part = comma < 0 ? -1 : Integer.parseInt(pair.substring(comma + 1).trim());
				if (part < 0) {
					return -1;
				}
				size += part;
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		return size;
	}

	/** The value from one whole record, or null if it is broken. */
	protected abstract V build(byte[] record);

	@Override
	public void initialize(InputSplit genericSplit, TaskAttemptContext context) throws IOException {
		FileSplit split = (FileSplit) genericSplit;
		Path path = split.getPath();
		FileSystem fs = path.getFileSystem(context.getConfiguration());
		fileLength = fs.getFileStatus(path).getLen();
		start = split.getStart();
		end = start + split.getLength();
		dis = fs.open(path);
		dis.seek(start);
	}

	/** Reads one line, adds its bytes to record, and returns it without "\r\n". */
	private String readLine(ByteArrayOutputStream record) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		// Only fileLength bounds a line, so a record can cross end.
		while (dis.getPos() < fileLength) {
			int b = dis.read();
			if (b < 0) {
				break;
			}
			line.write(b);
			if (b == '\n') {
				break;
			}
		}
		byte[] bytes = line.toByteArray();
		// The raw bytes, line end included, go into the record, so build sees the file's exact
		// bytes.
		record.write(bytes);
		int length = bytes.length;
		// Strips any run of trailing CR and LF, so "a\r\n" becomes "a".
		while (length > 0 && (bytes[length - 1] == '\n' || bytes[length - 1] == '\r')) {
			length--;
		}
		return new String(bytes, 0, length, "UTF-8");
	}

	@Override
	public boolean nextKeyValue() throws IOException {
		while (dis.getPos() < end && dis.getPos() < fileLength) {
			ByteArrayOutputStream record = new ByteArrayOutputStream();
			String url = readLine(record);
			// Lines that don't start with "http" are dropped, such as leftovers of a broken
			// record.
			if (!url.startsWith("http")) {
				continue;
			}
			key.set(url.getBytes("UTF-8"));
			// Reset here, so a broken record yields a null value and not the previous record's.
			value = null;
			List<String> first = new ArrayList<String>();
			boolean closed = true;
			// Stops once a block reaches the end of the file without its empty line.
			for (int block = 0; closed && block < blocks(); block++) {
				closed = false;
				while (dis.getPos() < fileLength) {
					String line = readLine(record);
					if (line.isEmpty()) {
						closed = true;
						break;
					}
					if (block == 0) {
						first.add(line);
					}
				}
			}
			// A block not closed by an empty line makes the record broken.
			long size = closed ? contentSize(first) : -1;
			// Content longer than what remains in the file is not read. The next call then scans
			// those bytes for a url line.
			if (size >= 0 && size <= fileLength - dis.getPos()) {
				byte[] content = new byte[(int) size];
				dis.readFully(content);
				record.write(content);
				value = build(record.toByteArray());
			}
			// Returns true even for a broken record, so reading goes on; the caller sees null.
			return true;
		}
		return false;
	}

	@Override
	public ImmutableBytesWritable getCurrentKey() {
		// The key is null whenever the value is, so callers can skip on either.
		return value == null ? null : key;
	}

	@Override
	public V getCurrentValue() {
		return value;
	}

	@Override
	public float getProgress() throws IOException {
		if (end == start) {
			// An empty split counts as fully read.
			return 1.0f;
		}
		// Capped at 1 because the last record can run past end.
		return Math.min(1.0f, (dis.getPos() - start) / (float) (end - start));
	}

	@Override
	public void close() throws IOException {
		if (dis != null) {
			dis.close();
		}
	}
}
