package com.evrovan.web.selector.urllib.utils;

import java.io.IOException;
import java.util.Random;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.filter.FilterBase;

/**
 * A row filter that lets a random sample of rows through; each instance has its own random state,
 * so the sample differs from run to run.
 */
public class MySampleFilter extends FilterBase {
  Random random = null;
  
  public MySampleFilter() {
    random = new Random();
    random.setSeed(System.currentTimeMillis());
  }
  
  // Returning true skips the row, so only about one row in 100000 passes.
  @Override
  public boolean filterRowKey(byte[] buffer, int offset, int length) {
    // Only a draw at or above 0.99999 lets the row through, which is a chance of 1e-5 per row.
    if (random.nextDouble() < 0.99999) {
      return true;
    }
    return false;
  }

  @Override
  public ReturnCode filterKeyValue(Cell cell) {
    return ReturnCode.INCLUDE;
  }

  @Override
  public byte[] toByteArray() throws IOException {
    return new byte[0];
  }

  public static MySampleFilter parseFrom(byte[] bytes) {
    // Nothing is serialized, so the receiving side only seeds from its own clock.
    return new MySampleFilter();
  }

}
