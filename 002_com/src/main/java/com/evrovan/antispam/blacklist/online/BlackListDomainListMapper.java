/*
 * Maps each domain-list line to its record and emits it once for each key that DomainCircle
 * derives for the domain, counting the parsed lines. setup must run first to size the key space
 * from "total.circle".
 */
package com.evrovan.antispam.blacklist.online;

import com.evrovan.antispam.blacklist.bean.online.BlackListDomain;
import com.evrovan.antispam.blacklist.util.online.DomainCircle;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Mapper;

public class BlackListDomainListMapper extends Mapper<Object, Text, Text, Text> {
	private DomainCircle dc;
	private BlackListDomain domain;

	@Override
	protected void setup(Context context) throws IOException,
			InterruptedException {
		dc = new DomainCircle();
		int totalCircle = context.getConfiguration().getInt("total.circle", 4096);
		dc.setTotalCircle(totalCircle);
	}

	@Override
	public void map(Object key, Text value, Context context)
			throws IOException, InterruptedException {
		try {
			Counter domain_num = context.getCounter("FilterProcess",
					"domain_num");
			String line = value.toString();
			// Decodes the raw bytes as GBK, bounded by getLength, since the backing array can be
			// longer than the data.
			line = new String(value.getBytes(), 0, value.getLength(), "GBK");
			// Prepends a rank of 1 so the line fills NU, URL and BLACK.
			domain = new BlackListDomain("1\t" + line);
			if (domain.isLoop()) {
				ArrayList<String> keySet = dc.getOutputCircleKeysForDomainList(domain.getUrl());
				domain_num.increment(1);
				for (int i = 0; i < keySet.size(); i++) {
					context.write(new Text(keySet.get(i)),
							new Text(domain.mapValue()));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
