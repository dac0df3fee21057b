/*
 * Runs the hourly WeChat Hadoop tools end to end on small inputs in temporary folders and checks
 * their text output. Most tests build rows of 47 tab-separated feature columns with row, write
 * them with input, and call run, which appends the output folder and the reducer count to the
 * tool's own arguments. The rule tools label the shared RULE_ROWS. Other tests cover the QQ
 * repeat-title job, the two merge jobs, getBadWeixinUrl, WeixinToMLFeature and
 * WeixinArticalXmlandHtmlParserOffsum, which turns an XML record into feature rows. Output is read
 * back through JobOutput.lines and text, given the output folder and a file name such as part-.
 */
package com.evrovan.antispam.weixin.hourly;

import static com.evrovan.antispam.JobOutput.lines;
import static com.evrovan.antispam.JobOutput.text;
import static com.evrovan.antispam.JobOutput.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The hourly WeChat jobs that read the 47-column article feature rows. */
public class WeixinRuleJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * This value fills column 0 of every row. The rules_2 and newRule outputs and the merge output
     * echo it first.
     */
    static final String OUTER = "http://mp.weixin.qq.com/s?src=a";

    /** A feature row: 47 columns, "0" unless given as index, value pairs. */
    static String row(String inner, Object... set) {
        // Every column starts as "0" so that numeric columns parse. The fixed defaults put a title
        // in 3 and content in 8.
        String[] f = new String[47];
        Arrays.fill(f, "0");
        f[0] = OUTER;
        f[1] = inner;
        f[2] = "oid";
        f[3] = "标题";
        f[8] = "正文";
        // set alternates an Integer column and a String value. For example, row("u", 3, "x") sets
        // f[3] to "x". An odd count throws ArrayIndexOutOfBoundsException, and a wrong type throws
        // ClassCastException.
        for (int i = 0; i < set.length; i += 2) {
            f[(Integer) set[i]] = (String) set[i + 1];
        }
        // Each row ends in a newline so several rows can be concatenated into one input.
        return String.join("\t", f) + "\n";
    }

    File input(String text) throws Exception {
        // Each call gets a new folder, so several inputs in one test do not collide.
        return write(new File(tmp.newFolder(), "p"), text);
    }

    /** Runs a tool taking its inputs, then the output folder and the reducer count. */
    File run(Tool tool, String reducers, String... args) throws Exception {
        // The output folder name is fixed and left uncreated for the job, so each test calls run
        // once.
        File out = new File(tmp.getRoot(), "out");
        // copyOf pads the array with two nulls, which are then filled. For example, {in} becomes
        // {in, out, "1"}.
        String[] all = Arrays.copyOf(args, args.length + 2);
        all[args.length] = out.getPath();
        all[args.length + 1] = reducers;
        assertEquals(0, ToolRunner.run(new Configuration(), tool, all));
        return out;
    }

    // Unlocking title with a QQ flag fires both jiesuo rules; epilepsy title with a QQ flag; a short row is skipped.
    static final String RULE_ROWS = row("http://i/1", 3, "手机解锁", 8, "破解方法", 18, "1", 23, "2", 34, "2", 35, "2")
            + row("http://i/2", 3, "癫痫治疗", 18, "1") + row("http://i/3", 8, "苹果官网解锁本工作室承诺", 23, "1")
            + "short\tline\n";

    @Test
    public void rulesLabelEachMatchingArticle() throws Exception {
        List<String> out = lines(run(new GetBadWeixinUrlRulesWithPatterns(), "1", input(RULE_ROWS).getPath()), "part-");
        // The third row gets no label from this tool, and the short line is skipped.
        assertEquals(2, out.size());
        // Both jiesuo rules fire on i/1. The regex accepts 001 and 002 in either order, each
        // followed by a tab.
        assertTrue(out.get(0), out.get(0).matches("http://i/1\t(手机解锁:jiesuo00[12]\t){2}"));
        assertEquals("http://i/2\t癫痫治疗:dianxian001\t", out.get(1));
    }

    @Test
    public void rulesLabelRowsWithoutTheOptionalLastColumns() throws Exception {
        // 30 columns: columns 30 to 43 are missing.
        String[] f = row("http://i/2", 3, "癫痫治疗", 18, "1").split("\t");
        // copyOf to 30 keeps columns 0 to 29, so the title at 3 and column 18 are still present.
        String rows = String.join("\t", Arrays.copyOf(f, 30)) + "\n";
        assertEquals("http://i/2\t癫痫治疗:dianxian001\t\n",
                text(run(new GetBadWeixinUrlRulesWithPatterns(), "1", input(rows).getPath()), "part-"));
    }

    @Test
    public void rules2LabelFraudByRepeatedTitleAndQq() throws Exception {
        // Only i/1 has columns 34 and 35 and column 23 set above 1, and it is the only row
        // labelled.
        assertEquals(OUTER + "\thttp://i/1\t手机解锁\tzhapian001_jiesuo\t\n",
                text(run(new GetBadWeixinUrlRulesWithPatterns_2(), "1", input(RULE_ROWS).getPath()), "part-"));
    }

    @Test
    public void newRuleLabelsMatchContentPhrases() throws Exception {
        // The label is printed with the row's title, here the default 标题 from column 3, since i/3
        // sets only its content.
        assertEquals(OUTER + "\thttp://i/3\t标题:20161119_01\t\n",
                text(run(new GetBadWeixinUrlRulesWithPatterns_newRule_label(), "1", input(RULE_ROWS).getPath()), "part-"));
    }

    @Test
    public void titleContentClassifiedKeepsTitleAndContent() throws Exception {
        List<String> out = lines(run(new GetBadWeixinUrlRulesWithPatterns_title_content_classified(), "1",
                input(RULE_ROWS).getPath()), "part-");
        assertEquals(2, out.size());
        // Rows echo url, title and content before the classes, and i/1 carries two zhapian labels.
        assertTrue(out.get(0), out.get(0).startsWith("http://i/1\t手机解锁\t破解方法\tzhapian_0"));
        assertTrue(out.get(0), out.get(0).contains("\tzhapian_001\t"));
        assertEquals("http://i/2\t癫痫治疗\t正文\tyiliao\t", out.get(1));
    }

    @Test
    public void onlineRulesRunFromTheFirstRuleToTheLast() throws Exception {
        // zhapian001_jiesuo is its first rule, 20161119_40_8 its last (the rules span three methods).
        String rows = RULE_ROWS + row("http://i/4", 8, "帮他爸卖西瓜", 4, "5", 5, "200", 9, "80", 44, "1", 46, "7");
        List<String> out = lines(run(new GetBadWeixinUrlRulesWithPatterns_online(), "1", input(rows).getPath()), "part-");
        assertTrue(out.toString(), out.contains("http://i/1\t手机解锁:zhapian001_jiesuo"));
        // The i/4 row exists to reach the rule named as last, and its label is the final line.
        assertEquals("http://i/4\t标题:20161119_40_8", out.get(out.size() - 1));
    }

    @Test
    public void aBadNumberEndsTheRowsRulesButKeepsEarlierLabels() throws Exception {
        // jiesuo001/002 fire before zhongguoren005 parses content_length "x" and ends the row.
        String rows = row("http://i/1", 3, "出彩中国人解锁", 18, "1", 11, "1", 9, "x");
        List<String> out = lines(run(new GetBadWeixinUrlRulesWithPatterns(), "1", input(rows).getPath()), "part-");
        // Only i/1 comes out, carrying the two labels written before the parse of "x" failed.
        assertEquals(1, out.size());
        assertTrue(out.get(0), out.get(0).matches("http://i/1\t(出彩中国人解锁:jiesuo00[12]\t){2}"));
    }

    @Test
    public void repeatTitleWithQqFindsWeixinIdsInShortTitles() throws Exception {
        // Four id-like tokens in the title and one in the content: rule 2; the map output is the result.
        File in = input(row("u", 3, "abc12 def34 ghi56 jkl78", 8, "see xyz99999") + row("v"));
        File out = new File(tmp.getRoot(), "out");
        assertEquals(0, ToolRunner.run(new Configuration(), new GetRepeatTitleWithQQ(),
                new String[] {in.getPath(), out.getPath(), "0"}));
        // With 0 reducers the map output is written as it is. Row v, whose title and content hold
        // no id-like token, adds no line. The numbers are the 4, 1 and 2 counted in the comment
        // above.
        assertEquals("abc12 def34 ghi56 jkl78\t\t4\t1\t2\n", text(out, "part-"));
    }

    @Test
    public void mergeWeixinFeatureAppendsTheBetRatio() throws Exception {
        String feature = row("http://i/1");
        // Bet lines are outer url, inner url and ratio. i/9 has a ratio but no feature row.
        File bet = write(new File(tmp.newFolder(), "b"), OUTER + "\thttp://i/1\t0.75\n" + OUTER + "\thttp://i/9\t0.5\n");
        File out = new File(tmp.getRoot(), "out");
        assertEquals(0, ToolRunner.run(new Configuration(), new MergeWeixinFeature(),
                new String[] {input(feature).getPath(), bet.getPath(), out.getPath(), "1"}));
        // The url with a ratio and no feature row gives an empty row with its ratio.
        assertEquals(feature.trim() + "\t0.75\n\t0.5\n", text(out, "part-"));
    }

    @Test
    public void mergeWeixinPrefixKeepsPrefixesWithAFifthBlack() throws Exception {
        String p1 = "http://mp.weixin.qq.com/count/oid1234567890abc/100/";
        String p2 = "http://mp.weixin.qq.com/count/oidzzzzzzzzzzzz/5/";
        File all = input("o\t" + p1 + "1\no\t" + p1 + "2\no\t" + p2 + "1\n");
        File black = write(new File(tmp.newFolder(), "b"), p1 + "1\tx\n");
        File out = new File(tmp.getRoot(), "out");
        assertEquals(0, ToolRunner.run(new Configuration(), new MergeWeixinPrefix(),
                new String[] {all.getPath(), black.getPath(), out.getPath(), "1"}));
        // p1 has two urls, and one of them is in the black file. p1 is written followed by an
        // empty column, and p2 is not written.
        assertEquals(p1 + "\t\n", text(out, "part-"));
    }

    @Test
    public void getBadWeixinUrlAppliesTheFeatureRules() throws Exception {
        String model = new File("weixin-model").getAbsolutePath();
        // r1 sets columns 7, 5 and 4, and r6 sets 14, 4 and 9, so each meets one rule. The
        // all-zero i/3 row meets none and is dropped.
        String r1 = row("http://i/1", 7, "1", 5, "1000", 4, "45");
        String r6 = row("http://i/2", 14, "0.8", 4, "40", 9, "100");
        File out = run(new getBadWeixinUrl(), "0", "-files", model + "/category," + model + "/bigram_model",
                input(r1 + r6 + row("http://i/3")).getPath());
        // With 0 reducers each flagged row is echoed whole, with its rule name appended after a
        // tab.
        assertEquals(r1.trim() + "\trule1\n" + r6.trim() + "\trule6\n", text(out, "part-"));
    }

    @Test
    public void weixinToMlFeatureWritesLabelledSamples() throws Exception {
        File side = tmp.newFolder("side");
        // The keyword lists and the url lists travel to the tasks by -files. The positive and
        // negative url lists are written in GBK.
        String files = String.join(",", write(new File(side, "title_key_words.txt"), "解锁\n天气\n").getPath(),
                write(new File(side, "content_key_words.txt"), "破解\n").getPath(),
                write(new File(side, "positive"), "http://i/1\t正\n", Charset.forName("GBK")).getPath(),
                write(new File(side, "negative"), "http://i/2\n", Charset.forName("GBK")).getPath());
        // i/1 is listed as positive, i/2 as negative, and i/3 in neither, so only the first two
        // are checked.
        File in = input(row("http://i/1", 3, "手机解锁", 8, "破解", 4, "4") + row("http://i/2") + row("http://i/3"));
        File out = new File(tmp.getRoot(), "out");
        assertEquals(0, ToolRunner.run(new Configuration(), new WeixinToMLFeature(),
                new String[] {"-files", files, in.getPath(), out.getPath(), "1"}));
        String pos = text(out, "positive");
        // title_length is column 4. Keyword features are numbered by line, so 解锁 in 手机解锁 gives
        // title_key_word_0:1, and 破解 gives content_key_word_0:1.
        assertTrue(pos, pos.startsWith("http://i/1\t1 title_length:4 content_html_length:0 "));
        assertTrue(pos, pos.endsWith(" title_key_word_0:1 title_key_word_1:0 content_key_word_0:1\n"));
        String neg = text(out, "negative");
        assertTrue(neg, neg.startsWith("http://i/2\t0 title_length:0 "));
        assertTrue(neg, neg.endsWith(" title_key_word_0:0 title_key_word_1:0 content_key_word_0:0\n"));
    }

    @Test
    public void offsumParserWritesFeaturesWithGroupUniqueness() throws Exception {
        List<String> rows = offsumParser("",
                WeixinArticalXmlandHtmlParserTest.item("1", "时时彩计划稳赚时时彩计划", "<p>加ＱＱ１２３４５６７８９ 时时彩</p>")
                + WeixinArticalXmlandHtmlParserTest.item("2", "今日天气晴转多云气温回升", "<p>今天天气很好</p>"));
        assertEquals(2, rows.size());
        // The bet row is picked by its title, so the test does not rely on row order.
        String[] bet = rows.get(rows.get(0).contains("\t时时彩") ? 0 : 1).split("\t", -1);
        // Column 1 of this parser's rows is the count url built from openid oid1, mid 100 and idx
        // 1.
        assertEquals("http://mp.weixin.qq.com/count/oid1/100/1", bet[1]);
        assertEquals("1", bet[23]);
        assertEquals("2", bet[28]);
        assertEquals("时时彩计划", bet[33]);
        // Same image, different content in the group of two.
        assertEquals(Arrays.asList("1", "0", "2"), Arrays.asList(bet[44], bet[45], bet[46]));
    }

    @Test
    public void offsumParserWritesAnArticleWithLineBreaksAndNoPictureAsOneRow() throws Exception {
        List<String> rows = offsumParser("",
                WeixinArticalXmlandHtmlParserTest.item("1", "今日天气晴转多云气温回升", "<p>今天天气</p>\n<p>很好</p>")
                        .replace("http://img/1.jpg", ""));
        // The line break in the html and the empty picture url still give exactly one row.
        assertEquals(rows.toString(), 1, rows.size());
        assertEquals(47, rows.get(0).split("\t", -1).length);
    }

    @Test
    public void offsumParserKeepsTheNicknameUsernameAndSignatureOfTheAccount() throws Exception {
        List<String> rows = offsumParser("<appinfo><baseAppInfo><nickname>Nick</nickname><username>gh_user1</username>"
                + "<signature>my sign\n\tsecond line</signature></baseAppInfo></appinfo>",
                WeixinArticalXmlandHtmlParserTest.item("1", "今日天气晴转多云气温回升", "<p>今天天气很好</p>"));
        assertEquals(rows.toString(), 1, rows.size());
        String[] row = rows.get(0).split("\t", -1);
        // The newline and tab in the signature fold into one space here as well.
        assertEquals(Arrays.asList("Nick", "gh_user1", "my sign second line"), Arrays.asList(row[30], row[31], row[32]));
    }

    @Test
    public void offsumParserFlagsAPageWhoseWholeTextIsInALowercaseWhiteStyle() throws Exception {
        List<String> rows = offsumParser("", WeixinArticalXmlandHtmlParserTest.item("1", "今日天气晴转多云气温回升",
                "<p><span style=\"color: #ffffff\">hidden words here</span></p>"));
        assertEquals("1", rows.get(0).split("\t", -1)[13]);
    }

    /** Runs WeixinArticalXmlandHtmlParserOffsum on one record of the given appinfo and articles and returns its rows. */
    private List<String> offsumParser(String appinfo, String items) throws Exception {
        File xml = tmp.newFolder("xml");
        // appinfo, which may be empty, sits between openid and baseAppMsgInfo, matching the other
        // parser's record layout.
        write(new File(xml, "a.xml"), "<ToPushAppMsgInfo><openid>oid1</openid>" + appinfo + "<baseAppMsgInfo>\n" + items
                + "</baseAppMsgInfo></ToPushAppMsgInfo>\n");
        File side = tmp.newFolder("side");
        String model = new File("weixin-model").getAbsolutePath();
        // write returns the file it wrote, and concatenation turns it into its path for the -files
        // list.
        String files = model + "/category," + model + "/bigram_model," + write(new File(side, "rule.txt"), "★\n")
                + "," + write(new File(side, "bet_rule.txt"), "时时彩\n");
        File out = new File(tmp.getRoot(), "out");
        Configuration conf = new Configuration();
        conf.set("mapred.job.name", "weixin");
        conf.set("weixin.artical.input", xml.getPath());
        conf.set("mapreduce.output.fileoutputformat.outputdir", out.getPath());
        assertEquals(0, ToolRunner.run(conf, new WeixinArticalXmlandHtmlParserOffsum(), new String[] {"-files", files}));
        // This job's rows are read from part- files, not from a named Total output.
        return lines(out, "part-");
    }
}
