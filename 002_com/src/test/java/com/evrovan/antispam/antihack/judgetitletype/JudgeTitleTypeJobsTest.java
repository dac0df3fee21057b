/*
 * Runs the title-type Hadoop tools locally on small files in a temporary folder and checks their
 * part- files. Each test writes side files passed through -files and an input, runs the tool
 * through ToolRunner with a fresh Configuration, and reads the output through JobOutput. out()
 * names the same folder every time and is never created here, so the job creates it.
 */
package com.evrovan.antispam.antihack.judgetitletype;

import static com.evrovan.antispam.JobOutput.lines;
import static com.evrovan.antispam.JobOutput.text;
import static com.evrovan.antispam.JobOutput.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The title-type jobs: prefixes judged by their pages' titles, prefix rules merged up the URL tree. */
public class JudgeTitleTypeJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final Charset GBK = Charset.forName("GBK");

    File out() {
        return new File(tmp.getRoot(), "out");
    }

    /**
     * Each argument goes through toString, so Files, ints and doubles can be passed as they are;
     * any non-zero exit code fails the test.
     */
    void run(Tool tool, Object... args) throws Exception {
        String[] a = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            a[i] = args[i].toString();
        }
        assertEquals(0, ToolRunner.run(new Configuration(), tool, a));
    }

    /** The word lists both title judges open; the bet words and the protected domain given. */
    String titleSide() throws Exception {
        File dir = tmp.newFolder("side");
        List<String> files = new ArrayList<String>();
        // These lists are written empty; the judges open them, but these tests need no words in
        // them.
        for (String name : new String[] {"normal_urlnum.top", "domainrank", "siterank", "word_pb.txt", "porn.char",
                "new_sex_word.txt", "new_youxisifu_word.txt", "wenda.txt"}) {
            files.add(write(new File(dir, name), "").getPath());
        }
        // Only the bet word list has content, written in GBK, and the protected domain list names
        // safe.com.
        files.add(write(new File(dir, "new_bet_word.txt"), "投注\n", GBK).getPath());
        files.add(write(new File(dir, "protect.domain"), "safe.com\n").getPath());
        return String.join(",", files);
    }

    File titles(String text) throws Exception {
        // Titles are written as GB18030 and results read as GBK; the common Chinese characters
        // used here encode the same in both.
        return write(new File(tmp.newFolder(), "p"), text, Charset.forName("GB18030"));
    }

    @Test
    public void fastTitleJudgeTypesPrefixesByTheirTitles() throws Exception {
        // Two of three news/ titles hold a bet word; the protected domain's title counts as normal.
        run(new fastTitleJudge(), "-files", titleSide(), titles("http://www.a.com/news/1.html\t彩票投注网\n"
                + "http://www.a.com/news/2.html\t新闻\nhttp://www.a.com/news/3.html\t彩票投注\n"
                + "http://www.safe.com/n/1.html\t投注\nhttp://x\tt\n"), out(), 1);
        List<String> result = lines(out(), "part-", GBK);
        assertEquals(2, result.size());
        assertTrue(result.get(0), result.get(0).startsWith("http://www.a.com/news/\t1\tINFO:\t0:1:0.333333\t1:2:0.666667\t"));
        assertTrue(result.get(0), result.get(0).endsWith("\t3"));
        assertEquals("http://www.safe.com/n/\t0\tINFO:\t0:1:1.000000\thttp://www.safe.com/n/1.html\t投注\t1", result.get(1));
    }

    @Test
    public void judgeTitleTypeUsesContentTitlesAndSparesSiteRoots() throws Exception {
        // The second page's title is normal but its content title has a bet word; a site root keeps type 0.
        run(new judgeTitleType_M4(), "-files", titleSide(), titles("http://www.a.com/news/1.html\t彩票投注网\n"
                + "http://www.a.com/news/2.html\t新闻\tx\t投注大全\nhttp://www.c.com/\t投注\n"), out(), 1);
        List<String> result = lines(out(), "part-", GBK);
        assertEquals(2, result.size());
        assertTrue(result.get(0), result.get(0).startsWith("http://www.a.com/news/\t1\tINFO:\t1:2:1.000000\t"));
        // The site root keeps type 0 although its one title counts as type 1 (1:1:1.000000), and
        // its title appears with a tt: label.
        assertEquals("http://www.c.com/\t0\tINFO:\t1:1:1.000000\thttp://www.c.com/\ttt:投注\t1", result.get(1));
    }

    File rules() throws Exception {
        // Two rule prefixes under bad/; base() gives each of them six urls.
        return write(new File(tmp.newFolder("rule"), "p"), "http://www.a.com/bad/x1/\nhttp://www.a.com/bad/x2/\n");
    }

    File base() throws Exception {
        StringBuilder sb = new StringBuilder();
        // This gives 13 urls under bad/ (6 + 6 + 1) and 10 under good/, 23 in all.
        for (int i = 1; i <= 6; i++) {
            sb.append("http://www.a.com/bad/x1/").append(i).append(".html\nhttp://www.a.com/bad/x2/").append(i).append(".html\n");
        }
        sb.append("http://www.a.com/bad/x3/1.html\n");
        for (int i = 1; i <= 10; i++) {
            sb.append("http://www.a.com/good/").append(i).append(".html\n");
        }
        return write(new File(tmp.newFolder("base"), "p"), sb.toString());
    }

    @Test
    public void hostDegreeMergesRulesIntoTheirParentDirectory() throws Exception {
        // bad/ holds 12 of its 13 urls under rules (> 0.6); the site root, 13 of 23, stays out.
        run(new PrefixMerge_HostDegree4(), rules(), base(), out(), 1, 0.6, 0.1, 0.1, 100);
        // Only bad/ is written, with a space before the tab; its rule share is 12/13, about 0.92,
        // which is above the 0.6 argument.
        assertEquals("http://www.a.com/bad/ \t\n", text(out(), "part-"));
    }

    @Test
    public void hostDegreeWritesTheRulesOfAHostWithTooMany() throws Exception {
        // More rules than BIGRULE: the rules are written as they are and the host goes to site/.
        run(new PrefixMerge_HostDegree4(), rules(), base(), out(), 1, 0.6, 0.1, 0.1, 0);
        // With the last argument 0, x1/ is written without a space and x2/ with one. The host
        // alone goes to the -r- files of the site folder.
        assertEquals("http://www.a.com/bad/x1/\t\nhttp://www.a.com/bad/x2/ \t\n", text(out(), "part-"));
        assertEquals("www.a.com\t\n", text(new File(out(), "site"), "-r-"));
    }

    @Test
    public void frontFormatLabelsEachInputByItsFolder() throws Exception {
        File root = tmp.getRoot();
        String[] kinds = {"judge", "prefix", "second", "host", "homead", "innerad"};
        StringBuilder dir = new StringBuilder();
        List<String> args = new ArrayList<String>();
        // Each kind gets its own <kind>_out folder holding one line, and the dir side file lists
        // that folder on an INPUT line.
        for (String kind : kinds) {
            dir.append("INPUT\t").append(kind).append("_out\n");
            args.add(write(new File(root, kind + "_out/p"), "http://" + kind + ".com/\tx\n").getParent());
        }
        String dirFile = write(new File(root, "side/dir"), dir.toString()).getPath();
        // Inserting at index 0 twice puts -files first and the dir file second, ahead of the input
        // folders.
        args.add(0, dirFile);
        args.add(0, "-files");
        args.add(out().getPath());
        args.add("1");
        run(new frontFormat(), args.toArray());
        // Lines come sorted by url. Only host's line keeps its second field x; every other line
        // has it replaced by its kind's label.
        assertEquals("http://homead.com/\tSex Ad Home Page\nhttp://host.com/\tx\tHost\nhttp://innerad.com/\tSex Ad Inner Page\n"
                + "http://judge.com/\tJudgeTitleType\nhttp://prefix.com/\tVector Prefix\nhttp://second.com/\tVector SecondPrefix\n",
                text(out(), "part-"));
    }
}
