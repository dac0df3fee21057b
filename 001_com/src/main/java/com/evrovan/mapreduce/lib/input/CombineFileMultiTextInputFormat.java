package com.evrovan.mapreduce.lib.input;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.lib.input.CombineTextInputFormat;

/**
 * Text lines of many files read through few splits: each split, a {@link CombineFileSplit},
 * combines pieces of several files. Key: the line's byte offset in its file, value: the line.
 */
public class CombineFileMultiTextInputFormat extends CombineTextInputFormat {

	@Override
	public List<InputSplit> getSplits(JobContext job) throws IOException {
		List<InputSplit> splits = new ArrayList<InputSplit>();
		// Each parent split is wrapped in this package's CombineFileSplit; the cast needs the
		// parent to return only that type.
		for (InputSplit split : super.getSplits(job)) {
			splits.add(new CombineFileSplit((org.apache.hadoop.mapreduce.lib.input.CombineFileSplit) split));
		}
		return splits;
	}
}
