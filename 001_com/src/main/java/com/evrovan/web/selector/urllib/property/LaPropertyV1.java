/*
 * Holds the first version of a URL's rank data: two ints and a double, 16 bytes after the
 * LaProperty header. fromBytes and toBytes call the superclass first, then process pagerank,
 * userrank and browserrank in that order and return the offset after them. isNormIndex is derived
 * from pagerank alone, and isNormSelect and isFastIndex return fixed values, since this layout has
 * no flags byte.
 */
package com.evrovan.web.selector.urllib.property;

import com.evrovan.web.selector.urllib.UrlLibrary;

/**
 * 0        1         2  
 * 012345678901234567890
 * |4      |4         |double
 * pageRank,UserRank,BrowserRank
 */

class LaPropertyV1 extends LaProperty {

    /**
     * -1 is the default for all three ranks until fromBytes or a setter replaces it.
     */
    public int pagerank = -1; 
    public int userrank = -1;
    public double browserrank = -1.0f;

    /**
     * 4 + 4 + 8 = 16, because browserrank is a full 8-byte double here, unlike the 4-byte float of
     * LaPropertyV2.
     */
    public final static int ByteLength = 4 + 4 + 8;
    public final static byte VERSION = 0x10;

    public LaPropertyV1() {
        version = VERSION;
    }

    public int fromBytes(byte[] b, int offset) {
        offset = super.fromBytes(b, offset);
        this.pagerank = UrlLibrary.toInt(b, offset);
        offset += 4;
        this.userrank = UrlLibrary.toInt(b, offset);
        offset += 4;
        this.browserrank = UrlLibrary.toDouble(b, offset);
        offset += 8;
        return offset;
    }

    public int toBytes(byte[] b, int offset) {
        offset = super.toBytes(b, offset);
        UrlLibrary.fromInt(b, offset, this.pagerank);
        offset += 4;
        UrlLibrary.fromInt(b, offset, this.userrank);
        offset += 4;
        UrlLibrary.fromDouble(b, offset, this.browserrank);
        offset += 8;
        return offset;
    }

    /**
     * VERSION 0x10 is printed through Integer.toHexString, so it appears as "10".
     */
    public String toString() {

        StringBuilder sb = new StringBuilder();

        sb.append("VERSION:" + Integer.toHexString((int)VERSION) + ";");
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


    /**
     * Only pagerank decides: a value of 9 or more gives true, so the default -1 gives false.
     */
    public boolean isNormIndex() {
        if (pagerank >= 9) return true;
        return false;
    }
    public boolean isNormSelect() {
        return false;
    }
    public boolean isFastIndex() {
        return false;
    }

    public String toSampleString() {
        return "NOT_IMPLEMENTED";
    }

    public void setPageRank(int pr) {
        this.pagerank = pr;
    }

    public void setUserRank(int ur) {
        this.userrank = ur;
    }

    public void setBrowserRank(double br) {
        this.browserrank = br;
    }

    public void setInvalidRank(double ir) {
        return;
    }

    public void setFlags(byte flags) {
        return;
    }

    public String toHtmlTable() {
        StringBuilder sb = new StringBuilder();
        sb.append("NOT IMPLEMENTED V1");
        return sb.toString();
    }
}
