/*
 * Builds a small LDA model with HomePageTopicPredictorTest's helper, writes two url and text
 * lines, and runs test.main with UTF-8 standard output captured. It checks that each line's first
 * space-separated token holds the url, an empty field and the expected topic number: 7 for the
 * a.com text and 42 for the b.com text.
 */
package com.evrovan.antispam.resin;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.antispam.homepage.HomePageTopicPredictorTest;

/** resin.test: the LDA topics of url/text lines. */
public class ResinLdaTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void printsEachUrlsTopics() throws Exception {
        // The helper returns two file paths, which become the first two arguments of test.main.
        String[] lda = HomePageTopicPredictorTest.model(tmp);
        File docs = tmp.newFile("docs");
        Files.write(docs.toPath(), "http://a.com/\t猫狗鱼鸟猫狗，鱼鸟猫狗鱼鸟\nhttp://b.com/\t股票钱银股票\u3000钱银股票钱银\n".getBytes(StandardCharsets.UTF_8));
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The stream encodes as UTF-8 and the buffer is decoded as UTF-8 below, so Chinese text
        // survives whatever the platform default is.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            test.main(new String[] { lda[0], lda[1], docs.getPath() });
        } finally {
            System.setOut(old);
        }
        String[] lines = buf.toString("UTF-8").split("\n");
        assertEquals(2, lines.length);
        // Only the part before the first space is compared, so the rest of each output line can
        // vary.
        assertEquals("http://a.com/\t\t7", lines[0].split(" ")[0]);
        assertEquals("http://b.com/\t\t42", lines[1].split(" ")[0]);
    }
}
