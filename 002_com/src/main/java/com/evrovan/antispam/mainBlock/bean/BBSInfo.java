/*
 * Plain bean for data about a thread-style page: four int counts, a title, a boolean flag and a
 * list of BBSItem. It has no logic. The ints start at zero, the boolean at false, and the title
 * and list at null until a setter runs.
 */
package com.evrovan.antispam.mainBlock.bean;

import java.util.ArrayList;

public class BBSInfo {
	private int list_num;
	private int first_num;
	private int short_reply_num;
	private String title;
	private int reply_num;
	private boolean is_title_question;
	/**
	 * setItems keeps the list reference it is given and getItems returns that same list, so
	 * changes made through either one are shared.
	 */
	private ArrayList<BBSItem> items;
	
	
	public int getList_num() {
		return list_num;
	}
	public void setList_num(int list_num) {
		this.list_num = list_num;
	}
	
	public int getFirst_num() {
		return first_num;
	}
	public void setFirst_num(int first_num) {
		this.first_num = first_num;
	}
	public int getShort_reply_num() {
		return short_reply_num;
	}
	public void setShort_reply_num(int short_reply_num) {
		this.short_reply_num = short_reply_num;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public int getReply_num() {
		return reply_num;
	}
	public void setReply_num(int reply_num) {
		this.reply_num = reply_num;
	}
	public ArrayList<BBSItem> getItems() {
		return items;
	}
	public void setItems(ArrayList<BBSItem> items) {
		this.items = items;
	}
	public boolean isIs_title_question() {
		return is_title_question;
	}
	public void setIs_title_question(boolean is_title_question) {
		this.is_title_question = is_title_question;
	}

	
	
}
