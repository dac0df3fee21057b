package com.evrovan.cm.pa.LDAPredictionAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LDATest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Runs the LDA tool's main on the three files and returns what it printed. */
    private String predict(File wordmap, File model, File docs) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            LDA.main(new String[] {wordmap.getPath(), model.getPath(), docs.getPath()});
        } finally {
            System.setOut(out);
        }
        return buf.toString("UTF-8");
    }

    @Test
    public void predictsEachDocumentsTopTopic() throws Exception {
        // Words 0-3 (animals) belong to topic 7, words 4-7 (money) to topic 42; 192 fillers
        // keep the default weight of the other topics small.
        String[] words = {"猫", "狗", "鱼", "鸟", "股", "票", "钱", "银"};
        StringBuilder wordmap = new StringBuilder();
        StringBuilder model = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            wordmap.append(i).append('\u3000').append(i < 8 ? words[i] : "f" + i).append('\n');
            model.append(i).append(' ').append(i < 4 ? 7 : i < 8 ? 42 : 100 + i).append(":100\n");
        }
        File docs = write("docs", "http://a.com/\t猫狗鱼鸟猫狗，鱼鸟猫狗鱼鸟\n"
                + "http://b.com/\t股票钱银股票\u3000钱银股票钱银\n"
                + "http://c.com/\t这里没有词\n");
        String[] lines = predict(write("wordmap", wordmap.toString()), write("model", model.toString()), docs)
                .split("\n");
        assertEquals(3, lines.length);
        assertEquals("http://a.com/\t7", lines[0].split(" ")[0]);
        assertEquals("http://b.com/\t42", lines[1].split(" ")[0]);
        // no word of the third document is in the word map
        assertEquals("http://c.com/\tnull", lines[2]);
    }

    @Test
    public void predictsADocumentWithAWordOfNoTrainedTopic() throws Exception {
        // the model line of word 0 holds no topic count
        String line = predict(write("wordmap", "0\u3000猫\n1\u3000狗\n"), write("model", "0\n1 7:100\n"),
                write("docs", "http://a.com/\t猫狗\n")).trim();
        assertTrue(line, line.matches("http://a\\.com/\t\\d+ [0-9.E-]+(\t\\d+ [0-9.E-]+)?"));
    }

    @Test
    public void segmentationMarksGapsBetweenTerms() {
        // words are "word/opt/pos/double-id"; characters between terms get opt 1 and no tag
        assertEquals("我/0/r/0 是/0/v/0 ab/0/nx/0 12/0/m/0 ,/1//0 好/0/n/0",
                Segmentation.doSegment(" 我是ab12，好 "));
        assertEquals(null, Segmentation.doSegment("   "));
    }
}
