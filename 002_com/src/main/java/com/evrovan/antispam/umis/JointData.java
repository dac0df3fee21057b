package com.evrovan.antispam.umis;

/**
 * One marked_data row to be joined into the block list: its id, source, url, type, mark result
 * and the person who marked it.
 */
public class JointData {
	private int id;
	private String source;
	private String url;
	private String type;
	private String markResult;
	private String markPerson;

	/**
	 * All fields are set here once and there are no setters, so a row's values never change after
	 * construction.
	 */
	public JointData(int id, String source, String url, String type, String markResult, String markPerson) {
		this.id = id;
		this.source = source;
		this.url = url;
		this.type = type;
		this.markResult = markResult;
		this.markPerson = markPerson;
	}

	public int getId() {
		return id;
	}

	public String getSource() {
		return source;
	}

	public String getUrl() {
		return url;
	}

	public String getType() {
		return type;
	}

	public String getMarkResult() {
		return markResult;
	}

	public String getMarkPerson() {
		return markPerson;
	}
}
