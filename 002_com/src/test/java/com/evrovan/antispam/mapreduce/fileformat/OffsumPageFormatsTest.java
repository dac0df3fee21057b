/*
 * Round-trips offline summary page records through the V3 formats. One test writes two pages with
 * OffsumPageOutputFormatV3 from a hand-built task context, commits the output and reads it back
 * with OffsumPageInputFormatV3. It checks the url, attributes, decoded snapshot and derived Page
 * fields. The other test serializes a deleted record and a full record into one stream and reads
 * both into the same object.
 */
package com.evrovan.antispam.mapreduce.fileformat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrovan.antispam.page.Page;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OffsumPageFormatsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The HTML body shared with PageFormatsTest, so both tests decode the same page.
	 */
	static final String HTML = PageFormatsTest.HTML;
	/**
	 * Stored as UTF-16LE in the xmlpage item, and expected back unchanged from Page.getXmlPage.
	 */
	static final String XML = "<page><lastmodify>5f5e1000</lastmodify></page>";

	/**
	 * Builds a page with two deflated content items: "snapshot" is the HTTP response plus HTML in
	 * the given charset, and "xmlpage" is XML. Each item records both its original and its stored
	 * size.
	 */
	static OffsumPageWritableV3 page(String url, String response, String charset) throws Exception {
		OffsumPageWritableV3 page = new OffsumPageWritableV3(url, false,
				new ArrayList<String>(Arrays.asList("Fetch-Time: 2020-01-02 03:04:05")));
		// The response headers and body are encoded together, so the charset named in a header or
		// meta tag must match the one used here for decoding to succeed.
		byte[] snapshot = (response + HTML).getBytes(charset);
		OffsumPageWritableV3.ContentItem ci = new OffsumPageWritableV3.ContentItem();
		ci.type = "snapshot";
		ci.originalSize = snapshot.length;
		ci.content = PageFormatsTest.deflate(snapshot);
		ci.storeSize = ci.content.length;
		page.contentItems.add(ci);
		byte[] xml = XML.getBytes("UTF-16LE");
		ci = new OffsumPageWritableV3.ContentItem();
		ci.type = "xmlpage";
		ci.originalSize = xml.length;
		ci.content = PageFormatsTest.deflate(xml);
		ci.storeSize = ci.content.length;
		page.contentItems.add(ci);
		return page;
	}

	@Test
	public void pagesWrittenByTheOutputFormatAreReadBack() throws Exception {
		File out = new File(tmp.getRoot(), "out");
		Job job = Job.getInstance(new Configuration());
		FileOutputFormat.setOutputPath(job, new Path(out.toURI()));
		// A task attempt context built by hand lets the output format create its RecordWriter
		// outside a running job.
		TaskAttemptContext context = new TaskAttemptContextImpl(job.getConfiguration(),
				TaskAttemptID.forName("attempt_1_0001_r_000000_0"));
		OffsumPageOutputFormatV3<Text> format = new OffsumPageOutputFormatV3<Text>();
		RecordWriter<OffsumPageWritableV3, Text> writer = format.getRecordWriter(context);
		// Page a names gbk only in its Content-Type header.
		writer.write(page("http://a.example/", "HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=gbk\r\n\r\n",
				"GBK"), null);
		// Page b has no charset header and names utf-8 in a meta tag inside the body.
		writer.write(page("http://b.example/", "HTTP/1.1 200 OK\r\n\r\n<meta charset=\"utf-8\">", "UTF-8"), null);
		writer.close(context);
		// Committing the task and then the job moves the output from the attempt's temporary
		// folder into the output path, where the input format can read it.
		format.getOutputCommitter(context).commitTask(context);
		format.getOutputCommitter(context).commitJob(job);

		// Each record comes back as a key and value pair, with the url as the key.
		List<Object[]> records = PageFormatsTest.readAll(new OffsumPageInputFormatV3(), out);
		assertEquals(2, records.size());
		assertEquals("http://a.example/", records.get(0)[0]);
		OffsumPageWritableV3 a = (OffsumPageWritableV3) records.get(0)[1];
		assertEquals("http://a.example/", a.url);
		assertTrue(a.attributes.contains("Fetch-Time: 2020-01-02 03:04:05"));
		// getSnapshot drops the HTTP response header and decodes the body using the charset from
		// the header.
		assertEquals(HTML, a.getSnapshot());
		Page page = a.toPage();
		assertEquals("网页标题", page.getTitle());
		assertEquals(XML, page.getXmlPage());
		// Index 0 of the response headers is the status line, so the Content-Type header is at
		// index 1.
		assertEquals("Content-Type: text/html; charset=gbk", page.getResponseHeaders()[1]);

		OffsumPageWritableV3 b = (OffsumPageWritableV3) records.get(1)[1];
		// The meta tag is part of the body, so it stays at the front of the decoded snapshot.
		assertEquals("<meta charset=\"utf-8\">" + HTML, b.getSnapshot());
	}

	@Test
	public void pagesKeepTheirFieldsThroughTheShuffle() throws Exception {
		// A deleted record has an empty url, no attributes and no content items.
		OffsumPageWritableV3 deleted = new OffsumPageWritableV3("", true, new ArrayList<String>());
		OffsumPageWritableV3 page = page("http://a.example/", "HTTP/1.1 200 OK\r\n\r\n", "GBK");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Both records go into one stream back to back, so the second read must start exactly
		// where the first one ended.
		deleted.write(out);
		page.write(out);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		OffsumPageWritableV3 read = new OffsumPageWritableV3();
		// The same object is read twice, checking that the second read replaces the deleted flag
		// and the lists left by the first.
		read.readFields(in);
		assertTrue(read.isDeleted);
		assertEquals("", read.url);
		read.readFields(in);
		assertEquals(false, read.isDeleted);
		assertEquals(page.attributes, read.attributes);
		assertEquals(2, read.contentItems.size());
		assertArrayEquals(page.contentItems.get(1).content, read.contentItems.get(1).content);
		// The charset is given explicitly here, since this page's response names no charset.
		assertEquals(HTML, read.getSnapshot("GBK"));
	}
}
