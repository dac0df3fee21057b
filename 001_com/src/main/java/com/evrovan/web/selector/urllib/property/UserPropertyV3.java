/*
 * Holds a version-3 user property record: three counters that each carry a one-byte position, two
 * per-engine click counters and three counters with the sr prefix. The record is written to and
 * read from a byte array after the fields of the base UserProperty, using UrlLibrary's int
 * helpers, and both directions walk the fields in the same fixed order. mergeToSelf replaces this
 * record's values with a log-scale combination of a list of records. The remaining methods render
 * the values as text or as an HTML table.
 */
package com.evrovan.web.selector.urllib.property;

import com.evrovan.web.selector.urllib.UrlLibrary;

import java.util.List;

class UserPropertyV3 extends UserProperty {
	public UserPropertyV3() {
		// Sets the version field inherited from UserProperty for this layout.
		version = 0x30;
	}
	
	public int click = 0;
	public byte click_pos = 0;
	
	public int view = 0;
	public byte view_pos = 0;
	
	public int meta = 0;
	public byte meta_pos = 0;
	
	public int baidu_click = 0;
	public int google_click = 0;
	
	public int sr_count = 0;
	public int sr_dead = 0;
	public int sr_refer = 0;
	
	/**
	 * Bytes this class adds after the base record: 35 in all. That is three 4-byte counters, the 3
	 * one-byte positions, and five more 4-byte counters, matching exactly what toBytes writes and
	 * fromBytes reads.
	 */
	public final static int ByteLength = 4 + 4 + 4 + 3 + 4 + 4 + 4 + 4 + 4;
	
	int fromBytes(byte[] b, int offset) {
		// The base fields come first, so parsing of this class's fields starts at the offset the
		// superclass returns; the order below must mirror toBytes field for field.
		offset = super.fromBytes(b, offset);
		int pos = offset;
		click = UrlLibrary.toInt(b, pos);
		pos += 4;
		click_pos = b[pos]; ++pos;

		view = UrlLibrary.toInt(b, pos);
		pos += 4;
		view_pos = b[pos]; ++pos;
		
		meta = UrlLibrary.toInt(b, pos);
		pos += 4;
		meta_pos = b[pos]; ++pos;
		
		baidu_click = UrlLibrary.toInt(b, pos);
		pos += 4;
		google_click = UrlLibrary.toInt(b, pos);
		pos += 4;
		sr_count = UrlLibrary.toInt(b, pos);
		pos += 4;
		sr_dead = UrlLibrary.toInt(b, pos);
		pos += 4;
		sr_refer = UrlLibrary.toInt(b, pos);
		pos += 4;
		// Returns the index just past this record, the base end plus ByteLength, so a caller can
		// read the next record from there.
		return pos;
	}
	public int toBytes(byte[] b, int offset) {
		offset = super.toBytes(b, offset);
		int pos = offset;
		UrlLibrary.fromInt(b, pos, click); pos += 4;
		b[pos] = click_pos; ++pos;

		UrlLibrary.fromInt(b, pos, view); pos += 4;
		b[pos] = view_pos; ++pos;
		UrlLibrary.fromInt(b, pos, meta); pos += 4;
		b[pos] = meta_pos; ++pos;

		
		UrlLibrary.fromInt(b, pos, baidu_click); pos += 4;
		UrlLibrary.fromInt(b, pos, google_click); pos += 4;
		UrlLibrary.fromInt(b, pos, sr_count); pos += 4;
		UrlLibrary.fromInt(b, pos, sr_dead); pos += 4;
		UrlLibrary.fromInt(b, pos, sr_refer); pos += 4;
		return pos;
	}
	public int getToBytesLength() {
		// Callers size the output array from this value, so it must grow with any field added to
		// toBytes.
		return super.getToBytesLength() + ByteLength;
	}
	
	public int getClickCnt() { return click; }
	public byte getClickPos() { return click_pos; }
	
	public int getViewCnt() { return view; }
	public byte getViewPos() { return view_pos; }
	
	public int getMetaCnt() { return meta; }
	public byte getMetaPos() { return meta_pos; }
	
	public int getSrCnt() { return sr_count; }
	public int getSrDeadCnt() { return sr_dead; }
	public int getSrReferCnt() { return sr_refer; } 
	
	public int getBaiduClkCnt() { return baidu_click; }
	public int getGoogleClkCnt() { return google_click; }
	
	public void setClickCnt(int clickCnt) { click = clickCnt; }
	public void setClickPos(byte clickPos) { click_pos = clickPos; }
	
	public void setViewCnt(int viewCnt) { view = viewCnt; }
	public void setViewPos(byte viewPos) { view_pos = viewPos; }
	
	public void setMetaCnt(int metaCnt) { meta = metaCnt; }
	public void setMetaPos(byte metaPos) { meta_pos = metaPos; }
		
	public void setBaiduClkCnt(int baiduClk) { baidu_click = baiduClk; }
	public void setGoogleClkCnt(int googleClk) { google_click = googleClk; }


	public void setSrCnt(int srCnt) { sr_count = srCnt; }
	public void setSrDeadCnt(int srDeadCnt) { sr_dead = srDeadCnt; }
	public void setSrReferCnt(int srReferCnt) { sr_refer = srReferCnt; }
	
	public String toString() { 
		StringBuilder sb = new StringBuilder();
		// The version is printed as the literal 3 rather than read from the version field.
		sb.append("ver:").append(3).append(';');
		sb.append(new StringBuilder().append("click:").append(getClickCnt()).append(";").toString());
		sb.append(new StringBuilder().append("view:").append(getViewCnt()).append(";").toString());
		sb.append(new StringBuilder().append("meta:").append(getMetaCnt()).append(";").toString());
		
		sb.append(new StringBuilder().append("click_pos:").append(getClickPos()).append(";").toString());
		sb.append(new StringBuilder().append("view_pos:").append(getViewPos()).append(";").toString());
		sb.append(new StringBuilder().append("meta_pos:").append(getMetaPos()).append(";").toString());
		sb.append(new StringBuilder().append("baidu_click:").append(getBaiduClkCnt()).append(";").toString());
		sb.append(new StringBuilder().append("google_click:").append(getGoogleClkCnt()).append(";").toString());
		
		return sb.toString();
	}
	
	// number of significant bits of val (0 for 0)
	int getLog2(int val) {
		if (val == 0) return 0;
		// The count starts at 1 for the top set bit, and each shift that still leaves a positive
		// value adds one. For example, 5 (binary 101) gives 3, 8 gives 4 and 1 gives 1. A negative
		// value stays negative after an arithmetic shift, so it returns 1.
		int rtn = 1;
		while ((val >>= 1) > 0) ++rtn;
		return rtn;
	}
	
	/**
	 * Overwrites every field with values combined from the list; this record's own earlier values
	 * count only if it is itself in the list. An empty list sets every counter and position to 0.
	 * Sums use long, then are cast back to int and byte.
	 */
	public void mergeToSelf(List<? extends UserProperty> list) {
		long click = 0;
		long click_pos = 0;
		long view = 0;
		long view_pos = 0;
		long meta = 0;
		long meta_pos = 0;
		
		long baidu_click = 0;
		long google_click = 0;
		
		long sr = 0;
		long sr_refer = 0;
		long sr_dead = 0;
		
		
		// counts are summed on a log scale; positions are weighted by those values
		for (UserProperty el : list) {
			// For example, a click count of 8 (weight 4) at position 2 plus a click count of 1
			// (weight 1) at position 7 give click 5 and a weighted position sum of 15. Elements
			// with a count of 0 add weight 0 and do not affect the position.
			int cc = getLog2(el.getClickCnt());
			click += cc;
			click_pos += cc * el.getClickPos();
			
			int vc = getLog2(el.getViewCnt());
			view += vc;
			view_pos += vc * el.getViewPos();
			
			int mc = getLog2(el.getMetaCnt());
			meta += mc;
			meta_pos += mc * el.getMetaPos();
			
			baidu_click += getLog2(el.getBaiduClkCnt());
			google_click += getLog2(el.getGoogleClkCnt());
			
			sr += getLog2(el.getSrCnt());
			sr_refer += getLog2(el.getSrReferCnt());
			sr_dead += getLog2(el.getSrDeadCnt());
		}

		this.click = (int) click;
		// The guard avoids division by zero when every element had a zero count.
		if (click > 0) {
			// The long division truncates toward zero. With the sums above, 15 / 5 gives position
			// 3.
			this.click_pos = (byte) (int) (click_pos / click);
		} else {
			this.click_pos = 0;
		}

		this.view = (int) view;
		if (view > 0) {
			this.view_pos = (byte) (int) (view_pos / view);
		} else {
			this.view_pos = 0;
		}
		
		this.meta = (int)meta;
		if (meta > 0) {
			this.meta_pos = (byte) (int) (meta_pos / meta);
		} else {
			this.meta_pos = 0;
		}
		
		this.baidu_click = (int) baidu_click;
		this.google_click = (int) google_click;
		
		
		this.sr_count = (int) sr;
		
		this.sr_refer = (int) sr_refer;
		
		this.sr_dead = (int) sr_dead;
	}
	
	/**
	 * Writes tab-separated short key=value pairs, with a tab also after the last pair.
	 */
	public String toSampleString() {
		StringBuilder sb = new StringBuilder();
		sb.append("cc=").append(getClickCnt()).append("\t");
		sb.append("cp=").append(getClickPos()).append("\t");
		sb.append("vc=").append(getViewCnt()).append("\t");
		sb.append("vp=").append(getViewPos()).append("\t");
		sb.append("mc=").append(getMetaCnt()).append("\t");
		sb.append("mp=").append(getMetaPos()).append("\t");
		sb.append("bc=").append(getBaiduClkCnt()).append("\t");
		sb.append("gc=").append(getGoogleClkCnt()).append("\t");
		
		return sb.toString();
	}
	public String toHtmlTable() {
		StringBuilder sb = new StringBuilder();
		sb.append("<table border=\"1\">");
		sb.append("<th><td>Count</td><td>Pos</td></th>");
		
		sb.append(new StringBuilder().append("<tr><td>Click</td><td>").append(getClickCnt())
				.append("</td>").append("<td>").append(getClickPos()).append("</td>")
				.append("</tr>").toString());
		sb.append(new StringBuilder().append("<tr><td>View</td><td>").append(getViewCnt())
				.append("</td>").append("<td>").append(getViewPos()).append("</td>")
				.append("</tr>").toString());
		sb.append(new StringBuilder().append("<tr><td>Meta</td><td>").append(getMetaCnt())
				.append("</td>").append("<td>").append(getMetaPos()).append("</td>")
				.append("</tr>").toString());
		// The per-engine counters have no position, so the Pos cell shows -1 for these two rows.
		sb.append(new StringBuilder().append("<tr><td>Baidu</td><td>").append(getBaiduClkCnt())
				.append("</td>").append("<td>-1</td>")
				.append("</tr>").toString());
		sb.append(new StringBuilder().append("<tr><td>Google</td><td>").append(getGoogleClkCnt())
				.append("</td>").append("<td>-1</td>")
				.append("</tr>").toString());
		
		sb.append("</table>");
		return sb.toString();
	}
}
