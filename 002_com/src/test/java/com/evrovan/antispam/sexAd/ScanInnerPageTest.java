/*
 * Builds tab-separated key:value rows whose fetch times lie a number of days before now, writes
 * them in GB18030 and runs scanInnerPage. Its single part file, read as GBK, must list the a.com
 * directory as an inner page and b.com's home page as a home page.
 */
package com.evrovan.antispam.sexAd;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScanInnerPageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each row has twelve fields: domain, url, fetchtime, the fillers f3 to f10, and iframe_src
     * last.
     */
    static String row(String url, long daysAgo, String iframe) {
        SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        // The zone is fixed to GMT so the formatted time matches the literal GMT suffix on any
        // machine.
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        StringBuilder sb = new StringBuilder("domain:x\turl:" + url + "\tfetchtime:"
                + f.format(new Date(System.currentTimeMillis() - daysAgo * 86400000L)));
        for (int i = 3; i < 11; i++)
            sb.append("\tf").append(i).append(":x");
        return sb.append("\tiframe_src:").append(iframe).append('\n').toString();
    }

    @Test
    public void directoriesWithManyRecentIframePagesAreInnerPages() throws Exception {
        String in = row("http://www.a.com/ad/1.html", 1, "http://x.com/i") + row("http://www.a.com/ad/2.html", 1, "http://x.com/i")
                + row("http://www.a.com/ad/3.html", 1, "http://x.com/i")
                + row("http://www.a.com/ad/4.html", 1, "null")            // no iframe
                + row("http://www.a.com/news/1.html", 60, "http://x.com/i")  // too old
                + row("http://www.b.com/", 1, "http://x.com/i") + row("http://www.b.com/ad/1.html", 1, "http://x.com/i")
                + "short\tline\n";
        File input = tmp.newFile("in.txt");
        // All the text here is ASCII, so it reads the same as GB18030 or as GBK.
        Files.write(input.toPath(), in.getBytes("GB18030"));
        File out = new File(tmp.getRoot(), "out");
        // The arguments are the input, the output folder, 1 and 2.
        assertEquals(0, ToolRunner.run(new Configuration(), new scanInnerPage(), new String[] {input.getPath(), out.getPath(), "1", "2"}));
        // a.com/ad/ has 3 children (> 2); b.com's own home page is flagged, which ends its site
        assertEquals("http://www.a.com/ad/\tInner Page\nhttp://www.b.com/\tHome Page\n",
                new String(Files.readAllBytes(new File(out, "part-r-00000").toPath()), "GBK"));
    }
}
