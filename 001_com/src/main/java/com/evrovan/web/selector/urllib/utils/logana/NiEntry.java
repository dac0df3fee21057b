/*
 * Holds one parsed tab-separated log entry as a Hadoop Writable. Parse fills it from a six-column
 * line, and add sums click counts when entries for the same key are combined.
 */
package com.evrovan.web.selector.urllib.utils.logana;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.commons.lang.mutable.MutableInt;
import org.apache.hadoop.io.Writable;

public class NiEntry implements Writable
{
  String url = "";
  int time = 0;
  int inc = 0;
  int clk = 0;
  String alias = "";
  
  @Override
  public void write(DataOutput out) throws IOException
  {
    out.writeUTF(this.url);
    out.writeInt(this.time);
    out.writeInt(this.inc);
    out.writeInt(this.clk);
    out.writeUTF(this.alias);
  }
  
  @Override
  public void readFields(DataInput in) throws IOException
  {
    this.url = in.readUTF();
    this.time = in.readInt();
    this.inc = in.readInt();
    this.clk = in.readInt();
    this.alias = in.readUTF();
  }

  static public NiEntry Parse(String line, MutableInt errCode)
  {
    String[] splits = line.split("\t");
    // A wrong column count yields null with error code -1. A number-parse failure instead reports
    // the line number of the top stack frame, which can lie inside the library parser.
    if (splits.length != 6)
    {
      errCode.setValue(-1);
      return null;
    }

    String url = splits[4];
    // Column 5 replaces column 4 as the URL only when it is longer than 10 characters and starts
    // with http; it is stored as the alias either way.
    if (splits[5].length() > 10 && splits[5].startsWith("http"))
    {
      url = splits[5];
    }

    NiEntry ret = null;
    try
    {
      ret = new NiEntry();
      ret.clk = Integer.parseInt(splits[2]);
      ret.url = url;
      ret.inc = Integer.parseInt(splits[1]);
      ret.alias = splits[5];
    }
    catch (Exception e)
    {
      errCode.setValue(e.getStackTrace()[0].getLineNumber());
      ret = null;
    }
    return ret;
  }

  public void add(NiEntry o) {
    this.clk+=o.clk;
  }
}
