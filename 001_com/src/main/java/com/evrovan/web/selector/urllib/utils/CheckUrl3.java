/*
 * Reads one URL's row from the web_url_lib HBase table and prints its decoded UrlRecord, and can
 * also print records over a range of row keys that share a doc-id prefix with a given URL. main
 * hands the tool to ToolRunner, and run calls only checkUrl; scan is a separate static entry
 * point. Each of the two methods opens its own table with a fresh HBase configuration, not the
 * Tool's conf.
 */
package com.evrovan.web.selector.urllib.utils;

import com.evrovan.web.selector.urllib.DocId;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.UrlRecord;
import com.evrovan.web.selector.urllib.property.LaProperty;
import com.evrovan.web.selector.urllib.property.PaProperty;
import com.evrovan.web.selector.urllib.property.UrlProperty;
import com.evrovan.web.selector.urllib.property.UserProperty;

import java.io.IOException;

import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * 检查URL对应的URLRecord
 */

@Deprecated
public class CheckUrl3 implements Tool {

	public static void main(String[] args) throws Exception {
		ToolRunner.run(new CheckUrl3(), args);
	}

	/**
	 * Builds the row key from a fixed URL via DocId.url2docId, fetches the V family and decodes
	 * each column that is present into a UrlRecord, which is then printed with the doc id.
	 */
	public static final UrlRecord checkUrl() throws IOException {
		HTable table = new HTable(HBaseConfiguration.create(), "web_url_lib");
		String url = "http://www.miaiyuan.com/xinli/nvxxl/200908/267.html";
		byte[] docid = null;
		docid = DocId.url2docId(url);

		Get get = new Get(docid);
		// All stored versions are requested, but getValue below returns only the newest cell of
		// each column.
		get.setMaxVersions();
		get.addFamily(MetaConst.CF_V);
		Result r = table.get(get);

		// getValue yields null for an absent column, and the null checks that follow depend on
		// that.
		byte[] data = r.getValue(MetaConst.CF_V, MetaConst.QF_URL);
		byte[] info = r.getValue(MetaConst.CF_V, MetaConst.QF_INFO);
		byte[] la = r.getValue(MetaConst.CF_V, MetaConst.QF_LA);
		byte[] pa = r.getValue(MetaConst.CF_V, MetaConst.QF_PA);
		byte[] user = r.getValue(MetaConst.CF_V, MetaConst.QF_USER);
		UrlRecord record = new UrlRecord();
		if (info != null) {
			// With no info cell, urlProperty keeps whatever the UrlRecord constructor left there,
			// while the other properties are set to null explicitly.
			record.urlProperty = UrlProperty.getFromBytes(info);
		}
		if (la != null) {
			record.laProperty = LaProperty.getFromBytes(la);
		} else {
			record.laProperty = null;
		}
		if (pa != null) {
			record.paProperty = PaProperty.getFromBytes(pa);
		} else {
			record.paProperty = null;
		}
		if (user != null) {
			record.userProperty = UserProperty.getFromBytes(user);
		} else {
			record.userProperty = null;
		}
		if (data != null) {
			record.url = Bytes.toString(data);
		} else {
			// A row without a URL cell prints "UNKNOWN" rather than null.
			record.url = "UNKNOWN";
		}
		// BytesWritable.toString renders the binary doc id as hex bytes so it can be read in the
		// output.
		System.out.println("url:" + url + ", docid: "
			+ new BytesWritable(docid).toString() + ","
			+ docid.length + "," + record.toString());
		return new UrlRecord();
	}

	/**
	 * Scans rows whose keys share the first 11 bytes of the URL's doc id: the start key fills
	 * bytes 11 onward with 0 and the stop key fills them with 0xFF. The stop row is exclusive, so
	 * a key whose tail is all 0xFF falls outside the range.
	 */
	public static final Result scan(String url) throws IOException {
		HTable table = new HTable(HBaseConfiguration.create(), "web_url_lib");
		byte[] docid_begin = DocId.url2docId(url);
		for (int i = 11;
				i < docid_begin.length; ++i) {
			docid_begin[i] = (byte) 0;
		}
		Scan scan = new Scan();
		// setBatch(30) caps the cells in each Result, so a wide row can arrive split over several
		// Results.
		scan.setBatch(30);
		scan.setStartRow(docid_begin);
		// Cloned after the tail was zeroed; bytes 0 to 10 are unchanged, so the stop key keeps the
		// same prefix.
		byte[] docid_end = docid_begin.clone();
		for (int i = 11;
				i < docid_end.length; ++i) {
			docid_end[i] = (byte) 0xFF;
		}
		scan.setStopRow(docid_end);
		ResultScanner scanner = table.getScanner(scan);
		Result r;
		while ((r = scanner.next()) != null) {
			byte[] data = r.getValue(MetaConst.CF_V, MetaConst.QF_URL);
			byte[] info = r.getValue(MetaConst.CF_V, MetaConst.QF_INFO);
			UrlRecord record = new UrlRecord();
			// Unlike checkUrl, this decodes info and url without null checks, so each row in range
			// is expected to hold both columns.
			record.urlProperty = UrlProperty.getFromBytes(info);
			record.url = Bytes.toString(data);
			System.out.println(record.toString());
		}
		return null;
	}

	/**
	 * Filled by ToolRunner through setConf; neither checkUrl nor scan reads it.
	 */
	private Configuration conf;

	@Override
	public void setConf(Configuration conf) {
		this.conf = conf;
	}

	@Override
	public Configuration getConf() {
		return this.conf;
	}

	@Override
	public int run(String[] args) throws Exception {
		checkUrl();
		return 0;
	}
}
