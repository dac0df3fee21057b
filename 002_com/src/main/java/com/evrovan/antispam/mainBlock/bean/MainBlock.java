package com.evrovan.antispam.mainBlock.bean;

import com.evrovan.antispam.mainBlock.Entry;

/**
 * A candidate block of MainBlockExtractor: an Entry that also carries its xpath and whether it was
 * chosen as the page's main block.
 */
public class MainBlock extends Entry {
	/**
	 * Defaults to false; only setGoal marks the block as chosen.
	 */
	private boolean goal;
	private String xpath;

	/**
	 * xpath starts null and is set separately through setXpath.
	 */
	public MainBlock(int element, int level, int count) {
		super(element, level, count);
	}

	public boolean isGoal() {
		return goal;
	}

	public void setGoal(boolean goal) {
		this.goal = goal;
	}

	public String getXpath() {
		return xpath;
	}

	public void setXpath(String xpath) {
		this.xpath = xpath;
	}
}
