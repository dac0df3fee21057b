/*
 * Holds a fixed-size property record with a flag byte, two int ranks and two float ranks, and
 * converts it to and from a byte array after the fields of LaProperty. fromBytes and toBytes both
 * let the superclass handle its part first, then walk the same 17 bytes in the same order and
 * return the offset just past them, so records can be packed back to back in one buffer.
 * getToBytesLength adds those 17 bytes to the superclass size, so callers can size a buffer before
 * calling toBytes. The remaining methods expose the ranks, test flag bits and render the values as
 * text or an HTML table.
 */
package com.evrovan.web.selector.urllib.property;

import com.evrovan.web.selector.urllib.UrlLibrary;

class LaPropertyV3 extends LaProperty
{
	  /**
	   * Version marker 0x30; the constructor stores it in the inherited version field so the
	   * superclass part records which layout follows.
	   */
	  public static final byte VERSION = 0x30;
	  public byte flags = (byte)0;
	  /**
	   * Each rank starts at -1 until it is set or read from bytes.
	   */
	  public int pagerank = -1;
	  public int userrank = -1;
	  public float browserrank = -1f;
	  public float invalidrank = -1f;
	  /**
	   * Size of the part written here: 1 flag byte plus four 4-byte values, 1 + 4 * 4 = 17.
	   */
	  public static final int ByteLength = 17;

	  public LaPropertyV3() {
	    this.version = VERSION;
	  }

	  public int fromBytes(byte[] b, int offset) {


	    // The superclass reads its fields first and returns the offset where the flag byte starts;
	    // the reads below must stay in the same order as in toBytes or every later field shifts.
	    offset = super.fromBytes(b, offset);
	    this.flags = b[offset];
	    offset++;

	    this.pagerank = UrlLibrary.toInt(b, offset);
	    offset += 4;

	    this.userrank = UrlLibrary.toInt(b, offset);
	    offset += 4;

	    this.browserrank = UrlLibrary.toFloat(b, offset);
	    offset += 4;

	    this.invalidrank = UrlLibrary.toFloat(b, offset);
	    offset += 4;

	    return offset;
	  }

	  public int toBytes(byte[] b, int offset) {
	      offset=super.toBytes(b,offset);
	      // Writes in the same order fromBytes reads: flag, pagerank, userrank, browserrank,
	      // invalidrank, each number taking 4 bytes.
	      b[offset] = this.flags;
	      offset++;

	      UrlLibrary.fromInt(b, offset, this.pagerank);
	      offset += 4;
	      UrlLibrary.fromInt(b, offset, this.userrank);
	      offset += 4;
	      UrlLibrary.fromFloat(b, offset, this.browserrank);
	      offset += 4;
	      UrlLibrary.fromFloat(b, offset, this.invalidrank);
	      offset += 4;

	      return offset;
	    }

	    public String toString()
	    {
	      StringBuilder sb = new StringBuilder();
	      sb.append("VERSION:"+Integer.toHexString(VERSION)+";");
	      sb.append("FLAG:"+Integer.toHexString(this.flags)+";");
	      sb.append("PR:"+this.pagerank+";");
	      sb.append("UR:"+this.userrank+";");
	      sb.append("BR:"+this.browserrank+";");
	      sb.append("IR:"+this.invalidrank+";");

	      return sb.toString();
	    }

	    public int getToBytesLength()
	    {
	      return super.getToBytesLength() + LaPropertyV3.ByteLength;
	    }

	    public int getPageRank()
	    {
	      return this.pagerank;
	    }

	    public int getUserRank()
	    {
	      return this.userrank;
	    }

	    /**
	     * The stored float is widened to double on return, while setBrowserRank narrows a double
	     * back to float, so any precision beyond float is lost on a round trip.
	     */
	    public double getBrowserRank()
	    {
	      return this.browserrank;
	    }

	    public boolean isNormIndex()
	    {
	      // Each flag test is true when the given bit of the flag byte is set.
	      return (this.flags & LaProperty.FLAG_NORM_INDEX) > 0;
	    }

	    public boolean isFastIndex() {
	      return (this.flags & LaProperty.FLAG_FAST_INDEX) > 0;
	    }

	    public boolean isNormSelect()
	    {
	      return (this.flags & LaProperty.FLAG_NORM_SELECT) > 0;
	    }

	    public String toSampleString()
	    {
	      StringBuilder sb = new StringBuilder();
	      sb.append("pr=" + getPageRank() + "\t");
	      sb.append("ur=" + getUserRank() + "\t");
	      sb.append("br=" + getBrowserRank() + "\t");
	      sb.append("ni=" + isNormIndex() + "\t");
	      sb.append("fi=" + isFastIndex() + "\t");
	      sb.append("ir=" + this.getInvalidRank());

	      return sb.toString();
	    }

	    public void setPageRank(int pr)
	    {
	      this.pagerank = pr;
	    }

	    public void setUserRank(int ur)
	    {
	      this.userrank = ur;
	    }

	    public void setBrowserRank(double br)
	    {
	      this.browserrank = ((float)br);
	    }

	    public void setFlags(byte flags)
	    {
	      this.flags = flags;
	    }

	    public String toHtmlTable()
	    {
	      StringBuilder sb = new StringBuilder();
	      sb.append("<table border=\"1\">");
	      sb.append("<tr><td>PageRank</td><td>" + getPageRank() + "</td>" + "</tr>");
	      sb.append("<tr><td>UserRank</td><td>" + getUserRank() + "</td>" + "</tr>");
	      sb.append("<tr><td>BrowserRank</td><td>" + getBrowserRank() + "</td>" + "</tr>");
	      sb.append("<tr><td>InvalidRank</td><td>" + getInvalidRank() + "</td>" + "</tr>");
	      sb.append("<tr><td>IsNormalIndex</td><td>" + isNormIndex() + "</td>" + "</tr>");
	      sb.append("<tr><td>IsNormalSelect</td><td>" + isNormSelect() + "</td>" + "</tr>");
	      sb.append("<tr><td>IsFastIndex</td><td>" + isFastIndex() + "</td>" + "</tr>");
	      sb.append("</table>");
	      return sb.toString();
	    }

	    public double getInvalidRank()
	    {
	      return this.invalidrank;
	    }

	    public void setInvalidRank(double ir) { this.invalidrank = ((float)ir); }
	}
