/*
 * Parses one line from two kinds of page-analysis logs into a record and serializes it for
 * MapReduce. Parse chooses the record type by line prefix and bracketed tag: type 0 for a receive
 * line, 1 for a finish line, 2 for a delete or skip notice. Any other line returns null and leaves
 * errCode untouched. merge combines records for the same URL, so fields left empty by one record
 * are filled from another.
 */
package com.evrovan.web.selector.urllib.utils.logana;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.commons.lang.mutable.MutableInt;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;

public class PaLog implements Writable
{
  public String url = "";
  /**
   * Stays -1 until Parse sets 0, 1 or 2.
   */
  public int type = -1;
  public String fetchIP = "";
  public String recvStat = "";
  public String finStat = "";
  public int finCode = 0;
  public int filtCode = Integer.MIN_VALUE;
  public int time = 0;

  /**
   * Splits on runs of whitespace, so the bracketed tag is token 4 and the URL is token 5.
   */
  static Pattern spcPat = Pattern.compile("\\s+");
  
  /**
   * Reused buffers for writing and reading the string fields as Text.
   */
  private Text urlText = new Text();
  private Text fetchIpText = new Text();
  private Text recvStatText = new Text();
  private Text finStatText = new Text();
  
  public static PaLog Parse(String line, MutableInt errCode) {
   
    String[] arr = spcPat.split(line.trim());
    
    PaLog ret = null;
    try {
      if(line.startsWith("[web_pa:LM_INFO]")) {
      if(arr.length==9&&arr[4].equals("[RCV]")) {
        ret = new PaLog();
      
        ret.recvStat = arr[6];
          ret.url = arr[5];
          ret.fetchIP = arr[8];
        
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        // The 17-character timestamp sits at a fixed offset after the prefix and matches the
        // length of the yyyyMMdd HH:mm:ss pattern. It becomes seconds since the epoch, read in the
        // JVM's default time zone.
        Date date = formatter.parse(line.substring(18,35));
          ret.time = (int) (date.getTime()/1000);
          ret.type = 0;
      }
      else if(arr.length>6&&arr[4].equals("[FIN]")) {
        ret = new PaLog();
      
        ret.finStat = arr[6];
        // Only a DELETE finish line has its numeric code read from token 7.
        if(ret.finStat.equals("DELETE"))
          ret.finCode = Integer.parseInt(arr[7]);
        ret.url = arr[5];
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        Date date = formatter.parse(line.substring(18,35));
        ret.time = (int) (date.getTime()/1000);
        ret.type = 1;
      }
      
      }
      else if(line.startsWith("[pageanalyzer:LM_NOTICE]")) {
        if(arr.length==7&&(arr[4].equals("[DEL]")||arr[4].equals("[SKIP]"))) {
          ret = new PaLog();
          ret.filtCode = Integer.parseInt(arr[6]);
          ret.url = arr[5];
          
          SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
          Date date = formatter.parse(line.substring(26,43));
          ret.time = (int) (date.getTime()/1000);
          ret.type = 2;
        }
      }
      

    }
    catch(Exception e) {
      // Any failure, such as a short line or a bad number, gives null and sets errCode to the line
      // number of the top stack frame.
      ret = null;
      errCode.setValue(e.getStackTrace()[0].getLineNumber());
    }
    
    return ret;
  }

  @Override
  public void write(DataOutput out) throws IOException
  {
    urlText.set(url);
    urlText.write(out);
    fetchIpText.set(fetchIP);
    fetchIpText.write(out);
    recvStatText.set(recvStat);
    recvStatText.write(out);
    finStatText.set(finStat);
    finStatText.write(out);
    out.writeInt(finCode);
    out.writeInt(time);
  }

  @Override
  public void readFields(DataInput in) throws IOException
  {
    urlText.readFields(in);
    url = urlText.toString();
    fetchIpText.readFields(in);
    fetchIP = fetchIpText.toString();
    recvStatText.readFields(in);
    recvStat = recvStatText.toString();
    finStatText.readFields(in);
    finStat = finStatText.toString();
    finCode = in.readInt();
    time = in.readInt();
  }

  /**
   * Fills only fields that are still empty or zero, so the first non-empty value merged in wins;
   * url, time and type are left as they are.
   */
  public void merge(PaLog o) {
    if(this.fetchIP.isEmpty()) this.fetchIP = o.fetchIP;
    if(this.recvStat.isEmpty()) this.recvStat = o.recvStat;
    if(this.finStat.isEmpty()) this.finStat = o.finStat;
    if(this.finCode==0) this.finCode = o.finCode;
  }
}
