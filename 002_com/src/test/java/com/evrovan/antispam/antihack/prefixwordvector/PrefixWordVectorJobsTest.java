/*
 * Runs each prefix word-vector tool locally on tiny inputs and checks its GBK or UTF-8 part files.
 * side() writes the word lists a tool opens, filling one and leaving the rest empty. run() passes
 * -files, the inputs, the output folder and the reducer count in that order, and gbk() reads the
 * result back. A reducer count of 0 makes a job map-only, so its lines keep input order; tests
 * that need grouping by key use 1.
 */
package com.evrovan.antispam.antihack.prefixwordvector;

import static com.evrovan.antispam.JobOutput.lines;
import static com.evrovan.antispam.JobOutput.stdout;
import static com.evrovan.antispam.JobOutput.text;
import static com.evrovan.antispam.JobOutput.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The prefix word-vector jobs. Each reads its word lists from the task's working folder (given as
 * -files); inputs are GB18030 text, most outputs GBK and many LZO-compressed.
 */
public class PrefixWordVectorJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final Charset GBK = Charset.forName("GBK");
    static final Charset GB18030 = Charset.forName("GB18030");
    /**
     * Five porn words; side() writes them one per line into seqing_word.txt.
     */
    static final String SEQING = "美女,色情,成人,激情,性感";
    /**
     * A word vector of word:count fields joined by tabs: the five porn words plus one other word.
     */
    static final String WORDS = "美女:50\t色情:40\t成人:30\t激情:20\t性感:10\t新闻:5";

    /** Side files: the GBK and UTF-8 ones the tool opens (space-separated names), one of them holding words. */
    String side(String gbk, String utf8, String file, String words) throws Exception {
        File dir = tmp.newFolder();
        List<String> paths = new ArrayList<String>();
        String[] lists = {gbk, utf8};
        // Pass 0 writes the GBK names and pass 1 the UTF-8 names. Splitting an empty list gives
        // one empty name, which is skipped.
        for (int l = 0; l < 2; l++) {
            for (String name : lists[l].split(" ")) {
                if (!name.isEmpty()) {
                    // The chosen file gets the words with commas turned into newlines; every other
                    // file is written empty.
                    String text = name.equals(file) ? words.replace(",", "\n") + "\n" : "";
                    paths.add(write(new File(dir, name), text, l == 0 ? GBK : StandardCharsets.UTF_8).getPath());
                }
            }
        }
        // Comma-joined paths, the form -files takes.
        return String.join(",", paths);
    }

    File in(String text) throws Exception {
        return write(new File(tmp.newFolder(), "p"), text, GB18030);
    }

    File out() {
        return new File(tmp.getRoot(), "out");
    }

    /** Runs tool with -files files (when given), the inputs, the output folder and the reducer count. */
    void run(Tool tool, String files, int reducers, Object... inputs) throws Exception {
        List<String> args = new ArrayList<String>();
        if (files != null) {
            args.add("-files");
            args.add(files);
        }
        for (Object i : inputs) {
            args.add(i.toString());
        }
        // The output folder and reducer count always come last, after every input.
        args.add(out().getPath());
        args.add(String.valueOf(reducers));
        assertEquals(0, ToolRunner.run(new Configuration(), tool, args.toArray(new String[0])));
    }

    String gbk(String prefix) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Every file starting with prefix is read, so both part-m and part-r outputs match
        // "part-".
        for (String line : lines(out(), prefix, GBK)) {
            sb.append(line).append('\n');
        }
        return sb.toString();
    }

    static final String BAD_PREFIX_GBK = "bad_words.txt bad_words_gov_edu.txt domain_whitelist illegal_word.txt bocai_word.txt "
            + "kaijiang_words.txt qiang.txt zhuanzhang_word.txt dianxian_word.txt";
    /**
     * a.com has two bad words above 10, white.com is white-listed, b.gov.cn uses gov/edu words,
     * and c.com has only one bad word.
     */
    static final String BAD_PREFIX_IN = "http://www.a.com/x/\t赌博:30\t彩票:25\t新闻:5\nhttp://www.white.com/x/\t赌博:30\t彩票:25\n"
            + "http://www.b.gov.cn/x/\t代开:20\t发票:11\nhttp://www.c.com/x/\t赌博:30\t新闻:5\n";

    String badPrefixSide() throws Exception {
        String files = side(BAD_PREFIX_GBK, "shishicai.txt", "bad_words.txt", "赌博,彩票");
        // All side files share one folder; the first path's parent finds it, so two more lists can
        // be filled after side() returns.
        File dir = new File(files.split(",")[0]).getParentFile();
        write(new File(dir, "bad_words_gov_edu.txt"), "代开\n发票\n", GBK);
        write(new File(dir, "domain_whitelist"), "white.com\n", GBK);
        return files;
    }

    @Test
    public void badPrefixNeedsTwoFrequentBadWords() throws Exception {
        // Two bad words (or two gov/edu words) over 10 each; the white-listed domain and one word are not enough.
        run(new getBadPrefix(), badPrefixSide(), 0, in(BAD_PREFIX_IN));
        assertEquals("http://www.a.com/x/\t\nhttp://www.b.gov.cn/x/\t\n", gbk("part-"));
    }

    @Test
    public void badPrefixWithRuleNamesTheRule() throws Exception {
        run(new getBadPrefixWithRule(), badPrefixSide(), 0, in(BAD_PREFIX_IN));
        // The second field names the list that caught each prefix: bad for a.com and gov for
        // b.gov.cn.
        assertEquals("http://www.a.com/x/\tbad\nhttp://www.b.gov.cn/x/\tgov\n", gbk("part-"));
    }

    static final String SECOND_GBK = "bad_words.txt bocai_word.txt sifu_word.txt seqing_word.txt bad_words_gov_edu.txt "
            + "domain_whitelist dianxian_word.txt white_hospital_word.txt gupiao_word.txt zhuanzhang_word.txt banzheng.txt "
            + "mijian.txt qiang.txt xiaojie.txt kaijiang_words.txt majiangji_words.txt illegal_word.txt";
    /**
     * The same vector sits on a plain prefix and on a thread- prefix, and b.com holds only a
     * non-porn word.
     */
    static final String SECOND_IN = "http://www.a.com/x/\t100\t" + WORDS + "\nhttp://www.a.com/thread-\t100\t" + WORDS
            + "\nhttp://www.b.com/y/\t100\t新闻:50\n";

    @Test
    public void badSecondPrefixFlagsPornWordsAndSetsThreadPrefixesApart() throws Exception {
        run(new getBadSecondPrefix(), side(SECOND_GBK, "caiji_words.txt caiji_words2.txt jianting.txt shishicai.txt",
                "seqing_word.txt", SEQING), 0, in(SECOND_IN));
        assertEquals("http://www.a.com/x/\t\n", gbk("part-"));
        // The thread- prefix goes to separate files whose names start with "thread" instead of
        // "part-".
        assertEquals("http://www.a.com/thread-\tINCLUSIVE\tDISALLOWED\n", gbk("thread"));
    }

    @Test
    public void healthWordsCancelTheSecondPrefixPornVerdict() throws Exception {
        String files = side(SECOND_GBK, "caiji_words.txt caiji_words2.txt jianting.txt shishicai.txt", "seqing_word.txt", SEQING);
        // The same five words also read as hospital words.
        write(new File(new File(files.split(",")[0]).getParentFile(), "white_hospital_word.txt"), SEQING.replace(",", "\n"), GBK);
        run(new getBadSecondPrefix(), files, 0, in(SECOND_IN));
        assertEquals("", gbk("part-"));
        assertEquals("http://www.a.com/thread-\tINCLUSIVE\tDISALLOWED\n", gbk("thread"));
    }

    @Test
    public void badSecondPrefixWithRuleNamesEachHit() throws Exception {
        run(new getBadSecondPrefixWithRule(), side(SECOND_GBK, "caiji_words.txt caiji_words2.txt jianting.txt shishicai.txt",
                "seqing_word.txt", SEQING), 0, in(SECOND_IN));
        // The 4th and the 5th porn word each add the rule name.
        assertEquals("http://www.a.com/x/\tseqingseqing\n", gbk("part-"));
    }

    @Test
    public void badThreadPrefixWritesPrefixAndUrlLength() throws Exception {
        // illegal_word.txt is dropped from the list and caiji_words.txt added. The UTF-8 list is
        // empty, so only GBK files are written.
        run(new getBadThreadPrefix(), side(SECOND_GBK.replace(" illegal_word.txt", "") + " caiji_words.txt", "",
                "seqing_word.txt", SEQING), 0, in("http://www.a.com/t/#25\t100\t" + WORDS + "\nhttp://www.b.com/t/#20\t100\t新闻:50\n"));
        // The #25 suffix of the input url becomes the second field of the output.
        assertEquals("http://www.a.com/t/\t25\n", gbk("part-"));
    }

    @Test
    public void badHostNeedsFivePornWordsAboveTheirShare() throws Exception {
        run(new getBadHost(), side("bad_words.txt sifu_word.txt bad_words_gov_edu.txt domain_whitelist illegal_word.txt",
                "bocai_word.txt seqing_word.txt caiji_words.txt caiji_words2.txt pojie.txt health_sex.txt shishicai.txt",
                "seqing_word.txt", SEQING), 0, in("http://www.a.com/\t100\t0.5\t" + WORDS + "\nhttp://www.b.com/\t100\t0.5\t新闻:50\n"));
        assertEquals("http://www.a.com/\t\n", gbk("part-"));
    }

    @Test
    public void caijiHostTakesBigShallowHostsAndPornHosts() throws Exception {
        // a.com qualifies through its porn words and big.com through its 20000 urls with third
        // field 1.5 and no words; b.com has neither.
        run(new getCaijiHost(), side("", "domain_whitelist caiji_words.txt caiji_words2.txt renti.txt bad_words.txt "
                + "bocai_word.txt sifu_word.txt seqing_word.txt illegal_word.txt pojie.txt", "seqing_word.txt", SEQING), 0,
                in("http://www.a.com/\t100\t3.0\t" + WORDS + "\nhttp://www.big.com/\t20000\t1.5\nhttp://www.b.com/\t100\t3.0\t新闻:50\n"));
        assertEquals("http://www.a.com/\t\nhttp://www.big.com/\t\n", gbk("part-"));
    }

    @Test
    public void badPrefixTopicKeepsPornAndGamblingTopics() throws Exception {
        // domain_whitelist is both the only GBK list and the filled file, holding white.com.
        run(new getBadPrefixTopic(), side("domain_whitelist", "", "domain_whitelist", "white.com"), 0,
                in("http://www.a.com/x/\trank0:色情:7\nhttp://www.a.com/y/\trank0:色情:4\nhttp://www.white.com/x/\trank0:博彩:9\n"
                        + "http://www.b.com/x/\trank0:新闻:9\n"));
        // Only a.com/x/, with porn count 7, is kept. a.com/y/ with 4, the white-listed white.com
        // and b.com's other topic are not.
        assertEquals("http://www.a.com/x/\t\n", gbk("part-"));
    }

    @Test
    public void badCompanyHostTopicJoinsTopicAndCompanyHosts() throws Exception {
        // The topic names in the source are U+FFFD runs (its Chinese was lost); a topic holding one matches.
        String topic = "rank0:\ufffd\ufffd\ufffd\ufffd:";
        File topics = in("http://www.a.com/\t" + topic + "7\nhttp://www.b.com/\t" + topic + "3\nhttp://www.c.com/\t" + topic + "9\n");
        File company = in("http://www.a.com/\tx\nhttp://www.b.com/\n");
        // No side files and one reducer; the company hosts come first, then the topic file.
        run(new getBadCompanyHostTopic(), null, 1, company, topics);
        // Only a.com is kept. b.com is in both inputs but has topic count 3, and c.com appears
        // only among the topics.
        assertEquals("http://www.a.com/\t\n", gbk("part-"));
    }

    @Test
    public void homePageUrlTitleKeepsHomePagesWithTheTitleWords() throws Exception {
        String word = "\ufffd\ufffd\u02fe";
        run(new getHomePageUrlTitle(), null, 0, in("http://www.a.com/\t公司" + word + "网\nhttp://www.a.com/x\t" + word
                + "\nhttp://b.com/\tx\n"));
        // Only the home page whose title holds the word is kept; the word comes out as three ? in
        // the GBK output.
        assertEquals("http://www.a.com/\t公司???网\t\n", gbk("part-"));
    }

    @Test
    public void dianxianRulesMatchHospitalTitles() throws Exception {
        // Written as UTF-8, unlike most inputs here, and read back as UTF-8 by text().
        File titles = write(new File(tmp.newFolder(), "p"), "http://a.com/1\t癫痫专科医院\nhttp://a.com/2\t皮肤病医院排名\n"
                + "http://a.com/3\t新闻\n");
        run(new GetDianxian(), null, 0, titles);
        // The third title matches no rule, so it has no line.
        assertEquals("http://a.com/1\trule1\nhttp://a.com/2\trule11\n", text(out(), "part-"));
    }

    @Test
    public void newUrlBadHostKeepsNewUrlsNotSeenBefore() throws Exception {
        File old = write(new File(tmp.newFolder(), "p"), "http://a.com/\n");
        File oldHit = write(new File(tmp.newFolder(), "p"), "http://b.com/\n");
        File now = write(new File(tmp.newFolder(), "p"), "http://a.com/\nhttp://b.com/\nhttp://c.com/\nhttp://www.x.gov.cn/\n");
        // The inputs are old urls, old hits, then current urls. Only c.com is new, and the gov.cn
        // host is not written either.
        run(new getNewUrlBadHost(), null, 1, old, oldHit, now);
        assertEquals("http://c.com/\t\n", text(out(), "part-"));
    }

    @Test
    public void extensiveDomainAnalysisKeepsDomainsOfMostlySifuPages() throws Exception {
        String sifu = side("", "sifu.word", "sifu.word", "私服,传奇");
        // a.com: 3 of 4 inner pages are sifu; b.com's home page is not counted.
        File titles = write(new File(tmp.newFolder(), "p"), "http://a.com/1\t传奇私服\nhttp://a.com/2\t传奇\nhttp://a.com/3\t新闻\n"
                + "http://a.com/4\t私服\nhttp://www.b.com/\t私服\nhttp://b.com/x\t新闻\n");
        run(new ExtensiveDomainAnalysis(), sifu, 1, titles);
        // The output is the bare domain with no tab.
        assertEquals("a.com\n", text(out(), "part-"));
    }

    @Test
    public void extensiveDomainCheckTellsChildFromTotalDomains() throws Exception {
        String sifu = side("", "sifu.word", "sifu.word", "私服");
        File titles = write(new File(tmp.newFolder(), "p"), "http://a.com/\t新闻\nhttp://b.com/\t私服\n");
        File hits = write(new File(tmp.newFolder(), "p"), "a.com\nb.com\nc.com\n");
        run(new ExtensiveDomainCheck(), sifu, 1, titles, hits);
        // a.com's title has no sifu word and is labelled CHILD. b.com's title has one, and c.com
        // has no title at all; both are TOTAL.
        assertEquals("a.com\tCHILD\nb.com\tTOTAL\nc.com\tTOTAL\n", text(out(), "part-"));
    }

    @Test
    public void testPrintsTheDomainOfAnIpUrl() throws Exception {
        // The class named Test is written in full because the JUnit Test annotation is imported
        // under that name.
        assertEquals("1.1.1.1\n", stdout(() -> com.evrovan.antispam.antihack.prefixwordvector.Test.main(new String[0])));
    }

    @Test
    public void prefixTopicRanksTopicsByKeywordHits() throws Exception {
        File dir = tmp.newFolder();
        // topic.lst rows hold an id, a name and word:weight fields; the last row, "bad", has no
        // tabs.
        String files = write(new File(dir, "topic.lst"), "0\t色情\t美女:1\t图片:1\n1\t博彩\t彩票:1\nbad\n", GBK) + ","
                + write(new File(dir, "sorted_feature"), feature("彩票") + feature("美女") + feature("图片"), GBK);
        run(new getPrefixTopic(), files, 0, in("http://a.com/x/\t美女:3\t图片:1\t彩票:2\t新闻:1\n"));
        String result = gbk("part-");
        // 美女 and 图片 give the porn topic 2 hits and 彩票 gives gambling 1; the empty third rank shows
        // as null:0, and 新闻 belongs to no topic.
        assertTrue(result, result.startsWith("http://a.com/x/\trank0:色情:2\trank1:博彩:1\trank2:null:0\t"));
    }

    /**
     * A feature row: the word followed by 100 tab-separated 0.01 values.
     */
    static String feature(String word) {
        StringBuilder sb = new StringBuilder(word);
        for (int i = 0; i < 100; i++) {
            sb.append("\t0.01");
        }
        return sb.append('\n').toString();
    }

    /**
     * The two news/ pages share a prefix; the site root and the page with a one-letter title are
     * the cases the tools set apart.
     */
    static final String TITLES = "http://www.a.com/news/1.html\t美女图片\t美女 图片 的\n"
            + "http://www.a.com/news/2.html\t美女视频\t美女 视频\tNULL_CTITLE\nhttp://www.a.com/\t首页\t首页\nhttp://www.a.com/x\ty\n";

    @Test
    public void prefixTopFrequencyWordsCountsWordsOfInnerPrefixes() throws Exception {
        String files = side("stopwords.txt word_pb.txt", "", "stopwords.txt", "的");
        run(new getPrefixTopFrequencyWords(), files, 1, in(TITLES));
        // The site root's page and the one-letter title are left out.
        assertEquals("http://www.a.com/news/\t美女:2\t图片:1\t视频:1\t\n", gbk("part-"));
    }

    @Test
    public void hostTopFrequencyWordsAddsUrlCountAndDepth() throws Exception {
        // The host line holds url count 3 and mean depth 7/3 as a double; the one-letter title's
        // page is not counted.
        run(new getHostTopFrequencyWords(), side("stopwords.txt", "", "stopwords.txt", "的"), 1, in(TITLES));
        // Depths 3, 3 and 1.
        assertEquals("http://www.a.com/\t3\t2.3333333333333335\t美女:2\t图片:1\t视频:1\t首页:1\t\n", gbk("part-"));
    }

    @Test
    public void secondPrefixTopFrequencyWordsUsesContentTitleWords() throws Exception {
        run(new getSecondPrefixTopFrequencyWords(), side("stopwords.txt", "", "stopwords.txt", "的"), 1,
                in("http://www.a.com/news/1.html\t美女图片\t美女 图片 的\tNULL_CTITLE\n"
                        + "http://www.a.com/news/2.html\t美女视频\t美女 视频\t内容\t内容 美女\n"
                        + "http://www.a.com/\t首页\t首页\tNULL_CTITLE\nhttp://www.a.com/news/3.html\t无\t无\n"));
        // 美女 counts 3: once in each page's title words and once in the second page's content
        // words. news/3, with no content title field, and the root page do not count toward the 2.
        assertEquals("http://www.a.com/news/\t2\t美女:3\t图片:1\t视频:1\t内容:1\t\n", gbk("part-"));
    }

    @Test
    public void threadPrefixTopFrequencyWordsKeysByPrefixAndUrlLength() throws Exception {
        File in = write(new File(tmp.newFolder(), "p"), "http://www.a.com/t/1.html\tPREFIX::http://www.a.com/t/\t美女\t美女 图片\tNULL_CTITLE\n"
                + "http://www.a.com/t/2.html\tPREFIX::http://www.a.com/t/\t美女\t美女\tx\tx 图片\n");
        run(new getThreadPrefixTopFrequencyWords(), side("stopwords.txt", "", "stopwords.txt", "的"), 1, in);
        List<String> result = lines(out(), "part-", GBK);
        assertEquals(1, result.size());
        assertTrue(result.get(0), result.get(0).startsWith("http://www.a.com/t/#25\t2\t"));
        // 图片 and 美女 each count 2, one per line; x counts 1, from the second line's content words.
        assertEquals(Arrays.asList("图片:2", "美女:2", "x:1"), Arrays.asList(result.get(0).split("\t")).subList(2, 5));
    }

    @Test
    public void contentTitleSampleSamplesTitlesOfListedDomains() throws Exception {
        File hosts = write(new File(tmp.newFolder(), "p"), "http://www.a.com/\n");
        File hbaseHosts = write(new File(tmp.newFolder(), "p"), "http://b.a.com/\n");
        File titles = in("http://www.a.com/1\tc\t标题一\nhttp://www.a.com/2\tc\t标题二\nhttp://www.z.com/1\tc\t无\nshort\n");
        // Runs without -files and takes its own argument order: hosts, hbase hosts, titles,
        // output, then the reducer count.
        assertEquals(0, ToolRunner.run(new Configuration(), new ContentTitleSample(),
                new String[] {hosts.getPath(), hbaseHosts.getPath(), titles.getPath(), out().getPath(), "1"}));
        List<String> result = lines(out(), "part-");
        assertEquals(1, result.size());
        // A hundred slots, the unfilled ones "null".
        String[] sample = result.get(0).split("\t")[1].split(" ");
        assertEquals("a.com", result.get(0).split("\t")[0]);
        assertEquals(100, sample.length);
        // The two titles are sorted before comparing, since their slots are not in a fixed order;
        // z.com is not listed and "short" has no fields.
        assertEquals(Arrays.asList("标题一", "标题二"), Arrays.asList(sample).subList(0, 2).stream().sorted().collect(
                java.util.stream.Collectors.toList()));
        assertEquals("null", sample[2]);
    }
}
