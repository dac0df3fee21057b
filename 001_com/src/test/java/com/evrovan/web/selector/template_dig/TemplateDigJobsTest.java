/*
 * Exercises the template-digging tools: the two page pickers that build an InvalidModel from page
 * records, Runner turning models into site and domain rules, the two model filters, and the main
 * methods of several helpers and of MrSamplePvUrl. Each tool reads side files by bare name from
 * the working folder or its conf subfolder, so tests write what they need and removeSideFiles
 * deletes them afterwards. Models for the filters and Runner are written in their string form by
 * model() and parsed with InvalidModel.fromString. Printed output is captured by swapping
 * System.out.
 */
package com.evrovan.web.selector.template_dig;

import static com.evrovan.web.selector.wapdig.JobFiles.offsumPage;
import static com.evrovan.web.selector.wapdig.JobFiles.originPage;
import static com.evrovan.web.selector.wapdig.JobFiles.read;
import static com.evrovan.web.selector.wapdig.JobFiles.run;
import static com.evrovan.web.selector.wapdig.JobFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The template digging tools, each on a small input, and the rules they rest on. */
public class TemplateDigJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // the tools read these from the working folder
    static final String[] SIDE = { "INVALID_WORD", "t.htm" };
    /**
     * Runner reads all nine from conf. The Runner test writes every one empty, then gives
     * INVALID_WORD a word.
     */
    static final String[] RULES = { "invalid_maintain.txt", "invalid_filt.txt", "invalid_multiword.txt",
            "INVALID_WORD", "invalid_further_filt.txt", "invalid_further_filt2.txt", "all_res_oneline5.txt",
            "tag0_invalid_regex.txt", "tag0_invalid_filt.txt" };

    @After
    public void removeSideFiles() {
        for (String f : SIDE)
            new File(f).delete();
        for (String f : RULES)
            new File("conf", f).delete();
        // The conf folder is deleted last, since a folder can only be removed once the rule files
        // in it are gone.
        new File("conf").delete();
    }

    /**
     * Returns whatever r printed, restoring the old System.out in finally even when r throws.
     */
    static String captureOut(Runnable r) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            r.run();
        } finally {
            System.setOut(old);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Only the title differs between pages. The shared text ">Sorry, page not found<" holds the
     * invalid word "not found" and is 23 characters long, brackets included, which matches the
     * avg_text_len the picker test expects.
     */
    static final String PAGE = "<html><head><title>Item %d</title></head><body><div>Sorry, page not found</div>"
            + "<p>hello</p></body></html>";

    @Test
    public void pagesPickerMakesAModelOfTextSharedByTenPages() throws Exception {
        write(new File("INVALID_WORD"), "not found\n");
        File in = tmp.newFolder("in");
        ByteArrayOutputStream pages = new ByteArrayOutputStream();
        for (int i = 0; i < 10; i++)
            pages.write(originPage("http://a.x.com/item/" + i + ".html", "", "", String.format(PAGE, i)));
        // b.x.com has one page and so gets no model. That leaves one model line, which is why the
        // whole output file can be parsed as a single model.
        pages.write(originPage("http://b.x.com/1.html", "", "", String.format(PAGE, 1))); // one page: no model
        Files.write(new File(in, "pages").toPath(), pages.toByteArray());
        File out = new File(tmp.getRoot(), "out");
        assertEquals(0, run(new PagesPicker(), in.getPath(), out));
        InvalidModel m = InvalidModel.fromString(read(new File(out, "invalid-model-r-00000")).trim());
        assertEquals("a.x.com", m.site);
        assertEquals(">Sorry, page not found<", m.invalid_text);
        assertEquals(10, m.url_num);
        assertEquals(10, m.pages.size());
        assertEquals(23, m.avg_text_len);
    }

    @Test
    public void pagesPickerFromOffsumKeepsOneSamplePage() throws Exception {
        write(new File("INVALID_WORD"), "not found\n");
        File in = tmp.newFolder("in");
        ByteArrayOutputStream pages = new ByteArrayOutputStream();
        for (int i = 1; i < 3; i++)
            pages.write(offsumPage("http://a.x.com/item/" + i + ".html", String.format(PAGE, i)));
        // an oversized snapshot is counted and the record's next snapshot still read
        pages.write(offsumPage("http://a.x.com/item/0.html", new String(new char[4194305]), String.format(PAGE, 0)));
        Files.write(new File(in, "pages").toPath(), pages.toByteArray());
        File out = new File(tmp.getRoot(), "out");
        assertEquals(0, run(new PagesPickerFromOffsum(), in.getPath(), out));
        InvalidModel m = InvalidModel.fromString(read(new File(out, "invalid-model-r-00000")).trim());
        assertEquals(">Sorry, page not found<", m.invalid_text);
        assertEquals(3, m.url_num);
        assertEquals(1, m.pages.size());
    }

    /**
     * Builds the string form of an InvalidModel: top-level fields joined by "#&#&#&#", and one
     * page whose fields are joined by "#@#@#@#". textLen goes into both the model and its page,
     * and the long-page checks use 900 for it.
     */
    static String model(String site, String text, int textLen) {
        String s = "#&#&#&#", p = "#@#@#@#";
        String page = "http://" + site + "/p" + p + "T" + p + textLen + p + "false" + p + "1" + p + "0" + p + "0" + p + "0";
        return site + s + text + s + "false" + s + "5" + s + textLen + s + "1" + s + page;
    }

    @Test
    public void runnerMergesTheSitesOfOneDomain() throws Exception {
        new File("conf").mkdir();
        for (String f : RULES)
            write(new File("conf", f), "");
        write(new File("conf", "INVALID_WORD"), "not found\n");
        File in = tmp.newFile("models");
        // a, b and c share x.com and are expected to merge into one domain rule. Of the y.com
        // sites only d remains once e and f are rejected, so d gets a site rule.
        write(in, model("a.x.com", "Sorry page not found 404", 50) + "\n" + model("b.x.com", "Sorry page not found 404", 50)
                + "\n" + model("c.x.com", "Sorry page not found 404", 50) + "\n"
                + model("d.y.com", "Sorry page not found 404", 50) + "\n"
                + model("e.y.com", "Sorry page not found 404", 900) + "\n" // long pages: not a template
                + model("f.y.com", "nothing to see", 50) + "\n"); // no invalid word
        File site = new File(tmp.getRoot(), "site"), domain = new File(tmp.getRoot(), "domain");
        Runner.main(new String[] { in.getPath(), site.getPath(), domain.getPath() });
        // The site file must hold exactly this one line, with the dots in its url regex escaped
        // and a number as its last field. The domain file is checked only by its prefix.
        assertTrue(read(site).matches("Sorry page not found 404\t10000\tKeepHome_DelBig_DelSmall\tjdoe\tALL\t"
                + "\\^http://d\\.y\\.com/\thttp://d\\.y\\.com/p\t\\d+\n"));
        assertTrue(read(domain).startsWith("Sorry page not found 404\t10000\tKeepHome_DelBig_DelSmall\tjdoe\tALL\t"
                + "^http://\\w+.x.com/\thttp://a.x.com/p\t"));
    }

    static InvalidModel parsed(String site, String text, int textLen) {
        return InvalidModel.fromString(model(site, text, textLen));
    }

    @Test
    public void invalidModelFilterRejectsByItsRuleFiles() throws Exception {
        File d = tmp.newFolder("rules");
        String[] names = { "maintain", "filt", "multi", "word", "text", "regex", "history" };
        // Each rule text goes to the file of the same index in names. For example,
        // "Sorry\t.*404.*" pairs a key with a regex its text must also match.
        String[] rules = { "Sorry\t.*404.*\n", ".*moved.*\t.*here.*\n", ".*gone.*\t2\n", "not found\ngone\n",
                "login\n", ".*[0-9]{6}.*\n", "old text\tx\tALL\ta.com\n" };
        for (int i = 0; i < names.length; i++)
            write(new File(d, names[i]), rules[i]);
        InvalidModelFilter f = new InvalidModelFilter();
        String[] p = new String[names.length];
        for (int i = 0; i < names.length; i++)
            p[i] = new File(d, names[i]).getPath();
        // init takes the seven paths in this fixed order: maintain, filt, multi, word, text,
        // regex, history.
        f.init(p[0], p[1], p[2], p[3], p[4], p[5], p[6]);
        assertTrue(f.isInvalidModel(parsed("a.com", "Sorry page not found 404", 50)));
        assertFalse(f.isInvalidModel(parsed("a.com", "Sorry not found", 50))); // "Sorry" texts must match .*404.*
        assertFalse(f.isInvalidModel(parsed("a.com", "moved, not found here", 50))); // key and value regex match
        assertFalse(f.isInvalidModel(parsed("a.com", "page gone", 50))); // needs two invalid words
        assertTrue(f.isInvalidModel(parsed("a.com", "page gone, not found", 50)));
        assertFalse(f.isInvalidModel(parsed("a.com", "login: not found", 50)));
        assertFalse(f.isInvalidModel(parsed("a.com", "id 123456 not found", 50)));
        assertFalse(f.isInvalidModel(parsed("a.com", "old text", 50))); // mined before
        assertFalse(f.isInvalidModel(parsed("a.com", "page not found 2010", 50))); // a 0 without 404
        assertFalse(f.isInvalidModel(parsed("a.com", "not found", 900))); // long pages
    }

    @Test
    public void tag0FilterKeepsEmptyListPagesWithoutPageNumbers() throws Exception {
        File re = tmp.newFile("re"), filt = tmp.newFile("filt");
        // Two zero patterns: ">0<" and "(0)". init takes the regex file first and then the
        // filter-word file.
        write(re, ".*>0<.*\n.*\\(0\\).*\n");
        write(filt, "comment\n");
        Tag0InvalidModelFilter f = new Tag0InvalidModelFilter();
        f.init(re.getPath(), filt.getPath());
        assertTrue(f.isInvalidModel(parsed("a.com", "results (0)", 50)));
        assertFalse(f.isInvalidModel(parsed("a.com", "results (0) of 5", 50))); // a page number 2..9
        assertFalse(f.isInvalidModel(parsed("a.com", "comment (0)", 50)));
        assertTrue(f.isInvalidModel(parsed("a.com", "results >0< of 5", 50))); // ">0<" outweighs a page number
        assertFalse(f.isInvalidModel(parsed("a.com", "results (0)", 900)));
        assertFalse(f.isInvalidModel(parsed("a.com", "results", 50))); // no 0 at all
    }

    @Test
    public void htmlContentHandlerListsTheShortTextsHoldingAnInvalidWord() throws Exception {
        write(new File("t.htm"), "<html>hi</html>");
        write(new File("INVALID_WORD"), "asdf\n");
        // Each printed line is a short text holding the invalid word, wrapped in '>' and '<'.
        assertEquals(">asdf<\n>test<div>0</div><\n", captureOut(new Runnable() {
            public void run() {
                try {
                    HtmlContentHandler.main(new String[0]);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }));
    }

    @Test
    public void pageFeatureMainPrintsARoundTrip() throws Exception {
        String out = captureOut(new Runnable() {
            public void run() {
                try {
                    PageFeature.main(new String[0]);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        String[] lines = out.split("\n");
        // main prints a PageFeature's string form and then the form again after a round trip, so
        // the two lines must be equal.
        assertEquals(lines[0], lines[1]);
        // The string form ends with page fields joined by the same "#@#@#@#" separator that
        // model() uses.
        assertTrue(lines[0].endsWith("#@#@#@#1#@#@#@#<dfa#@#@#@#0"));
    }

    @Test
    public void trimerCutsTheTitleOutOfTheText() {
        // With no arguments, main prints only "Error:".
        assertEquals("Error:\n", captureOut(new Runnable() {
            public void run() {
                InvalidTextTrimer.main(new String[0]);
            }
        }));
        // title at the right end: cut off
        assertEquals("Sorry: ", InvalidTextTrimer.trimInvalidText("Sorry: page missing", "page missing"));
        // title in the middle: replaced by '|'
        assertEquals("ab: | :cd", InvalidTextTrimer.trimInvalidText("ab: page missing :cd", "page missing"));
        // title at the left end: the text right of it stays
        assertEquals(" - try again later", InvalidTextTrimer.trimInvalidText("page missing - try again later", "page missing"));
        // no title, or a shared run shorter than 2: unchanged
        assertEquals("page missing", InvalidTextTrimer.trimInvalidText("page missing", "NULL"));
        assertEquals("abc", InvalidTextTrimer.trimInvalidText("abc", "xyz"));
    }

    @Test
    public void sampleOfPvUrlsCountsEachPageView() throws Exception {
        File in = tmp.newFile("pv");
        // Lines hold a type, a url, a page view count and one more field. Only the first line, an
        // http URL line with all four fields, gives output, repeated once per view: 3 lines.
        write(in, "URL\thttp://a.com/1\t3\tx\nURL\thttps://a.com/2\t1\tx\nHOST\thttp://a.com/3\t1\tx\nURL\thttp://a.com/4\t1\n");
        File out = new File(tmp.getRoot(), "out");
        assertEquals(0, run(new MrSamplePvUrl(), in.getPath(), out));
        assertEquals("http://a.com/1\nhttp://a.com/1\nhttp://a.com/1\n", read(new File(out, "part-r-00000")));
    }
}
