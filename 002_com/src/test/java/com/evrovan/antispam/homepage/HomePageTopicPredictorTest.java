/*
 * Runs HomePageTopicPredictor through ToolRunner on four input lines with a generated LDA model
 * whose word map and model paths are passed as configuration settings. model builds a 200-word
 * vocabulary in which eight real words fall in topic 7 or topic 42 and every filler word gets a
 * topic of its own, so a page made of one group's words has a clear top topic. model is public and
 * static, taking the folder as a parameter, so other tests can reuse it.
 */
package com.evrovan.antispam.homepage;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** HomePageTopicPredictor through ToolRunner with a small LDA model. */
public class HomePageTopicPredictorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes an LDA word map and model: words 0-3 (animals) in topic 7, 4-7 (money) in topic 42, fillers elsewhere. */
    public static String[] model(TemporaryFolder tmp) throws Exception {
        String[] words = { "猫", "狗", "鱼", "鸟", "股", "票", "钱", "银" };
        StringBuilder wordmap = new StringBuilder();
        StringBuilder model = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            // A word map line is the id, a full-width space U+3000, then the word; ids 8 to 199
            // get filler words such as f8.
            wordmap.append(i).append('\u3000').append(i < 8 ? words[i] : "f" + i).append('\n');
            // A model line is "id topic:100": ids 0-3 go to 7, 4-7 to 42, and a filler id such as
            // 150 to topic 250, so fillers never share 7 or 42.
            model.append(i).append(' ').append(i < 4 ? 7 : i < 8 ? 42 : 100 + i).append(":100\n");
        }
        File w = tmp.newFile("wordmap");
        Files.write(w.toPath(), wordmap.toString().getBytes(StandardCharsets.UTF_8));
        File m = tmp.newFile("model");
        Files.write(m.toPath(), model.toString().getBytes(StandardCharsets.UTF_8));
        return new String[] { w.getPath(), m.getPath() };
    }

    @Test
    public void predictsEachHomePagesTopTopic() throws Exception {
        String[] lda = model(tmp);
        File in = tmp.newFile("pages.txt");
        Files.write(in.toPath(), ("http://a.com/\t猫狗鱼鸟猫狗，鱼鸟猫狗鱼鸟\nhttp://b.com/\t股票钱银股票\u3000钱银股票钱银\nhttp://c.com/\t没有词\nbad line\n")
                .getBytes(StandardCharsets.UTF_8));
        Configuration conf = new Configuration();
        conf.set("wordmapFilePath", lda[0]);
        conf.set("modelFilePath", lda[1]);
        File out = new File(tmp.getRoot(), "out");
        // The arguments are the input file, the output folder and "1".
        assertEquals(0, ToolRunner.run(conf, new HomePageTopicPredictor(), new String[] { in.getPath(), out.getPath(), "1" }));
        String[] lines = new String(Files.readAllBytes(new File(out, "part-r-00000").toPath()), StandardCharsets.UTF_8).split("\n");
        // The malformed "bad line" gives no output line, so three remain; c.com's text has no
        // known word and gets NULL.
        assertEquals(3, lines.length);
        // Only the part before the first space is compared; anything after it on the a.com and
        // b.com lines is not checked.
        assertEquals("http://a.com/\t7", lines[0].split(" ")[0]);
        assertEquals("http://b.com/\t42", lines[1].split(" ")[0]);
        assertEquals("http://c.com/\tNULL", lines[2]);
    }
}
