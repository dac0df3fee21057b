package com.evrovan.antispam.mainBlock.bean;

import java.util.ArrayList;

/**
 * Holds a list of expire items; null until set. The expired package's extractor fills the
 * verdict instead: whether the page is expired, how many patterns matched and the template hit.
 */
public class ExpireResult {
	private ArrayList<ExpireItem> items;
	private boolean expire;
	private int count;
	private String template;
	public ArrayList<ExpireItem> getItems() {
		return items;
	}
	public void setItems(ArrayList<ExpireItem> items) {
		this.items = items;
	}
	public boolean isExpire() {
		return expire;
	}
	public void setExpire(boolean expire) {
		this.expire = expire;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public String getTemplate() {
		return template;
	}
	public void setTemplate(String template) {
		this.template = template;
	}
}
