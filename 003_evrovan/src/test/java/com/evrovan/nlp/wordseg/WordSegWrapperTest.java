/*
 * Tests WordSegWrapper's main and three of its file tools by checking what they produce. The main
 * test captures standard output and rebuilds the segmented sentence from the printed tokens. Each
 * file tool gets a UTF-8 input file written into a temporary folder and the suffix ".out". Its
 * result is then read from a file at the input path with that suffix appended.
 */
package com.evrovan.nlp.wordseg;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** WordSegWrapper's main and its file tools, on the jniseg stand-in (java.library.path set by surefire). */
public class WordSegWrapperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainMergesTermsAndTheCharactersBetweenThem() throws Exception {
        // The real stream is kept so that the finally block can restore it; later tests would
        // otherwise print into this buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush is on and the encoding is UTF-8, so every printed byte reaches buf and decodes
        // back to the Chinese text when buf.toString("UTF-8") is called.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            WordSegWrapper.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // the merged tokens are printed as word/opt/postag/double-id
        StringBuilder text = new StringBuilder();
        List<String> gaps = new ArrayList<String>();
        // Only lines that split into exactly four slash fields and end in a tab count as tokens;
        // every other printed line is skipped. Joining field 0 of all tokens must give back the
        // whole input sentence, which proves that merging loses no character.
        for (String line : buf.toString("UTF-8").split("\n")) {
            String[] f = line.split("/");
            if (f.length == 4 && line.endsWith("\t")) {
                text.append(f[0]);
                // Tokens whose second field is "1" are collected as word/postag, giving entries
                // such as "【/w".
                if (f[1].equals("1")) {
                    gaps.add(f[0] + "/" + f[2]);
                }
            }
        }
        assertEquals("【郑多燕减肥操dvd都有那些内容?】郑多燕减肥舞全集", text.toString());
        assertEquals(Arrays.asList("【/w", "?/w", "】/w"), gaps);
    }

    private File write(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static List<String> read(File f) throws Exception {
        return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
    }

    @Test
    public void tagTightnessKeepsWordsAndTightsInTurn() throws Exception {
        // In "我 1 是 0 程序", tokens 0, 2 and 4 are words and get a tag, while tokens 1 and 3 are
        // tights and are copied as they are.
        File in = write("tight", "我 1 是 0 程序\tq1\nno tab here\n我 1\tq2\n我 　 是\tq3\n");
        WordSegWrapper.tag_tightness(in.getPath(), "UTF-8", ".out", "UTF-8");
        // the line without a tab and the line with an even token count are dropped; a full-width
        // space in a tight's place stays that tight
        assertEquals(Arrays.asList("我_r 1 是_v 0 程序_n\tq1", "我_r 　 是_v\tq3"), read(new File(in.getPath() + ".out")));
    }

    @Test
    public void tagSegTagsEachTabField() throws Exception {
        // Each tab field is tagged and followed by one space, so the three fields become one line
        // with a trailing space and no tabs.
        File in = write("seg", "我\t是\tabc\n");
        WordSegWrapper.tag_seg(in.getPath(), "UTF-8", ".out", "UTF-8");
        assertEquals(Arrays.asList("我_r 是_v abc_nx "), read(new File(in.getPath() + ".out")));
    }

    @Test
    public void segSyndictSegmentsBothSidesOnce() throws Exception {
        File in = write("syn", "红酒\t葡萄酒\n红酒\t葡萄酒\nabc 12\tx　y\none\ttwo\tthree\n");
        WordSegWrapper.seg_syndict(in.getPath(), "UTF-8", ".out", "UTF-8");
        List<String> lines = read(new File(in.getPath() + ".out"));
        // The output order of the pairs is not fixed, so the lines are sorted before they are
        // compared.
        Collections.sort(lines);
        assertEquals(Arrays.asList("abc 12\tx y", "红 酒\t葡 萄 酒"), lines);
    }
}
