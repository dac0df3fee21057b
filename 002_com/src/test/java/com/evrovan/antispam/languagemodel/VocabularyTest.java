/*
 * Runs Vocabulary with weight 2.0 and a limit of 3 on a small score file and checks which words
 * survive and in what order; the input and output folders are given as configuration settings
 * rather than arguments.
 */
package com.evrovan.antispam.languagemodel;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VocabularyTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void keepsTheTopScoringWordsLowestFirst() throws Exception {
        File in = tmp.newFolder("in");
        // Scores with weight 2: 赌博 58, 彩票 39, 新闻 38, 天气 25, １８ 17; full-width １２３ is a
        // number and skipped; a malformed line is dropped.
        Files.write(new File(in, "p").toPath(),
                "赌博\t30 2\n新闻\t1 40\n１８\t9 1\n１２３\t50 0\n彩票\t20 1\n天气\t0 25\nbad line\n"
                        .getBytes(StandardCharsets.UTF_8));
        File out = new File(tmp.getRoot(), "out");
        Configuration conf = new Configuration();
        conf.set("mapreduce.input.fileinputformat.inputdir", in.getPath());
        conf.set("mapreduce.output.fileoutputformat.outputdir", out.getPath());
        // The arguments are the weight 2.0 and the number of words to keep, 3.
        assertEquals(0, ToolRunner.run(conf, new Vocabulary(), new String[] {"2.0", "3"}));
        String result = new String(Files.readAllBytes(new File(out, "part-r-00000").toPath()), StandardCharsets.UTF_8);
        // The three highest are 赌博 58, 彩票 39 and 新闻 38, written lowest first; 天气 25 and １８ 17 fall
        // below the cut.
        assertEquals("新闻\n彩票\n赌博\n", result);
    }
}
