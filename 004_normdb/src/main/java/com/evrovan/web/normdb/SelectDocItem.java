package com.evrovan.web.normdb;

/**
 * One line of a selectdoc input after its doc id: six tab-separated fields, in the order of
 * MsgSelectDoc's fields: pageRank, userRank, probability, tag, titleLength, titleMD5.
 */
public class SelectDocItem {
  private int pageRank;
  private int userRank;
  private float probability;
  private int tag;
  private int titleLength;
  private String titleMD5;

  /**
   * Throws an IllegalArgumentException for a line with another number of fields, and a
   * NumberFormatException for a number field that does not parse.
   */
  public void formatFromString(String line) {
    // The -1 limit keeps trailing empty fields. A line ending in a tab still counts six fields,
    // with an empty titleMD5, and is not rejected as five.
    String[] f = line.split("\t", -1);
    if (f.length != 6) {
      throw new IllegalArgumentException("SELECTDOC-FIELD-COUNT " + f.length);
    }
    pageRank = Integer.parseInt(f[0].trim());
    userRank = Integer.parseInt(f[1].trim());
    probability = Float.parseFloat(f[2].trim());
    tag = Integer.parseInt(f[3].trim());
    titleLength = Integer.parseInt(f[4].trim());
    titleMD5 = f[5].trim();
  }

  /**
   * Call only after formatFromString. Before it, titleMD5 is null, and protobuf's generated string
   * setter throws on null.
   */
  public MsgLA.MsgSelectDoc toProto() {
    return MsgLA.MsgSelectDoc.newBuilder().setPageRank(pageRank).setUserRank(userRank)
        .setProbability(probability).setTag(tag).setTitleLength(titleLength)
        .setTitleMD5(titleMD5).build();
  }
}
