/*
 * Parses one tab-separated update line into a URL plus a pair of property records, and carries
 * them between map and reduce as a Hadoop Writable. handleUpdate fills a HandleResult owned by the
 * caller, so one instance can serve many lines. Update serializes its two properties back to back.
 * main runs the parser over standard input and prints each URL with its first property after
 * forcing a fixed send time.
 */
package com.evrovan.web.selector.urllib.utils.bulkload;

import com.evrovan.web.selector.urllib.property.FetchProperty;
import com.evrovan.web.selector.urllib.property.FirstProperty;

import java.io.BufferedReader;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

import org.apache.hadoop.io.Writable;

public class UpdHandler {
  /**
   * The serialized form is the firstProp bytes followed directly by the fetchProp bytes, with no
   * length prefix. readFields therefore relies on each getFromDataInput consuming exactly its own
   * bytes. Both fields must be non-null before write.
   */
  static class Update implements Writable{
    FirstProperty firstProp = null;
    FetchProperty fetchProp = null;
    
    public void write(DataOutput out) throws IOException {
      byte[] b = new byte[firstProp.getToBytesLength()];
      firstProp.toBytes(b, 0);
      out.write(b);
      b = new byte[fetchProp.getToBytesLength()];
      fetchProp.toBytes(b, 0);
      out.write(b);
    }

    public void readFields(DataInput in) throws IOException {
      firstProp = FirstProperty.getFromDataInput(in);
      fetchProp = FetchProperty.getFromDataInput(in);
    }
  }
  static class HandleResult{
    String url = "";
    Update update = new Update();
  }
  static Pattern tabPat = Pattern.compile("\t");
  /**
   * Returns -1 unless the line splits into exactly 19 fields, otherwise 0. A non-numeric field
   * throws NumberFormatException instead of returning a code. Pattern.split drops trailing empty
   * fields, so a line that ends in empty columns counts as too short.
   */
  public static int handleUpdate(String line, HandleResult handleResult) {
    String[] split = tabPat.split(line);
    //data row
    if(split.length != 19){
      return -1;
    }
    // Fresh objects are made on each call, so values from an earlier line never carry over. On a
    // -1 return, the old url and properties stay in place.
    handleResult.update.firstProp = FirstProperty.createLastestVersion();
    handleResult.update.fetchProp = FetchProperty.createLastestVersion();
    int index = 0;
    handleResult.url = split[index++];
    // Fields 1 to 3 are skipped; fields 4 to 18 fill the properties in the order below.
    index++;
    index++;
    index++;
    handleResult.update.firstProp.setFetchCount(Short.parseShort(split[index++]));
    handleResult.update.firstProp.setModifedCount(Short.parseShort(split[index++]));
    handleResult.update.firstProp.setFirstFetchTime(Integer.parseInt(split[index++]));
    handleResult.update.fetchProp.setLastFetchTime(Integer.parseInt(split[index++]));
    handleResult.update.fetchProp.setLastModifiedTime(Integer.parseInt(split[index++]));
    handleResult.update.fetchProp.setContentLength(Integer.parseInt(split[index++]));
    handleResult.update.fetchProp.setPageSize(Integer.parseInt(split[index++]));
    handleResult.update.fetchProp.setPageDigest(Integer.parseInt(split[index++]));
    handleResult.update.fetchProp.setFailureFirstTime(Integer.parseInt(split[index++]));
    handleResult.update.fetchProp.setFailureRetryCount(Byte.parseByte(split[index++]));
    handleResult.update.fetchProp.setFailureReasonGroup(Byte.parseByte(split[index++]));
    handleResult.update.fetchProp.setFailureReasonCode(Short.parseShort(split[index++]));
    handleResult.update.firstProp.setSendTime(Integer.parseInt(split[index++]));
    handleResult.update.fetchProp.setFlags(Integer.parseInt(split[index++]));
    handleResult.update.firstProp.setOrigin(Byte.parseByte(split[index++]));
    return 0;
  }
  public static void main(String[] args) throws IOException{
    BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
    String line = null;
    HandleResult handleResult = new HandleResult();
    while((line = br.readLine()) != null){
      handleUpdate(line, handleResult);
      // The send time is overwritten with a fixed value before printing, so the printed send time
      // does not come from the input line.
      handleResult.update.firstProp.setSendTime(1319904000);
      System.out.println(handleResult.url + "\t" + handleResult.update.firstProp.toString());
    }
  }
}
