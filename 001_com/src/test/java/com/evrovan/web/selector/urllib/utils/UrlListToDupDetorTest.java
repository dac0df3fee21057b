/*
 * Runs UrlListToDupDetor through the local job runner on two small url files and checks its slice
 * files byte for byte against vectors rebuilt here from the same DupDetor hash, with 27-bit
 * positions and 16 positions a url.
 */
package com.evrovan.web.selector.urllib.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evrovan.web.selector.urllib.DupDetor;
import com.evrovan.web.selector.urllib.MD5;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The duplicate detector's bit vectors from a url list: 16 hash positions of 2^27 bits a url, each
 * vector cut into eight 2^24-bit slice files "dup-cycle-position-slice".
 */
public class UrlListToDupDetorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void eachUrlsHashBitsAreSetInTheirSliceFiles() throws Exception {
		List<String> urls = Arrays.asList("http://www.a.com/1.htm", "http://www.b.com/2.htm");
		File in = tmp.newFolder("in");
		// two files: two map tasks in the local runner's one JVM, each setting the URL stream handler factory
		Files.write(new File(in, "part-0").toPath(), Arrays.asList("x\t" + urls.get(0), "no tab"), StandardCharsets.UTF_8);
		Files.write(new File(in, "part-1").toPath(), Arrays.asList("x\t" + urls.get(1)), StandardCharsets.UTF_8);
		File bigsite = tmp.newFile("bigsite");
		File out = new File(tmp.getRoot(), "out");
		Configuration conf = new Configuration();
		conf.set("mapreduce.input.fileinputformat.inputdir", in.getPath());
		conf.set("mapreduce.output.fileoutputformat.outputdir", out.getPath());
		conf.set("com.evrovan.web.selector.cycle.bigsite", bigsite.toURI().toString());
		assertEquals(0, ToolRunner.run(conf, new UrlListToDupDetor(), new String[0]));
		// Only the two urls feed the expected vectors, so the line without a tab must set no bit.
		Map<String, byte[]> expected = new TreeMap<String, byte[]>();
		for (String url : urls) {
			List<Long> bits = DupDetor.Get(new MD5(), Bytes.toBytes(url), 27, 16);
			for (int i = 0; i < 16; i++) {
				// The top 3 bits of a 27-bit position pick one of 8 slices, for example 0x5ABCDEF
				// >> 24 is slice 5.
				String name = "dup-0-" + i + "-" + (bits.get(i) >> 24); // one cycle
				// 2^21 bytes hold one slice's 2^24 bits.
				byte[] vec = expected.computeIfAbsent(name, n -> new byte[1 << 21]);
				// The low 24 bits are the bit's offset within its slice.
				DupDetor.SetBit(vec, bits.get(i) & 0xFFFFFF);
			}
		}
		String[] files = out.list((d, n) -> n.startsWith("dup-"));
		Arrays.sort(files);
		// Both lists are in String order, so this also asserts that no slice file exists without a
		// set bit.
		assertEquals(expected.keySet().toString(), Arrays.asList(files).toString());
		for (Map.Entry<String, byte[]> e : expected.entrySet()) {
			assertArrayEquals(e.getKey(), e.getValue(), Files.readAllBytes(new File(out, e.getKey()).toPath()));
		}
	}
}
