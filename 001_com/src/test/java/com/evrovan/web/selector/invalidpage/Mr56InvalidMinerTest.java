/*
 * Runs the miner as a local MapReduce job over five flagged URL lines. Only a Y-flagged video page
 * that has an album page for the same video id comes out, written as album URL TAB video URL.
 */
package com.evrovan.web.selector.invalidpage;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Mr56InvalidMinerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pairsFlaggedVideoPagesWithValidAlbumPagesOfTheSameVideo() throws Exception {
        File in = tmp.newFolder("in");
        // Each line is a prefixed URL, a TAB and a Y or N flag; ABC is the only video that is both
        // flagged and has an album page.
        Files.write(new File(in, "p").toPath(), ("xx:http://www.56.com/u12/v_ABC.html\tY\n"
                + "xx:http://www.56.com/w3/play_album-aid-9_vid-ABC.html\tN\n"
                + "xx:http://www.56.com/u12/v_ZZ.html\tY\n" // no album page
                + "xx:http://www.56.com/u12/v_QQ.html\tN\n" // not flagged
                + "xx:http://www.56.com/w3/play_album-aid-9_vid-QQ.html\tN\n").getBytes(StandardCharsets.UTF_8));
        Configuration conf = new Configuration();
        conf.set("mapreduce.input.fileinputformat.inputdir", in.getPath());
        conf.set("mapreduce.output.fileoutputformat.outputdir", new File(tmp.getRoot(), "out").getPath());
        assertEquals(0, ToolRunner.run(conf, new Mr56InvalidMiner(), new String[0]));
        // The single reducer's output holds exactly one line, with the album URL first.
        assertEquals("http://www.56.com/w3/play_album-aid-9_vid-ABC.html\thttp://www.56.com/u12/v_ABC.html\n",
                new String(Files.readAllBytes(new File(tmp.getRoot(), "out/part-r-00000").toPath()), StandardCharsets.UTF_8));
    }
}
