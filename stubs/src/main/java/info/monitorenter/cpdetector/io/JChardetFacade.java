/*
 * Stand-in for the cpdetector library's facade to jchardet, which no package registry serves
 * (see README, "Stand-ins"). Written from this program's calls; the detection itself is done by
 * net.sourceforge.jchardet.
 */
package info.monitorenter.cpdetector.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.mozilla.intl.chardet.nsDetector;
import org.mozilla.intl.chardet.nsICharsetDetectionObserver;
import org.mozilla.intl.chardet.nsPSMDetector;

/**
 * Hands the bytes to jchardet: US-ASCII for pure ASCII, else the charset that jchardet settles
 * on, else the first one it still thinks probable; null when it has none that Java knows.
 */
public class JChardetFacade implements ICodepageDetector {
	private static final JChardetFacade INSTANCE = new JChardetFacade();

	public static JChardetFacade getInstance() {
		return INSTANCE;
	}

	public Charset detectCodepage(InputStream in, int length) throws IOException {
		final String[] found = new String[1];
		nsDetector detector = new nsDetector(nsPSMDetector.ALL);
		detector.Init(new nsICharsetDetectionObserver() {
			public void Notify(String charset) {
				found[0] = charset;
			}
		});
		byte[] buffer = new byte[4096];
		boolean ascii = true;
		boolean done = false;
		int total = 0;
		int n;
		while (!done && total < length
				&& (n = in.read(buffer, 0, Math.min(buffer.length, length - total))) > 0) {
			total += n;
			if (ascii) {
				ascii = detector.isAscii(buffer, n);
			}
			if (!ascii) {
				done = detector.DoIt(buffer, n, false);
			}
		}
		detector.DataEnd();
		if (ascii) {
			return Charset.forName("US-ASCII");
		}
		if (found[0] != null && Charset.isSupported(found[0])) {
			return Charset.forName(found[0]);
		}
		for (String name : detector.getProbableCharsets()) {
			if (Charset.isSupported(name)) {
				return Charset.forName(name);
			}
		}
		return null;
	}
}
