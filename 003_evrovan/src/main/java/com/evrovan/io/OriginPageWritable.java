/*
 * Hadoop record of a URL, two booleans, three string lists and an int flag. write and readFields
 * use the same field order, with each list preceded by its int size. Instances sort by URL alone.
 */
package com.evrovan.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;

public class OriginPageWritable implements Writable,
    WritableComparable<OriginPageWritable> {

  private String url = null;

  public String getUrl() {
    return url;
  }

  private boolean is_deleted = false;

  public boolean getIs_deleted() {
    return is_deleted;
  }

  private boolean is_compressed = false;

  public boolean getIs_compressed() {
    return is_compressed;
  }

  /**
   * The getters hand out these live lists, so changes made through them are serialized by the next
   * write.
   */
  private List<String> attributes = new ArrayList<String>();

  public List<String> getAttributes() {
    return attributes;
  }

  private List<String> headers = new ArrayList<String>();

  public List<String> getHeaders() {
    return headers;
  }

  private List<String> redirects = new ArrayList<String>();

  public List<String> getRedirects() {
    return redirects;
  }

  private int flag;

  public int getFlag() {
    return flag;
  }

  /**
   * Hadoop needs this no-argument constructor to create an instance before filling it through
   * readFields.
   */
  public OriginPageWritable() {

  }

  public OriginPageWritable(String url, boolean is_deleted,
      boolean is_compressed, List<String> attributes, List<String> headers,
      List<String> redirects, int flag) {
    this.url = url;
    this.is_deleted = is_deleted;
    this.is_compressed = is_compressed;
    // The given lists are stored, not copied, so the caller and this object share them, and a null
    // list makes write fail.
    this.attributes = attributes;
    this.headers = headers;
    this.redirects = redirects;
    this.flag = flag;
  }

  public void readFields(DataInput in) throws IOException {
    try {
      url = in.readUTF();
      is_deleted = in.readBoolean();
      is_compressed = in.readBoolean();
      int attributes_size = in.readInt();
      // Hadoop may reuse one instance across records, and without clearing, the lists would keep
      // entries from earlier records.
      attributes.clear();
      for (int i = 0; i < attributes_size; i++) {
        attributes.add(in.readUTF());
      }
      int headers_size = in.readInt();
      headers.clear();
      for (int i = 0; i < headers_size; i++) {
        headers.add(in.readUTF());
      }
      int redirects_size = in.readInt();
      redirects.clear();
      for (int i = 0; i < redirects_size; i++) {
        redirects.add(in.readUTF());
      }
      flag = in.readInt();
    } catch (IOException ex) {
      // An IOException is printed and rethrown, so a partly read record is not used as valid.
      System.err.println(ex.getMessage());
      throw ex;
    }
  }

  /**
   * With url "a", empty lists and flag 0, the output is 21 bytes: 3 for the UTF string (a 2-byte
   * length plus 1), 2 for the booleans, 12 for three zero sizes, and 4 for the flag.
   */
  public void write(DataOutput out) throws IOException {
    try {
      // writeUTF limits each string to 65535 encoded bytes and throws on null, and this catch
      // prints the exception and rethrows it as an IOException.
      out.writeUTF(url);
      out.writeBoolean(is_deleted);
      out.writeBoolean(is_compressed);
      out.writeInt(attributes.size());
      for (int i = 0; i < attributes.size(); i++) {
        out.writeUTF(attributes.get(i));
      }
      out.writeInt(headers.size());
      for (int i = 0; i < headers.size(); i++) {
        out.writeUTF(headers.get(i));
      }
      out.writeInt(redirects.size());
      for (int i = 0; i < redirects.size(); i++) {
        out.writeUTF(redirects.get(i));
      }
      out.writeInt(flag);
    } catch (Exception ex) {
      System.err.println(ex.getMessage());
      throw new IOException(ex);
    }
  }

  public int compareTo(OriginPageWritable o) {
    // Only the URL decides the order, and a null url on either side throws.
    return this.url.compareTo(o.getUrl());
  }
}
