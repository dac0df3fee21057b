package com.evrovan.antispam.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** WordVector's main: similarities of text pairs from the word vectors and document counts in its working folder. */
public class WordVectorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * main opens these two files by these names in the working folder, so the tests write them
     * there and delete them after each test.
     */
    private final File df = new File("wenda_df.utf8");
    private final File vectors = new File("vector.synonyms.dec.utf8");

    @After
    public void cleanUp() {
        df.delete();
        vectors.delete();
    }

    @Test
    public void scoresNearWordsHighAndOrthogonalOnesZero() throws Exception {
        Files.write(df.toPath(), "猫\t10\n狗\t20\n鱼\t5\n股\t8\n".getBytes(StandardCharsets.UTF_8));
        // The header gives 4 vectors of 2 dimensions. 猫 (1, 0) and 股 (0, 1) are orthogonal, so
        // their pair scores 0.0. 猫, 狗 and 鱼 point nearly the same way, so 猫狗 against 狗鱼 scores
        // above 0.99.
        Files.write(vectors.toPath(), "4 2\n猫 1.0 0.0\n狗 0.9 0.1\n鱼 0.8 0.2\n股 0.0 1.0\n".getBytes(StandardCharsets.UTF_8));
        // The url pair on the third line is neither scored nor echoed.
        String all = main("猫狗\t狗鱼\n猫\t股\nhttp://x\tskipped\n");
        String[] out = all.split("\n");
        String near = null, far = null;
        for (String line : out) {
            if (line.startsWith("猫狗\t")) near = line;
            if (line.startsWith("猫\t股")) far = line;
        }
        assertTrue(all, near != null && far != null);
        double score = Double.parseDouble(near.split("AVG_maxpooling_NoGram_TFIDF ")[1].split("\t")[0]);
        assertTrue(near, score > 0.99);
        assertTrue(far, far.contains("AVG_maxpooling_NoGram_TFIDF 0.0\t"));
        // the plain average slides a three-token window, which a one-token text does not fill
        assertTrue(far, far.contains("AVG null(length not enough)"));
        assertEquals(-1, all.indexOf("skipped"));
    }

    @Test
    public void aWordWithoutVectorLeavesLaterLinesScored() throws Exception {
        // no "</s>" entry stands in for the unknown 鸟
        Files.write(df.toPath(), "猫\t10\n".getBytes(StandardCharsets.UTF_8));
        Files.write(vectors.toPath(), "3 2\n猫 1.0 0.0\n狗 0.9 0.1\n鱼 0.8 0.2\n".getBytes(StandardCharsets.UTF_8));
        String out = main("猫狗鸟\t猫狗鱼\n猫狗鱼\t鱼狗猫\n");
        // The pair holding 鸟 gets null measures instead of stopping the run.
        assertTrue(out, out.contains("猫狗鸟\t猫狗鱼\tAVG null(length not enough)"));
        assertTrue(out, out.contains("\tMAX null(length not enough)"));
        // the next line is scored to its last measure
        assertTrue(out, out.matches("(?s).*\n猫狗鱼\t鱼狗猫\tAVG .*\tMAX_TFIDF \\S+\n.*"));
    }

    /** Runs main on the given pairs and returns what it printed. */
    private String main(String pairLines) throws Exception {
        File pairs = tmp.newFile("pairs.txt");
        Files.write(pairs.toPath(), pairLines.getBytes(StandardCharsets.UTF_8));
        // System.out is restored in finally, so a throwing main does not leave later tests
        // printing into buf. The stream flushes on each write, and both ends use UTF-8 for the
        // Chinese text.
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            WordVector.main(new String[] { pairs.getPath() });
        } finally {
            System.setOut(old);
        }
        return buf.toString("UTF-8");
    }
}
