/*
 * Holds a record's counters as public longs and turns them into ratios. As a Hadoop Writable it
 * serializes all 28 fields as 8-byte longs, 224 bytes per record, in one fixed order that write
 * and readFields must share.
 */
package com.evrovan.web.selector.ranker;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

@Deprecated
public class PropBase implements Writable{
	public long clickNum = 0;
	public long viewNum = 0; 
	public long indexNum = 0; 
	public long metaNum = 0;
	public long srCnt = 0;
	public long srReferCnt = 0;
	public long srDeadCnt = 0;
	public long prTotal = 0;
	public long urTotal = 0;
	public long brTotal = 0;
	public long oldSuccNum = 0;
	public long oldFailNum = 0;
	public long oldFiltNum = 0;

	/**
	 * Windowed counts: each fetch count is the denominator for the failure and change ratios of
	 * the same window.
	 */
	public long fetchCnt1Day = 0;
	public long fetchCnt3Days = 0;
	public long fetchCnt7Days = 0;
	public long fetchCnt14Days = 0;
	public long fetchCnt28Days = 0;
	public long failCnt1Day = 0;
	public long failCnt3Days = 0;
	public long failCnt7Days = 0;
	public long failCnt14Days = 0;
	public long failCnt28Days = 0;
	public long chgCnt1Day = 0;
	public long chgCnt3Days = 0;
	public long chgCnt7Days = 0;
	public long chgCnt14Days = 0;
	public long chgCnt28Days = 0;

	/**
	 * Returns 0 unless the denominator is positive, so a count with no base yields 0.0 rather than
	 * NaN or infinity.
	 */
	double getRatio(long numerator, long denominator) {
		double ratio = 0;
		if (denominator > 0)
			ratio = (double) numerator / denominator;
		return ratio;
	}
	
	/**
	 * Adding one keeps the denominator positive for non-negative counts: 3 clicks and 0 views give
	 * 3.0, and 3 clicks and 5 views give 0.5. At Long.MAX_VALUE the sum wraps negative and the
	 * ratio becomes 0.
	 */
	public double getClickViewRatio() {
		return getRatio(clickNum, viewNum + 1);
	}
	
	public double getViewIndexRatio() {
		return getRatio(viewNum, indexNum + 1);
	}
	
	public double getIndexSuccRatio() {
		return getRatio(indexNum, oldSuccNum + 1);
	}
	
	public double getMetaIndexRatio() {
		return getRatio(metaNum, indexNum + 1);
	}
	
	public double getPrRatio() {
		return getRatio(prTotal, oldSuccNum + 1);
	}
	
	public double getUrRatio() {
		return getRatio(urTotal, oldSuccNum + 1);
	}

	public double getBrRatio() {
		return getRatio(brTotal, oldSuccNum + 1);
	}
	
	/**
	 * Uses the raw fetch count, so a window with no fetches returns 0; 2 failures in 8 fetches
	 * give 0.25.
	 */
	public double getFailRatio1Day() {
		return getRatio(failCnt1Day, fetchCnt1Day);
	}

	public double getFailRatio3Days() {
		return getRatio(failCnt3Days, fetchCnt3Days);
	}

	public double getFailRatio7Days() {
		return getRatio(failCnt7Days, fetchCnt7Days);
	}

	public double getFailRatio14Days() {
		return getRatio(failCnt14Days, fetchCnt14Days);
	}

	public double getFailRatio28Days() {
		return getRatio(failCnt28Days, fetchCnt28Days);
	}

	/**
	 * Same base as the failure ratios: changes per fetch in the window.
	 */
	public double getChgRatio1Day() {
		return getRatio(chgCnt1Day, fetchCnt1Day);
	}

	public double getChgRatio3Days() {
		return getRatio(chgCnt3Days, fetchCnt3Days);
	}

	public double getChgRatio7Days() {
		return getRatio(chgCnt7Days, fetchCnt7Days);
	}

	public double getChgRatio14Days() {
		return getRatio(chgCnt14Days, fetchCnt14Days);
	}

	public double getChgRatio28Days() {
		return getRatio(chgCnt28Days, fetchCnt28Days);
	}

	
	/**
	 * Field order here is the wire format. Adding, removing or reordering a field changes the
	 * record layout and must be mirrored in readFields.
	 */
	@Override
	public void write (DataOutput out) throws IOException {
		out.writeLong(clickNum);
        out.writeLong(viewNum);
        out.writeLong(indexNum);
        out.writeLong(metaNum);
        out.writeLong(srCnt);
        out.writeLong(srReferCnt);
        out.writeLong(srDeadCnt);
		out.writeLong(prTotal);
		out.writeLong(urTotal);
		out.writeLong(brTotal);
		out.writeLong(oldSuccNum);
		out.writeLong(oldFailNum);
		out.writeLong(oldFiltNum);

		out.writeLong(fetchCnt1Day);
		out.writeLong(fetchCnt3Days);
		out.writeLong(fetchCnt7Days);
		out.writeLong(fetchCnt14Days);
		out.writeLong(fetchCnt28Days);
		out.writeLong(failCnt1Day);
		out.writeLong(failCnt3Days);
		out.writeLong(failCnt7Days);
		out.writeLong(failCnt14Days);
		out.writeLong(failCnt28Days);
		out.writeLong(chgCnt1Day);
		out.writeLong(chgCnt3Days);
		out.writeLong(chgCnt7Days);
		out.writeLong(chgCnt14Days);
		out.writeLong(chgCnt28Days);
	}
	
	/**
	 * Reads the 28 longs back in write's order; input that ends early stops with the EOFException
	 * that DataInput.readLong throws.
	 */
	@Override
	public void readFields(DataInput in) throws IOException {
        clickNum = in.readLong();
        viewNum = in.readLong();
        indexNum = in.readLong();
        metaNum = in.readLong();
        srCnt = in.readLong();
        srReferCnt = in.readLong();
        srDeadCnt = in.readLong();
		prTotal = in.readLong();
		urTotal = in.readLong();
		brTotal = in.readLong();
		oldSuccNum = in.readLong();
		oldFailNum = in.readLong();
		oldFiltNum = in.readLong();

		fetchCnt1Day = in.readLong();
		fetchCnt3Days = in.readLong();
		fetchCnt7Days = in.readLong();
		fetchCnt14Days = in.readLong();
		fetchCnt28Days = in.readLong();
		failCnt1Day = in.readLong();
		failCnt3Days = in.readLong();
		failCnt7Days = in.readLong();
		failCnt14Days = in.readLong();
		failCnt28Days = in.readLong();
		chgCnt1Day = in.readLong();
		chgCnt3Days = in.readLong();
		chgCnt7Days = in.readLong();
		chgCnt14Days = in.readLong();
		chgCnt28Days = in.readLong();
	}


}
