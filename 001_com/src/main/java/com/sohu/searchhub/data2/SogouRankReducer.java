/*
 * Joins, for each wap URL key, the source URLs of up to 100 mapper values with spaces, and
 * collects the distinct rule patterns into a set. It writes "urls\tpatterns", where each part
 * starts with a space.
 */
package com.sohu.searchhub.data2;

import java.io.IOException;
import java.util.HashSet;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class SogouRankReducer extends Reducer<Text, Text, Text, Text> {
	String a_space = " ";

	@Override
	public void reduce(Text key, Iterable<Text> values, Context context)
			throws IOException, InterruptedException {
		try {
			StringBuffer web_url = new StringBuffer("");
			HashSet<String> hit_rules = new HashSet<String>();
			
			int count = 0;
			for (Text val : values) {
				String[] segs = val.toString().split("\t");
				
				// The cap is checked before appending, so at most 100 URLs are kept and the rest
				// of the values are skipped.
				if (count >= 100) {
					break;
				}
				
				// The separator goes before each URL, so two values give " u1 u2".
				web_url.append(a_space);
				web_url.append(segs[0]);
				
				// key完全相同时，去重一下
				if(segs.length == 2){
					hit_rules.add(segs[1]);
				}

				count += 1;
			}

			StringBuffer hit_rule_str = new StringBuffer("");
			
			// HashSet order is unspecified, so patterns may come out in any order.
			for(String str : hit_rules){
				hit_rule_str.append(a_space);
				hit_rule_str.append(str);
			}
			
			context.write(new Text(key), new Text(web_url.toString()+"\t"+hit_rule_str.toString()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
