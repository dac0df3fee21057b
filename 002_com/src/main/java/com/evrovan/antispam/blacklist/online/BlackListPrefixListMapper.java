/*
 * Maps each prefix or site list line to its record and emits it once for each key that
 * DomainCircle derives from the URL, after lower-casing the site part. Lines the prefix parser
 * rejects, such as those without "://", are dropped, and parsed lines are counted.
 */
package com.evrovan.antispam.blacklist.online;

import com.evrovan.antispam.blacklist.bean.online.BlackListPrefix;
import com.evrovan.antispam.blacklist.util.online.DomainCircle;
import com.evrovan.antispam.util.UtilTools;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Mapper;

public class BlackListPrefixListMapper extends Mapper<Object, Text, Text, Text>
{
	private DomainCircle dc;
	private BlackListPrefix prefix;
	private boolean ignoreCase = true;
	
	@Override
	protected void setup(Context context) throws IOException, InterruptedException {
		dc = new DomainCircle();
		int totalCircle = context.getConfiguration().getInt("total.circle", 4096);
		ignoreCase = context.getConfiguration().getBoolean("ignoreCase", true);
		dc.setTotalCircle(totalCircle);
	}
	
	@Override
	public void map(Object key, Text value, Context context)
			throws IOException, InterruptedException {
		try {
			Counter prefix_num = context.getCounter("FilterProcess", "prefix_num");
			String line = value.toString();
			// Decodes the bytes as GBK, bounded by getLength, since the backing array can hold
			// bytes past the data.
			line = new String(value.getBytes(), 0, value.getLength(), "GBK");
			// The leading "1" fills NU, so the line carries the four fields the parser needs.
			prefix = new BlackListPrefix("1\t" + line);
			
			if (prefix.isLoop()) {
				String keyUrl = prefix.getUrl();
				
				//站点部分统一转小写，其余部分保持原样（不依赖 ignoreCase 配置）
				String prefixSite = UtilTools.getSite(keyUrl);
				String others = keyUrl.substring(prefixSite.length(), keyUrl.length());
				prefixSite = prefixSite.toLowerCase();
				keyUrl = prefixSite + others;
				
				ArrayList<String> keySet = dc.getOutputCircleKeysForPrefixList(keyUrl);
				prefix_num.increment(1);
				for(int i=0; i<keySet.size(); i++){
					context.write(new Text(keySet.get(i)), new Text(prefix.mapValue()));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
