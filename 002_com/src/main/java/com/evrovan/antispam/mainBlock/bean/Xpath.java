package com.evrovan.antispam.mainBlock.bean;

/**
 * One step of a numbered xpath: the full tag (tag, id and class joined by "-", see
 * HtmlContentHandler.getFulltag) and the element's position among same-tag siblings, written
 * "/full_tag[sort]", e.g. "/div-main-box[2]". Two steps are equal when full tag and position are.
 */
public class Xpath {
	private String tagName;
	private String fullTag;
	private int tagSort;

	public Xpath(String tagName, String fullTag, int tagSort) {
		this.tagName = tagName;
		this.fullTag = fullTag;
		this.tagSort = tagSort;
	}

	/** Parses one step as written by toString, without its "/": "div-main-box[2]". */
	public Xpath(String step) {
		// Without a trailing "[n]" the whole text is the full tag and the position stays 0; a
		// non-number inside the brackets throws NumberFormatException.
		int idx = step.lastIndexOf('[');
		if (idx > -1 && step.endsWith("]")) {
			fullTag = step.substring(0, idx);
			tagSort = Integer.parseInt(step.substring(idx + 1, step.length() - 1).trim());
		} else {
			fullTag = step;
		}
		int dash = fullTag.indexOf('-');
		// The part before the first '-', so "div-main-box" gives "div".
		tagName = dash > -1 ? fullTag.substring(0, dash) : fullTag;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Xpath)) {
			return false;
		}
		Xpath x = (Xpath) o;
		// tagName is not compared; hashCode uses the same two fields, so equal steps hash alike.
		return tagSort == x.tagSort && fullTag.equals(x.fullTag);
	}

	@Override
	public int hashCode() {
		return fullTag.hashCode() * 31 + tagSort;
	}

	@Override
	public String toString() {
		return "/" + fullTag + "[" + tagSort + "]";
	}
}
