/*
 * Carries one URL's ranking outcome, a weight plus a word of bit flags, and serializes it as a
 * Hadoop Writable: one double followed by one long.
 */
package com.evrovan.web.selector.ranker;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

public class RankerResult implements Writable {
	public static final double WEIGHT_FORCE_SELECT = 999999.9;
	//flags中的位标记
	public static final long FLAG_FORCED_SELECT = 1L << 32;
	public static final long FLAG_RANK_PRIOR_HIGH = 1L << 16;
	public static final long FLAG_RANK_PRIOR_VERYHIGH = 1L << 17;
	public static final long FLAG_RANK_ERROR = 1L << 36;
	
	public double weight = 0.0;
	public long flags = 0;
	
	@Override
	public void write(DataOutput out) throws IOException {
		out.writeDouble(weight);
		out.writeLong(flags);
	}
	@Override
	public void readFields(DataInput in) throws IOException {
		weight = in.readDouble();
		flags = in.readLong();
	}
}
