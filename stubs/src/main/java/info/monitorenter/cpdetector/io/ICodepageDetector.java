/*
 * Stand-in for the cpdetector library's detector type, which no package registry serves
 * (see README, "Stand-ins"). Written from this program's calls.
 */
package info.monitorenter.cpdetector.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/** Guesses the charset of the first length bytes of a stream; null when it can't tell. */
public interface ICodepageDetector {
	Charset detectCodepage(InputStream in, int length) throws IOException;
}
