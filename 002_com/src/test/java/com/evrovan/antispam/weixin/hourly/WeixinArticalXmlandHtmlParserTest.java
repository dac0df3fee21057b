/*
 * Runs the WeixinArticalXmlandHtmlParser Hadoop tool end to end on one XML record and checks
 * columns of its tab-separated Total-r-00000 rows. Each test builds a ToPushAppMsgInfo record from
 * item entries. run then writes that record, a read-count file and two side rule files into
 * temporary folders. It sets the input and output paths in a Configuration and passes the side
 * files and the title model through -files. The assertions fix the column layout: url 0, openid 2,
 * title 3, white-text flag 13, class probability 14, QQ 23, bet counts 28 and 29, account 30 to
 * 32, repeats 33 to 35, read count 47.
 */
package com.evrovan.antispam.weixin.hourly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WeixinArticalXmlandHtmlParserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The url's & is escaped as &amp; inside the XML, so the parsed url is mid=100&idx=1, the form
     * the read-count file uses. The html sits in CDATA so its tags are not parsed as XML.
     */
    static String item(String idx, String title, String html) {
        return "<list><content_url>http://mp.weixin.qq.com/s?mid=100&amp;idx=" + idx + "</content_url><title>" + title
                + "</title><pic_cdn_url>http://img/1.jpg</pic_cdn_url><content><![CDATA[" + html + "]]></content></list>\n";
    }

    @Test
    public void writesArticleFeaturesWithTitleClassAndRepeats() throws Exception {
        List<String> lines = run("<ToPushAppMsgInfo><openid>oid1</openid><baseAppMsgInfo>\n"
                + item("1", "时时彩计划稳赚时时彩计划", "<p>加ＱＱ１２３４５６７８９ 时时彩 http://a.com/x</p>")
                + item("2", "今日天气晴转多云气温回升", "<p>今天天气很好</p>")
                + "</baseAppMsgInfo></ToPushAppMsgInfo>\n", "");
        // The assertions below take the first row as the gambling item and the second as the
        // weather item.
        assertEquals(2, lines.size());
        // The -1 limit keeps trailing empty columns, so indexes stay fixed even when the last
        // fields are empty.
        String[] bet = lines.get(0).split("\t", -1);
        String[] plain = lines.get(1).split("\t", -1);
        assertEquals("时时彩计划稳赚时时彩计划", bet[3]);
        // Probability of the gambling class (label 0) from the bigram model.
        assertTrue(bet[14], Double.parseDouble(bet[14]) > 0.8);
        assertTrue(plain[14], Double.parseDouble(plain[14]) < 0.2);
        // Full-width QQ number in the content, after qj2bj.
        assertEquals("1", bet[23]);
        // Bet words, counted per occurrence in the title and in the page text.
        assertEquals("2", bet[28]);
        // The page text holds 时时彩 once, and 时时彩 is the only entry in bet_rule.txt.
        assertEquals("1", bet[29]);
        // Longest repeated Chinese substring of the title, its length and count.
        assertEquals("时时彩计划", bet[33]);
        // 时时彩计划 opens and closes the title: five characters, found twice.
        assertEquals("5", bet[34]);
        assertEquals("2", bet[35]);
    }

    /** Runs the job on one record and the given read-count lines; returns the Total rows. */
    List<String> run(String record, String readNums) throws Exception {
        File xml = tmp.newFolder("xml");
        Files.write(new File(xml, "a.xml").toPath(), record.getBytes(StandardCharsets.UTF_8));
        File read = tmp.newFolder("read");
        Files.write(new File(read, "r.txt").toPath(), readNums.getBytes(StandardCharsets.UTF_8));
        File side = tmp.newFolder("side");
        // bet_rule.txt holds 时时彩, the word counted in columns 28 and 29. rule.txt holds a single ★
        // line.
        Files.write(new File(side, "rule.txt").toPath(), "★\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(side, "bet_rule.txt").toPath(), "时时彩\n".getBytes(StandardCharsets.UTF_8));
        // The output folder is not created here, because a Hadoop job fails if its output folder
        // already exists.
        File out = new File(tmp.getRoot(), "out");
        Configuration conf = new Configuration();
        conf.set("mapred.job.name", "weixin");
        conf.set("weixin.artical.input", xml.getPath());
        conf.set("weixin.artical_read_num.input", read.getPath());
        conf.set("mapreduce.output.fileoutputformat.outputdir", out.getPath());
        // The side files and the title model reach the tasks' working folder as -files.
        String model = new File("weixin-model").getAbsolutePath();
        String files = model + "/category," + model + "/bigram_model," + side + "/rule.txt," + side + "/bet_rule.txt";
        // ToolRunner takes -files off the arguments before the tool runs. The tool must return 0.
        assertEquals(0, ToolRunner.run(conf, new WeixinArticalXmlandHtmlParser(), new String[] {"-files", files}));
        return Files.readAllLines(new File(out, "Total-r-00000").toPath(), StandardCharsets.UTF_8);
    }

    @Test
    public void joinsTheReadCountOfAnArticleByItsUrl() throws Exception {
        List<String> lines = run("<ToPushAppMsgInfo><openid>oid1</openid><baseAppMsgInfo>\n"
                + item("1", "今日天气晴转多云气温回升", "<p>今天天气很好</p>") + "</baseAppMsgInfo></ToPushAppMsgInfo>\n",
                "http://mp.weixin.qq.com/s?mid=100&idx=1\t777\t20200101\n");
        // The read-count line is url, count and date, separated by tabs. Its url equals column 0
        // of the article, so 777 is joined onto that row.
        assertEquals(1, lines.size());
        String[] row = lines.get(0).split("\t", -1);
        // 47 feature columns plus the joined read count.
        assertEquals(48, row.length);
        assertEquals("oid1", row[2]);
        assertEquals("777", row[47]);
    }

    @Test
    public void keepsTheNicknameUsernameAndSignatureOfTheAccount() throws Exception {
        List<String> lines = run("<ToPushAppMsgInfo><openid>oid1</openid><appinfo><baseAppInfo><nickname>Nick</nickname>"
                + "<username>gh_user1</username><signature>my sign\n\tsecond line</signature></baseAppInfo></appinfo><baseAppMsgInfo>\n"
                + item("1", "今日天气晴转多云气温回升", "<p>今天天气很好</p>") + "</baseAppMsgInfo></ToPushAppMsgInfo>\n", "");
        assertEquals(1, lines.size());
        String[] row = lines.get(0).split("\t", -1);
        assertEquals("Nick", row[30]);
        assertEquals("gh_user1", row[31]);
        // The newline and tab inside the signature become one space, so the row stays on one line
        // with its columns in place.
        assertEquals("my sign second line", row[32]);
    }

    @Test
    public void flagsAPageWhoseWholeTextIsInALowercaseWhiteStyle() throws Exception {
        List<String> lines = run("<ToPushAppMsgInfo><openid>oid1</openid><baseAppMsgInfo>\n"
                + item("1", "今日天气晴转多云气温回升", "<p><span style=\"color: #ffffff\">hidden words here</span></p>")
                + "</baseAppMsgInfo></ToPushAppMsgInfo>\n", "");
        // Column 13 is 1 because all of the page's text is inside a #ffffff style.
        assertEquals("1", lines.get(0).split("\t", -1)[13]);
    }

    @Test
    public void keepsTheEarlierArticlesOfARecordWhoseLaterLinkIsNotAnArticle() throws Exception {
        List<String> lines = run("<ToPushAppMsgInfo><openid>oid1</openid><baseAppMsgInfo>\n"
                + item("1", "今日天气晴转多云气温回升", "<p>今天天气很好</p>")
                + "<list><content_url>http://example.com/other</content_url><title>t</title><content>c</content></list>\n"
                + "</baseAppMsgInfo></ToPushAppMsgInfo>\n", "");
        assertEquals(1, lines.size());
        // The second link is not an mp.weixin.qq.com article. The first item's row is still
        // written, with its unescaped url in column 0.
        assertEquals("http://mp.weixin.qq.com/s?mid=100&idx=1", lines.get(0).split("\t", -1)[0]);
    }
}
