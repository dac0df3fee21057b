/*
 * Stand-in for the cpdetector library's byte order mark detector, which no package registry
 * serves (see README, "Stand-ins"). Written from this program's calls.
 */
package info.monitorenter.cpdetector.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/** Tells UTF-8, UTF-16BE and UTF-16LE by the byte order mark at the start; null without one. */
public class ByteOrderMarkDetector implements ICodepageDetector {

	public Charset detectCodepage(InputStream in, int length) throws IOException {
		int b0 = in.read();
		int b1 = in.read();
		if (b0 == 0xFE && b1 == 0xFF) {
			return Charset.forName("UTF-16BE");
		}
		if (b0 == 0xFF && b1 == 0xFE) {
			return Charset.forName("UTF-16LE");
		}
		if (b0 == 0xEF && b1 == 0xBB && in.read() == 0xBF) {
			return Charset.forName("UTF-8");
		}
		return null;
	}
}
