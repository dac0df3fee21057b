/*
 * Runs hack jobs and NiPatternUtil on small inputs under a temp folder. Most jobs run in this JVM
 * through ToolRunner, with input and output folders given as configuration keys or arguments. The
 * topic job runs in a child JVM because its reducer opens side files by relative path. Each job's
 * result is read back from out/part-r-00000, in the charset that job writes.
 */
package hack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sohu.sogourank.request.ni.NiPatternUtil;

public class HackJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File write(String path, byte[] bytes) throws Exception {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
        return f;
    }

    String part(String charset) throws Exception {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), "out/part-r-00000").toPath()), charset);
    }

    /**
     * Sets the standard FileInputFormat and FileOutputFormat folder keys, so a job run with no
     * arguments still finds in and out.
     */
    Configuration conf() {
        Configuration conf = new Configuration();
        conf.set("mapreduce.input.fileinputformat.inputdir", new File(tmp.getRoot(), "in").getPath());
        conf.set("mapreduce.output.fileoutputformat.outputdir", new File(tmp.getRoot(), "out").getPath());
        return conf;
    }

    @Test
    public void sampleUrlKeepsUrlsWithFiftyOrMorePageViews() throws Exception {
        write("in/p", "http://a.com/1\t1\nhttp://a.com/2\t60\nhttp://a.com/2\t70\nhttp://a.com/3\t10\nbad\nhttp://x\tzz\n"
                .getBytes(StandardCharsets.UTF_8));
        assertEquals(0, ToolRunner.run(conf(), new MRSampleSampleUrl(), new String[0]));
        assertEquals("http://a.com/2\n", part("UTF-8"));
    }

    @Test
    public void extractYYidQueryTakesTheSearchQueryOfRefersFromSearchPages() throws Exception {
        // M1's refer is a sogou search with a percent-encoded UTF-8 query, and M4's query comes
        // from referframe rather than refer; M5 has no search page in either field.
        write("in/p", ("tp=base\tyyid=M1\turl=http://a.com/x\trefer=http://www.sogou.com/web?query=%E4%BD%A0%E5%A5%BD&ie=utf8\treferframe=-\n"
                + "tp=base\tyyid=M2\turl=http://www.baidu.com/s?wd=hello\trefer=-\treferframe=-\n" // no query in its refers
                + "tp=base\tyyid=M3\turl=http://b.com/\trefer=http://www.baidu.com/s?wd=x\treferframe=-\n" // one-letter query
                + "tp=base\tyyid=M4\turl=http://b.com/\trefer=http://c.com/\treferframe=http://www.google.com/search?q=abc\n"
                + "tp=base\tyyid=M5\turl=http://b.com/\trefer=http://c.com/\treferframe=-\n").getBytes(StandardCharsets.UTF_8));
        File in = new File(tmp.getRoot(), "in"), out = new File(tmp.getRoot(), "out");
        // The input argument joins two folders with |, one of them absent, and the job still exits
        // 0.
        assertEquals(0, ToolRunner.run(new Configuration(), new ExtractYYidQuery(),
                new String[] {in.getPath() + "|" + new File(tmp.getRoot(), "missing"), out.getPath(), "1", "yyid query"}));
        // The output is read as GBK, the charset in which the decoded query 你好 is expected.
        assertEquals("M1\t你好\nM4\tabc\n", part("GBK"));
        // With only two arguments, run returns 1.
        assertEquals(1, new ExtractYYidQuery().run(new String[] {"in", "out"}));
    }

    @Test
    public void niPatternsTellSearchRedirectAndAdPages() throws Exception {
        NiPatternUtil ni = new NiPatternUtil();
        // Only the WithSogou variant reports sogou search pages; getSearchResultPattern gives null
        // for the same URL.
        assertEquals("baidu", ni.getSearchResultPatternWithSogou("http://www.baidu.com/s?wd=a"));
        assertEquals("google", ni.getSearchResultPatternWithSogou("http://www.google.com.hk/search?q=a"));
        assertEquals("sogou", ni.getSearchResultPatternWithSogou("http://www.sogou.com/web?query=a"));
        assertEquals(null, ni.getSearchResultPattern("http://www.sogou.com/web?query=a"));
        assertEquals("baidu", ni.getRedirectPattern("http://www.baidu.com/link?url=x"));
        assertEquals("google", ni.getRedirectPattern("http://www.google.com/url?q=x"));
        // isAdvertise checks the URL against the named engine, so the same baidu ad URL fails for
        // sogou.
        assertTrue(ni.isAdvertise("baidu", "http://www.baidu.com/cpro.php?x"));
        assertFalse(ni.isAdvertise("sogou", "http://www.baidu.com/cpro.php?x"));
        // baidu's product pages are no self pages; google's redirect is none either
        assertFalse(ni.isSelf("baidu", "http://zhidao.baidu.com/q"));
        assertTrue(ni.isSelf("baidu", "http://news.baidu.com/"));
        assertFalse(ni.isSelf("google", "http://www.google.com/url?q=x"));
        assertTrue(ni.isSelf("google", "http://maps.google.com/"));
        // main is run with no arguments and only needs to finish without throwing.
        NiPatternUtil.main(new String[0]);
    }

    @Test
    public void userTopicGetterScoresEachUsersNounsByTopic() throws Exception {
        // Each feature row is a noun with its score for topic 0 and topic 1; topic.lst names those
        // two topics.
        write("all.feature.2", "电影\t0.5\t0.1\n手机\t0\t0.9\n".getBytes(StandardCharsets.UTF_8));
        write("topic.lst", "0\t娱乐\n1\t数码\n".getBytes("GBK"));
        // M1 traces as 电影 twice at 0.5 and 0.1 plus 手机 at 0 and 0.9: topic 1 gets 0.1 + 0.1 + 0.9
        // = 1.1 and topic 0 gets 1.0. 好看 has no feature row, M2 has only a verb, and the bad line
        // names no user.
        write("in/p", "M1\t电影/n 好看/a 手机/nz\nM1\t电影/n\nM2\t跑/v\nbad\n".getBytes("GBK"));
        // the reducer reads its two side files from the working folder: run in a child JVM there
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dtest.tmp.root=" + System.getProperty("test.tmp.root"), "-cp", System.getProperty("java.class.path"),
                CopyOfMRUserTopicGetter.class.getName(), "-D", "mapreduce.input.fileinputformat.inputdir=in",
                "-D", "mapreduce.output.fileoutputformat.outputdir=out").directory(tmp.getRoot()).inheritIO().start();
        // The child inherits this process's output, so its logs show in the test run; a nonzero
        // exit fails here.
        assertEquals(0, p.waitFor());
        // ten rounds: once every score is taken, each round names topic 0 with 0.0
        StringBuilder rest = new StringBuilder();
        // Eight filler entries complete the ten rounds after the two scored ones.
        for (int i = 0; i < 8; i++) {
            rest.append("\t娱乐 0.0");
        }
        assertEquals("M1\t数码 1.1\t娱乐 1.0" + rest + "\nM2\t娱乐 0.0\t娱乐 0.0" + rest + "\n", part("UTF-8"));
    }
}
