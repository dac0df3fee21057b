package com.evrovan.antispam.mainBlock.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Main-block features of one page as MainBlockFeaExtractor computes them: one item per block
 * marked as main content, whole-page totals and the page's cluster id. As a line (toString, read
 * back by the StringTokenizer constructor), tab-separated: cluster, all_cont_len, all_node_num,
 * novel_chapter, then seven fields per item (see MainBlockFeaItem). all_html is not written.
 * MainPageFeaCluster sums the features of a cluster's pages per xpath id (copyFrom, addFrom) and
 * means them (meanFrom, mean).
 */
public class MainBlockFea {
	private String cluster;
	private float all_cont_len;
	private float all_node_num;
	private float novel_chapter;
	private String all_html;
	private List<MainBlockFeaItem> items = new ArrayList<MainBlockFeaItem>();

	public MainBlockFea() {
	}

	/**
	 * Throws NoSuchElementException with fewer than four fields or a last item short of seven, and
	 * NumberFormatException on a field that isn't a number.
	 */
	public MainBlockFea(StringTokenizer token) {
		cluster = token.nextToken();
		all_cont_len = Float.parseFloat(token.nextToken());
		all_node_num = Float.parseFloat(token.nextToken());
		novel_chapter = Float.parseFloat(token.nextToken());
		// Every following group of seven tokens becomes one item.
		while (token.hasMoreTokens()) {
			items.add(new MainBlockFeaItem(token));
		}
	}

	/** Takes the page totals of fea and a copy of its i-th item as the only item. */
	public void copyFrom(MainBlockFea fea, int i) {
		// cluster is not taken from fea and keeps this object's value.
		all_cont_len = fea.all_cont_len;
		all_node_num = fea.all_node_num;
		novel_chapter = fea.novel_chapter;
		items.clear();
		// A copy, so later addFrom calls add into this object and leave fea's item unchanged.
		items.add(new MainBlockFeaItem(fea.items.get(i)));
	}

	/** Adds the page totals of fea and its i-th item to this one's totals and first item. */
	public void addFrom(MainBlockFea fea, int i) {
		addTotals(fea);
		// Needs a first item, as copyFrom leaves one; xpath ids are not compared, so the caller
		// must pass the same id.
		items.get(0).addFrom(fea.items.get(i));
	}

	/**
	 * fea holds the sums of count pages for one xpath id: its totals are added to this one's, its
	 * items are added as their mean over count.
	 */
	public void meanFrom(MainBlockFea fea, int count) {
		// count must be above zero: float division by zero gives Infinity or NaN instead of
		// throwing.
		addTotals(fea);
		for (MainBlockFeaItem item : fea.items) {
			MainBlockFeaItem mean = new MainBlockFeaItem(item);
			mean.mean(count);
			items.add(mean);
		}
	}

	/** Divides the page totals by count (the items are means already). */
	public void mean(int count) {
		// With 3 pages summing all_cont_len to 300, this gives 100.0.
		all_cont_len /= count;
		all_node_num /= count;
		novel_chapter /= count;
	}

	private void addTotals(MainBlockFea fea) {
		all_cont_len += fea.all_cont_len;
		all_node_num += fea.all_node_num;
		novel_chapter += fea.novel_chapter;
	}

	public List<MainBlockFeaItem> getItems() {
		return items;
	}

	public void setItems(List<MainBlockFeaItem> items) {
		this.items = items;
	}

	public String getCluster() {
		return cluster;
	}

	public void setCluster(String cluster) {
		this.cluster = cluster;
	}

	public float getAll_cont_len() {
		return all_cont_len;
	}

	public void setAll_cont_len(float all_cont_len) {
		this.all_cont_len = all_cont_len;
	}

	public float getAll_node_num() {
		return all_node_num;
	}

	public void setAll_node_num(float all_node_num) {
		this.all_node_num = all_node_num;
	}

	public float getNovel_chapter() {
		return novel_chapter;
	}

	public void setNovel_chapter(float novel_chapter) {
		this.novel_chapter = novel_chapter;
	}

	public String getAll_html() {
		return all_html;
	}

	public void setAll_html(String all_html) {
		this.all_html = all_html;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Floats print as, for example, "1200.0", which Float.parseFloat reads back; a tab inside
		// cluster would shift every field.
		sb.append(cluster).append("\t").append(all_cont_len).append("\t").append(all_node_num).append("\t")
				.append(novel_chapter);
		for (MainBlockFeaItem item : items) {
			sb.append("\t").append(item);
		}
		return sb.toString();
	}
}
