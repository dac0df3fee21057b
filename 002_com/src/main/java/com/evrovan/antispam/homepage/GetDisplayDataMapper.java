/*
 * Map stage of a job that pulls display XML out of OffsumPageWritableV3 records. Each record is
 * turned into a Page and emitted as (url, xml), with tabs, carriage returns and newlines removed
 * from the XML. Records that are null, whose Page is null, or whose XML is blank or longer than
 * MAX_XML_LENGTH characters are skipped.
 */
package com.evrovan.antispam.homepage;

import com.evrovan.antispam.mapreduce.fileformat.OffsumPageWritableV3;
import com.evrovan.antispam.page.Page;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

public class GetDisplayDataMapper extends Mapper<ImmutableBytesWritable, OffsumPageWritableV3, Text, Text> {

	private static int MAX_XML_LENGTH;

	@Override
	protected void setup(Context context) {
		MAX_XML_LENGTH = 1000000;
	}

	@Override
	protected void map(ImmutableBytesWritable rowkey, OffsumPageWritableV3 pageWritable, Context context)
			throws IOException, InterruptedException {

		String url = "";
		String xml = "";
		String html = "";

		if (pageWritable == null) {
			System.out.println("Bad record");
			context.getCounter("map.count", "bad.record.count").increment(1);
			return;
		}
		// If toPage or a getter throws, the trace is printed and xml may stay empty, in which case
		// the blank check below drops the record.
		try {
			Page page = pageWritable.toPage();
			if (page == null) {
				context.getCounter("map.count", "page.null.count").increment(1);
				return;
			}
			url = page.getUrl();
			xml = page.getXmlPage();
			html = page.getHtml();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (StringUtils.isBlank(xml)) {
			return;
		}

		if (xml.length() > MAX_XML_LENGTH) {
			System.err.println("Length of xml is Too Large:" + url);
			return;
		}

		xml = xml.replaceAll("[\\t\\n\\r]", "");
		html = html.replaceAll("[\\t\\n\\r]", "");
		context.write(new Text(url), new Text(xml));
	}
}
