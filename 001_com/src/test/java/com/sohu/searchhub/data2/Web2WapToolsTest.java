/*
 * Runs each web2wap tool end to end in its own JVM and compares what it writes. tables() lays out
 * the GBK rule files a tool expects. run() writes the core-site.xml that points the tool at them,
 * starts the tool and fails on a nonzero exit. output() reads the single reducer file the jobs
 * leave in out. The expected lines show a wap URL key followed by the web URLs and the hit
 * pattern, each value led by a space.
 */
package com.sohu.searchhub.data2;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The web2wap jobs read their rule tables from fixed folders of the default file system
 * (/root/CustomResult/web_pdm/datauser, /user/etluser/web2wapconf) through a Configuration of
 * their own, and end with System.exit: each runs in a child JVM whose core-site.xml mounts /root
 * and /user from the temp folder (a view of the local file system).
 */
public class Web2WapToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One rule, priority 9 and type 2, turning hrb.58.com list pages into m.58.com pages; the test
     * inputs use the same host.
     */
    static final String RULES = "# rules\nhttp://hrb.58.com/{1_w}/pn{2_d}/###http://m.58.com/hrb/{1_w}/pn{2_d}/###hrb.58.com###9###x###2###y\n";

    /**
     * Makes the parent folders first, since the tests write into nested paths such as in/sub/q.
     */
    File write(String path, byte[] bytes) throws Exception {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
        return f;
    }

    /** The rule tables: a city, a url rule of hrb.58.com; the other tables empty. */
    void tables(String dir) throws Exception {
        // A city row of name, pinyin and percent-encoded name; the third column reappears as the
        // city parameter of the kuxun hotel mapping expected below.
        write(dir + "/city.list", "哈尔滨\tharbin\t%B9%FE%B6%FB%B1%F5\n".getBytes("GBK"));
        write(dir + "/tc2wap.list", RULES.getBytes("GBK"));
        // These tables are present but empty, so only the city list and the rule table hold data.
        for (String empty : new String[] {"lashoucate.lst", "mapweb2wap.lst", "soweb2wap.lst", "pattern_sogou.xml", "url_sogou.xml"}) {
            write(dir + "/" + empty, new byte[0]);
        }
    }

    String run(Class<?> tool, String... args) throws Exception {
        File conf = new File(tmp.getRoot(), "conf");
        conf.mkdirs();
        // Built without defaults, so the written core-site.xml holds just the keys set here.
        Configuration site = new Configuration(false);
        site.set("fs.defaultFS", "viewfs://t/");
        site.set("fs.viewfs.mounttable.t.link./root", new File(tmp.getRoot(), "root").toURI().toString());
        site.set("fs.viewfs.mounttable.t.link./user", new File(tmp.getRoot(), "user").toURI().toString());
        // Paths outside /root and /user, such as the absolute input and output folders, fall
        // through to the local file system.
        site.set("fs.viewfs.mounttable.t.linkFallback", "file:///");
        site.set("hadoop.tmp.dir", new File(tmp.getRoot(), "hadoop-tmp").getPath());
        try (OutputStream out = new FileOutputStream(new File(conf, "core-site.xml"))) {
            site.writeXml(out);
        }
        // The conf folder comes first on the class path, so the child loads this core-site.xml
        // before any other on the path.
        List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", conf.getPath() + File.pathSeparator + System.getProperty("java.class.path"), tool.getName()));
        cmd.addAll(Arrays.asList(args));
        File stdout = new File(tmp.getRoot(), "stdout"), stderr = new File(tmp.getRoot(), "stderr");
        // The working folder is the temp root, which Runner needs since it reads its tables from
        // the current folder.
        Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectOutput(stdout).redirectError(stderr).start();
        // waitFor blocks until the child exits, so the redirected files are complete before they
        // are read; on a nonzero exit the child's stderr becomes the failure message.
        assertEquals(new String(Files.readAllBytes(stderr.toPath()), StandardCharsets.UTF_8), 0, p.waitFor());
        return new String(Files.readAllBytes(stdout.toPath()), StandardCharsets.UTF_8);
    }

    /** Absolute, since the view's working folder is /user/<name>. */
    String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    String output() throws Exception {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), "out/part-r-00000").toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The first line's ten counts sum to 55. z.com matches no rule and nohttp is not a URL, so
     * neither shows up in any expected output.
     */
    static final String PAGES = "http://hrb.58.com/shangpucz/pn3/\t1\t2\t3\t4\t5\t6\t7\t8\t9\t10\nhttp://hrb.58.com/zufang/pn2/\t1\n"
            + "http://hotel.kuxun.cn/harbin-jiudian-daquan.html\t5\nhttp://z.com/\t1\nnohttp\n";
    static final String PATTERN = "http://m.58.com/hrb/{1_w}/pn{2_d}/";

    @Test
    public void sogouRankMapperGroupsWebUrlsOfAllFilesUnderTheInputByWapUrl() throws Exception {
        tables("root/CustomResult/web_pdm/datauser");
        write("in/p", PAGES.getBytes(StandardCharsets.UTF_8));
        write("in/sub/q", "http://hrb.58.com/shangpucz/pn3/\t1\n".getBytes(StandardCharsets.UTF_8));
        // Hadoop's input listing skips names starting with an underscore, so this x/pn1 line never
        // reaches the output, while the nested in/sub/q is read and adds a second shangpucz value.
        write("in/_skipped", "http://hrb.58.com/x/pn1/\t1\n".getBytes(StandardCharsets.UTF_8));
        run(SogouRankMapper.class, path("in"), path("out"), "1");
        assertEquals("http://m.58.com/hrb/shangpucz/pn3/\t http://hrb.58.com/shangpucz/pn3/ http://hrb.58.com/shangpucz/pn3/\t " + PATTERN + "\n"
                + "http://m.58.com/hrb/zufang/pn2/\t http://hrb.58.com/zufang/pn2/\t " + PATTERN + "\n"
                + "http://m.kuxun.cn/hotel-result.html?city=%B9%FE%B6%FB%B1%F5\t http://hotel.kuxun.cn/harbin-jiudian-daquan.html\t\n",
                output());
    }

    @Test
    public void sogouRankMapper2SumsThePageViewsOfEachWapUrl() throws Exception {
        tables("root/CustomResult/web_pdm/datauser");
        write("in/p", PAGES.getBytes(StandardCharsets.UTF_8));
        run(SogouRankMapper2.class, path("in"), path("out"), "1");
        // pv is the sum of columns 1 to 10, 0 for a line with fewer
        assertEquals("http://m.58.com/hrb/shangpucz/pn3/\t55\t http://hrb.58.com/shangpucz/pn3/\t " + PATTERN + "\n"
                + "http://m.58.com/hrb/zufang/pn2/\t0\t http://hrb.58.com/zufang/pn2/\t " + PATTERN + "\n"
                + "http://m.kuxun.cn/hotel-result.html?city=%B9%FE%B6%FB%B1%F5\t0\t http://hotel.kuxun.cn/harbin-jiudian-daquan.html\t\n",
                output());
    }

    @Test
    public void sogouRankMapperUrllibReadsItsTablesFromTheWeb2wapConfFolder() throws Exception {
        // The same tables, placed only under web2wapconf, are enough for this variant.
        tables("user/etluser/web2wapconf");
        write("in/p", "http://hrb.58.com/zufang/pn2/\t1\n".getBytes(StandardCharsets.UTF_8));
        run(SogouRankMapperUrllib.class, path("in"), path("out"), "1");
        assertEquals("http://m.58.com/hrb/zufang/pn2/\t http://hrb.58.com/zufang/pn2/\t " + PATTERN + "\n", output());
    }

    @Test
    public void runnerMapsItsSampleUrlWithTheTablesOfTheWorkingFolder() throws Exception {
        tables(".");
        // Runner prints the mapped URL, then the hit rule as target, source template and type.
        assertEquals("http://m.58.com/hrb/shangpucz/pn3/\n" + PATTERN + "\thttp://hrb.58.com/{1_w}/pn{2_d}/\t2\n", run(Runner.class));
    }

    @Test
    public void testerPrintsTheRegexOfItsUrlTemplate() throws Exception {
        // Tester needs no tables; the literal parts of the template appear escaped inside a
        // lookbehind and non-capturing groups, and the two variable parts as capturing groups.
        assertEquals("(?<=http://zs\\.taofang\\.com/)(\\w+)(?:/)(\\d+)(?:-0-2\\.html)\n", run(Tester.class));
    }
}
