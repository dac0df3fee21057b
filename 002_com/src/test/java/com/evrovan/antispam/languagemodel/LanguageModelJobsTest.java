/*
 * Runs each language-model Tool through ToolRunner on small inputs written to temp files. run
 * writes the input to a fresh folder, points the input and output directory settings at it, and
 * builds the arguments as -files with the comma-joined side file paths followed by the same paths
 * as plain arguments. The URL list made before each test labels porn.com 1 and news.cn 0, and the
 * PAGES and TAGGED fixtures are shared by several tests. Each result is the text of the part-
 * files, compared whole or line by line.
 */
package com.evrovan.antispam.languagemodel;

import static com.evrovan.antispam.JobOutput.text;
import static com.evrovan.antispam.JobOutput.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The language model jobs: input and output folders are settings; each side file is given as
 * -files and read by its name from the task's working folder.
 */
public class LanguageModelJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File side;
    // The domains of the porn list (every listed domain counts as porn).
    File urls;
    // Segmented pages: url, tab, words.
    static final String PAGES = "http://www.porn.com/a\t色情 视频 色情\nhttp://b.news.cn/x\t新闻 视频\nhttp://other.org/\t天气\nbad\n";

    @Before
    public void sideFiles() throws Exception {
        side = tmp.newFolder("side");
        // The bad line checks that a malformed list entry does not stop the jobs that read this
        // list.
        urls = write(new File(side, "lm_urls.txt"), "http://www.porn.com/\t1\nhttp://news.cn/\t0\nbad\n");
    }

    String run(Tool tool, String input, String... args) throws Exception {
        // tmp.newFolder() gives a distinct unnamed folder, so in.getParent() names a folder
        // holding only this input.
        File in = write(new File(tmp.newFolder(), "p"), input);
        // The output path is fixed, so each test calls run only once: a Hadoop job fails when its
        // output folder already exists.
        File out = new File(tmp.getRoot(), "out");
        Configuration conf = new Configuration();
        conf.set("mapreduce.input.fileinputformat.inputdir", in.getParent());
        conf.set("mapreduce.output.fileoutputformat.outputdir", out.getPath());
        // For side files a and b the arguments become -files, "a,b", a, b.
        String[] all = new String[args.length + 2];
        all[0] = "-files";
        all[1] = String.join(",", args);
        System.arraycopy(args, 0, all, 2, args.length);
        assertEquals(0, ToolRunner.run(conf, tool, all));
        return text(out, "part-");
    }

    @Test
    public void documentFrequencyCountsPagesPerWordAndClass() throws Exception {
        // Pages are counted per word, so 色情 twice on one page counts 1; b.news.cn matches the
        // listed news.cn and goes in the first column although its label is 0, while unlisted
        // other.org goes in the second.
        assertEquals("天气\t0 1\n新闻\t1 0\n色情\t1 0\n视频\t2 0\n", run(new DocumentFrequencyStep1(), PAGES, urls.getPath()));
    }

    @Test
    public void wordCountCountsOccurrencesPerClass() throws Exception {
        File voc = write(new File(side, "lm_voc.txt"), "色情\n新闻\n");
        // Occurrences are counted here, so 色情, twice on the porn page, gives 2 where the page
        // count above gave 1.
        assertEquals("天气\t0 1\n新闻\t1 0\n色情\t2 0\n视频\t2 0\n",
                run(new WordCountPornNonPorn(), PAGES, urls.getPath(), voc.getPath()));
    }

    @Test
    public void domainLabelSetCountsListedAndOtherUrls() throws Exception {
        assertEquals("porn\t3\nnormal\t1\n", run(new DomainLabelSet(),
                "http://www.porn.com/a\nhttp://x.porn.com/b\nhttp://news.cn/\nhttp://other.org/1\nnot a url\n", urls.getPath()));
    }

    static final String INDEX = "http://www.porn.com/a 1 2\nhttp://x.porn.com/b 3\nhttp://news.cn/ 4\nhttp://other.org/1 5\n";

    @Test
    public void filterIndexUrlKeepsUrlsOfListedDomains() throws Exception {
        // Only urls of listed domains remain, in sorted key order; other.org's url is dropped.
        assertEquals("http://news.cn/\nhttp://x.porn.com/b\nhttp://www.porn.com/a\n",
                run(new FilterIndexUrl(), INDEX, urls.getPath()));
    }

    @Test
    public void filterSampleIndexUrlSamplesEveryDomain() throws Exception {
        StringBuilder index = new StringBuilder(INDEX);
        // Adds 100 other.org urls, making 101 with other.org/1.
        for (int i = 0; i < 100; i++)
            index.append("http://other.org/p").append(i).append(" 6\n");
        String out = run(new FilterSampleIndexUrl(), index.toString(), urls.getPath());
        // Every listed domain keeps its urls and other.org contributes exactly five lines, each
        // masked to o so the comparison does not depend on which urls were drawn.
        assertEquals("http://news.cn/\no\no\no\no\no\nhttp://x.porn.com/b\nhttp://www.porn.com/a\n",
                out.replaceAll("http://other.org/\\S*", "o"));
        // five of other.org's 101 urls, each as likely: the first five are the sample once in 1/C(101,5)
        TreeSet<String> other = new TreeSet<String>();
        for (String u : out.split("\n"))
            if (u.contains("other.org"))
                other.add(u);
        assertNotEquals(new TreeSet<String>(Arrays.asList("http://other.org/1", "http://other.org/p0", "http://other.org/p1",
                "http://other.org/p2", "http://other.org/p3")), other);
    }

    @Test
    public void languageModelScoresPagesWithKnownWords() throws Exception {
        // Each model line is the word, a tab, then its probability in the porn class and in the
        // normal class, as the expected score below reads them.
        File model = write(new File(side, "lm_model.txt"), "色情\t0.5 0.01\n视频\t0.1 0.1\n新闻\t0.01 0.5\nbad line\n");
        String out = run(new LanguageModel(), "http://a/\t色情 视频\nhttp://b/\t新闻 视频\nhttp://c/\t未知\nhttp://d/\n",
                model.getPath());
        String[] lines = out.split("\n");
        // c/ has only an unknown word and d/ no words at all, so neither gets a line.
        assertEquals(2, lines.length);
        // (log P(porn) - log P(normal)) / |sum| with a porn prior of 0.01.
        double pa = Math.log(0.01) + Math.log(0.5) + Math.log(0.1);
        double na = Math.log(0.99) + Math.log(0.01) + Math.log(0.1);
        assertEquals((pa - na) / Math.abs(pa + na), Double.parseDouble(lines[0].split("\t")[1]), 1e-12);
        // For b/: porn log(0.01)+log(0.01)+log(0.1) is -11.5129, normal
        // log(0.99)+log(0.5)+log(0.1) is -3.0058, and -8.5071 / 14.5187 gives -0.5859.
        assertTrue(lines[1], lines[1].startsWith("http://b/\t-0.58"));
    }

    /**
     * Tokens are word/tag/n/n; the last, 坏/x, lacks the two numeric fields.
     */
    static final String TAGGED = "http://a/\t色情/n/1/2 的/u/1/2 视频/n/1/2 干/v/1/2 a/x/1/2 坏/x\nhttp://b/\t的/u/1/2\n";

    @Test
    public void removeStopWordsKeepsLongWordsAndThreeSingleChars() throws Exception {
        File stop = write(new File(side, "lm_stop.txt"), "的\n视频\n\n");
        // 的 and 视频 are in the stop list; of the single characters 干 stays while a and 坏 are
        // dropped, and b/, left with no words, writes no line.
        assertEquals("http://a/\t色情 干\n", run(new RemoveStopWords(), TAGGED, stop.getPath()));
    }

    @Test
    public void removeUrlsNullKeepsVocabularyWordsOnly() throws Exception {
        File voc = write(new File(side, "lm_voc.txt"), "色情\n新闻\n");
        // Only vocabulary words remain, repeated as often as they occur; other.org has none and is
        // left out, as is the bad line.
        assertEquals("http://b.news.cn/x\t新闻\nhttp://www.porn.com/a\t色情 色情\n", run(new RemoveURLsNULL(), PAGES, voc.getPath()));
    }

    @Test
    public void urlWordsPredictWritesEveryUrlWithItsVocabularyWords() throws Exception {
        File voc = write(new File(side, "lm_voc.txt"), "色情\n新闻\n");
        // Unlike the job above, a url with no vocabulary word is still written, with an empty word
        // list.
        assertEquals("http://a/\t色情\nhttp://b/\t\n", run(new URLWordsPredict(), TAGGED, voc.getPath()));
    }
}
