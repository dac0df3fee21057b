package com.evrovan.web.selector.ranker;

/**
 * Rescales the days since a url's last fetch before the time-based ranker weighs them.
 */
public interface IReweighter {
	/**
	 * The result replaces day_to_now in the time-based weighing.
	 */
	double ReweightDay(double day_to_now, RankerParam param);
}
