/*
 * Works like SogouRankReducer, except that each value is "pv\turl[\tpattern]". It sums pv over the
 * first 100 values of a key and writes "pv\turls\tpatterns".
 */
package com.sohu.searchhub.data2;

import java.io.IOException;
import java.util.HashSet;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class SogouRankReducer2 extends Reducer<Text, Text, Text, Text> {
	String a_space = " ";

	@Override
	public void reduce(Text key, Iterable<Text> values, Context context)
			throws IOException, InterruptedException {
		try {
			StringBuffer web_url = new StringBuffer("");
			HashSet<String> hit_rules = new HashSet<String>();
			
			int count = 0;
			Integer pv = 0;
			for (Text val : values) {
				String[] segs = val.toString().split("\t");
				
				if (count >= 100) {
					break;
				}
				
				// segs[0] must parse as an integer; otherwise the catch below logs it and nothing
				// is written for this key. The sum is an int and wraps on overflow.
				pv +=  new Integer(segs[0]);
				web_url.append(a_space);
				web_url.append(segs[1]);
				
				// key完全相同时，去重一下
				if(segs.length == 3){
					hit_rules.add(segs[2]);
				}

				count += 1;
			}

			StringBuffer hit_rule_str = new StringBuffer("");
			
			for(String str : hit_rules){
				hit_rule_str.append(a_space);
				hit_rule_str.append(str);
			}
			
			// For values "3\tu1\tp" and "4\tu2\tp", this writes "7\t u1 u2\t p".
			context.write(new Text(key), new Text(pv+"\t"+web_url.toString()+"\t"+hit_rule_str.toString()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
