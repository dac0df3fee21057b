/*
 * Writes a small tab-separated log of key=value fields into a temporary input folder. It runs
 * SogouRankTester through ToolRunner with the input and output folders set in the Configuration,
 * then checks the sorted lines of the single reducer's output file.
 */
package raldavel;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SogouRankTesterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsTheTitlesOfSitesAUserActivelyVisitedTwiceOrMore() throws Exception {
        File in = tmp.newFolder("in");
        // The lines for b.com, for a.com/3, for user M2 with an empty title, and the bare line
        // "other" must all be left out of the output.
        Files.write(new File(in, "p").toPath(), ("tp=base\tyyid=M1\turl=http://a.com/1\ttitle=T1\tstaytime=5\n"
                + "tp=base\tyyid=M1\turl=http://a.com/2\ttitle=T2\tmouseclick=1\n"
                + "tp=base\tyyid=M1\turl=http://b.com/1\ttitle=B1\tstaytime=9\n" // one visit of b.com
                + "tp=base\tyyid=M1\turl=http://a.com/3\ttitle=T3\tstaytime=1\n" // no activity
                + "tp=base\tyyid=M2\turl=http://a.com/1\ttitle=\tstaytime=5\nother\n").getBytes(StandardCharsets.UTF_8));
        Configuration conf = new Configuration();
        conf.set("mapreduce.input.fileinputformat.inputdir", in.getPath());
        conf.set("mapreduce.output.fileoutputformat.outputdir", new File(tmp.getRoot(), "out").getPath());
        assertEquals(0, ToolRunner.run(conf, new SogouRankTester(), new String[0]));
        String[] lines = new String(Files.readAllBytes(new File(tmp.getRoot(), "out/part-r-00000").toPath()),
                StandardCharsets.UTF_8).split("\n");
        // Sorting makes the check independent of the order in which the job writes its lines.
        Arrays.sort(lines);
        assertEquals("[M1\ta.com\tT1, M1\ta.com\tT2]", Arrays.toString(lines));
    }
}
