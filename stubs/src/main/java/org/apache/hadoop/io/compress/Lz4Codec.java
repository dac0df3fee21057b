// Stand-in for Hadoop 2.10.2's org.apache.hadoop.io.compress.Lz4Codec, which needs the native libhadoop
// (not served by any registry, not on this machine). HBase's Compression.Algorithm.LZ4 loads this class by
// name; this one hands the LZ4 work to lz4-java's pure-Java instance in the same block framing
// (BlockCompressorStream/BlockDecompressorStream) and buffer size as Hadoop's own. It must come before
// hadoop-common on the class path (stubs is the first dependency of each part and first in ./run).
package org.apache.hadoop.io.compress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.CommonConfigurationKeys;

public class Lz4Codec implements Configurable, CompressionCodec {
  Configuration conf;

  public void setConf(Configuration conf) {
    this.conf = conf;
  }

  public Configuration getConf() {
    return conf;
  }

  private int bufferSize() {
    return conf.getInt(CommonConfigurationKeys.IO_COMPRESSION_CODEC_LZ4_BUFFERSIZE_KEY,
        CommonConfigurationKeys.IO_COMPRESSION_CODEC_LZ4_BUFFERSIZE_DEFAULT);
  }

  public CompressionOutputStream createOutputStream(OutputStream out) throws IOException {
    return createOutputStream(out, createCompressor());
  }

  public CompressionOutputStream createOutputStream(OutputStream out, Compressor compressor) throws IOException {
    int bufferSize = bufferSize();
    int compressionOverhead = bufferSize / 255 + 16;
    return new BlockCompressorStream(out, compressor, bufferSize, compressionOverhead);
  }

  public Class<? extends Compressor> getCompressorType() {
    return Lz4JavaCompressor.class;
  }

  public Compressor createCompressor() {
    // Always the fast LZ4 compressor: the lz4hc setting, which Hadoop's Lz4Codec reads to choose
    // LZ4HC, is ignored here.
    return new Lz4JavaCompressor(bufferSize());
  }

  public CompressionInputStream createInputStream(InputStream in) throws IOException {
    return createInputStream(in, createDecompressor());
  }

  public CompressionInputStream createInputStream(InputStream in, Decompressor decompressor) throws IOException {
    return new BlockDecompressorStream(in, decompressor, bufferSize());
  }

  public Class<? extends Decompressor> getDecompressorType() {
    return Lz4JavaDecompressor.class;
  }

  public Decompressor createDecompressor() {
    return new Lz4JavaDecompressor(bufferSize());
  }

  public String getDefaultExtension() {
    return ".lz4";
  }
}
