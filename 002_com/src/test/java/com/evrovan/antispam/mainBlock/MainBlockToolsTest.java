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

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The command-line tools of mainBlock, through their mains, with System.out captured. */
public class MainBlockToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	interface Body {
		void run() throws Exception;
	}

	static String stdout(Body body) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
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

	@Test
	public void offsumMainParsesEveryPageAndEnds() throws Exception {
		final String file = pageFile();
		assertEquals("http://a.com/1.html\nhttp://a.com/2.html\n", stdout(() -> OffsumMain.main(new String[] {file})));
	}

	@Test
	public void orignalMainParsesEveryPageAndEnds() throws Exception {
		final String file = pageFile();
		assertEquals("http://a.com/1.html\nhttp://a.com/2.html\n", stdout(() -> OrignalMain.main(new String[] {file})));
	}

	@Test
	public void mainBlockHandlerPrintsTheLongTextBlocksOfAHtml() throws Exception {
		File page = new File("a.html");
		Files.write(page.toPath(), MainBlockFeaJobsTest.P1.getBytes(StandardCharsets.UTF_8));
		try {
			String out = stdout(() -> MainBlockHandler.main(new String[0]));
			assertTrue(out, out.startsWith("71\tAlongarticletextthatgoesonandon,welloverfiftycharactersinlengthforsure.\t4\t/html/body/div\n"));
		} finally {
			page.delete();
		}
	}
}
