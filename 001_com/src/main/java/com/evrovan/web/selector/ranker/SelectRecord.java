/*
 * Hadoop Writable pairing a UrlRecord with its Double rank, serialized as the record's own fields
 * followed by the rank as an 8-byte double.
 */
package com.evrovan.web.selector.ranker;

import com.evrovan.web.selector.urllib.UrlRecord;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

@Deprecated
public class SelectRecord implements Writable {
  
  UrlRecord record;
  public UrlRecord getRecord() {
    return record;
  }

  public void setRecord(UrlRecord record) {
    this.record = record;
  }

  public Double getRank() {
    return rank;
  }

  public void setRank(Double rank) {
    this.rank = rank;
  }

  Double rank;
  
  /**
   * readFields fills the existing record in place, so the constructor must create one; rank starts
   * at 0.0.
   */
  public SelectRecord() {
    record = new UrlRecord();
    rank = 0.0;
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    record.readFields(in);
    // Fields must be read in the same order write emits them.
    rank = in.readDouble();
  }

  @Override
  public void write(DataOutput out) throws IOException {
    record.write(out);
    // rank must be non-null here, since writeDouble unboxes it.
    out.writeDouble(rank);
  }

}
