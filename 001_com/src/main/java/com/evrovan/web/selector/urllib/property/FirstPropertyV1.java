/*
 * Holds a URL's first-fetch data, five fields packed into 13 bytes after the FirstProperty header,
 * and converts it to and from a byte buffer. fromBytes and toBytes both let the superclass go
 * first. They then handle origin, fetch_count, modified_count, first_fetch_time and send_time in
 * that order and return the offset after the last field. getToBytesLength reports the size toBytes
 * needs, and the string and HTML methods render the same fields for inspection.
 */
package com.evrovan.web.selector.urllib.property;

import com.evrovan.web.selector.urllib.UrlLibrary;

/**
 * 0       1        2        3
 * 0123456789012345678901234567
 * |1      |2       |2       |4           |4        
 * origin  fetchcnt modifcnt  firstfetchtime sendtime
 */

class FirstPropertyV1 extends FirstProperty {

    public byte origin = 0;
    public short fetch_count = 0;
    public short modified_count = 0;
    public int first_fetch_time = 0;
    public int send_time = 0;

    /**
     * 1 + 2 + 2 + 4 + 4 = 13 bytes, which must match the offset steps taken in fromBytes and
     * toBytes.
     */
    public final static int ByteLength = 
        1 +
        2 +
        2 +
        4 +
        4;

    FirstPropertyV1() {
        version = 16;
    }

    /**
     * Both time fields appear raw and decoded through UrlLibrary.sec2date.
     */
    public String toString() {
        return "first_fetch_time:" + first_fetch_time
            + " ,first_fetch_time(decode):" + UrlLibrary.sec2date(first_fetch_time)
            + ",fetch_count:" + fetch_count
            + ",modified_count:" + modified_count
            + ",origin:" + origin
            + ",send_time:" + send_time
            + " ,send_time(decode):" + UrlLibrary.sec2date(send_time);
    }

    /**
     * Each field is read at the current offset, and the offset is then advanced by that field's
     * fixed width by hand, so these widths must agree with toBytes and ByteLength.
     */
    public int fromBytes(byte[] b, int offset) {
        offset = super.fromBytes(b, offset);
        this.origin 		= b[offset];
        offset ++;
        this.fetch_count 		= UrlLibrary.toShort(b, offset);
        offset += 2;
        this.modified_count 		= UrlLibrary.toShort(b, offset);
        offset += 2;
        this.first_fetch_time 	= UrlLibrary.toInt(b, offset);
        offset += 4;
        this.send_time 		= UrlLibrary.toInt(b, offset);
        offset += 4;
        return offset;
    }

    public int toBytes(byte[] b, int offset) {
        offset = super.toBytes(b, offset);
        // The return values of fromShort and fromInt are not used, so the offset is advanced
        // explicitly after each write. origin is copied as a raw byte.
        b[offset] = this.origin;
        offset ++;
        UrlLibrary.fromShort(b, offset, this.fetch_count);
        offset += 2;
        UrlLibrary.fromShort(b, offset, this.modified_count);
        offset += 2;
        UrlLibrary.fromInt(b, offset, this.first_fetch_time);
        offset += 4;
        UrlLibrary.fromInt(b, offset, this.send_time);
        offset += 4;
        return offset;
    }

    public int getToBytesLength() {
        return super.getToBytesLength() + ByteLength;
    }

    public byte getOrigin() {
        return this.origin;
    }
    public short getFetchCount() {
        return this.fetch_count;
    }
    public short getModifiedCount() {
        return this.modified_count;
    }
    public int getFirstFetchTime() {
        return this.first_fetch_time;
    }
    public int getSendTime() {
        return this.send_time;
    }

    public void setOrigin(byte origin) {
        this.origin = origin;
    }
    public void setFetchCount(short fetchCount) {
        this.fetch_count = fetchCount;
    }
    public void setModifedCount(short modifiedCount) {
        this.modified_count = modifiedCount;
    }
    public void setFirstFetchTime(int firstFetchTime) {
        this.first_fetch_time = firstFetchTime;
    }
    public void setSendTime(int sendTime) {
        this.send_time = sendTime;
    }

    /**
     * Gives tab-separated short keys for a compact one-line dump, with no date decoding and no tab
     * after send_time.
     */
    public String toSampleString() {
        StringBuilder sb = new StringBuilder();
        sb.append("fft=" + this.getFirstFetchTime() + "\t");
        sb.append("fc=" + this.getFetchCount() + "\t");
        sb.append("mc=" + this.getModifiedCount() + "\t");
        sb.append("ori=" + this.getOrigin() + "\t");
        sb.append("st=" + this.getSendTime());
        return sb.toString();
    }

    /**
     * Builds one table row per field. The time rows carry both the sec2date form and the raw
     * value, while the count and origin rows show only the number.
     */
    public String toHtmlTable() {

        StringBuilder sb = new StringBuilder();

        sb.append("<table border=\"1\">");

        sb.append("<tr>" + 
                "<td>FirstFetchTime</td>" +
                "<td>" + UrlLibrary.sec2date(getFirstFetchTime()) + "</td>" +
                "<td>" + getFirstFetchTime() + "</td>" +
                "</tr>");


        sb.append("<tr>" + 
                "<td>FetchCount</td>" +
                "<td>" + getFetchCount() + "</td>" +
                "</tr>");

        sb.append("<tr>" + 
                "<td>ModifiedCount</td>" +
                "<td>" + getModifiedCount() + "</td>" +
                "</tr>");

        sb.append("<tr>" + 
                "<td>Origin</td>" +
                "<td>" + getOrigin() + "</td>" +
                "</tr>");

        sb.append("<tr>" + 
                "<td>SendTime</td>" +
                "<td>" + UrlLibrary.sec2date(getSendTime()) + "</td>" +
                "<td>" + getSendTime() + "</td>" +
                "</tr>");

        sb.append("</table>");

        return sb.toString();
    }

}
