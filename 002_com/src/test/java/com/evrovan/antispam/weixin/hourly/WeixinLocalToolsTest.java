/*
 * Captures what several hourly mains print through JobOutput.stdout and compares it with fixed
 * text; RegexPatternText's checks are also called directly.
 */
package com.evrovan.antispam.weixin.hourly;

import static com.evrovan.antispam.JobOutput.stdout;
import static com.evrovan.antispam.JobOutput.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

/** The hourly package's command-line tools; HtmlTest and the local rule check read files under "D:" in the working folder. */
public class WeixinLocalToolsTest {
    /**
     * A relative folder, so its files land in the working folder.
     */
    private final File drive = new File("D:");

    @After
    public void cleanUp() throws Exception {
        FileUtils.deleteDirectory(drive);
    }

    @Test
    public void helpOneCountsTheUrlsInItsSample() throws Exception {
        // Two t.cn links, two sites and the one with a port.
        assertEquals("5\n", stdout(() -> HelpOne.main(new String[0])));
    }

    @Test
    public void regexPatternTextRejectsTwelveDigitQq() throws Exception {
        assertEquals("false\n", stdout(() -> RegexPatternText.main(new String[0])));
    }

    @Test
    public void qqWeixinAndPhoneRules() {
        // Five digits pass, but a leading zero fails even at eight digits; a 138 mobile number
        // passes where 154 does not; the landline has an area code and a hyphen.
        assertTrue(RegexPatternText.checkQQ("12345"));
        assertFalse(RegexPatternText.checkQQ("01234567"));
        assertTrue(RegexPatternText.check400Phone("4001-234-567"));
        assertTrue(RegexPatternText.checkmobilePhone("13812345678"));
        assertFalse(RegexPatternText.checkmobilePhone("15412345678"));
        assertTrue(RegexPatternText.checkPhone("010-12345678"));
    }

    @Test
    public void htmlTestListsTheVideoFrames() throws Exception {
        // Written as GBK; the main prints the iframe's class and its data-src.
        write(new File(drive, "ttt.html"), "<html><body><iframe class=\"video_iframe\" data-src=\"http://v.qq.com/1\">"
                + "</iframe><p>视频</p></body></html>", Charset.forName("GBK"));
        assertEquals("video_iframe\nhttp://v.qq.com/1\n", stdout(() -> HtmlTest.main(new String[0])));
    }

    @Test
    public void localRuleCheckPrintsTheContentQqFlag() throws Exception {
        // One row from WeixinRuleJobsTest.row and a short line that yields no result; the 3 given
        // to row is the value printed.
        write(new File(drive, "weixin_localdebug/k2"), WeixinRuleJobsTest.row("http://i/1", 23, "3") + "short\n");
        assertEquals("QUERY RESULT:\t3\n", stdout(() -> GetBadWeixinUrlRulesWithPatterns_local.main(new String[0])));
    }
}
