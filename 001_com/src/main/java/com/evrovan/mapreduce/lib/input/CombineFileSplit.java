package com.evrovan.mapreduce.lib.input;

/** A split of several files' pieces, as {@link CombineFileMultiTextInputFormat} makes them. */
public class CombineFileSplit extends org.apache.hadoop.mapreduce.lib.input.CombineFileSplit {

	/**
	 * The framework needs this constructor to create an empty split before reading its fields.
	 */
	public CombineFileSplit() {
	}

	public CombineFileSplit(org.apache.hadoop.mapreduce.lib.input.CombineFileSplit split)
			throws java.io.IOException {
		super(split);
	}
}
