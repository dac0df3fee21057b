/*
 * Sends each record to the reducer named by the number before the first colon in its key, e.g.
 * "3:..." goes to 3; when that number can't be parsed, the record goes to 0.
 */
package com.evrovan.antispam.blacklist.online;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Partitioner;

public class BlackListPartitioner extends Partitioner<Text, Object> {
	@Override
	public int getPartition(Text key, Object val, int numPartitions) {
		try {
			String strKey = key.toString();
			int circle = Integer.parseInt(strKey.substring(0, strKey.indexOf(":")));
			return circle;
		} catch (Exception e) {

		}
		return 0;
	}
}
