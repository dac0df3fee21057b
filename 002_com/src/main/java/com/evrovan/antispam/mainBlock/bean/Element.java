/*
 * Bean for one node: its index, tag, three boolean flags and a Feature. The constructor gives
 * every Element its own empty Feature and sets the ad and content flags to false.
 */
package com.evrovan.antispam.mainBlock.bean;

public class Element {

	public boolean isHas_norm_content() {
		return has_norm_content;
	}

	public void setHas_norm_content(boolean has_norm_content) {
		this.has_norm_content = has_norm_content;
	}

	public int getIdx() {
		return idx;
	}

	public void setIdx(int idx) {
		this.idx = idx;
	}

	public boolean isIs_mainblock() {
		return is_mainblock;
	}

	public void setIs_mainblock(boolean is_mainblock) {
		this.is_mainblock = is_mainblock;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public boolean isHas_ad() {
		return has_ad;
	}

	public void setHas_ad(boolean has_ad) {
		this.has_ad = has_ad;
	}

	private int idx;
	private String tag;
	private boolean has_ad;
	private boolean is_mainblock;
	private boolean has_norm_content;
	/**
	 * Never null after construction unless setFeature(null) is called.
	 */
	private Feature feature;

	public Feature getFeature() {
		return feature;
	}

	public void setFeature(Feature feature) {
		this.feature = feature;
	}

	public Element() {
		// 默认初始化
		feature = new Feature();
		has_ad = false;
		has_norm_content = false;
	}
}
