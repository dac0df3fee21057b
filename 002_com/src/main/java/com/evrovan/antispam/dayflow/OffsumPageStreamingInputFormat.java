/*
 * Reads a file of crawled pages as key/value records for the old mapred API. The key is a URL
 * line, and the value is that URL line, the header lines after it and a body whose length is
 * summed from the header's Content-Type sizes. Files are never split, so each reader covers a
 * whole file. next scans for a line starting with "http", copies header lines into pageBuffer
 * until a line of at most one byte, then appends the body bytes. Pages with a zero or negative
 * size, or sizes over the 4 MB or buffer limits, are skipped and scanning resumes.
 */
package com.evrovan.antispam.dayflow;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

public class OffsumPageStreamingInputFormat extends FileInputFormat<BytesWritable, BytesWritable>{

	//不支持拆分
	@Override
	protected boolean isSplitable(FileSystem fs, Path file)
	{
		return false;
	}

	@Override
	public RecordReader<BytesWritable, BytesWritable> getRecordReader(InputSplit split,
			JobConf job, Reporter reporter) throws IOException {
		OffsumPageRecordReader recorder = new OffsumPageRecordReader();
		recorder.initialize(split, job);
		return recorder;
	}

	public static class OffsumPageRecordReader implements RecordReader<BytesWritable, BytesWritable>
	{
		private FSDataInputStream dis;

		private long start = 0, end = 0;

		public void close() throws IOException {
			if (dis != null)
				dis.close();
		}

		@Override
		public BytesWritable createKey() {
			return new BytesWritable();
		}
		
		@Override
		public BytesWritable createValue() {
			return new BytesWritable();
		}
		
		@Override
		public float getProgress() throws IOException
		{
			// Reports the fraction of the split consumed; an empty split reports 1.0, which avoids
			// dividing by zero.
			return (end - start == 0) ? (float) 1.0 : (float) (dis.getPos() - start) / (end - start);
		}

		/**
		 * Rejects a split that extends past the file's length, then positions the stream at the
		 * split start.
		 */
		public void initialize(InputSplit gensplit, JobConf conf) throws IOException {
			FileSplit split = (FileSplit)gensplit;
			this.start = split.getStart();
			this.end = split.getLength() + this.start;
			
			FileSystem fs = FileSystem.get(conf);
			if ( end > fs.getFileStatus(split.getPath()).getLen() ) {
				throw new IOException("end bigger than filelen.");
			}
			
			dis = fs.open(split.getPath());
			if (dis.skip(start) != start) {
				throw new IOException("skip error when split-read.");
			}
		}

		byte[] lineBuffer  = new byte[5*1024*1024]; // 单行最大5M
		byte[] pageBuffer  = new byte[5*1024*1024]; // 单页最大5M
		
		/**
		 * Reads bytes into lineBuffer up to and including '\n'. It stops early at the split end or
		 * when the buffer fills, and returns the byte count, which is 0 at the end.
		 */
		private int readLine() throws IOException {
			int size = 0;
			byte b;
			while (size<lineBuffer.length && dis.getPos()<end) {
				b = dis.readByte();
				lineBuffer[size++] = b;
				if ( b == '\n') break;		// 读回车结束
			}
			return size;
		}
		
		/**
		 * Compares the first bytes of lineBuffer with the prefix characters, which matches byte
		 * for byte only for single-byte characters such as "http".
		 */
		private boolean startsWith(String prefix, int size) {
			if (size<prefix.length()) return false;
			for (int i=0; i<prefix.length(); ++i) {
				if (lineBuffer[i] != prefix.charAt(i)) return false;
			}
			return true;
		}
		
		// 读网页内容
		private int readBytes(int storeSize, int bufferSize) throws IOException {
			int p=0;
			while(dis.getPos()<end && p<storeSize) {
				pageBuffer[bufferSize+p] = dis.readByte();
				++p;
			}
			return p;
		}
		
		@Override
		public boolean next(BytesWritable key, BytesWritable value)
				throws IOException {
			while (dis!=null && dis.getPos()<end) {
				int pageSize = 0;
				int lineSize = 0;
						
				// 读 url
				String url = null;
				while (dis.getPos()<end) {
					// 从当前位置读取一行，（可能是url）
					lineSize = readLine();
					// Lines before a URL line are dropped here, including a skipped page's unread
					// body, which moves the reader on to the next line starting with "http".
					if (!startsWith("http", lineSize)) {
						continue;
					}
					System.arraycopy(lineBuffer, 0, pageBuffer, pageSize, lineSize);
					pageSize += lineSize;
					int urlSize = lineSize;
					// The key drops trailing CR and LF, while pageBuffer keeps the full line.
					while(urlSize>0 && (lineBuffer[urlSize-1]=='\r'||lineBuffer[urlSize-1]=='\n')) {
						--urlSize;
					}
					url = new String(lineBuffer, 0, urlSize, "iso8859-1");
					key.set(lineBuffer, 0, urlSize);
					break;
				}
				if (url==null) {
					System.out.println("NextKeyValue: no http line found any more.");
					return false;
				}
	
				// 读 header
				int storeSize = 0;
				boolean invalidSize = false;
				String line;
				while (dis.getPos()<end) {
					// 从当前位置读取一行
					lineSize = readLine();
					// An oversized header is still read to its end so the stream stays at the
					// body; invalidSize drops the page later.
					if (pageSize + lineSize > pageBuffer.length) {
						invalidSize = true;
					} else {
						System.arraycopy(lineBuffer, 0, pageBuffer, pageSize, lineSize);
						pageSize += lineSize;
					}
					
					// 检查header
					if (startsWith("Content-Type: ", lineSize)) {
						line = new String(lineBuffer, 0, lineSize, "iso8859-1").trim();
						System.out.println(line);
						StringScanner scanner = new StringScanner(line);
						scanner.skip("Content-Type: ");
						String type = null;
						// Parses "Content-Type: a, 10;b, 20" as types a and b with sizes 10 and
						// 20, giving storeSize 30. The loop ends when next returns null or an
						// empty type, and a non-numeric size throws from nextInt.
						while ((type = scanner.next(", ")) !=null && !type.isEmpty()) {
							System.out.println(type);
							int partSize = scanner.nextInt(";");
							// A part is invalid if it is negative or would push the total past 4
							// MB.
							if (partSize < 0 || partSize > 4*1024*1024 - storeSize) {
								invalidSize = true;
							} else {
								storeSize += partSize;
							}
						}
					}
					// Only a line of at most one byte, such as a lone "\n", ends the header.
					if (lineSize>1) continue;
	
					break;
				}
				
				// 内容为空或超过4M的页面直接跳过
				if (invalidSize || storeSize>4*1024*1024 || storeSize == 0
						|| pageSize + storeSize > pageBuffer.length) {
					continue;
				}
				
				// 读 html
				storeSize = readBytes(storeSize, pageSize);
				pageSize += storeSize;
				value.set(pageBuffer, 0, pageSize);
				return true;
			}
			return false;
		}

		public long getPos() throws IOException
		{
			// Position relative to the split start.
			return dis.getPos() - start;
		}

	}

	public static void main(String[] args)
			throws IOException, InterruptedException 
	{}
}
