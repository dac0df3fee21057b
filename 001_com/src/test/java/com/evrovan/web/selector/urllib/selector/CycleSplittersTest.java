/*
 * Runs the two cycle-splitter Hadoop tools over a small local input and counts how many output
 * part files each line lands in. run writes a big-site list (a comment line, then a host and a
 * value) and the input lines. It passes their paths under the tool's own keys and the shared
 * big-site key, and requires exit code 0. The part files are sorted by name, so list index i is
 * part file i.
 */
package com.evrovan.web.selector.urllib.selector;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The selector's results split into cycles: one host's lines go to one cycle, a big site's lines
 * to all of them.
 */
public class CycleSplittersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs the tool and gives, for each output file, its lines. */
	List<List<String>> run(Tool tool, String inKey, String outKey, String... lines) throws Exception {
		// TemporaryFolder.newFile fails if the name already exists, so run can be called only once
		// per test.
		File bigsite = tmp.newFile("bigsite");
		Files.write(bigsite.toPath(), Arrays.asList("# big sites", "www.big.com\t2"), StandardCharsets.UTF_8);
		File in = tmp.newFile("in");
		Files.write(in.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
		File out = new File(tmp.getRoot(), "out");
		Configuration conf = new Configuration();
		conf.set(inKey, in.getPath());
		conf.set(outKey, out.getPath());
		conf.set("com.evrovan.web.selector.cycle.bigsite", bigsite.toURI().toString());
		assertEquals(0, ToolRunner.run(conf, tool, new String[0]));
		List<List<String>> parts = new ArrayList<List<String>>();
		// Only part- files are read; other files in the output directory are ignored.
		File[] files = out.listFiles((d, n) -> n.startsWith("part-"));
		Arrays.sort(files);
		for (File f : files) {
			parts.add(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
		}
		return parts;
	}

	/**
	 * Counts the files that contain the line at least once, not the number of occurrences.
	 */
	static int filesWith(List<List<String>> parts, String line) {
		int n = 0;
		for (List<String> p : parts) {
			n += p.contains(line) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void infoLinesGoToTheirHostsCycleOrToAllForBigSites() throws Exception {
		List<List<String>> parts = run(new CycleSplitterForINFO(), CycleSplitterForINFO.INFO_INPUT,
				CycleSplitterForINFO.INFO_OUTPUT, "12\twww.a.com\tx", "13\twww.big.com\ty", "14\t.c.com\tz",
				"0\twww.d.com\tdropped", "15\ta.com\tdomain");
		// The INFO splitter writes 64 part files, even though most are empty here.
		assertEquals(64, parts.size());
		assertEquals(1, filesWith(parts, "12\twww.a.com\tx"));
		// The listed big site and the host with a leading dot both go to every file. The line
		// whose first field is 0 goes to none.
		assertEquals(64, filesWith(parts, "13\twww.big.com\ty"));
		assertEquals(64, filesWith(parts, "14\t.c.com\tz"));
		assertEquals(0, filesWith(parts, "0\twww.d.com\tdropped"));
		assertEquals(1, filesWith(parts, "15\ta.com\tdomain"));
	}

	@Test
	public void updLinesOfOneDomainShareTheirCycle() throws Exception {
		// REDUCER_COUNT is a static field, so it is restored in finally to keep other tests
		// unaffected.
		int count = CycleSplitterForUPD.REDUCER_COUNT;
		CycleSplitterForUPD.REDUCER_COUNT = 8;
		List<List<String>> parts;
		try {
			parts = run(new CycleSplitterForUPD(), CycleSplitterForUPD.UPD_INPUT, CycleSplitterForUPD.UPD_OUTPUT,
					"http://www.a.com/1.htm\t1", "http://news.a.com/2.htm\t2", "http://www.a.com/3.htm\t3");
		} finally {
			CycleSplitterForUPD.REDUCER_COUNT = count;
		}
		assertEquals(8, parts.size());
		int lines = 0;
		for (List<String> p : parts) {
			if (!p.isEmpty()) {
				// hosts that are not big sites go with their domain's cycle
				assertEquals(3, p.size());
			}
			lines += p.size();
		}
		// Each line is written once; no line is duplicated across files.
		assertEquals(3, lines);
	}
}
