/*
 * Checks the mainBlock command-line mains in two ways: stdout swaps System.out around a call in
 * this JVM, and ownJvm starts a child JVM with the test classpath and collects its output in a
 * file. The child run shows whether a main ends by itself, failing after 60 s if it does not. The
 * page inputs reuse P1 and P2 from MainBlockFeaJobsTest, written with OffsumPages.
 */
package com.evrovan.antispam.mainBlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrovan.antispam.mainBlock.tagsoup.MainBlockHandler;
import com.evrovan.antispam.mainBlock.task.MainBlockFeaJobsTest;
import com.evrovan.antispam.testutil.OffsumPages;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The command-line tools of mainBlock, through their mains, with System.out captured. */
public class MainBlockToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Like Runnable but allowed to throw checked exceptions, so a lambda can call a main that
	 * declares throws Exception.
	 */
	interface Body {
		void run() throws Exception;
	}

	static String stdout(Body body) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush on and UTF-8, so everything printed is in the buffer and decodes back with
		// UTF_8 below; the finally restores the old stream even if the body throws.
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			body.run();
		} finally {
			System.setOut(old);
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	String pageFile() throws Exception {
		return OffsumPages.write(new File(tmp.getRoot(), "pages"), "http://a.com/1.html", MainBlockFeaJobsTest.P1,
				"http://a.com/2.html", MainBlockFeaJobsTest.P2).getPath();
	}

	/** Runs the main in its own JVM: it must print the urls and end by itself. */
	String ownJvm(Class<?> main, String arg) throws Exception {
		File out = tmp.newFile();
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), main.getName(), arg).redirectOutput(out)
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		boolean ended = p.waitFor(60, TimeUnit.SECONDS);
		// Called in every case, so a child still running after the timeout is killed before the
		// assertion fails.
		p.destroyForcibly();
		assertTrue("still running after 60 s", ended);
		return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void offsumMainParsesEveryPageAndEnds() throws Exception {
		assertEquals("http://a.com/1.html\nhttp://a.com/2.html\n", ownJvm(OffsumMain.class, pageFile()));
	}

	@Test
	public void orignalMainParsesEveryPageAndEnds() throws Exception {
		assertEquals("http://a.com/1.html\nhttp://a.com/2.html\n", ownJvm(OrignalMain.class, pageFile()));
	}

	@Test
	public void mainBlockHandlerPrintsTheLongTextBlocksOfAHtml() throws Exception {
		// MainBlockHandler.main takes no arguments and reads a.html from the working folder, so
		// the page is written there and deleted in finally.
		File page = new File("a.html");
		Files.write(page.toPath(), MainBlockFeaJobsTest.P1.getBytes(StandardCharsets.UTF_8));
		try {
			String out = stdout(() -> MainBlockHandler.main(new String[0]));
			// 71 is the length of the block's text after its spaces are removed.
			assertTrue(out, out.startsWith("71\tAlongarticletextthatgoesonandon,welloverfiftycharactersinlengthforsure.\t4\t/html/body/div\n"));
		} finally {
			page.delete();
		}
	}
}
