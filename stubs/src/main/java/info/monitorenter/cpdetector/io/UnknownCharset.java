/*
 * Stand-in for the cpdetector library's "unknown" answer, which no package registry serves (see
 * README, "Stand-ins"). Written from this program's calls.
 */
package info.monitorenter.cpdetector.io;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

/** The charset named "void" that a detection without an answer returns; it can't code. */
public class UnknownCharset extends Charset {
	private static final UnknownCharset INSTANCE = new UnknownCharset();

	private UnknownCharset() {
		super("void", null);
	}

	public static Charset getInstance() {
		return INSTANCE;
	}

	@Override
	public boolean contains(Charset cs) {
		return false;
	}

	@Override
	public CharsetDecoder newDecoder() {
		throw new UnsupportedOperationException("The charset of the data is unknown.");
	}

	@Override
	public CharsetEncoder newEncoder() {
		throw new UnsupportedOperationException("The charset of the data is unknown.");
	}
}
