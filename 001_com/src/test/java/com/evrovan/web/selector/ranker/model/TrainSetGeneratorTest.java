/*
 * Checks TrainSetGenerator.main, which takes a spider log and a file of sampled records and prints
 * one training line for each sampled URL the log mentions. Each line holds a label (0 for a
 * SUCCESS entry, 1 for a FAILURE entry), then one "bucket:1" term per feature, then "#" and the
 * URL. Sampled URLs the log never mentions produce no line. It also checks
 * PlainNumberFeatureGenerator.main, which prints its bucket pivots. run captures stdout as UTF-8
 * and splits it into lines.
 */
package com.evrovan.web.selector.ranker.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrovan.web.selector.ranker.model.featuregen.PlainNumberFeatureGenerator;
import com.evrovan.web.selector.urllib.UrlRecordV2;
import com.evrovan.web.selector.urllib.property.FetchProperty;
import com.evrovan.web.selector.urllib.property.FirstProperty;
import com.evrovan.web.selector.urllib.property.LaProperty;
import com.evrovan.web.selector.urllib.property.UserProperty;
import com.evrovan.web.selector.urllib.selector.SampleRecordWritable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrainSetGeneratorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A sample line is the URL, a tab, then the serialized record at weight 1.0; only the URL and
     * the fetch count differ between samples.
     */
    static String sample(String url, int fetchCount) {
        UrlRecordV2 r = new UrlRecordV2();
        r.url = url;
        r.firstProperty = FirstProperty.createLastestVersion();
        r.firstProperty.setFetchCount((short) fetchCount);
        r.fetchProperty = FetchProperty.createLastestVersion();
        r.laProperty = LaProperty.createLastVersion();
        r.userProperty = UserProperty.createLastVersion();
        return url + "\t" + new SampleRecordWritable(1.0, r).toSampleString();
    }

    /**
     * Runnable cannot throw checked exceptions, so callers wrap them. String.split drops trailing
     * empty strings, so a final newline adds no extra element.
     */
    static String[] run(Runnable main) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(buf, true, "UTF-8"));
            main.run();
        } finally {
            System.setOut(out);
        }
        return buf.toString("UTF-8").split("\n");
    }

    @Test
    public void labelsTheSampledUrlsTheSpiderLogSaw() throws Exception {
        File log = tmp.newFile("spider.log");
        // The two entry kinds lay out their fields differently: SUCCESS has the URL then the
        // status, while FAILURE has the code before the URL.
        Files.write(log.toPath(), Arrays.asList(
                "[2024-01-01 10:00:00] SUCCESS\thttp://a.example.com/1.html\t200",
                "[2024-01-01 10:00:01] FAILURE\t404\thttp://a.example.com/22.html\t0"), StandardCharsets.UTF_8);
        File samples = tmp.newFile("samples.txt");
        Files.write(samples.toPath(), Arrays.asList(sample("http://a.example.com/1.html", 0),
                sample("http://a.example.com/22.html", 4), sample("http://b.example.com/unseen", 1)), StandardCharsets.UTF_8);

        String[] lines = run(() -> {
            try {
                TrainSetGenerator.main(new String[] {log.getPath(), samples.getPath()});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Three samples give two lines, because nothing in the log mentions b.example.com/unseen.
        assertEquals(2, lines.length);
        // label, then one bucket per feature: url length 27 -> 7, 28 -> 7; fetch count 0 -> 0, 4 -> 3
        assertTrue(lines[0], lines[0].startsWith("0\t7:1 0:1 "));
        assertTrue(lines[0], lines[0].endsWith("#http://a.example.com/1.html"));
        assertTrue(lines[1], lines[1].startsWith("1\t7:1 3:1 "));
        // The part between the tab and "#", trimmed and split on spaces, must contain exactly one
        // term per feature in MLBase.FeatureSet.
        assertEquals(MLBase.FeatureSet.size(), lines[1].split("\t")[1].split("#")[0].trim().split(" ").length);
    }

    @Test
    public void plainNumberBucketsPrintTheirPivots() throws Exception {
        String[] lines = run(() -> PlainNumberFeatureGenerator.main(new String[0]));
        // 99 pivots, then the bucket of 100: between 1.2^25 (95) and 1.2^26 (114)
        assertEquals(100, lines.length);
        assertEquals("30", lines[7]);
        assertEquals("38", lines[8]);
        assertEquals("14", lines[99]);
    }
}
