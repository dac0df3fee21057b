/*
 * Holds a list of FindBlock entries and a list of strings named noXpath. Both are null until set,
 * and the getters return the stored lists themselves.
 */
package com.evrovan.antispam.mainBlock.bean;

import java.util.ArrayList;

public class FindBlockResult {

	private ArrayList<FindBlock> blocks;
	private ArrayList<String> noXpath;
	public ArrayList<String> getNoXpath() {
		return noXpath;
	}
	public void setNoXpath(ArrayList<String> noXpath) {
		this.noXpath = noXpath;
	}
	public ArrayList<FindBlock> getBlocks() {
		return blocks;
	}
	public void setBlocks(ArrayList<FindBlock> blocks) {
		this.blocks = blocks;
	}
}
