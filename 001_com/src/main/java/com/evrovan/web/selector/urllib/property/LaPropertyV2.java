/*
 * Holds the second version of a URL's rank data: a flags byte, two int ranks and a float rank, 13
 * bytes after the LaProperty header. fromBytes and toBytes let the superclass go first, then
 * handle flags, pagerank, userrank and browserrank in that order and return the offset after them.
 * The index and select answers come from bits of the flags byte, tested against inherited FLAG_
 * masks.
 */
package com.evrovan.web.selector.urllib.property;

import com.evrovan.web.selector.urllib.UrlLibrary;

/**
 *
 * 0         1         2
 * 012 3 45678 9012345678901234567890
 * |1    |4  |4     |4   
 * flags pr  ur  br
 */

class LaPropertyV2 extends LaProperty {

    public byte flags = 0;
    public int pagerank = -1; 
    public int userrank = -1;
    /**
     * Stored as a float to fit 4 bytes. The double setter narrows it and the getter widens it
     * back, so a set value of 0.1 reads back as 0.10000000149011612.
     */
    public float browserrank = -1.0f;

    /**
     * 1 + 4 + 4 + 4 = 13, with browserrank taking 4 bytes instead of a double's 8.
     */
    public final static int ByteLength = 1 + 4 + 4 + 4;
    public final static byte VERSION = 0x20;

    public LaPropertyV2() {
        version = VERSION;
    }

    public int fromBytes(byte[] b, int offset) {
        offset = super.fromBytes(b, offset);
        // The flags byte comes first in this layout, so it is consumed before any rank is read.
        this.flags = b[offset];
        offset ++;
        this.pagerank = UrlLibrary.toInt(b, offset);
        offset += 4;
        this.userrank = UrlLibrary.toInt(b, offset);
        offset += 4;
        this.browserrank = UrlLibrary.toFloat(b, offset);
        offset += 4;
        return offset;
    }
    public int toBytes(byte[] b, int offset) {
        offset = super.toBytes(b, offset);
        b[offset] = this.flags;
        offset ++;
        UrlLibrary.fromInt(b, offset, this.pagerank);
        offset += 4;
        UrlLibrary.fromInt(b, offset, this.userrank);
        offset += 4;
        UrlLibrary.fromFloat(b, offset, this.browserrank);
        offset += 4;
        return offset;
    }

    public String toString() {

        StringBuilder sb = new StringBuilder();

        sb.append("VERSION:" + Integer.toHexString((int)VERSION) + ";");
        // The int cast sign-extends, so a flags byte with its high bit set prints as eight hex
        // digits: 0x80 appears as ffffff80.
        sb.append("FLAG:" + Integer.toHexString((int)flags) + ";");
        sb.append("PR:" + pagerank + ";");
        sb.append("UR:" + userrank + ";");
        sb.append("BR:" + browserrank + ";");

        return sb.toString();
    }

    public int getToBytesLength() {
        return ByteLength + super.getToBytesLength();
    }

    public int getPageRank() {
        return pagerank;
    }

    public int getUserRank() {
        return userrank;
    }

    public double getBrowserRank() {
        return browserrank;
    }

    public double getInvalidRank() {
        return 0;
    }

    public boolean isNormIndex() {
        // True when the FLAG_NORM_INDEX bit is set in flags. isFastIndex and isNormSelect use the
        // same masking with their own constants.
        return (flags & FLAG_NORM_INDEX) > 0;
    }

    public boolean isFastIndex() {
        return (flags & FLAG_FAST_INDEX) > 0;
    }

    public boolean isNormSelect() {
        return (flags & FLAG_NORM_SELECT) > 0;
    }

    public String toSampleString() {
        StringBuilder sb = new StringBuilder();
        sb.append("pr=" + this.getPageRank() + "\t");
        sb.append("ur=" + this.getUserRank() + "\t");
        sb.append("br=" + this.getBrowserRank() + "\t");
        sb.append("ni=" + this.isNormIndex() + "\t");
        sb.append("fi=" + this.isFastIndex());
        return sb.toString();
    }

    public void setPageRank(int pr) {
        this.pagerank = pr;
    }

    public void setUserRank(int ur) {
        this.userrank = ur;
    }

    public void setBrowserRank(double br) {
        this.browserrank = (float)br;
    }

    public void setInvalidRank(double ir) {
        return;
    }

    /**
     * Replaces the whole flags byte rather than adding bits to it.
     */
    public void setFlags(byte flags) {
        this.flags = flags;
    }

    /**
     * Builds one row per rank and per flag test, showing the booleans instead of the raw flags
     * byte.
     */
    public String toHtmlTable() {

        StringBuilder sb = new StringBuilder();

        sb.append("<table border=\"1\">");

        sb.append("<tr>" + 
                "<td>PageRank</td>" +
                "<td>" + this.getPageRank() + "</td>" +
                "</tr>");

        sb.append("<tr>" + 
                "<td>UserRank</td>" +
                "<td>" + this.getUserRank() + "</td>" +
                "</tr>");

        sb.append("<tr>" + 
                "<td>BrowserRank</td>" +
                "<td>" + this.getBrowserRank() + "</td>" +
                "</tr>");

        sb.append("<tr>" + 
                "<td>IsNormalIndex</td>" +
                "<td>" + this.isNormIndex() + "</td>" +
                "</tr>");

        sb.append("<tr>" + 
                "<td>IsNormalSelect</td>" +
                "<td>" + this.isNormSelect() + "</td>" +
                "</tr>");

        sb.append("<tr>" + 
                "<td>IsFastIndex</td>" +
                "<td>" + this.isFastIndex() + "</td>" +
                "</tr>");

        sb.append("</table>");

        return sb.toString();
    }
}
