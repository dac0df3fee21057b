// Part of the Lz4Codec stand-in (see Lz4Codec): the decompressor that Hadoop's native
// org.apache.hadoop.io.compress.lz4.Lz4Decompressor would be, on lz4-java's pure-Java LZ4 block
// decompressor. BlockDecompressorStream hands it one whole compressed LZ4 block per setInput().
package org.apache.hadoop.io.compress;

import java.io.IOException;

import net.jpountz.lz4.LZ4Exception;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4SafeDecompressor;

public class Lz4JavaDecompressor implements Decompressor {
  private static final LZ4SafeDecompressor LZ4 = LZ4Factory.safeInstance().safeDecompressor();

  private byte[] compressed;
  private int compressedLen;
  private final byte[] uncompressed;
  private int uncompressedOff, uncompressedLen;

  private byte[] userBuf;
  private int userBufOff, userBufLen;
  private boolean finished;

  public Lz4JavaDecompressor(int bufferSize) {
    compressed = new byte[bufferSize];
    uncompressed = new byte[bufferSize];
  }

  public synchronized void setInput(byte[] b, int off, int len) {
    if (b == null) {
      throw new NullPointerException();
    }
    if (off < 0 || len < 0 || off > b.length - len) {
      throw new ArrayIndexOutOfBoundsException();
    }
    userBuf = b;
    userBufOff = off;
    userBufLen = len;
    finished = false;
    setInputFromSavedData();
    uncompressedOff = 0;
    uncompressedLen = 0;
  }

  private void setInputFromSavedData() {
    // an LZ4 block decompresses only whole, so take all of it
    if (compressed.length < userBufLen) {
      // Grows the buffer so it takes the whole block at once, whereas Hadoop's Lz4Decompressor
      // copies at most its own buffer size per setInput.
      compressed = new byte[userBufLen];
    }
    System.arraycopy(userBuf, userBufOff, compressed, 0, userBufLen);
    compressedLen = userBufLen;
    userBufOff += userBufLen;
    userBufLen = 0;
  }

  public synchronized void setDictionary(byte[] b, int off, int len) {
    // LZ4 has no dictionary
  }

  public synchronized boolean needsInput() {
    return uncompressedLen == 0 && compressedLen <= 0 && userBufLen <= 0;
  }

  public synchronized boolean needsDictionary() {
    return false;
  }

  public synchronized boolean finished() {
    return finished && uncompressedLen == 0;
  }

  public synchronized int decompress(byte[] b, int off, int len) throws IOException {
    if (b == null) {
      throw new NullPointerException();
    }
    if (off < 0 || len < 0 || off > b.length - len) {
      throw new ArrayIndexOutOfBoundsException();
    }
    if (uncompressedLen == 0 && compressedLen > 0) {
      try {
        uncompressedLen = LZ4.decompress(compressed, 0, compressedLen, uncompressed, 0);
      } catch (LZ4Exception e) {
        throw new IOException("LZ4 block does not decompress", e);
      }
      uncompressedOff = 0;
      compressedLen = 0;
      if (userBufLen <= 0) {
        finished = true;
      }
    }
    int n = Math.min(uncompressedLen, len);
    System.arraycopy(uncompressed, uncompressedOff, b, off, n);
    uncompressedOff += n;
    uncompressedLen -= n;
    return n;
  }

  public synchronized int getRemaining() {
    return userBufLen;
  }

  public synchronized void reset() {
    finished = false;
    compressedLen = 0;
    uncompressedOff = 0;
    uncompressedLen = 0;
    userBufOff = 0;
    userBufLen = 0;
  }

  public synchronized void end() {
  }
}
