/*
 * Parses one crawler log line into a Writable record of fetch outcome, URL, timing and transfer
 * figures. Parse strips the 22-character timestamp prefix, dispatches on the result word to one of
 * four tab-splitting handlers, then sets time from the prefix. The handlers check an exact field
 * count and fill only the fields their line type carries, leaving the constructor defaults in the
 * rest. Failures return null and report a code through errNo: 1 for short lines, 7 and 8 for
 * unhandled types, 9 for any exception, and 10 to 40 for handler checks. merge fills the fetch
 * result and failure type from another record where this one still has its defaults.
 */
package com.evrovan.web.selector.urllib.utils.logana;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.commons.lang.mutable.MutableInt;
import org.apache.hadoop.io.Writable;

public class SpiderLog implements Writable {
    
    /**
     * The ordinal is what gets serialized, so reordering these constants changes the meaning of
     * stored records.
     */
    enum FetchResult {
        SUCCESS, FAILURE, REDIRECT, CANCELLED, NONE
    };
    
    /**
     * Compiled once and shared; Pattern instances can be used from several threads.
     */
    static Pattern tabPat = Pattern.compile("\t");
    
    String url;
    
    FetchResult fetchResult;
    int time;
    String ip;
    int redr_cnt;
    int retry_cnt;
    int pending;
    double speed;
    String servkey;
    int recv_bytes;
    String failure_type;
    
    /**
     * Sentinel defaults mark fields a line type does not carry; merge tests for "__NA__" and NONE.
     */
    public SpiderLog() {
        this.url = "";
        this.fetchResult = FetchResult.NONE;
        this.time = -1;
        this.ip = "__UNKNOWN__";
        this.redr_cnt = -1;
        this.retry_cnt = -1;
        this.pending = -1;
        this.speed = -1d;
        this.servkey = "__UNKNOWN__";
        this.recv_bytes = -1;
        this.failure_type = "__NA__";
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeUTF(url);
        out.writeInt(fetchResult.ordinal());
        out.writeInt(time);
        out.writeUTF(ip);
        out.writeInt(redr_cnt);
        out.writeInt(retry_cnt);
        out.writeInt(pending);
        out.writeDouble(speed);
        out.writeUTF(servkey);
        out.writeInt(recv_bytes);
        out.writeUTF(failure_type);
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        url = in.readUTF();
        // An ordinal outside the constant range throws ArrayIndexOutOfBoundsException.
        fetchResult = FetchResult.values()[in.readInt()];
        time = in.readInt();
        ip = in.readUTF();
        redr_cnt = in.readInt();
        retry_cnt = in.readInt();
        pending = in.readInt();
        speed = in.readDouble();
        servkey = in.readUTF();
        recv_bytes = in.readInt();
        failure_type = in.readUTF();
    }
    
    @Override
    public String toString() {
        
        StringBuilder sb = new StringBuilder();
        
        // The ip field is not included; url goes last so any tabs inside it cannot shift the
        // earlier columns.
        sb.append(time).append('\t');
        sb.append(fetchResult.toString()).append('\t');
        sb.append(failure_type).append('\t');
        
        sb.append(redr_cnt).append('\t');
        sb.append(retry_cnt).append('\t');
        sb.append(speed).append('\t');
        sb.append(recv_bytes).append('\t');
        sb.append(pending).append('\t');
        sb.append(servkey).append('\t');
        
        sb.append(url);
        
        return sb.toString();
    }
    
    public static SpiderLog Parse(final String line, MutableInt errNo) {
        // A line of exactly 22 characters passes this check but leaves nothing to match, giving
        // code 8.
        if (line.length() < 22) {
            errNo.setValue(1);
            return null;
        }
        
        String time_stripped = line.substring(22);
        
        SpiderLog spiderLog = null;
        try {
            if (time_stripped.startsWith("SUCCESS")) {
                // Handlers receive the full line, since their tab split counts the timestamp and
                // result word as field 0.
                spiderLog = handleSuccLine(line, errNo);
            } else if (time_stripped.startsWith("FAILURE")) {
                spiderLog = handleFailLine(line, errNo);
            } else if (time_stripped.startsWith("REDIRECT")) {
                spiderLog = handleRedirectLine(line, errNo);
            } else if (time_stripped.startsWith("CANCELLED")) {
                spiderLog = handleCancelLine(line, errNo);
            } else if (time_stripped.startsWith("FEEDBACK")) {
                // FEEDBACK lines are recognised but produce no record.
                errNo.setValue(7);
            } else {
                errNo.setValue(8);
            }
            
            if (spiderLog != null) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Characters 1 to 19 hold the 19-character yyyy-MM-dd HH:mm:ss value; it is parsed
                // in the JVM default time zone and truncated to epoch seconds.
                Date date = formatter.parse(line.substring(1, 20));
                spiderLog.time = (int) (date.getTime() / 1000L);
            }
            
        } catch (Exception e) {
            // Number, index and date parse errors from any handler end here, replacing any earlier
            // code with 9.
            spiderLog = null;
            errNo.setValue(9);
        }
        
        return spiderLog;
    }
    
    public static SpiderLog handleSuccLine(final String line, MutableInt errNo) {
        String[] splits = tabPat.split(line);
        
        // Field layout: 1 url, 2 ip, 4 redirect count, 5 retry count, 6 and 7 pending and speed
        // after 2-character prefixes, 8 servkey, 10 bytes after a 3-character prefix; fields 0, 3
        // and 9 are skipped.
        if (splits.length != 11) {
            errNo.setValue(10);
            return null;
        }
        
        SpiderLog spiderLog = new SpiderLog();
        spiderLog.fetchResult = FetchResult.SUCCESS;
        
        int idx = 0;
        
        idx++;
        spiderLog.url = splits[idx++];
        spiderLog.ip = splits[idx++];
        idx++;
        spiderLog.redr_cnt = Integer.parseInt(splits[idx++]);
        spiderLog.retry_cnt = Integer.parseInt(splits[idx++]);
        spiderLog.pending = Integer.parseInt(splits[idx++].substring(2));
        spiderLog.speed = Double.parseDouble(splits[idx++].substring(2));
        spiderLog.servkey = splits[idx++];
        idx++;
        spiderLog.recv_bytes = Integer.parseInt(splits[idx++].substring(3));
        
        return spiderLog;
    }
    
    public static SpiderLog handleFailLine(final String line, MutableInt errNo) {
        String[] splits = tabPat.split(line);
        
        // Field layout: 1 failure type, 2 url, 4 pending, 5 servkey, 7 bytes; ip, counts and speed
        // keep their defaults.
        if (splits.length != 8) {
            errNo.setValue(20);
            return null;
        }
        
        SpiderLog spiderLog = new SpiderLog();
        spiderLog.fetchResult = FetchResult.FAILURE;
        
        int idx = 0;
        
        idx++;
        spiderLog.failure_type = splits[idx++];
        spiderLog.url = splits[idx++];
        idx++;
        spiderLog.pending = Integer.parseInt(splits[idx++].substring(2));
        spiderLog.servkey = splits[idx++];
        idx++;
        spiderLog.recv_bytes = Integer.parseInt(splits[idx++].substring(3));
        
        return spiderLog;
    }
    
    public static SpiderLog handleRedirectLine(final String line,
            MutableInt errNo) {
        String[] splits = tabPat.split(line);
        
        if (splits.length != 10) {
            errNo.setValue(30);
            return null;
        }
        
        int idx = 0;
        
        int pos_root_is = splits[idx].indexOf(" ROOT_IS ");
        if (pos_root_is < 0) {
            errNo.setValue(31);
            return null;
        }
        int pos_result = splits[idx].indexOf(" RESULT ");
        if (pos_result < 0) {
            errNo.setValue(32);
            return null;
        }
        
        SpiderLog spiderLog = new SpiderLog();
        spiderLog.fetchResult = FetchResult.REDIRECT;
        
        spiderLog.url = splits[idx++].substring(pos_root_is + 9, pos_result);
        
        // Field 1 is skipped; the rest follow the success layout shifted down by one.
        idx++;
        
        spiderLog.ip = splits[idx++];
        
        spiderLog.redr_cnt = Integer.parseInt(splits[idx++]);
        spiderLog.retry_cnt = Integer.parseInt(splits[idx++]);
        spiderLog.pending = Integer.parseInt(splits[idx++].substring(2));
        spiderLog.speed = Double.parseDouble(splits[idx++].substring(2));
        spiderLog.servkey = splits[idx++];
        idx++;
        spiderLog.recv_bytes = Integer.parseInt(splits[idx++].substring(3));
        
        return spiderLog;
    }
    
    public static SpiderLog
            handleCancelLine(final String line, MutableInt errNo) {
        String[] splits = tabPat.split(line);
        
        // Field layout: 2 url, 3 pending, 4 speed; fields 0 and 1 are skipped and everything else
        // stays at its defaults.
        if (splits.length != 5) {
            errNo.setValue(40);
            return null;
        }
        
        SpiderLog spiderLog = new SpiderLog();
        spiderLog.fetchResult = FetchResult.CANCELLED;
        
        int idx = 0;
        
        idx++;
        idx++;
        spiderLog.url = splits[idx++];
        spiderLog.pending = Integer.parseInt(splits[idx++].substring(2));
        spiderLog.speed = Double.parseDouble(splits[idx++].substring(2));
        
        return spiderLog;
    }
    
    /**
     * Only fills blanks, so values already set here win; all other fields are left unchanged.
     */
    public void merge(SpiderLog o) {
        
        if (this.failure_type.equals("__NA__")) {
            this.failure_type = o.failure_type;
        }
        if (this.fetchResult == FetchResult.NONE) {
            this.fetchResult = o.fetchResult;
        }
    }
    
}
