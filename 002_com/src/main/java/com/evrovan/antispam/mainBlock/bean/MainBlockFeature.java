/*
 * Holds one page's main-block figures in plain fields; each field is read and written only through
 * its own getter and setter, with no checks and no derived values, so unset numbers stay 0 and
 * unset strings null.
 */
package com.evrovan.antispam.mainBlock.bean;

/**
 * Main-block features of one page as MainBlockFeatureExtractor computes them: totals over the
 * blocks that the page's cluster xpath selects, whole-page totals, and the cluster id.
 */
public class MainBlockFeature {
	private int xpath_num;
	/**
	 * These numbers are ints, unlike the floats of MainBlockFeaItem, so a float value such as a
	 * cluster mean needs an explicit cast to int before setCont_len or the other setters take it.
	 */
	private int cont_len;
	private int node_num;
	private int img_num;
	private int frame_num;
	private int link_num;
	private int js_num;
	/**
	 * An int, while all_html beside it holds a String; nothing in this class ties the two
	 * together.
	 */
	private int xpath_html;
	private String all_html;
	/**
	 * An int here, but a float in MainBlockFea.
	 */
	private int novel_chapter;
	private int all_cont_len;
	private int all_node_num;
	private String cluster;

	public int getXpath_num() {
		return xpath_num;
	}

	public void setXpath_num(int xpath_num) {
		this.xpath_num = xpath_num;
	}

	public int getCont_len() {
		return cont_len;
	}

	public void setCont_len(int cont_len) {
		this.cont_len = cont_len;
	}

	public int getNode_num() {
		return node_num;
	}

	public void setNode_num(int node_num) {
		this.node_num = node_num;
	}

	public int getImg_num() {
		return img_num;
	}

	public void setImg_num(int img_num) {
		this.img_num = img_num;
	}

	public int getFrame_num() {
		return frame_num;
	}

	public void setFrame_num(int frame_num) {
		this.frame_num = frame_num;
	}

	public int getLink_num() {
		return link_num;
	}

	public void setLink_num(int link_num) {
		this.link_num = link_num;
	}

	public int getJs_num() {
		return js_num;
	}

	public void setJs_num(int js_num) {
		this.js_num = js_num;
	}

	public int getXpath_html() {
		return xpath_html;
	}

	public void setXpath_html(int xpath_html) {
		this.xpath_html = xpath_html;
	}

	public String getAll_html() {
		return all_html;
	}

	public void setAll_html(String all_html) {
		this.all_html = all_html;
	}

	public int getNovel_chapter() {
		return novel_chapter;
	}

	public void setNovel_chapter(int novel_chapter) {
		this.novel_chapter = novel_chapter;
	}

	public int getAll_cont_len() {
		return all_cont_len;
	}

	public void setAll_cont_len(int all_cont_len) {
		this.all_cont_len = all_cont_len;
	}

	public int getAll_node_num() {
		return all_node_num;
	}

	public void setAll_node_num(int all_node_num) {
		this.all_node_num = all_node_num;
	}

	public String getCluster() {
		return cluster;
	}

	/**
	 * The value is stored as given, null included, and getCluster returns it unchanged.
	 */
	public void setCluster(String cluster) {
		this.cluster = cluster;
	}
}
