/*
 * Runs two low-quality page jobs on the same two-page input written by OffsumPages: a sold-out
 * notice page and a plain product page. run builds that input, passes input folder, output folder
 * and "1" to the tool, and returns the text of the single reducer file. NonComsumablePage reads
 * its keyword list from the path given in the nonconsumable_keywords setting.
 */
package com.evrovan.antispam.lowquality;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.antispam.lowquality.dwarf.dwarfPage;
import com.evrovan.antispam.lowquality.nonsumable.NonComsumablePage;
import com.evrovan.antispam.testutil.OffsumPages;

public class LowqualityJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The page mixes short visible texts with a keyword, a hidden span with a keyword and a long
     * paragraph with a keyword, so the expected line shows which kinds the job keeps.
     */
    static final String SOLD_OUT = "<html><body><div><span>该商品已售罄</span><span style=\"display:none\">已下架</span>"
            + "<p>本商品已售罄，请关注其他商品，谢谢大家的支持与厚爱，我们会尽快补货。</p><b>下架</b></div></body></html>";

    String run(org.apache.hadoop.util.Tool tool, Configuration conf) throws Exception {
        File pages = OffsumPages.write(new File(tmp.getRoot(), "in/pages"), "http://www.lq.com/1.html", SOLD_OUT,
                "http://www.lq.com/2.html", "<html><body><p>正常商品</p></body></html>");
        File out = new File(tmp.getRoot(), "out");
        // run reads part-r-00000 without checking that it exists, so it expects the job to leave
        // that file even when it wrote nothing to it.
        assertEquals(0, ToolRunner.run(conf, tool, new String[] {pages.getPath(), out.getPath(), "1"}));
        return new String(Files.readAllBytes(new File(out, "part-r-00000").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void nonComsumablePageListsShortVisibleTextsWithAKeyword() throws Exception {
        File words = tmp.newFile("kw.txt");
        Files.write(words.toPath(), "已售罄\n下架\n".getBytes(StandardCharsets.UTF_8));
        Configuration conf = new Configuration();
        // The expected line is the url and then each matching text followed by a tab, so it ends
        // in a tab.
        conf.set("nonconsumable_keywords", words.getPath());
        // the hidden span and the long paragraph are left out
        assertEquals("http://www.lq.com/1.html\t该商品已售罄\t下架\t\n", run(new NonComsumablePage(), conf));
    }

    @Test
    public void dwarfPageWritesNothingWhileItsExtractorGivesNoItems() throws Exception {
        assertEquals("", run(new dwarfPage(), new Configuration()));
    }
}
