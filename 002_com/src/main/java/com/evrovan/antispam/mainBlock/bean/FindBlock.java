/*
 * Bean for one candidate block: its xpath, counts of DOM nodes, content size, images and iframes,
 * an int goal, and its HTML. It has no logic beyond toString.
 */
package com.evrovan.antispam.mainBlock.bean;

public class FindBlock {
	private String xpath;
	private int dom_num;
	private int con_size;
	private int goal;
	private int img_num;
	private int iframe_num;
	private String html;
	public int getIframe_num() {
		return iframe_num;
	}
	public void setIframe_num(int iframe_num) {
		this.iframe_num = iframe_num;
	}
	public int getImg_num() {
		return img_num;
	}
	public void setImg_num(int img_num) {
		this.img_num = img_num;
	}
	public String getHtml() {
		return html;
	}
	public void setHtml(String html) {
		this.html = html;
	}
	public int getGoal() {
		return goal;
	}
	public void setGoal(int goal) {
		this.goal = goal;
	}
	public String getXpath() {
		return xpath;
	}
	public void setXpath(String xpath) {
		this.xpath = xpath;
	}
	public int getDom_num() {
		return dom_num;
	}
	public void setDom_num(int dom_num) {
		this.dom_num = dom_num;
	}
	public int getCon_size() {
		return con_size;
	}
	public void setCon_size(int con_size) {
		this.con_size = con_size;
	}
	
	/**
	 * Joins xpath, dom_num, con_size, img_num, iframe_num and goal with "{]" and leaves out html,
	 * for example "/div{]12{]340{]2{]0{]5". A null xpath prints as "null".
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(xpath).append("{]").append(dom_num).append("{]").append(con_size)
		.append("{]").append(img_num).append("{]").append(iframe_num).append("{]")
		.append(goal);
		return sb.toString();
	}
}
