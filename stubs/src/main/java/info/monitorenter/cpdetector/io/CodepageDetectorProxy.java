/*
 * Stand-in for the cpdetector library's detector proxy, which no package registry serves (see
 * README, "Stand-ins"). Written from this program's calls.
 */
package info.monitorenter.cpdetector.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks its detectors in the order they were added and returns the first answer. The stream must
 * support mark/reset: it is read up to length bytes and reset. Without an answer the result is
 * the charset named "void", which decodes nothing.
 */
public class CodepageDetectorProxy {
	private static final CodepageDetectorProxy INSTANCE = new CodepageDetectorProxy();

	private final List<ICodepageDetector> detectors = new ArrayList<ICodepageDetector>();

	public static CodepageDetectorProxy getInstance() {
		return INSTANCE;
	}

	/** A detector of a class that is already there is not added twice. */
	public synchronized boolean add(ICodepageDetector detector) {
		for (ICodepageDetector d : detectors) {
			if (d.getClass() == detector.getClass()) {
				return false;
			}
		}
		return detectors.add(detector);
	}

	public Charset detectCodepage(InputStream in, int length) throws IOException {
		if (!in.markSupported()) {
			throw new IllegalArgumentException("The given input stream (" + in.getClass().getName()
					+ ") has to support marking.");
		}
		byte[] bytes = new byte[length];
		in.mark(length);
		int total = 0;
		int n;
		while (total < length && (n = in.read(bytes, total, length - total)) > 0) {
			total += n;
		}
		in.reset();
		List<ICodepageDetector> current;
		synchronized (this) {
			current = new ArrayList<ICodepageDetector>(detectors);
		}
		for (ICodepageDetector detector : current) {
			Charset charset = detector.detectCodepage(new ByteArrayInputStream(bytes, 0, total), total);
			if (charset != null) {
				return charset;
			}
		}
		return UnknownCharset.getInstance();
	}
}
