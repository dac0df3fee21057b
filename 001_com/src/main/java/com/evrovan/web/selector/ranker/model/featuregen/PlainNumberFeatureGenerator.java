/*
 * Turns a count into a bucket number by locating it in an ascending list of 99 pivots: eight
 * hand-picked small values, then 1.2 raised to 20, 21 and so on, truncated.
 */
package com.evrovan.web.selector.ranker.model.featuregen;

import java.util.ArrayList;
import java.util.Collections;

public class PlainNumberFeatureGenerator implements IFeatureGenerator {
	
	public static double BASE = 1.2;

	public static ArrayList<Long> PIVOT = new ArrayList<Long>();

	static {
		PIVOT.add( 0l );
		PIVOT.add( 1l );
		PIVOT.add( 3l );
		PIVOT.add( 6l );
		PIVOT.add( 10l );
		PIVOT.add( 15l );
		PIVOT.add( 22l );
		PIVOT.add( 30l );
		// Starting at exponent 20 gives 38 as the next pivot, above 30, so the list stays sorted
		// as binarySearch requires.
		long inc = 20;
		while( PIVOT.size() < 99 ){
			long pivot = (long) Math.pow( BASE, inc );
			PIVOT.add( pivot );
			inc ++;
		}
	}

	PlainNumberFeatureGenerator() {
	}

	
	public int getFeatureOld(long value, int cap) {
		int feature = 0;
		if (value == 0) {
			feature = 0;
		} else if (value < cap) {
			feature = 1;
		} else {
			// value>=cap

			int count = 0;
			int remainder = 0;
			while (value != 0) {
				remainder = (int) (value % cap);
				value = value / cap;
				count++;
			}
			// For example, value 250 with cap 10 has three digits and leading digit 2, so feature
			// = 10*(3-2)+2+1 = 13.
			feature = cap * (count - 2) + remainder + 1;
			if (feature >= 100) {
				feature = 99;
			}
			return feature;
		}
		return feature;
	}
	
	@Override
	public int getFeature(long value, int cap) {
		int feature = 0;
		
		// An exact hit gives the pivot's index and a miss gives the insertion point; for example,
		// 100 lies between 95 (index 13) and 114 (index 14), so it gives 14 before the cap is
		// applied.
		int pos = Collections.binarySearch( PIVOT , value );
		if ( pos >= 0 ){
			feature = pos;
		}else{
			feature = -pos - 1;
		}
		if ( feature < 0 ){
			feature = 0;
		}
		if ( feature > cap ){
			feature = cap;
		}
		return feature;
	}

	public static void main(String[] args) {
		for ( Long l : PIVOT ){
			System.out.println( l );
		}
		PlainNumberFeatureGenerator g = new PlainNumberFeatureGenerator();
		System.out.println(g.getFeature( 100, 99 ));


	}

}
