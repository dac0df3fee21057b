/*
 * Runs the online black list jobs on small GBK inputs in a temp folder and compares the sorted
 * non-empty lines of what they write. BlackList, MultiDomainBlackList and ReservoirSampling run
 * through ToolRunner, and BlackListMain through its main. input writes a list file and returns its
 * path, out names an output path, and lines gathers the output of one folder or one file.
 */
package com.evrovan.antispam.blacklist.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The online black list jobs through ToolRunner/main on small lists. */
public class BlackListOnlineJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The name may contain a folder, as in d/p; the file's own path is returned, not the folder's.
     */
    String input(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("gbk"));
        return f.getPath();
    }

    String out(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    /**
     * Takes an output folder or a single file, and skips names starting with . or _, such as
     * checksum files and _SUCCESS. Lines are decoded as GBK, empty ones dropped and the rest
     * sorted, so the number and order of part files don't matter.
     */
    static List<String> lines(File f) throws Exception {
        List<String> lines = new ArrayList<String>();
        File[] files = f.isDirectory() ? f.listFiles() : new File[] { f };
        for (File part : files) {
            if (part.isFile() && !part.getName().startsWith(".") && !part.getName().startsWith("_")) {
                for (String line : new String(Files.readAllBytes(part.toPath()), "gbk").split("\n")) {
                    if (line.length() > 0) lines.add(line);
                }
            }
        }
        Collections.sort(lines);
        return lines;
    }

    /**
     * Seven url rows with reasons r1 to r7, shared by the two job tests, which check them against
     * different lists; c.com/7 is hit only by the second test's extra domain list.
     */
    static final String URLS = "http://www.spam.com/1.html\tr1\nhttp://bbs.free.org/2\tr2\nhttp://ok.free.org/3\tr3\n"
            + "http://www.a.com/bad/4\tr4\nhttp://www.a.com/good/5\tr5\nhttp://www.b.com/x/6\tr6\nhttp://c.com/7\tr7\n";

    @Test
    public void blackListMarksUrlsHitByDomainSiteAndPrefixLists() throws Exception {
        String d = input("d/p", "spam.com\tFORBIDDEN\n.free.org\tFORBIDDEN\nok.free.org\tALLOWED\n");
        String s = input("s/p", "http://www.a.com/bad/\tINCLUSIVE\tFORBIDDEN\n");
        String p = input("p/p", "http://www.b.com/x/\tINCLUSIVE\tFORBIDDEN\n");
        String u = input("u/p", URLS);
        // Arguments: domain, site and prefix lists, t, the output folder, 2 and the urls.
        assertEquals(0, ToolRunner.run(new Configuration(), new BlackList(), new String[] { d, s, p, "t", out("out"), "2", u }));
        // Hits come out as url and black, with the reasons dropped; ok.free.org's own ALLOWED
        // entry wins over .free.org, and misses are not written.
        assertEquals(Arrays.asList("http://bbs.free.org/2\tblack", "http://www.a.com/bad/4\tblack",
                "http://www.b.com/x/6\tblack", "http://www.spam.com/1.html\tblack"), lines(new File(out("out"))));
    }

    @Test
    public void multiDomainBlackListReadsBothDomainLists() throws Exception {
        String d = input("d/p", "spam.com\tFORBIDDEN\n");
        String q = input("q/p", "c.com\tFORBIDDEN\n");
        String s = input("s/p", "http://www.a.com/bad/\tINCLUSIVE\tFORBIDDEN\n");
        String p = input("p/p", "http://www.b.com/x/\tEXCLUSIVE\tALLOWED\n");
        String u = input("u/p", URLS);
        Configuration conf = new Configuration();
        // With this flag each hit's value is the reason of the hit.
        conf.setBoolean("output.black.reason", true);
        // q is a second domain list, through which c.com hits; b.com/x/6 does not hit, because its
        // prefix entry is EXCLUSIVE ALLOWED.
        assertEquals(0, ToolRunner.run(conf, new MultiDomainBlackList(),
                new String[] { d, q, s, p, "t", out("out"), "1", u }));
        // the reason is the rule's kind and url joined by BlackListBean.SPLIT ("{]")
        assertEquals(Arrays.asList("http://c.com/7\tdomain{]c.com", "http://www.a.com/bad/4\tprefix{]http://www.a.com/bad/",
                "http://www.spam.com/1.html\tdomain{]spam.com"), lines(new File(out("out"))));
    }

    @Test
    public void reservoirSamplingKeepsAtMostThreadUrls() throws Exception {
        String in = input("in/p", "http://a.com/\tx\nhttp://b.com/\nhttp://c.com/\nhttp://d.com/\n");
        Configuration conf = new Configuration();
        // thread sets how many urls are kept: 2 of the four inputs.
        conf.setInt("thread", 2);
        assertEquals(0, ToolRunner.run(conf, new ReservoirSampling(), new String[] { in, out("out"), "1" }));
        List<String> got = lines(new File(out("out")));
        assertEquals(2, got.size());
        // Any two urls pass; each comes out with a trailing tab, and a.com's extra field x is not
        // written.
        assertTrue(Arrays.asList("http://a.com/\t", "http://b.com/\t", "http://c.com/\t", "http://d.com/\t").containsAll(got));
    }

    @Test
    public void blackListMainSplitsHitsWithReasonFromMisses() throws Exception {
        // Every line of these lists starts with a 1 column before the usual fields.
        String d = input("dm.txt", "1\tspam.com\tFORBIDDEN\n1\t.free.org\tFORBIDDEN\n");
        String p = input("pm.txt", "1\thttp://www.a.com/bad/\tINCLUSIVE\tFORBIDDEN\n");
        // The urls come tab-separated, space-separated, after a url: prefix, and bare; c.com is on
        // no list.
        String u = input("um.txt", "http://www.spam.com/1\tr1\nhttp://www.a.com/bad/2 r2\nurl:http://bbs.free.org/3\nhttp://c.com/\n");
        // Arguments: domain list, prefix list, urls, hit file, miss file and 1.
        BlackListMain.main(new String[] { d, p, u, out("hit.txt"), out("miss.txt"), "1" });
        // Each hit is the whole input line, a tab and the matched rule's fields; a domain hit
        // shows FORBIDDEN twice.
        assertEquals(Arrays.asList("http://www.a.com/bad/2 r2\thttp://www.a.com/bad/\tINCLUSIVE\tFORBIDDEN",
                "http://www.spam.com/1\tr1\tspam.com\tFORBIDDEN\tFORBIDDEN", "url:http://bbs.free.org/3\t.free.org\tFORBIDDEN\tFORBIDDEN"),
                lines(new File(out("hit.txt"))));
        // The miss file holds only c.com's input line.
        assertEquals(Arrays.asList("http://c.com/"), lines(new File(out("miss.txt"))));
    }
}
