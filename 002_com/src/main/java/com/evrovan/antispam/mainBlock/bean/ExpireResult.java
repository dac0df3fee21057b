package com.evrovan.antispam.mainBlock.bean;

import java.util.ArrayList;

/**
 * Holds a list of expire items; null until set.
 */
public class ExpireResult {
	private ArrayList<ExpireItem> items;
	public ArrayList<ExpireItem> getItems() {
		return items;
	}
	public void setItems(ArrayList<ExpireItem> items) {
		this.items = items;
	}
}
