// Part of the Lz4Codec stand-in (see Lz4Codec): the compressor that Hadoop's native
// org.apache.hadoop.io.compress.lz4.Lz4Compressor would be, on lz4-java's pure-Java LZ4 block compressor.
// It gathers input up to its buffer size and compresses it as one LZ4 block per compress() call.
package org.apache.hadoop.io.compress;

import java.io.IOException;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;

import org.apache.hadoop.conf.Configuration;

public class Lz4JavaCompressor implements Compressor {
  /**
   * Always the fast LZ4 compressor. Hadoop's Lz4Codec can switch its compressor to LZ4 high
   * compression through a configuration key, but this stub never reads that key.
   */
  private static final LZ4Compressor LZ4 = LZ4Factory.safeInstance().fastCompressor();

  private final byte[] uncompressed;
  private int uncompressedLen;
  private final byte[] compressed;
  private int compressedOff, compressedLen;

  private byte[] userBuf;
  private int userBufOff, userBufLen;
  private boolean finish, finished;
  private long bytesRead, bytesWritten;

  public Lz4JavaCompressor(int bufferSize) {
    uncompressed = new byte[bufferSize];
    compressed = new byte[LZ4.maxCompressedLength(bufferSize)];
  }

  public synchronized void setInput(byte[] b, int off, int len) {
    if (b == null) {
      throw new NullPointerException();
    }
    if (off < 0 || len < 0 || off > b.length - len) {
      throw new ArrayIndexOutOfBoundsException();
    }
    finished = false;
    if (len > uncompressed.length - uncompressedLen) {
      // keep it for later; needsInput() is now false
      userBuf = b;
      userBufOff = off;
      userBufLen = len;
    } else {
      System.arraycopy(b, off, uncompressed, uncompressedLen, len);
      uncompressedLen += len;
    }
    bytesRead += len;
  }

  private void setInputFromSavedData() {
    if (userBufLen <= 0) {
      return;
    }
    finished = false;
    int n = Math.min(userBufLen, uncompressed.length - uncompressedLen);
    System.arraycopy(userBuf, userBufOff, uncompressed, uncompressedLen, n);
    uncompressedLen += n;
    userBufOff += n;
    userBufLen -= n;
  }

  public synchronized void setDictionary(byte[] b, int off, int len) {
    // LZ4 has no dictionary
  }

  public synchronized boolean needsInput() {
    return !(compressedLen > 0 || uncompressedLen == uncompressed.length || userBufLen > 0);
  }

  public synchronized void finish() {
    finish = true;
  }

  public synchronized boolean finished() {
    return finish && finished && compressedLen == 0;
  }

  public synchronized int compress(byte[] b, int off, int len) throws IOException {
    if (b == null) {
      throw new NullPointerException();
    }
    if (off < 0 || len < 0 || off > b.length - len) {
      throw new ArrayIndexOutOfBoundsException();
    }
    if (compressedLen > 0) {
      return drain(b, off, len);
    }
    if (uncompressedLen == 0) {
      setInputFromSavedData();
      if (uncompressedLen == 0) {
        finished = true;
        return 0;
      }
    }
    compressedOff = 0;
    compressedLen = LZ4.compress(uncompressed, 0, uncompressedLen, compressed, 0);
    uncompressedLen = 0;
    if (userBufLen == 0) {
      finished = true;
    }
    return drain(b, off, len);
  }

  private int drain(byte[] b, int off, int len) {
    int n = Math.min(compressedLen, len);
    System.arraycopy(compressed, compressedOff, b, off, n);
    compressedOff += n;
    compressedLen -= n;
    bytesWritten += n;
    return n;
  }

  public synchronized void reset() {
    finish = false;
    finished = false;
    uncompressedLen = 0;
    compressedOff = 0;
    compressedLen = 0;
    userBufOff = 0;
    userBufLen = 0;
    bytesRead = 0;
    bytesWritten = 0;
  }

  public synchronized void reinit(Configuration conf) {
    reset();
  }

  public synchronized long getBytesRead() {
    return bytesRead;
  }

  public synchronized long getBytesWritten() {
    return bytesWritten;
  }

  public synchronized void end() {
  }
}
