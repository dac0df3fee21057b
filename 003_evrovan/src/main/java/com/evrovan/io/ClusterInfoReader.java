package com.evrovan.io;

import com.evrovan.web.selector.urllib.ByteArrayUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;

/**
 * Reads records of a 4-byte length prefix followed by that many data bytes, buffering the stream
 * so one record may span several buffer refills.
 */
public class ClusterInfoReader {

  private static final int DEFAULT_BUFFER_SIZE = 64 * 1024;
  private int bufferSize = DEFAULT_BUFFER_SIZE;

  private InputStream in;
  private byte[] buffer;
  // the number of bytes of real data in the buffer
  private int bufferLength = 0;

  // the current position in the buffer
  private int bufferPosn = 0;

  /**
   * Create a reader that reads from the given stream using the default
   * buffer-size (64k).
   * 
   * @param in
   *          The input stream
   */
  public ClusterInfoReader(InputStream in) {
    this(in, DEFAULT_BUFFER_SIZE);
  }

  /**
   * Create a reader that reads from the given stream using the given
   * buffer-size.
   * 
   * @param in
   *          The input stream
   * @param bufferSize
   *          Size of the read buffer
   */
  public ClusterInfoReader(InputStream in, int bufferSize) {
    this.in = in;
    this.bufferSize = bufferSize;
    this.buffer = new byte[this.bufferSize];
  }

  /**
   * Create a reader that reads from the given stream using the
   * <code>io.file.buffer.size</code> specified in the given
   * <code>Configuration</code>.
   * 
   * @param in
   *          input stream
   * @param conf
   *          configuration
   * @throws IOException
   */
  public ClusterInfoReader(InputStream in, Configuration conf)
      throws IOException {
    // Falls back to the 64k default when io.file.buffer.size is not set.
    this(in, conf.getInt("io.file.buffer.size", DEFAULT_BUFFER_SIZE));
  }

  /**
   * The close() method closes the stream. This currently calls the close method
   * of the underlying stream.
   * 
   * @throws IOException
   */
  public void close() throws IOException {
    in.close();
  }

  /**
   * Read one length-prefixed record (4-byte length followed by the data) from
   * the InputStream into the given Text.
   * 
   * @param str
   *          the object to store the record
   * @param maxLineLength
   *          not used
   * @param maxBytesToConsume
   *          the maximum number of bytes to consume in this call. This is only
   *          a hint, because if the record crosses this threshold, we allow it
   *          to happen. It can overshoot potentially by as much as one buffer
   *          length.
   * @return the record length, or 0 on end of stream or an invalid length
   * @throws IOException
   *           if the underlying stream throws
   */
  public int readLine(Text str, int maxLineLength, int maxBytesToConsume)
      throws IOException {
    str.clear();
    int newlineLength = 0; // set to 1 once a whole record is read
    boolean prevCharCR = false;
    long bytesConsumed = 0;
    // flag is true when the next bytes to read are a length prefix, and false while in the middle
    // of a record's data.
    boolean flag = true;
    int len = 0;
    int readed = 0;
    int head = 0;
    int l = 0;
    byte[] len_b = new byte[4];
    do {
      
      int startPosn = bufferPosn; // starting from where we left off the last
                                  // time
      if (bufferPosn >= bufferLength) {
        startPosn = bufferPosn = 0;
        if (prevCharCR) {
          ++bytesConsumed;
        }
        bufferLength = in.read(buffer);
        if (bufferLength <= 0) {
          break; // EOF
        }
      }

      if (flag) {
        int kk = 0;
        // l survives across loop turns, so a prefix split over two buffer refills is completed on
        // the next turn.
        for (; l < 4 && (startPosn + l < bufferLength); l++) {
          len_b[l] = buffer[startPosn + kk];
          bufferPosn++;
          kk++;
        }
        // Only part of the prefix was available. Refill the buffer and keep collecting.
        if (l != 4) {
          continue;
        } else {
          l = 0;
        }

        len = ByteArrayUtils.byte2Int(len_b, 0);

        // Lengths outside 1..100000000 are treated as invalid. The call returns 0, the same value
        // as end of stream.
        if (len > 100000000 || len <= 0) {
          return 0;
        }

        // head skips the prefix bytes so that only data is appended from this buffer.
        head = kk;
        readed = 0;
      } else {
        head = 0;
      }

      int reading = 0; // 已经读取的buff
      // Stops one byte past the record's last byte, leaving bufferPosn at the next prefix, or runs
      // to the buffer end if the record continues.
      for (; bufferPosn < bufferLength; ++bufferPosn) {// count record bytes

        ++reading;
        if (++readed == len) { // 满足了len的要求

          flag = true;
          bufferPosn++;
          break;
        }
        flag = false;
      }

      // The buffer ran out. The record continues in the next refill unless it ended exactly here
      // (checked below).
      if (bufferPosn == bufferLength) {
        flag = false;
      }
      
      if (readed == len) {
        flag = true;
      }

      if (flag) {
        newlineLength = 1;
        // The returned count is the data length only, excluding the 4 prefix bytes. For example,
        // prefix 5 plus 5 data bytes returns 5.
        bytesConsumed = readed;
      }

      if (reading > 0) {
        try {
          str.append(buffer, startPosn + head, reading);
        } catch (Exception e) {
          System.out.println(readed + "," + flag + "," + len + ","
              + buffer.length + "," + bufferPosn + "," + startPosn + ","
              + reading);
        }
        // append the bytes found
      }
    } while (newlineLength == 0 && bytesConsumed < maxBytesToConsume);

    if (bytesConsumed > Integer.MAX_VALUE) {
      throw new IOException("Too many bytes before newline: " + bytesConsumed);
    }
    return (int) bytesConsumed;
  }

  /**
   * Read one record from the InputStream into the given Text.
   * 
   * @param str
   *          the object to store the record
   * @param maxLineLength
   *          not used
   * @return the record length, or 0 on end of stream or an invalid length
   * @throws IOException
   *           if the underlying stream throws
   */
  public int readLine(Text str, int maxLineLength) throws IOException {
    return readLine(str, maxLineLength, Integer.MAX_VALUE);
  }

  /**
   * Read one record from the InputStream into the given Text.
   * 
   * @param str
   *          the object to store the record
   * @return the record length, or 0 on end of stream or an invalid length
   * @throws IOException
   *           if the underlying stream throws
   */
  public int readLine(Text str) throws IOException {
    return readLine(str, Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

}
