/*
 * Converts tab-separated host rules into HBase row keys paired with the rule text. `main` runs
 * `handleRule` on each stdin line and prints the hex key, a tab and the rule. Hosts starting with
 * "." get type 1 and an id from `getDefaultID`; all others get type 0 and id 0. Every call shares
 * one static MD5 digest.
 */
package com.evrovan.web.selector.urllib.utils.bulkload;

import com.evrovan.web.selector.infolib.utils.InfolibUtility;
import com.evrovan.web.selector.urllib.UrlLibrary;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public class RuleHandler {
  static class HandleResult {
    byte[] key = null;
    String host = null;
    String rule = null;
  }

  static Pattern pat_tab = Pattern.compile("\t");
  /**
   * A single `MessageDigest` is shared by all calls, and such digests do not support concurrent
   * use.
   */
  static MessageDigest md = null;
  static{
    try {
      md = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
  }

  public static int handleRule(String line, HandleResult handleResult) {
    int idx = line.indexOf("\t");
    // Rejects lines with no tab, and lines whose first character is a tab, since the host would be
    // empty.
    if (idx <= 0) {
      return -1;
    }
    // the host column is stored reversed
    String host = (new StringBuilder(line.substring(0, idx))).reverse()
        .toString();
    int type = 0;
    int infoidx = 0;
    if (host.startsWith(".")) {
      type = 1;
      infoidx = InfolibUtility.getDefaultID(md, host);
    }
    handleResult.key = InfolibUtility.getKeyForHBase(md, host,
        InfolibUtility.idIntToLong(infoidx), type);
    // The rule is everything after the first tab, including any further tabs.
    handleResult.rule = line.substring(idx + 1);
    handleResult.host = host;
    return 0;
  }
  /**
   * Needs exactly three tab-separated columns: it returns -1 for another count, -2 for a
   * non-numeric id and -3 for an id of 0. The parsed id only filters lines; it is then replaced by
   * `getDefaultID` or 0. The stored rule is the whole line.
   */
  public static int handleRuleFromOrigin(String line, HandleResult handleResult) {
    String[] split = pat_tab.split(line);
    if (split.length != 3) {
      return -1;
    }
    String host = split[1];
    int infoidx = 0;
    try{
      infoidx = Integer.parseInt(split[0]);
    }catch(NumberFormatException e){
      System.err.println(new StringBuilder("error line ").append(line).toString());
      return -2;
    }
    if(infoidx == 0){
      return -3;
    }
    int type = 0;
    if(host.startsWith(".")){
      type = 1;
      infoidx = InfolibUtility.getDefaultID(md, host);
    }else{
      infoidx = 0;
    }
    handleResult.key = InfolibUtility.getKeyForHBase(md, host,
        InfolibUtility.idIntToLong(infoidx), type);
    handleResult.rule = line;
    handleResult.host = host;
    return 0;
  }

  public static void main(String[] args) throws IOException {
    BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
    String line = null;
    // One holder is reused for every line; rejected lines return before their fields are assigned
    // and are not printed.
    HandleResult handleResult = new HandleResult();
    while ((line = br.readLine()) != null) {
      if (handleRule(line, handleResult) < 0) {
        continue;
      }
      System.out.println((new StringBuilder(String.valueOf(UrlLibrary
          .ToHexString(handleResult.key)))).append("\t").append(handleResult.rule).toString());
    }
  }
}
