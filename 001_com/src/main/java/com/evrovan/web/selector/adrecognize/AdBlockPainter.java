/*
 * Turns one result line of the form URL #### xpath left top width height #### ... into an HTML
 * page whose script draws each block as an absolutely positioned, red-bordered table. It prints
 * that page, the URL, and the summed block area divided by a fixed constant. A segment without
 * exactly five space-separated fields is reported as ERROR and skipped.
 */
package com.evrovan.web.selector.adrecognize;

import java.io.IOException;

public class AdBlockPainter {
  public static void main(String[] args) throws IOException {
    String debug = "<body>\n"
        + "<div id=\"demo\"></div>\n"
        + "<script type=\"text/javascript\">\n"
        + "   function  drawRectangle(x0,y0,x1,y1,color,style)\n"
        + "   { \n"
        + "   return  \"<table style='position: absolute;top:\"+y0+\";left:\"+x0+\";"
        + "border-style:solid;border-color:\"+color+\"'><td width=\"+(x1)+\" "
        + " height=\"+(y1)+\"></td></table>\";\n"
        + "  } \n"
        + "</script>\n<script>\n";
    String input = "http://blog.example/s/blog_0000000000000001.html #### /html/body/div/div/"
        + "div/div/div/div 237 2123 210 252 #### /html/body/div/div/div/div/ins 237 1867 210 220"
        + " #### /html/body/div/div/div/div/div 237 2386 210 220 #### /html/body/div/div/div/div"
        + "/div/div/div/div/div/div/div 480 1465 450 160 #### /html/body/iframe 884 582 308 "
        + "-1000000";

    String strs[] = input.split("####");
    String url = strs[0];
    int area = 0;
    for (int i = 1; i < strs.length; i++) {
      String[] segs = strs[i].trim().split(" ");
      if (segs.length != 5) {
        System.out.println("ERROR: " + strs[i].trim());
        continue;
      }
      String xpath = segs[0];
      String left = segs[1];
      String top = segs[2];
      String width = segs[3];
      String height = segs[4];
      debug += "//  " + xpath + " " + left + " " + top + " " + width + " " + height + "\n";
      debug += " document.getElementById(\"demo\").innerHTML+=drawRectangle(" + left + "," + top
               + "," + width + "," + height + ",\"red\");\n";
      // Integer.valueOf throws NumberFormatException on a non-integer field, which ends the run; a
      // negative size lowers the summed area.
      area += Integer.valueOf(width).intValue() * Integer.valueOf(height).intValue();
    }
    System.out.println("area ratio: " + area / 1.296E06);
    debug += "</script>\n" + "</body>\n";
    System.out.println(debug);
    System.out.println("URL: " + url);
  }
}
