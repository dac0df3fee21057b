/*
 * Runs expired.Main end to end against a local qdb server. The test stores the url's page in a
 * folder under a file named by the url's docid, writes the keyword and scope lists to the working
 * folder, points the qdb.host property at localhost and then starts QdbTestServer on that folder.
 * Stdout is captured as UTF-8, and only its last two lines are checked.
 */
package com.evrovan.antispam.expired;

import static org.junit.Assert.assertEquals;

import com.evrovan.antispam.testutil.OffsumPages;
import com.evrovan.antispam.util.WebUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * expired.Main checks its fixed url, fetched from the qdb stand-in on 127.0.0.1:9012 (qdb.QdbTestServer; the port
 * UtilTools.getOffsum uses; skipped when another process holds it).
 */
public class ExpiredMainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * This must be the url that Main checks, because the page file name is derived from it with
	 * WebUtils.getDocId.
	 */
	static final String URL = "http://xiamen.qd8.com.cn/zpqita/xinxi12_4572592.html";
	final File keywords = new File("host.keyword.list");
	final File hosts = new File("host.dis.list");

	@After
	public void cleanUp() {
		keywords.delete();
		hosts.delete();
		// Clearing qdb.host keeps later tests in the same JVM from inheriting localhost.
		System.clearProperty("qdb.host");
	}

	@Test
	public void mainPrintsTheVerdictAndTheHitExpressionOfItsUrl() throws Exception {
		File pages = tmp.newFolder("pages");
		OffsumPages.write(new File(pages, WebUtils.getDocId(URL)), URL, "<html><body><div>此职位已过期</div></body></html>");
		// The keyword list is GBK because of the Chinese keyword, while the scope list holds only
		// ASCII.
		Files.write(keywords.toPath(), "xiamen.qd8.com.cn\thost\t已过期\n".getBytes(Charset.forName("GBK")));
		Files.write(hosts.toPath(), "qd8.com.cn\tdomain\n".getBytes(StandardCharsets.UTF_8));
		System.setProperty("qdb.host", "127.0.0.1");
		qdb.QdbTestServer.serve(pages);
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			Main.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		String[] lines = new String(bytes.toByteArray(), StandardCharsets.UTF_8).split("\n");
		// the qdb host, the keyword list sizes, then the verdict and the hit expression
		assertEquals("true", lines[lines.length - 2]);
		// The hit expression is the domain rule, since xiamen.qd8.com.cn itself is not listed as a
		// host in host.dis.list.
		assertEquals("qd8.com.cn", lines[lines.length - 1]);
	}
}
