/*
 * Checks the recommend MapReduce tools and a title matcher against small hand-written inputs,
 * comparing each result with an exact expected text. input() writes one UTF-8 part file per
 * folder, and run() puts the input and output folders into the Configuration, runs the tool
 * through ToolRunner, requires exit code 0 and returns the single reducer file. The StumbleUpon
 * step one test leaves the input folder unset and passes GBK files through its own keys instead.
 * The matcher test points a system property at a folder and captures System.out, restoring both in
 * a finally block.
 */
package com.evrovan.web.selector.recommend;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecommendJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates the folder under the temporary root and writes text as its only file, part-0, in
     * UTF-8. The folder is returned so it can be passed as an input path. Each test gets a fresh
     * TemporaryFolder, so reusing the name "in" across tests does not clash.
     */
    File input(String name, String text) throws Exception {
        File dir = new File(tmp.getRoot(), name);
        dir.mkdirs();
        Files.write(new File(dir, "part-0").toPath(), text.getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    /** Runs the tool over the input folders and returns what it wrote to its part-r-00000. */
    String run(Tool tool, Configuration conf, String inputs) throws Exception {
        File out = new File(tmp.getRoot(), "out");
        // A null inputs leaves the input folder unset, for tools that read their paths from other
        // keys, such as input.lp and input.sr in step one.
        if (inputs != null) {
            conf.set("mapreduce.input.fileinputformat.inputdir", inputs);
        }
        conf.set("mapreduce.output.fileoutputformat.outputdir", out.getPath());
        // Only part-r-00000 is read back, so every expected text here assumes all output lands in
        // that one reducer file.
        assertEquals(0, ToolRunner.run(conf, tool, new String[0]));
        return read(new File(out, "part-r-00000"));
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Six tab-separated fields: an infoidx number, a key such as m1, a third field, a click count,
     * a title and a url. The line whose third field is "a/b" is kept by MR_Merge_Infoidx but
     * dropped by the exhaust variant, which is why 99 appears only in the first expected text.
     */
    static final String CLICKS = "5\tm1\tx\t10\tTitleA\thttp://www.a.com/1.html\n"
            + "5\tm1\tx\t30\tTitleB\thttp://www.a.com/2.html\n"
            + "5\tm2\tx\t7\tTitleC\thttp://www.a.com/3.html\n"
            + "5\tm1\ta/b\t99\tTitleZ\thttp://www.a.com/9.html\n"
            + "0\tm1\tx\t1\tT\thttp://www.a.com/4.html\n"
            + "6\tm1\tx\t2\tTD\thttp://www.b.com/1.html\nshort\n";

    /**
     * Rows are keyed host id, infoidx and second field joined by '-'. Each url appears as
     * "clicks-url title" followed by a tab, so a row ends in a tab, and the entries run by clicks
     * descending: 99, 30, 10.
     */
    @Test
    public void mergeInfoidxListsUrlsPerHostPatternAndMatchByClicks() throws Exception {
        // infoidx 0 and short lines dropped; www.a.com's host id is 30f4a7bbefe70d75
        assertEquals("30f4a7bbefe70d75-5-m1\t99-http://www.a.com/9.html TitleZ\t30-http://www.a.com/2.html TitleB\t"
                + "10-http://www.a.com/1.html TitleA\t\n"
                + "30f4a7bbefe70d75-5-m2\t7-http://www.a.com/3.html TitleC\t\n"
                + "7e72fb1a5e18b685-6-m1\t2-http://www.b.com/1.html TD\t\n",
                run(new MR_Merge_Infoidx(), new Configuration(), input("in", CLICKS).getPath()));
    }

    @Test
    public void mergeInfoidxExhaustSkipsLinesWhoseThirdFieldIsAPath() throws Exception {
        assertEquals("30f4a7bbefe70d75-5-m1\t30-http://www.a.com/2.html TitleB\t10-http://www.a.com/1.html TitleA\t\n"
                + "30f4a7bbefe70d75-5-m2\t7-http://www.a.com/3.html TitleC\t\n"
                + "7e72fb1a5e18b685-6-m1\t2-http://www.b.com/1.html TD\t\n",
                run(new MR_Merge_Infoidx_Exhaust(), new Configuration(), input("in", CLICKS).getPath()));
    }

    @Test
    public void exhaustStepTwoRanksExactBetterPatternsFirstAndDropsFewClicks() throws Exception {
        // Each key is a host id, the infoidx, then six dash-separated numbers. The output is keyed
        // by the infoidx alone, and each entry carries those six numbers ahead of "clicks-url
        // title". The 2-click TitleA entry does not appear in the expected text, and the one-field
        // "bad" line gives nothing.
        String in = "30f4a7bbefe70d75-5-0-2-3-4-1-5\t30-http://www.a.com/2.html TitleB\t2-http://www.a.com/1.html TitleA\n"
                + "7e72fb1a5e18b685-5-1-2-3-4-1-5\t9-http://www.b.com/1.html TD\n"
                + "30f4a7bbefe70d75-6-0-2-2-1-1-1\t4-http://www.a.com/7.html T7\n"
                + "7e72fb1a5e18b685-5-0-2-2-1-1-1\t40-http://www.b.com/5.html T5\nbad\n";
        // infoidx 5: exact with score (4*4+5)*2/3 = 14, exact with 5, then the inexact (flags 1)
        assertEquals("5\t0-2-3-4-1-5-30-http://www.a.com/2.html TitleB\t0-2-2-1-1-1-40-http://www.b.com/5.html T5\t"
                + "1-2-3-4-1-5-9-http://www.b.com/1.html TD\n"
                + "6\t0-2-2-1-1-1-4-http://www.a.com/7.html T7\n",
                run(new MR_Merge_Infoidx_Exhaust_S2(), new Configuration(), input("in", in).getPath()));
    }

    @Test
    public void patternBasedDomainRecommendsPerSiteByPatternWeight() throws Exception {
        // Stat lines hold a pattern id, a host, a third field and two counts. Url lines begin with
        // the pattern id they belong to. Pattern 1's url is listed twice to show that duplicates
        // count once.
        File stat = input("stat", "1\twww.a.com\tx\t100\t50\n2\twww.a.com\tx\t10\t10\n3\tnews.a.com\tx\t20\t40\n");
        File urls = input("urls", "1\tm\tx\t30\tT1\thttp://www.a.com/1.html\n1\tm\tx\t30\tT1\thttp://www.a.com/1.html\n"
                + "2\tm\tx\t5\tT2\thttp://www.a.com/x/2.html\n3\tm\tx\t9\tT3\thttp://news.a.com/3.html\n");
        // File.toString gives the path, so the two folders are joined into one comma-separated
        // input list.
        String result = run(new MR_Merge_PatternBased_Domain(), new Configuration(), stat + "," + urls);
        String[] lines = result.split("\n");
        assertEquals(3, lines.length);
        // the repeated url counts once; the site's own urls come first
        assertEquals("news.a.com\t9 3-20-40-0.0-33.199915087025424-11.066638362341807 http://news.a.com/3.html T3\t"
                + "30 1-100-50-0.0-117.36069016284438-21.427032455521505 http://www.a.com/1.html T1\t"
                + "5 2-10-10-0.8333333333333334-3.9175926929412577-1.7520007139146225 http://www.a.com/x/2.html T2", lines[1]);
        // The patinfo named output gets one row per pattern: id, host, both counts and a derived
        // fraction, which is 0.0 for patterns 1 and 3 here.
        assertEquals("3\tnews.a.com\t20\t40\t0.0\n1\twww.a.com\t100\t50\t0.0\n2\twww.a.com\t10\t10\t0.8333333333333334\n",
                read(new File(tmp.getRoot(), "out/patinfo-r-00000")));
    }

    /**
     * Tag lines hold a category, a tag, a list page url and a number. list1 carries two tags, so
     * one click on it is expected to give two joined lines, keyed "category-tag".
     */
    static final String TAGS = "电影\t科幻\thttp://ref.com/list1\t3\n电影\t动作\thttp://ref.com/list1\t1\n"
            + "书\t小说\thttp://ref.com/list2\t1\nbad\n";
    /**
     * Click lines hold a url, its refer, a title and a click count. Only v.com/1 has a title, a
     * refer found in TAGS and a numeric count.
     */
    static final String SR = "http://v.com/1\thttp://ref.com/list1\t星际\t10\nhttp://v.com/2\thttp://ref.com/list1\t-\t10\n"
            + "http://v.com/3\thttp://ref.com/none0\tT\t3\nhttp://v.com/4\thttp://ref.com/list2\t书名\tx\n";

    @Test
    public void stumbleUponStepOneJoinsClicksToListPageTagsByRefer() throws Exception {
        File lp = new File(tmp.getRoot(), "lpin");
        lp.mkdirs();
        // Written in GBK rather than UTF-8, while the result is still compared after decoding as
        // UTF-8.
        Files.write(new File(lp, "p").toPath(), TAGS.getBytes("GBK"));
        File sr = new File(tmp.getRoot(), "srin");
        sr.mkdirs();
        Files.write(new File(sr, "p").toPath(), SR.getBytes("GBK"));
        Configuration conf = new Configuration();
        // These two keys take the place of the input folder, hence the null inputs passed to
        // run().
        conf.set("input.lp", lp.getPath());
        conf.set("input.sr", sr.getPath());
        // untitled ("-"), unmatched refer and bad click count give nothing
        assertEquals("电影-动作\thttp://v.com/1\thttp://ref.com/list1\t星际\t10\n"
                + "电影-科幻\thttp://v.com/1\thttp://ref.com/list1\t星际\t10\n", run(new StumbleUponStep1(), conf, null));
    }

    /**
     * Has the same form as step one's output. v.com/1 appears under 电影-科幻 with two refers and two
     * different titles.
     */
    static final String STEP1 = "电影-动作\thttp://v.com/1\thttp://ref.com/list1\t星际\t10\n"
            + "电影-科幻\thttp://v.com/1\thttp://ref.com/list1\t星际\t10\n"
            + "电影-科幻\thttp://v.com/1\thttp://ref.com/list9\t星际穿越\t12\n"
            + "电影-科幻\thttp://v.com/5\thttp://ref.com/list9\tT5\t3\n";

    /**
     * Clicks for one url and tag are summed across refers: 10 + 12 = 22. The refers are listed as
     * "clicks:refer" and joined by "|||".
     */
    @Test
    public void stumbleUponStepTwoSumsClicksPerUrlAndTag() throws Exception {
        // v.com/5 has under 10 clicks; the title with most clicks is 星际 (20 over both tags)
        assertEquals("电影-动作\t10\t星际\thttp://v.com/1\t10:http://ref.com/list1\n"
                + "电影-科幻\t22\t星际\thttp://v.com/1\t10:http://ref.com/list1|||12:http://ref.com/list9\n",
                run(new StumbleUponStep2(), new Configuration(), input("in", STEP1).getPath()));
    }

    @Test
    public void stumbleUponStepTwoOneListsUrlsPerTagByClicks() throws Exception {
        // Each tag line lists (clicks, url, title) triples by clicks descending: 12, 10, 3. The
        // same url appears once per title, and v.com/5 is kept here although step two drops it.
        assertEquals("电影-动作\t10\thttp://v.com/1\t星际\n"
                + "电影-科幻\t12\thttp://v.com/1\t星际穿越\t10\thttp://v.com/1\t星际\t3\thttp://v.com/5\tT5\n",
                run(new StumbleUponStep2_1(), new Configuration(), input("in", STEP1).getPath()));
    }

    @Test
    public void catDoubanMatcherMatchesWholeNamesAndAliases() throws Exception {
        File video = tmp.newFolder("video");
        new File(video, "cat").mkdirs();
        // Each name line holds a name, a tab and its aliases, each ending in "; ". "Up" is there
        // so that "Upgrade" can show a prefix does not count as a match.
        Files.write(new File(video, "all.u8").toPath(),
                "流浪地球\tThe Wandering Earth\n星际穿越\tInterstellar; \nUp\tUp; \n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(video, "cat/douban.rec").toPath(), ("流浪地球 (2019)\tx\nThe Wandering Earth\tx\n"
                + "Upgrade\tx\nNO_H1 junk\tx\n看流浪地球\tx\n").getBytes(StandardCharsets.UTF_8));
        // The matcher finds all.u8 and the cat folder through this property, so the property is
        // set before main and cleared in the finally block.
        System.setProperty("recommend.video.dir", video.getPath());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // The stream encodes as UTF-8 so that bytes.toString("UTF-8") decodes the Chinese names
        // correctly. The "NO_H1 junk" record is expected to print nothing at all.
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            CatDoubanMatcher.main(new String[0]);
        } finally {
            System.setOut(stdout);
            System.clearProperty("recommend.video.dir");
        }
        assertEquals("流浪地球 (2019)\t流浪地球\nThe Wandering Earth\t流浪地球\nUpgrade\tNO_MATCH\n看流浪地球\tNO_MATCH\n",
                bytes.toString("UTF-8"));
    }
}
