/*
 * Holds one URL's fetch record as ten fixed-width fields and converts it to and from a byte
 * buffer, placed after the header handled by FetchProperty. fromBytes and toBytes each let the
 * superclass process its part first. They then walk the fields in the order of the layout comment
 * above the class and return the offset just past the record, so a caller can go on with the next
 * item in the same array. getToBytesLength adds this class's 29 bytes to the superclass length so
 * a buffer can be sized before toBytes. The other methods read, set or render the fields, and
 * isError classifies the failure fields.
 */
package com.evrovan.web.selector.urllib.property;

import com.evrovan.web.selector.urllib.UrlLibrary;

import java.io.Serializable;

/**
 * |4       |4       |4        |4      |4        |4       |2       |1         |1      |1
 * lastftime,lastmtime,contentlen,pagesize,pagediget,failftime,failrcode,failrgroup,failrrt,flags
 */

class FetchPropertyV1 extends FetchProperty {

    /**
     * Every field defaults to 0, and the time fields are passed to UrlLibrary.sec2date by the text
     * and HTML renderers.
     */
    public int last_fetch_time = 0;
    public int last_modified_time = 0;
    public int content_length = 0;
    public int page_size = 0;
    public int page_digest = 0;
    public int failure_first_time = 0;
    public short failure_reason_code = 0;
    public byte failure_reason_group = 0;
    public byte failure_retry_count = 0;
    public byte flags = 0;

    /**
     * Six 4-byte ints, one 2-byte short and three single bytes give 24 + 2 + 3 = 29. This must
     * change with any field added to fromBytes and toBytes, or buffers sized by getToBytesLength
     * will be too short.
     */
    public final static int ByteLength = 
        4 +
        4 +
        4 +
        4 +
        4 +
        4 +
        2 +
        1 +
        1 +
        1;

    FetchPropertyV1() {
        version = 16;
    }

    public String toString() {

        StringBuilder sb = new StringBuilder();

        sb.append("last_fetch_time: " + last_fetch_time);
        sb.append(", ");
        sb.append("last_fetch_time(decode): " + UrlLibrary.sec2date(last_fetch_time));
        sb.append(", ");
        sb.append("last_modified_time: " + last_modified_time);
        sb.append(", ");
        sb.append(", ");
        sb.append("content_length: " + content_length);
        sb.append(", ");
        sb.append("page_size: " + page_size);
        sb.append(", ");
        sb.append("page_digest: " + page_digest);
        sb.append(", ");
        sb.append("page_digest(hex): " + Integer.toHexString(page_digest));

        // The failure details are appended only when one of these fields is positive, so a record
        // without failure data prints just the fetch and page fields.
        if (this.failure_first_time > 0 ||
                this.failure_reason_code > 0 ||
                this.failure_reason_group > 0) {
            sb.append(", ");
            sb.append("failure_first_time: " + failure_first_time);
            sb.append(", ");
            sb.append("failure_first_time(decode): " + UrlLibrary.sec2date(failure_first_time));
            sb.append(", ");
            sb.append("failure_reason_group: " + failure_reason_group);
            sb.append(", ");
            // Group and code are decoded through the inherited failure_reason_groups and
            // failure_reason_codes lookups, with the raw number printed beside each.
            sb.append("failure_reason_group(decode): " + failure_reason_groups.get(this.getFailureReasonGroup()));
            sb.append(", ");
            sb.append("failure_reason_code: " + failure_reason_code);
            sb.append(", ");
            sb.append("failure_reason_code(decode): " + failure_reason_codes.get(this.failure_reason_code));
            sb.append(", ");
            sb.append("failure_retry_count: " + failure_retry_count);
        }

        return sb.toString();
    }

    public int fromBytes(byte[] b, int offset) {
        // The superclass reads its header and returns where this record's fields begin. The fields
        // must be read in exactly the order toBytes writes them, or every later value shifts.
        offset = super.fromBytes(b, offset);
        this.last_fetch_time 		= UrlLibrary.toInt(b, offset);
        offset += 4;
        this.last_modified_time 	= UrlLibrary.toInt(b, offset);
        offset += 4;
        this.content_length 		= UrlLibrary.toInt(b, offset);
        offset += 4;
        this.page_size 			= UrlLibrary.toInt(b, offset);
        offset += 4;
        this.page_digest 			= UrlLibrary.toInt(b, offset);
        offset += 4;
        this.failure_first_time 	= UrlLibrary.toInt(b, offset);
        offset += 4;
        // The reason code is a 2-byte short, so the offset advances by 2 here, then by 1 for each
        // of the three trailing raw bytes.
        this.failure_reason_code 	= UrlLibrary.toShort(b, offset);
        offset += 2;
        this.failure_reason_group 	= b[offset];
        offset ++;
        this.failure_retry_count 	= b[offset];
        offset ++;
        this.flags 			= b[offset];
        offset ++;
        return offset;
    }
    public int toBytes(byte[] b, int offset) {
        // Writes the same fields in the same order that fromBytes reads them. Each writeData call
        // gets the field width, and its return value is added to offset. b needs at least
        // getToBytesLength() bytes from the starting offset.
        offset = super.toBytes(b, offset);
        offset += UrlLibrary.writeData(this.last_fetch_time, b, offset, 4);
        offset += UrlLibrary.writeData(this.last_modified_time, b, offset, 4);
        offset += UrlLibrary.writeData(this.content_length, b, offset, 4);
        offset += UrlLibrary.writeData(this.page_size, b, offset, 4);
        offset += UrlLibrary.writeData(this.page_digest, b, offset, 4);
        offset += UrlLibrary.writeData(this.failure_first_time, b, offset, 4);
        offset += UrlLibrary.writeData(this.failure_reason_code, b, offset, 2);
        offset += UrlLibrary.writeData(this.failure_reason_group, b, offset, 1);
        offset += UrlLibrary.writeData(this.failure_retry_count, b, offset, 1);
        offset += UrlLibrary.writeData(this.flags, b, offset, 1);
        return offset;
    }

    public int getToBytesLength() {
        return super.getToBytesLength() + ByteLength;
    }

    public int getLastFetchTime() {
        return this.last_fetch_time;
    }
    public int getLastModifiedTime() {
        return this.last_modified_time;
    }
    public int getContentLength() {
        return this.content_length;
    }
    public int getPageSize() {
        return this.page_size;
    }
    public int getPageDigest() {
        return this.page_digest;
    }
    public int getFailureFirstTime() {
        return this.failure_first_time;
    }
    public short getFailureReasonCode() {
        return this.failure_reason_code;
    }
    public byte getFailureReasonGroup() {
        return this.failure_reason_group;
    }
    public byte getFailureRetryCount() {
        return this.failure_retry_count;
    }

    /**
     * The stored byte is widened with sign extension, so a flags byte of 0x80 comes back as -128,
     * not 128.
     */
    public int getFlags() {
        return this.flags;
    }

    public void setLastFetchTime(int lastFetchTime) {
        this.last_fetch_time = lastFetchTime;
    }
    public void setLastModifiedTime(int lastModifiedTime) {
        this.last_modified_time = lastModifiedTime;
    }
    public void setContentLength(int contentLength) {
        this.content_length = contentLength;
    }
    public void setPageSize(int pageSize) {
        this.page_size = pageSize;
    }
    public void setPageDigest(int pageDigest) {
        this.page_digest = pageDigest;
    }
    public void setFailureFirstTime(int failureFirstTime) {
        this.failure_first_time = failureFirstTime;
    }
    public void setFailureReasonCode(short failureReasonCode) {
        this.failure_reason_code = failureReasonCode;
    }
    public void setFailureReasonGroup(byte failureReasonGroup) {
        this.failure_reason_group = failureReasonGroup;
    }
    public void setFailureRetryCount(byte failureRetryCount) {
        this.failure_retry_count = failureRetryCount;
    }
    /**
     * Only the low 8 bits are kept: setFlags(0x1FF) stores 0xFF, which getFlags then returns as
     * -1.
     */
    public void setFlags(int flags) {
        this.flags = (byte) (flags & 0xff);
    }

    public String toSampleString() {
        StringBuilder sb = new StringBuilder();
        sb.append("lft=" + this.getLastFetchTime() + "\t");
        sb.append("lmt=" + this.getLastModifiedTime() + "\t");
        sb.append("cl=" + this.getContentLength() + "\t");
        sb.append("ps=" + this.getPageSize() + "\t");
        sb.append("pd=" + this.getPageDigest() + "\t");
        sb.append("fft=" + this.getFailureFirstTime() + "\t");
        sb.append("frg=" + this.getFailureReasonGroup() + "\t");
        sb.append("frc=" + this.getFailureReasonCode() + "\t");
        sb.append("frct=" + this.getFailureRetryCount() + "\t");
        return sb.toString();
    }

    /**
     * Returns true when any failure field is nonzero, except for the group and code pair exempted
     * below, which gives false even if failure_first_time is set. An all-zero failure section
     * gives false.
     */
    public boolean isError() {
        // group 5 with code 25 is not counted as an error
        if (this.failure_reason_group == 5
            && this.failure_reason_code == (short)(25)) {
            return false;
        }

        // Here code and group only need to be nonzero, so a negative value also counts, while
        // failure_first_time must be positive.
        if (this.failure_first_time > 0 ||
                this.failure_reason_code != 0 ||
                this.failure_reason_group != 0) {
            return true;
        }

        return false;
    }

    /**
     * ORs the low 8 bits of the argument into the existing flags without clearing any: with flags
     * 0x01, addFlags(0x104) leaves 0x05.
     */
    public void addFlags(int flags) {
        this.flags |= (flags & 0xff);
    }

    public String toHtmlTable() {

        StringBuilder sb = new StringBuilder();

        sb.append("<table border=\"1\">");

        sb.append("<tr>" + 
                "<td>LastFetchTime</td>" +
                "<td>" + UrlLibrary.sec2date(getLastFetchTime()) + "</td>" +
                "<td>" + getLastFetchTime() + "</td>" +
                "</tr>");

        sb.append("<tr>" + 
                "<td>LastModifiedTime</td>" +
                "<td>" + UrlLibrary.sec2date(getLastModifiedTime()) + "</td>" +
                "<td>" + getLastModifiedTime() + "</td>" +
                "</tr>");

        sb.append("<tr>" + 
                "<td>ContentLength</td>" +
                "<td>" + getContentLength() + "</td>" +
                "</tr>");

        sb.append("<tr>" + 
                "<td>PageSize</td>" +
                "<td>" + getPageSize() + "</td>" +
                "</tr>");

        // The digest int is first written into four bytes by UrlLibrary.fromInt so that
        // ToHexString can render it byte by byte.
        byte[] digest = new byte[4];
        UrlLibrary.fromInt(digest, 0, getPageDigest());

        sb.append("<tr>" + 
                "<td>PageDigest</td>" +
                "<td>" + UrlLibrary.ToHexString(digest) + "</td>" +
                "</tr>");

        sb.append("<tr>" + 
                "<td>FailureFirstTime</td>" +
                "<td>" + UrlLibrary.sec2date(getFailureFirstTime()) + "</td>" +
                "<td>" + getFailureFirstTime() + "</td>" +
                "</tr>");

        sb.append("<tr>" + 
                "<td>FailureRetryCount</td>" +
                "<td>" + getFailureRetryCount() + "</td>" +
                "</tr>");

        sb.append("<tr>" + 
                "<td>FailureReasonGroup</td>" +
                "<td>" + failure_reason_groups.get(getFailureReasonGroup()) + "</td>" +
                "<td>" + getFailureReasonGroup() + "</td>" +
                "</tr>");

        // The code is decoded through failure_reason_codes only when the group is 5, and other
        // groups show the raw short. The Serializable cast makes the conditional yield a
        // reference, so the short branch is boxed and printed as a number.
        sb.append("<tr>" + 
                "<td>FailureReasonCode</td>" +
                "<td>" + 
                (getFailureReasonGroup() == 5 ? (Serializable) failure_reason_codes.get(getFailureReasonCode()) : getFailureReasonCode())
                + "</td>" +
                "</tr>");

        byte[] flag_b = new byte[1];
        flag_b[0] = flags;
        sb.append("<tr>" + 
                "<td>Flags</td>" +
                "<td>" + UrlLibrary.ToHexString(flag_b) + "</td>" +
                "</tr>");

        sb.append("</table>");

        return sb.toString();
    }

}
