package org.solrarix.hadoop.hbase.mapred;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapred.TableInputFormat;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobConfigurable;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

/**
 * Reads an HBase table and gives each row as text: the row key as the key and the row formatted by
 * the subclass as the value. The table and its columns are named by "map.input.table" and
 * "map.input.columns" (space-separated families or family:qualifier), or as HBase's mapred
 * TableInputFormat is set up (the input path and "hbase.mapred.tablecolumns").
 */
public abstract class TextTableInputFormat implements InputFormat<Text, Text>, JobConfigurable {

	/**
	 * Does the table work for this class. configure() must run before splits or readers are asked
	 * for.
	 */
	private final TableInputFormat tableInputFormat = new TableInputFormat();

	public void configure(JobConf job) {
		// The "map.input" settings are copied into the names that TableInputFormat reads: the
		// table as the input path, the columns as COLUMN_LIST.
		if (job.get("map.input.table") != null) {
			FileInputFormat.setInputPaths(job, new Path(job.get("map.input.table")));
		}
		if (job.get("map.input.columns") != null) {
			job.set(TableInputFormat.COLUMN_LIST, job.get("map.input.columns"));
		}
		// Runs last, so the delegate sees the settings made above.
		tableInputFormat.configure(job);
	}

	/** The text of one row. */
	public abstract String formatRowResult(Result row);

	/** The text of a cell value: its bytes read as UTF-8. */
	public String encodeValue(byte[] buffer, int offset, int length) {
		// Bytes.toString reads the bytes as UTF-8.
		return Bytes.toString(buffer, offset, length);
	}

	public InputSplit[] getSplits(JobConf job, int numSplits) throws IOException {
		return tableInputFormat.getSplits(job, numSplits);
	}

	public RecordReader<Text, Text> getRecordReader(InputSplit split, JobConf job, Reporter reporter)
			throws IOException {
		final RecordReader<ImmutableBytesWritable, Result> rows = tableInputFormat.getRecordReader(split, job,
				reporter);
		return new RecordReader<Text, Text>() {
			// One key and one value holder are made here, and rows.next refills them for every
			// row.
			private final ImmutableBytesWritable row = rows.createKey();
			private final Result result = rows.createValue();

			public boolean next(Text key, Text value) throws IOException {
				if (!rows.next(row, result)) {
					return false;
				}
				// Offset and length are needed because the backing array can be longer than the
				// key.
				key.set(Bytes.toString(row.get(), row.getOffset(), row.getLength()));
				// Replaces the previous row's text in the caller's object.
				value.set(formatRowResult(result));
				return true;
			}

			public Text createKey() {
				return new Text();
			}

			public Text createValue() {
				return new Text();
			}

			public long getPos() throws IOException {
				return rows.getPos();
			}

			public void close() throws IOException {
				rows.close();
			}

			public float getProgress() throws IOException {
				return rows.getProgress();
			}
		};
	}
}
