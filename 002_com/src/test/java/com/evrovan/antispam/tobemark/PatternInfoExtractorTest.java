/*
 * Runs PatternInfoExtractor's main end to end in a child JVM with source src1, pattern file
 * pats.txt and state 4. It then checks the one printed line per pattern and the lock that main
 * takes and releases. Clicks come from two logs: the uigs part file feeds sogouCl and the new_ni
 * part file feeds baiduCl. Each pattern also gets a sample URL and title.
 */
package com.evrovan.antispam.tobemark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * PatternInfoExtractor's main in a child JVM: its fixed /root/... paths go through viewfs to the temp
 * folder's root/ (a core-site.xml first on the class path), and the `hadoop dfs -touchz/-rmr` it execs
 * is a small script first on the PATH that does the same on that folder.
 */
public class PatternInfoExtractorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Creates missing parent folders so callers can write straight into nested paths such as
	 * root/CustomResult/....
	 */
	static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void mainCountsClicksAndPicksSamplesPerPatternOfBothLogs() throws Exception {
		File dir = tmp.getRoot();
		String root = dir.getAbsolutePath();
		// The /root mount sends the job's fixed paths into this test's folder, the fallback leaves
		// every other path on the local disk, and the local framework keeps the job inside the
		// child JVM.
		write(new File(dir, "vconf/core-site.xml"), "<configuration>\n"
				+ "<property><name>fs.defaultFS</name><value>viewfs://x/</value></property>\n"
				+ "<property><name>fs.viewfs.mounttable.x.link./root</name><value>file://" + root + "/root</value></property>\n"
				+ "<property><name>fs.viewfs.mounttable.x.linkFallback</name><value>file:///</value></property>\n"
				+ "<property><name>hadoop.tmp.dir</name><value>" + root + "/tmp</value></property>\n"
				+ "<property><name>mapreduce.framework.name</name><value>local</value></property>\n</configuration>\n");
		File hadoop = new File(dir, "bin/hadoop");
		// $1 is dfs in every call here, so $2 picks the action and $3 is the HDFS path, mapped
		// under the temp folder; each call is logged so the order of touchz and rmr can be
		// checked.
		write(hadoop, "#!/bin/sh\nroot=$(cd \"$(dirname \"$0\")/..\" && pwd)\necho \"$*\" >> \"$root/hadoop.log\"\n"
				+ "case \"$2\" in -touchz) touch \"$root$3\" ;; -rmr) rm -rf \"$root$3\" ;; esac\n");
		hadoop.setExecutable(true);
		// The lock file is created inside this folder, so the folder has to exist before the
		// script touches it.
		new File(dir, "root/lock").mkdirs();
		// Two nested prefixes, a domain and a dotted domain; the uigs lines below are url, title,
		// clicks.
		write(new File(dir, "pats.txt"), "http://www.a.com/bad/\nhttp://www.a.com/bad/x/\na.com\n.b.com\n");
		write(new File(dir, "root/CustomResult/web_pdm/antispam/uigs/part-00000"),
				"http://www.a.com/bad/x/1.html\tTitle one\t5\nhttp://www.a.com/bad/2.html\t-\t3\n"
						+ "http://www.a.com/bad/3.html\tThird\t4\nhttp://x.b.com/\tB\t9\n");
		// A single ni record whose 7 becomes baiduCl and whose last field is the title.
		write(new File(dir, "root/CustomResult/web_pdm/antispam/new_ni/part-00000"),
				"http://www.a.com/bad/4.html\t7\tf\tf\tNi title\n");

		File out = new File(dir, "stdout"), err = new File(dir, "stderr");
		// vconf goes first on the class path so its core-site.xml is the one Hadoop loads; the
		// working folder is dir so the relative pats.txt resolves.
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-opens", "java.base/java.nio=ALL-UNNAMED", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
				"-cp", new File(dir, "vconf") + File.pathSeparator + System.getProperty("java.class.path"),
				PatternInfoExtractor.class.getName(), "src1", "pats.txt", "4")
				.directory(dir).redirectOutput(out).redirectError(err);
		// Puts bin first so the hadoop command that main runs is the script.
		pb.environment().put("PATH", hadoop.getParent() + File.pathSeparator + System.getenv("PATH"));
		Process p = pb.start();
		// destroyForcibly does nothing to a process that has ended, and it kills a hung one before
		// the assertion fails.
		boolean ended = p.waitFor(120, TimeUnit.SECONDS);
		p.destroyForcibly();
		assertTrue("still running after 120 s", ended);
		// On a nonzero exit the failure message is the child's stderr.
		assertEquals(new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8), 0, p.exitValue());

		// a.com's sogouCl of 12 is 5+3+4 from its three uigs lines; bad/x/1.html counts toward
		// both bad/ and bad/x/, giving 12 and 5.
		String[] lines = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).split("\n");
		// Sorting makes the comparison independent of print order; '.' sorts before 'a' and 'h',
		// so .b.com comes first.
		Arrays.sort(lines);
		// x.b.com matched no prefix, yet .b.com gets its clicks; the ni record's title wins the sample
		assertEquals(Arrays.asList(
				"url:.b.com\tsource:src1\ttype:domain\tsogouCl:9\tbaiduCl:0\tsampleUrl:http://x.b.com/\tsampleTitle:B\tstate:4",
				"url:a.com\tsource:src1\ttype:domain\tsogouCl:12\tbaiduCl:7\tsampleUrl:http://www.a.com/bad/4.html\tsampleTitle:Ni title\tstate:4",
				"url:http://www.a.com/bad/\tsource:src1\ttype:prefix\tsogouCl:12\tbaiduCl:7\tsampleUrl:http://www.a.com/bad/4.html\tsampleTitle:Ni title\tstate:4",
				"url:http://www.a.com/bad/x/\tsource:src1\ttype:prefix\tsogouCl:5\tbaiduCl:0\tsampleUrl:http://www.a.com/bad/x/1.html\tsampleTitle:Title one\tstate:4"),
				Arrays.asList(lines));
		// the lock made before the job is removed after it (the script runs on after the JVM ends)
		File log = new File(dir, "hadoop.log"), lock = new File(dir, "root/lock/src1.uigs.ni.inuse");
		// Polls at most 50 times at 100 ms, about 5 s, until the lock file is gone and the log
		// shows the rmr call.
		for (int i = 0; i < 50 && (lock.exists()
				|| !new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("-rmr")); i++) {
			Thread.sleep(100);
		}
		// Exactly two script calls on the same lock path, touchz before rmr.
		assertEquals("dfs -touchz /root/lock/src1.uigs.ni.inuse\ndfs -rmr /root/lock/src1.uigs.ni.inuse\n",
				new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
		assertFalse(lock.exists());
	}
}
