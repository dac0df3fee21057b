package com.evrovan.web.selector.urllib.selector;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Partitioner;

/**
 * Sends each cycle to its own reducer: the map key is the cycle number (0..cycles-1), and the jobs
 * run one reducer a cycle.
 */
public class CyclePartitioner extends Partitioner<LongWritable, Text> {
	@Override
	public int getPartition(LongWritable cycle, Text value, int numPartitions) {
		// With one reducer per cycle, the partition is the cycle itself. With fewer reducers, 5
		// cycles on 3 reducers send cycle 4 to reducer 1.
		return (int) (cycle.get() % numPartitions);
	}
}
