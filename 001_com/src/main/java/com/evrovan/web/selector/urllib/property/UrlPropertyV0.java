/*
 * Holds a deprecated crawl-state record for one URL and converts it to and from a fixed 40-byte
 * binary layout placed after whatever the base UrlProperty handles. fromBytes and toBytes walk the
 * same field order with a running offset, and each returns the offset just past its last byte, so
 * records can sit back to back in one buffer. getToBytesLength reports the base length plus
 * ByteLength, which lets callers size a buffer before calling toBytes. toString renders every
 * field and adds readable forms of the three time fields and of the failure code and group.
 */
package com.evrovan.web.selector.urllib.property;

import com.evrovan.web.selector.urllib.UrlLibrary;

import java.text.SimpleDateFormat;
import java.util.Date;

@Deprecated
public class UrlPropertyV0 extends UrlProperty {
    public UrlPropertyV0(){
        // Tags the instance with version byte 0xFE, which sets this layout apart from the 0x10 and
        // 0x20 user-property layouts in this package.
        this.version=(byte) 0xFE;
    }
    public int fetch_count;
    public int modified_count;
    /**
     * Times are whole seconds since the Unix epoch held in 4 bytes; sec2date turns them into text
     * for toString.
     */
    public int first_fetch_time;
    public int last_fetch_time;
    public int last_modified_time;
    public int content_length;
    public int page_size;
    public int page_digest;
    public short link_count;

    public boolean error;
    public boolean inactive;
    public boolean has_http_last_modified_time;
    public boolean from_result;

    public int failure_first_time;
    public short failure_reason_code;
    public byte failure_reason_group;
    public byte failure_retry_count;
    public byte origin;

    @Override
    public String toString(){
    	StringBuilder sb = new StringBuilder();
    	sb.append("fetch_count:" + fetch_count + " ," +
    			"modified_count:" + modified_count + " ," +
    			"first_fetch_time:" + first_fetch_time + " " +
    			",first_fetch_time(decode):" + sec2date(first_fetch_time) + " "+
    			",last_fetch_time:" + last_fetch_time + " " +
    			",last_fetch_time(decode):" + sec2date(last_fetch_time) + " " +
    			",last_modified_time:" + last_modified_time + " " +
    			",last_modified_time(decode):" + sec2date(last_modified_time) + " " +
    			",content_length:" + content_length + " " +
    			",page_size:" + page_size + " " +
    			",page_digest:" + page_digest +
    			", page_digest(hex):" + Integer.toHexString(page_digest) +" "+
				",link_count:" + link_count);
    	
    	// prop_flags appears only when one of the first three flags is set; from_result is printed
    	// separately further down. With error unset the text starts with a bar, e.g. inactive
    	// alone gives "prop_flags:|inactive".
    	if(error || inactive || has_http_last_modified_time){
    		sb.append(" ,prop_flags:" + (error?"error":"")+
        			(inactive?"|inactive":"")+
        			(has_http_last_modified_time?"|has_http_last_modified_time":""));
    	}
    			
    	sb.append(
				" ,failure_first_time:" + failure_first_time +
				", failure_first_time(decode):" + sec2date(failure_first_time) + " "+
				",failure_reason_code:" + failure_reason_code + " "+
				",failure_reason_code(decode):" + UrlProperty.failure_reason_codes.get(failure_reason_code)+ " "+
				",failure_reason_group:" + failure_reason_group + " "+
				",failure_reason_group(decode):" + UrlProperty.failure_reason_groups.get(failure_reason_group)+ " "+
				",failure_retry_count:" + failure_retry_count +
				", from_result:" + from_result +
				", origin:" + origin
				);
    	
    	return sb.toString();
    }

    private static String sec2date(int sec){
        // Multiplying by 1000L makes the product a long, so second counts above about 2.1 million
        // (the int limit divided by 1000) do not wrap before reaching Date.
        Date date = new Date(sec*1000L);

        // The pattern is applied in the JVM default time zone, so 0 prints as the epoch shown in
        // local time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String sDate = sdf.format(date);

        return sDate;
    }
    
    @Override
    public int fromBytes(byte[] bb,int pos){
        int point=pos;
        // The base class reads its own header first and returns the offset where this layout
        // begins; every read below then advances point by the width it just consumed.
        point=super.fromBytes(bb, point);
        // Both counts take only 2 bytes in the layout even though the fields are int.
        this.fetch_count = UrlLibrary.toShort(bb, point);
        point += 2;
        this.modified_count = UrlLibrary.toShort(bb, point);
        point += 2;
        this.first_fetch_time= UrlLibrary.toInt(bb,point);
        point +=4;
        this.last_fetch_time= UrlLibrary.toInt(bb,point);
        point +=4;
        this.last_modified_time= UrlLibrary.toInt(bb,point);
        point +=4;
        this.content_length = UrlLibrary.toInt(bb, point);
        point += 4;
        this.page_size = UrlLibrary.toInt(bb, point);
        point += 4;
        this.page_digest = UrlLibrary.toInt(bb, point);
        point += 4;
        this.link_count = UrlLibrary.toShort(bb, point);
        point += 2;
        // one byte of bit flags
        this.error = (bb[point] & 0x01) > 0;
        this.inactive = (bb[point] & 0x02) > 0;
        this.has_http_last_modified_time = (bb[point] & 0x04) > 0;
        // Bits 0x10 and above are ignored, e.g. a flag byte of 0x09 sets only error and
        // from_result.
        this.from_result = (bb[point] & 0x08) > 0;
        ++point;
        this.origin = bb[point];
        point++;

        this.failure_first_time = UrlLibrary.toInt(bb, point);
        point += 4;
        this.failure_reason_code = UrlLibrary.toShort(bb, point);
        point += 2;
        this.failure_reason_group = bb[point];
        point++;
        this.failure_retry_count = bb[point];
        point++;
       
        // The result is pos plus the base length plus 40, which matches getToBytesLength.
        return point;
    }
    
    @Override
    public int toBytes(byte[] bb,int pos){
    	int point=pos;
    	// Field order and widths here must match fromBytes exactly, or every later field is read
    	// back from a shifted offset.
    	point=super.toBytes(bb, pos);
    	point+=UrlLibrary.writeData(fetch_count, bb, point, 2);
    	point+=UrlLibrary.writeData(modified_count, bb, point, 2);
    	point+=UrlLibrary.writeData(first_fetch_time, bb, point, 4);
    	point+=UrlLibrary.writeData(last_fetch_time, bb, point, 4);
    	point+=UrlLibrary.writeData(last_modified_time, bb, point, 4);
    	point+=UrlLibrary.writeData(content_length, bb, point, 4);
    	point+=UrlLibrary.writeData(page_size, bb, point, 4);
    	point+=UrlLibrary.writeData(page_digest, bb, point, 4);
    	point+=UrlLibrary.writeData(link_count, bb, point, 2);
        // Packs the four booleans into the same bits fromBytes tests, e.g. inactive with
        // has_http_last_modified_time gives 0x06.
        int flags = (error?0x01:0) | (inactive?0x02:0) | (has_http_last_modified_time?0x04:0) | (from_result?0x08:0);
    	point+=UrlLibrary.writeData(flags, bb, point, 1);
    	point+=UrlLibrary.writeData(origin, bb, point, 1);
        point+=UrlLibrary.writeData(failure_first_time, bb, point, 4);
        point+=UrlLibrary.writeData(failure_reason_code, bb, point, 2);
        point+=UrlLibrary.writeData(failure_reason_group, bb, point, 1);
        point+=UrlLibrary.writeData(failure_retry_count, bb, point, 1);
        return point;
    }
    

    @Override
    public int getToBytesLength(){return super.getToBytesLength()+ByteLength;}
    /**
     * Sum of the widths toBytes writes: 2+2+4*6+2 = 30 for counts, times and link_count, 1 flag
     * byte, 1 origin byte, then 4+2+1+1 = 8 for the failure fields, 40 in total.
     */
    final static public int ByteLength=19+21;

    @Override public String toHtmlTable() {
        return "Unimplemented";
    }

}
