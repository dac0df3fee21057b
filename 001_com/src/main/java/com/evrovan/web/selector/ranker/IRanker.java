package com.evrovan.web.selector.ranker;

/**
 * One way of weighing a url for the next update: the higher, the sooner.
 */
public interface IRanker {
	/**
	 * Reads param; through its reweighter it may also set titleReweight there.
	 */
	double get_update_rank(String host, String path, RankerParam param);
}
