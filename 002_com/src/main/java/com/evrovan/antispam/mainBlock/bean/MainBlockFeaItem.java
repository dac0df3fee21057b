package com.evrovan.antispam.mainBlock.bean;

import java.util.StringTokenizer;

/**
 * Features of one main-content block of a page, keyed by the block's xpath id: text length and
 * counts of nodes, images, frames, links and scripts. The counts are floats so that cluster means
 * keep their fraction.
 */
public class MainBlockFeaItem {
	private String xpath_id;
	private float cont_len;
	private float node_num;
	private float img_num;
	private float frame_num;
	private float link_num;
	private float js_num;

	public MainBlockFeaItem() {
	}

	/** Reads the seven fields in the order toString writes them. */
	public MainBlockFeaItem(StringTokenizer token) {
		// Throws NoSuchElementException if fewer than seven tokens remain.
		xpath_id = token.nextToken();
		cont_len = Float.parseFloat(token.nextToken());
		node_num = Float.parseFloat(token.nextToken());
		img_num = Float.parseFloat(token.nextToken());
		frame_num = Float.parseFloat(token.nextToken());
		link_num = Float.parseFloat(token.nextToken());
		js_num = Float.parseFloat(token.nextToken());
	}

	public MainBlockFeaItem(MainBlockFeaItem item) {
		xpath_id = item.xpath_id;
		// The numeric fields start at 0, so adding the other item copies its numbers.
		addFrom(item);
	}

	/** Adds the other item's numbers to this one's. */
	public void addFrom(MainBlockFeaItem item) {
		// xpath_id is neither compared nor changed.
		cont_len += item.cont_len;
		node_num += item.node_num;
		img_num += item.img_num;
		frame_num += item.frame_num;
		link_num += item.link_num;
		js_num += item.js_num;
	}

	/** Divides every number by count. */
	public void mean(int count) {
		// A count of 0 gives Infinity or NaN, not an exception; cont_len 450 over 3 pages gives
		// 150.0.
		cont_len /= count;
		node_num /= count;
		img_num /= count;
		frame_num /= count;
		link_num /= count;
		js_num /= count;
	}

	public String getXpath_id() {
		return xpath_id;
	}

	public void setXpath_id(String xpath_id) {
		this.xpath_id = xpath_id;
	}

	public float getCont_len() {
		return cont_len;
	}

	public void setCont_len(float cont_len) {
		this.cont_len = cont_len;
	}

	public float getNode_num() {
		return node_num;
	}

	public void setNode_num(float node_num) {
		this.node_num = node_num;
	}

	public float getImg_num() {
		return img_num;
	}

	public void setImg_num(float img_num) {
		this.img_num = img_num;
	}

	public float getFrame_num() {
		return frame_num;
	}

	public void setFrame_num(float frame_num) {
		this.frame_num = frame_num;
	}

	public float getLink_num() {
		return link_num;
	}

	public void setLink_num(float link_num) {
		this.link_num = link_num;
	}

	public float getJs_num() {
		return js_num;
	}

	public void setJs_num(float js_num) {
		this.js_num = js_num;
	}

	/** xpath_id, cont_len, node_num, img_num, frame_num, link_num, js_num, tab-separated. */
	@Override
	public String toString() {
		// Each float prints with a decimal point, such as 3.0, which Float.parseFloat reads back.
		return xpath_id + "\t" + cont_len + "\t" + node_num + "\t" + img_num + "\t" + frame_num + "\t"
				+ link_num + "\t" + js_num;
	}
}
