/*
 * One detected block: its xpath and rectangle, printed as xpath, left, top, width, height.
 */
package com.evrovan.web.selector.adrecognize;

public class Block {
  public String xpath = "";
  public int top;
  public int left;
  public int width = 0;
  public int height = 0;

  @Override
  public String toString() {
    return xpath + " " + left + " " + top + " " + width + " " + height;
  }
}
