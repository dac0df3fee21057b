/*
 * Reads URL records in a configurable charset and parses each into a BlackListUrl. For records
 * where isLoop() is true, it lowercases only the site part of the URL and asks a DomainCircle for
 * the circle key. It emits that key with the value "url:" plus the record's map value, which
 * BlackListReducer recognises by that prefix. Each emitted record also increments a counter.
 */
package com.evrovan.antispam.blacklist.online;

import com.evrovan.antispam.blacklist.bean.online.BlackListUrl;
import com.evrovan.antispam.blacklist.util.online.DomainCircle;
import com.evrovan.antispam.util.UtilTools;

import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Mapper;

public class BlackListUrlMapper extends Mapper<Object, Text, Text, Text> {

	/**
	 * Its circle count comes from "total.circle", which the driver sets to the number of reduce
	 * tasks.
	 */
	private DomainCircle dc;
	private BlackListUrl url;
	private String charset = "GBK";
	private boolean ignoreCase =true;

	@Override
	protected void setup(Context context) throws IOException,
			InterruptedException {
		dc = new DomainCircle();
		int totalCircle = context.getConfiguration().getInt("total.circle", 4096);
		charset = context.getConfiguration().get("url_charset","GBK");
		ignoreCase=context.getConfiguration().getBoolean("ignoreCase", true);
		dc.setTotalCircle(totalCircle);
	}

	@Override
	public void map(Object key, Text value, Context context)
			throws IOException, InterruptedException {
		Counter url_num = context.getCounter("FilterProcess", "url_num");
		String line = value.toString();
		// Decodes the raw bytes with the configured charset, replacing the UTF-8 result above;
		// getLength bounds the read because the backing array can be longer.
		line = new String(value.getBytes(), 0, value.getLength(), charset);
		url = new BlackListUrl(line);

		if (url.isLoop()) {
			String keyUrl = url.getUrl();
			String urlSite = "";
			try {
				// If getSite throws, urlSite stays "", so nothing is split off and the whole URL
				// is left unchanged.
				urlSite = UtilTools.getSite(keyUrl);
			} catch (Exception e) {
				System.err.println(keyUrl);
			}
			String others = keyUrl.substring(urlSite.length(), keyUrl.length());
			// Only the site part is lowercased; the rest of the URL keeps its case.
			urlSite = urlSite.toLowerCase();
			keyUrl = urlSite + others;
			String keyText = dc.getOutputCircleKeysForUrl(keyUrl);
			// A null circle key means the URL is neither emitted nor counted.
			if (keyText != null && keyUrl != null) {
				url_num.increment(1);
				context.write(new Text(keyText), new Text("url:" + url.mapValue()));
			}
		}

	}

}
