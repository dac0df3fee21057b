/*
 * Reads t2.txt as UTF-8 lines made of a URL followed by "####"-separated segments. It skips every
 * line whose URL is not one fixed page and prints each segment of that page, parsed by
 * PageFeature.fromString, in its printable form.
 */
package com.evrovan.web.selector.adrecognize;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class AdBlockPainterV2 {

  public static void main(String[] args) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(
            new FileInputStream("t2.txt"), "UTF-8"));
    String line = null;
    int cnt = 0;
    while ((line = reader.readLine()) != null) {
      String[] segs = line.split("####");
      String url = segs[0];
      String out = url;
      if(!url.equalsIgnoreCase("http://www.letv.com/ptv/vplay/1280970.html?ref=rising")) continue;
      for(int i = 1; i < segs.length; i++) {
        int is_ad = 0;
        PageFeature p = PageFeature.fromString(segs[i]);
        System.out.println(p.toPrintString());
      }
    }
    reader.close();
  }
}
