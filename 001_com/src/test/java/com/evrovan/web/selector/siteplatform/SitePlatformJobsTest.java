/*
 * Runs the site platform jobs on a few lines each, using the shared JobFiles helpers to write
 * inputs, run a tool and read its output. Side files such as prefix lists and the crawled-site
 * list are written into the process working folder under bare names, so removeSideFiles deletes
 * them after every test. Inputs whose source matters are placed in a folder named for that source,
 * with one more folder below it. The HFile test works against the shared HBase test cluster, then
 * opens the written HFile and compares its cells and row keys as sorted sets.
 */
package com.evrovan.web.selector.siteplatform;

import static com.evrovan.web.selector.wapdig.JobFiles.read;
import static com.evrovan.web.selector.wapdig.JobFiles.run;
import static com.evrovan.web.selector.wapdig.JobFiles.write;
import static org.junit.Assert.assertEquals;

import com.evrovan.testutil.HBaseTestCluster;
import com.evrovan.web.selector.urllib.DocId256;

import java.io.File;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.io.hfile.CacheConfig;
import org.apache.hadoop.hbase.io.hfile.HFile;
import org.apache.hadoop.hbase.io.hfile.HFileScanner;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.ToolRunner;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The site platform jobs, each on a few lines. */
public class SitePlatformJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // side files the jobs read from the working folder
    static final String[] SIDE = { "prefix1.txt", "prefix2.txt", "all_crawled_sites.txt" };

    @After
    public void removeSideFiles() {
        // File.delete returns false for a file a test never wrote, so each test can leave any
        // subset of these behind.
        for (String f : SIDE)
            new File(f).delete();
    }

    @Test
    public void sitemapStatCountsEachSitemapsUrlsAndTheirKnownPrefixes() throws Exception {
        write(new File("prefix1.txt"), "http://a.com/news\n");
        write(new File("prefix2.txt"), "http://a.com/blog\nhttp://a.com/news\n");
        File in = tmp.newFolder("in");
        // Lines hold a url, two other fields and a sitemap id. The two-field line is expected to
        // be skipped.
        write(new File(in, "part-0"), "http://a.com/news/1.html\tx\tx\tsm1\n"
                + "http://a.com/blog-2\tx\tx\tsm1\nhttp://b.com/video/9\tx\tx\tsm2\nshort\tline\n");
        File out = new File(tmp.getRoot(), "out");
        assertEquals(0, run(new MrSitemapStat(), in.getPath(), out));
        assertEquals("sm1\t2\t1\t2\nsm2\t1\t0\t0\n", read(new File(out, "part-r-00000")));
    }

    /** Input folders sit two levels under a folder named for the source (outlinks, history, unfinished). */
    private File source(String name, String text) throws Exception {
        File d = new File(tmp.getRoot(), name + "/day");
        d.mkdirs();
        write(new File(d, "part-0"), text);
        return d;
    }

    @Test
    public void newUrlGeneratorKeepsLinksNotInHistory() throws Exception {
        write(new File("all_crawled_sites.txt"), "crawled.com\n");
        File o = source("outlinks", "http://a.com/src http://a.com/new1\nhttp://a.com/src http://a.com/old1\n");
        File h = source("history", "http://a.com/old1\nhttp://crawled.com/x\n");
        File u = source("unfinished", "http://b.com/u1\nhttp://crawled.com/x\n");
        File out = new File(tmp.getRoot(), "out");
        // The three source folders are joined into one comma-separated input list.
        assertEquals(0, run(new NewUrlGenerator(), o + "," + h + "," + u, out));
        // history of a crawled site is dropped, so its unfinished url is written as unfinished
        assertEquals("http://a.com/new1\tnew\nhttp://b.com/u1\tunfinished\nhttp://crawled.com/x\tunfinished\n",
                read(new File(out, "part-r-00000")));
    }

    @Test
    public void dispatcherWritesOneRecordPerDistinctLine() throws Exception {
        File in = tmp.newFile("urls");
        write(in, "http://a.com/x\nhttp://a.com/x\nhttp://b.com/y\n");
        File out = new File(tmp.getRoot(), "out");
        assertEquals(0, run(new MrDispatcher(), in.getPath(), out));
        // The duplicate a.com/x line yields a single JSON record, and records come out in url
        // order.
        assertEquals("{\"url\":\"http://a.com/x\",\"sa\":{\"1\":null},\"rb\":true,\"dd\":false}\n"
                + "{\"url\":\"http://b.com/y\",\"sa\":{\"1\":null},\"rb\":true,\"dd\":false}\n",
                read(new File(out, "part-r-00000")));
    }

    @Test
    public void schedulerDropsBlacklistedPrefixesAndWritesNewUrls() throws Exception {
        File black = tmp.newFile("black");
        write(black, "http://bad.com/ads\n");
        // Outlinks lines hold four fields. Both a.com urls are kept whether the third field is
        // True or False, while bad.com/ads/1 starts with a blacklisted prefix and "short" has one
        // field.
        File o = source("outlinks", "http://a.com/news/1.html\tx\tFalse\tx\nhttp://a.com/blog/2.html\tx\tTrue\tx\n"
                + "http://bad.com/ads/1\tx\tFalse\tx\nshort\n");
        File u = source("unfinished", "http://b.com/u1\n");
        File out = new File(tmp.getRoot(), "out");
        // The trailing "key=value" argument gives the blacklist file's path to the job.
        assertEquals(0, run(new MrScheduler(), o + "," + u, out, "prefix.blacklist=" + black.getPath()));
        // The urls are read from the newurls named output under out.
        assertEquals("http://a.com/blog/2.html\nhttp://a.com/news/1.html\nhttp://b.com/u1\n",
                read(new File(out, "newurls/part-r-00000")));
    }

    @Test
    public void hfileGeneratorWritesFourDeadlinkCellsPerUrl() throws Exception {
        // The family "deadlink" is also the folder name under out that the HFile is expected in.
        HBaseTestCluster.get().createTable(TableName.valueOf("sp_deadlink"), Bytes.toBytes("deadlink"));
        File in = tmp.newFile("dead");
        // Lines hold a url, a create time, a refer and a spider time. The second line has only two
        // fields.
        write(in, "http://a.com/dead1\t2020-01-01\thttp://a.com/\t2020-01-02\nhttp://a.com/short\tx\n");
        File out = new File(tmp.getRoot(), "hfiles");
        Configuration conf = HBaseTestCluster.conf();
        // Points the default filesystem at local disk, so the HFiles are written where
        // java.io.File can list them.
        conf.set("fs.defaultFS", "file:///");
        assertEquals(0, ToolRunner.run(conf, new HFileGenerator(),
                new String[] { "sp_deadlink", in.getPath(), out.getPath() }));
        // Hidden names are skipped, such as checksum files beginning with '.'.
        File[] files = new File(out, "deadlink").listFiles((d, n) -> !n.startsWith("."));
        assertEquals(1, files.length);
        FileSystem fs = FileSystem.getLocal(conf);
        HFile.Reader reader = HFile.createReader(fs, new Path(files[0].getPath()), new CacheConfig(conf), conf);
        HFileScanner scanner = reader.getScanner(false, false);
        TreeSet<String> cells = new TreeSet<String>();
        TreeSet<String> rows = new TreeSet<String>();
        // seekTo moves to the first cell. The do/while reads that cell before calling next, so at
        // least one cell must exist.
        scanner.seekTo();
        do {
            Cell c = scanner.getKeyValue();
            cells.add(Bytes.toString(CellUtil.cloneQualifier(c)) + "=" + Bytes.toString(CellUtil.cloneValue(c)));
            rows.add(Bytes.toStringBinary(CellUtil.cloneRow(c)));
        } while (scanner.next());
        reader.close();
        // the short line fails after its url cell is written, so its row holds only that
        assertEquals("[create_time=2020-01-01, refer=http://a.com/, spider_time=2020-01-02, url=http://a.com/dead1, "
                + "url=http://a.com/short]", cells.toString());
        // Row keys are the DocId256 md5 docIds of each url, compared by their printable binary
        // form.
        assertEquals(new TreeSet<String>(Arrays.asList(
                Bytes.toStringBinary(DocId256.url2docId("http://a.com/dead1", MessageDigest.getInstance("md5"))),
                Bytes.toStringBinary(DocId256.url2docId("http://a.com/short", MessageDigest.getInstance("md5"))))), rows);
    }
}
