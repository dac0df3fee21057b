package com.evrovan.antispam.umis.bean;

/**
 * One row of wait_marked: an unmarked url put into a marking batch.
 */
public class WaitMarkBean {
	/**
	 * Fields are public and only batchId has a setter; the rest are assigned directly and default
	 * to null.
	 */
	public String batchId;
	public String batchSubtime;
	public String id;
	public String url;
	public String type;
	public String source;
	public String sogouCl;
	public String baiduCl;
	public String sampleUrl;
	public String sampleTitle;
	public String submitTime;
	public String state;
	public String note;

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}
}
