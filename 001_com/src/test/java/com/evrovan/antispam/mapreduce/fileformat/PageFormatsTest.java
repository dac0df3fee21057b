/*
 * Tests three Hadoop formats the way a job drives them, against files in a temporary folder: a
 * page-record input format, a line input format given a cut gzip file, and a GBK text output
 * format. Each test builds its Job and TaskAttemptContext by hand.
 */
package com.evrovan.antispam.mapreduce.fileformat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evrovan.web.selector.lib.CatchExceptionTextInputFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PageFormatsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The Chinese text makes the decompressed body round-trip multi-byte UTF-8.
	 */
	static final String HTML = "<html><head><title>网页标题</title></head><body>这是一个中文网页，用于检测编码。"
			+ "搜索引擎的数据工具读写抓取到的网页。</body></html>";

	static byte[] deflate(byte[] data) {
		Deflater deflater = new Deflater();
		deflater.setInput(data);
		deflater.finish();
		// One deflate call writes into a buffer 64 bytes longer than the input, and only the n
		// bytes it produced are kept.
		byte[] buffer = new byte[data.length + 64];
		int n = deflater.deflate(buffer);
		deflater.end();
		byte[] out = new byte[n];
		System.arraycopy(buffer, 0, out, 0, n);
		return out;
	}

	/** Reads every record of the files under path through the input format, the way a job does. */
	public static <V> List<Object[]> readAll(FileInputFormat<ImmutableBytesWritable, V> format, File path)
			throws Exception {
		Job job = Job.getInstance(new Configuration());
		FileInputFormat.setInputPaths(job, new Path(path.toURI()));
		TaskAttemptContext context = new TaskAttemptContextImpl(job.getConfiguration(), new TaskAttemptID());
		List<Object[]> records = new ArrayList<Object[]>();
		for (InputSplit split : format.getSplits(job)) {
			RecordReader<ImmutableBytesWritable, V> reader = format.createRecordReader(split, context);
			// Each split gets its own reader, initialized before the first nextKeyValue.
			reader.initialize(split, context);
			while (reader.nextKeyValue()) {
				ImmutableBytesWritable key = reader.getCurrentKey();
				// A null key is kept as null, so a test can see records that have no key.
				records.add(new Object[] { key == null ? null : new String(key.copyBytes(), "UTF-8"),
						reader.getCurrentValue() });
			}
			reader.close();
		}
		return records;
	}

	@Test
	public void originPagesAreFramedBySizeAndBrokenOnesGiveNull() throws Exception {
		byte[] html = HTML.getBytes("UTF-8");
		byte[] body = deflate(html);
		byte[] raw = "line\nhttp://fake\n\n".getBytes("UTF-8");
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// Record a follows a stray line. It has attribute lines up to a blank line, then HTTP
		// header lines up to a second blank line, then exactly Store-Size bytes of deflated body.
		file.write(("left over from before\nhttp://a.example/1\nFetch-Time: 2020-01-02 03:04:05\nOriginal-Size: "
				+ html.length + "\nStore-Size: " + body.length
				+ "\n\nHTTP/1.1 200 OK\nContent-Type: text/html\n\n").getBytes("UTF-8"));
		file.write(body);
		// Record b uses CRLF endings and an empty header block. Its raw body holds a URL line and
		// blank lines, so it parses correctly only if the body is taken by Store-Size.
		file.write(("http://b.example/2\r\nError-Reason: timeout\r\nStore-Size: " + raw.length + "\r\n\r\n\r\n")
				.getBytes("UTF-8"));
		file.write(raw);
		// Record c claims 999 body bytes, but the file ends nine bytes later.
		file.write("http://c.example/3\nStore-Size: 999\n\n\ncut short".getBytes("UTF-8"));
		File in = tmp.newFile("pages");
		Files.write(in.toPath(), file.toByteArray());

		List<Object[]> records = readAll(new OriginPageInputFormatV3(), in);
		// The stray leading line gives no record, so the three URLs give three records.
		assertEquals(3, records.size());

		assertEquals("http://a.example/1", records.get(0)[0]);
		OriginPageWritable a = (OriginPageWritable) records.get(0)[1];
		assertEquals("http://a.example/1", a.url.toString());
		assertEquals("2020-01-02 03:04:05", a.getAttribute("Fetch-Time").val.toString());
		// Two header lines follow the first blank line, with Content-Type second.
		assertEquals(2, a.headersCount);
		assertEquals("Content-Type", a.headers.get(1).key.toString());
		assertEquals("text/html", a.headers.get(1).val.toString());
		assertTrue(a.isBodyCompressed);
		assertEquals(HTML, a.toOriginalPage().getDecompressedBody());

		OriginPageWritable b = (OriginPageWritable) records.get(1)[1];
		assertEquals("timeout", b.getAttribute("Error-Reason").val.toString());
		assertEquals(0, b.headersCount);
		assertEquals("line\nhttp://fake\n\n", new String(b.body.copyBytes(), "UTF-8"));

		// cut short: no key and no value, which callers skip by either
		assertNull(records.get(2)[0]);
		assertNull(records.get(2)[1]);
	}

	@Test
	public void aCutCompressedLogEndsItsSplitInsteadOfFailing() throws Exception {
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		GZIPOutputStream out = new GZIPOutputStream(gz);
		StringBuilder log = new StringBuilder();
		for (int i = 0; i < 2000; i++) {
			// Each line starts with its own number, so the check below catches any skipped or
			// reordered line.
			log.append("line ").append(i).append(' ').append(Math.random()).append('\n');
		}
		out.write(log.toString().getBytes("UTF-8"));
		out.close();
		File in = tmp.newFile("log.gz");
		// Only the first half of the compressed bytes is written, which cuts the stream partway
		// through.
		Files.write(in.toPath(), Arrays.copyOf(gz.toByteArray(), gz.size() / 2));

		Job job = Job.getInstance(new Configuration());
		FileInputFormat.setInputPaths(job, new Path(in.toURI()));
		TaskAttemptContext context = new TaskAttemptContextImpl(job.getConfiguration(), new TaskAttemptID());
		CatchExceptionTextInputFormat format = new CatchExceptionTextInputFormat();
		InputSplit split = format.getSplits(job).get(0);
		RecordReader<LongWritable, Text> reader = format.createRecordReader(split, context);
		reader.initialize(split, context);
		int lines = 0;
		while (reader.nextKeyValue()) {
			assertTrue(reader.getCurrentValue().toString().startsWith("line " + lines + " "));
			lines++;
		}
		reader.close();
		// Some lines but not all are expected, because the reader stops at the cut instead of
		// throwing.
		assertTrue(lines > 0 && lines < 2000);
	}

	@Test
	public void gbkOutputWritesKeyTabValueInGbk() throws Exception {
		File out = new File(tmp.getRoot(), "out");
		Job job = Job.getInstance(new Configuration());
		FileOutputFormat.setOutputPath(job, new Path(out.toURI()));
		TaskAttemptContext context = new TaskAttemptContextImpl(job.getConfiguration(),
				TaskAttemptID.forName("attempt_1_0001_r_000000_0"));
		GBKOutputFormat<Text, Text> format = new GBKOutputFormat<Text, Text>();
		RecordWriter<Text, Text> writer = format.getRecordWriter(context);
		writer.write(new Text("网页"), new Text("标题"));
		// A null value writes the key alone, with no tab.
		writer.write(new Text("only key"), null);
		writer.close(context);
		// Committing the task and then the job moves the file into the output directory, where it
		// is read back.
		format.getOutputCommitter(context).commitTask(context);
		format.getOutputCommitter(context).commitJob(job);

		byte[] written = Files.readAllBytes(new File(out, "part-r-00000").toPath());
		// Decoding as GBK checks that the bytes were written in GBK and not in UTF-8.
		assertEquals("网页\t标题\nonly key\n", new String(written, "GBK"));
	}
}
