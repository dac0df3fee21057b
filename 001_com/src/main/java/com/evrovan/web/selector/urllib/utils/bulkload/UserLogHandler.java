/*
 * Parses several kinds of tab-separated user log lines into a shared HandleResult from
 * User_to_HBase_Bulk.Map, setting its url and fields of its user record. Each handler returns 0
 * when it filled the result and a negative code for the reason it rejected the line; handleSr
 * returns 1 and reads nothing. main feeds standard input through handleMeta and prints each
 * result.
 */
package com.evrovan.web.selector.urllib.utils.bulkload;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

import org.apache.hadoop.io.Text;

public class UserLogHandler {
  static Pattern tabPat = Pattern.compile("\t");
  /**
   * Expects exactly 4 fields, with the URL in field 2 and the position in field 3; each click
   * counts as 1.
   */
  public static int handleClick(Text value, User_to_HBase_Bulk.Map.HandleResult handleResult) {
    String[] split = tabPat.split(value.toString());
    //click
    if(split.length != 4)return -1;
    handleResult.url = split[2];
    handleResult.user.click = 1L;
    handleResult.user.click_pos = Integer.parseInt(split[3]);
    return 0;
  }
  public static int handleView(Text value, User_to_HBase_Bulk.Map.HandleResult handleResult){
    String[] split = tabPat.split(value.toString());
    //view
    if(split.length != 4)return -1;
    // Returns -2 when field 0 is not the literal URL.
    if(!split[0].equals("URL")) return -2;
    handleResult.url = split[1];
    handleResult.user.view = Long.parseLong(split[2]);
    handleResult.user.view_pos = Long.parseLong(split[3]);
    return 0;
  }
  public static int handleMeta(Text value, User_to_HBase_Bulk.Map.HandleResult handleResult){
    String[] split = tabPat.split(value.toString());
    //meta
    if(split.length < 7)return -1;
    handleResult.url = split[0];
    // Field 1 gives the number of five-field groups, which start at field 2. Within a group,
    // offset 1 is a count, offset 3 picks the engine ("1" or "2") and offset 4 is a position.
    int count = Integer.parseInt(split[1]);
    int pivot = 2;
    while(count > 0){
      --count;
      if(split[pivot + 3].equals("1")){
        //baidu
        handleResult.user.meta_baidu_cnt += Integer.parseInt(split[pivot + 1]);
        // Adds count times position, so count 3 at position 2.5 adds 7.5 and the sum is weighted
        // by count. Other engine codes are skipped. Values add to whatever the user record already
        // holds from earlier calls on the same object.
        handleResult.user.meta_baidu_pos += (Integer.parseInt(split[pivot + 1]) * Double.parseDouble(split[pivot + 4]));
      }else if(split[pivot + 3].equals("2")){
        //google
        handleResult.user.meta_google_cnt += Integer.parseInt(split[pivot + 1]);
        handleResult.user.meta_google_pos += (Integer.parseInt(split[pivot + 1]) * Double.parseDouble(split[pivot + 4]));
      }
      pivot += 5;
      // Stops early when the next group would not fit. With the minimum of 7 fields, one group is
      // read: pivot becomes 7, and 12 > 7 ends the loop.
      if(pivot + 5 > split.length)break;
    }
    return 0;
  }
  public static int handleBgClick(Text value, User_to_HBase_Bulk.Map.HandleResult handleResult){
    String[] split = tabPat.split(value.toString());
    //click
    if(split.length != 6)return -1;
    // Return codes are -2 for a non-integer count in field 2, -3 for an engine name in field 0
    // other than baidu or google, and -4 for a count of zero or less.
    int count = 0;
    try{
      count = Integer.parseInt(split[2]);
    }catch(NumberFormatException e){
      //invalid
      return -2;
    }
    if(count > 0){
      if(split[0].equals("baidu")){
        handleResult.user.baidu_click = count;
      }else if(split[0].equals("google")){
        handleResult.user.google_click = count;
      }else{
        return -3;
      }
      // The URL defaults to field 4 and is replaced by field 5 when that field starts with http.
      // On -3 and -4 the url is left unchanged.
      handleResult.url = split[4];
      if(split[5].startsWith("http")){
        handleResult.url = split[5];
      }
    }else{
      return -4;
    }
    return 0;
  }
  public static int handleSr(Text value, User_to_HBase_Bulk.Map.HandleResult handleResult){
    // Returns 1 without touching handleResult.
    return 1;
  }
  public static void main(String[] args) throws IOException{
    BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
    String line = null;
    User_to_HBase_Bulk.Map.HandleResult handleResult = new User_to_HBase_Bulk.Map.HandleResult();
    while((line = br.readLine()) != null){
      handleMeta(new Text(line), handleResult);
      System.out.println(handleResult.url + "\t" + handleResult.user.toString());
    }
  }
}
