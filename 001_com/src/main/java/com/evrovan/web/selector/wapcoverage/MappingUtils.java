/*
 * Regex helpers for matching urls against templates in which {...} tokens mark values to capture.
 * getRegex turns a template into a regex with one group per token, getArgs lists the tokens,
 * getParms returns the groups of the first match, and isMatch tests for a match anywhere in the
 * url.
 */
package com.evrovan.web.selector.wapcoverage;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MappingUtils {
  /**
   * A regex that fails to compile yields false instead of an exception.
   */
  public static boolean isMatch(String url, String regex) {
      try {
          Pattern p = Pattern.compile(regex);
          Matcher m = p.matcher(url);
          return m.find();
      } catch (Exception e) {
          return false;
      }
  }

  /**
   * Returns null when nothing matches; otherwise the groups of the first match in order, with null
   * for groups that took no part.
   */
  public static List<String> getParms(String src, String regex) {
      Pattern p = Pattern.compile(regex);
      Matcher m = p.matcher(src);
      List<String> result = null;
      if (m.find()) {
          result = new ArrayList<String>();
          for (int i = 1; i <= m.groupCount(); i++) {
              result.add(m.group(i));
          }
         return result;
      } else {
          return result;
      }
  }

  public static List<String> getArgs(String src_p) {
      Pattern split = Pattern.compile("\\{[^\\}]+\\}");
      Matcher m = split.matcher(src_p);
      List<String> args = new ArrayList<String>();
      while (m.find()) {
          args.add(m.group(0));
      }
      return args;
  }
  /**
   * The character before each closing brace picks the group: '.' gives (.*) and any other c gives
   * (\c+). The first literal goes into a lookbehind, so it is not part of the match. For example,
   * "/list.php?fid={d}$" becomes "(?<=/list\.php\?fid=)(\d+)$".
   */
  public static String getRegex(String src_p) {
      String split = "\\{[^\\}]+\\}";
      String regexchar = "(\\S+)";
      boolean matchEnd = false;

      if (src_p.endsWith("$")) {
          src_p = src_p.substring(0,src_p.length() - 1);
          matchEnd = true;
      }

      String[] strs = src_p.split(split);
      List<String> args = getArgs(src_p);
      // Without tokens the template is used as given, with no escaping.
      if (args.size() == 0) {
          return "(?:" + src_p + ")" + (matchEnd ? "$" : "");
      } else {
          StringBuilder sb = new StringBuilder();
          for (int i = 0; i < strs.length; i++) {
                strs[i] = replaceRegChar(strs[i]);
               if (i < args.size()) {
                   char c = args.get(i).charAt(args.get(i).length() - 2);
                   if (c == '.') {
                       regexchar = "(" + c + "*)";
                   } else {
                       regexchar = "(\\" + c + "+)";
                   }
               }

              if (i == 0) {
                  sb.append("(?<=").append(strs[i]).append(")").append(regexchar);
              } else if (i < strs.length - 1) {
                  sb.append("(?:").append(strs[i]).append(")").append(regexchar);
              } else {
                  sb.append("(?:").append(strs[i]).append(")");
                  // A group follows the last piece only when the template ends with a token, since
                  // split drops the empty trailing piece.
                  if (i == args.size() - 1){
                     sb.append(regexchar);
                  }
              }
          }
          if(matchEnd) {
              sb.append("$");
          }
          return sb.toString();
      }
  }
  /**
   * Escapes only '.', '?' and '+'; other regex characters in literals pass through.
   */
  private static String replaceRegChar(String string) {
      return string.replace(".", "\\.").replace("?", "\\?").replace("+", "\\+");
  }
}
