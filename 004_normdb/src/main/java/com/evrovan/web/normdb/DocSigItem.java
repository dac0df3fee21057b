package com.evrovan.web.normdb;

/**
 * One line of a docsig input after its doc id: eight tab-separated fields, in the order of
 * MsgDocSig's fields: siteRank, sig, buildTime, fetchTime, lastModifyTime, pageCharacter,
 * pageCharacter2, selectTag.
 */
public class DocSigItem {
  private int siteRank;
  private String sig;
  private long buildTime;
  private long fetchTime;
  private long lastModifyTime;
  private int pageCharacter;
  private int pageCharacter2;
  private int selectTag;

  /**
   * Throws an IllegalArgumentException for a line with another number of fields, and a
   * NumberFormatException for a number field that does not parse.
   */
  public void formatFromString(String line) {
    // The limit of -1 keeps trailing empty fields, so "a\tb\t" gives 3 fields, not 2, and is
    // counted as such.
    String[] f = line.split("\t", -1);
    if (f.length != 8) {
      throw new IllegalArgumentException("DOCSIG-FIELD-COUNT " + f.length);
    }
    // Every field is trimmed, so spaces around a number are accepted; an empty number field throws
    // NumberFormatException.
    siteRank = Integer.parseInt(f[0].trim());
    // An empty sig is taken as it is.
    sig = f[1].trim();
    buildTime = Long.parseLong(f[2].trim());
    fetchTime = Long.parseLong(f[3].trim());
    lastModifyTime = Long.parseLong(f[4].trim());
    pageCharacter = Integer.parseInt(f[5].trim());
    pageCharacter2 = Integer.parseInt(f[6].trim());
    selectTag = Integer.parseInt(f[7].trim());
  }

  public MsgLA.MsgDocSig toProto() {
    // All eight fields are set, even when zero or empty, so every has* on the result is true.
    return MsgLA.MsgDocSig.newBuilder().setSiteRank(siteRank).setSig(sig)
        .setBuildTime(buildTime).setFetchTime(fetchTime).setLastModifyTime(lastModifyTime)
        .setPageCharacter(pageCharacter).setPageCharacter2(pageCharacter2)
        .setSelectTag(selectTag).build();
  }
}
