/*
 * Runs the v1, v3 and v4 URL pattern builders through their main methods and compares the pattern
 * tree lines they print. It also checks the helpers the leaf split relies on:
 * refineCompactPatterns folding wildcard runs, Origins.mergeRange following the resulting merge
 * list, and the ranking of URLPatternTrait.qaComp. urls() supplies the 65-line input and
 * captureOut collects what a main prints. v1 reads the list from a file path and v4 from
 * System.in, so the v4 test swaps standard input as well. leafSplit runs the mains with built-in
 * origins and afterwards resets the v4 logger that those mains change.
 */
package com.evrovan.web.selector.urlpattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The pattern builders run from their own main on a URL list, and the rules the leaf split rests
 * on: folding runs of wildcards and the matching origin parts, and picking the most specific
 * pattern.
 */
public class URLPatternBuilderTest {
    /**
     * A fresh folder for each test, removed afterwards; it holds the URL list file given to v1.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Yields 60 distinct news pages (1000.html to 1059.html) and five identical about.html lines,
     * 65 newline-terminated URLs in all, so about.html is 5 of 65.
     */
    private static String urls() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 60; i++) {
            sb.append("http://www.foo.com/news/").append(1000 + i).append(".html\n");
        }
        for (int i = 0; i < 5; i++) {
            sb.append("http://www.foo.com/about.html\n");
        }
        return sb.toString();
    }

    /**
     * System.out is process-wide, so the old stream is put back in finally; otherwise a failing
     * main would leave later tests printing into this buffer.
     */
    private static String captureOut(Runnable r) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush makes sure every println reaches the buffer before it is read back.
        System.setOut(new PrintStream(buf, true));
        try {
            r.run();
        } finally {
            System.setOut(old);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void v1BuilderMergesTheRarePageIntoTheSite() throws Exception {
        final File list = tmp.newFile("urls");
        // v1's main takes the path of the list, so the URLs go to a temp file first.
        Files.write(list.toPath(), urls().getBytes(StandardCharsets.UTF_8));
        String out = captureOut(new Runnable() {
            public void run() {
                try {
                    com.evrovan.web.selector.urlpattern.v1.UrlPatternUtility.main(new String[] { list.getPath() });
                } catch (Exception e) {
                    // Runnable.run cannot throw checked exceptions, so they are rethrown unchecked
                    // and fail the test.
                    throw new RuntimeException(e);
                }
            }
        });
        // about.html (5 of 65) is not significant and folds into the root's count
        assertEquals("0\t65\t1\t1\twww.foo.com\t/\n0\t60\t1\t60\twww.foo.com\t//news\n"
                + "60\t0\t60\t60\twww.foo.com\t//news/[0-9]+\\.html\n", out);
    }

    @Test
    public void v4BuilderReadsUrlsFromStandardInput() throws Exception {
        // The old System.in is kept and restored in finally so later tests do not read this
        // buffer.
        InputStream oldIn = System.in;
        System.setIn(new ByteArrayInputStream(urls().getBytes(StandardCharsets.UTF_8)));
        String out;
        try {
            out = captureOut(new Runnable() {
                public void run() {
                    try {
                        com.evrovan.web.selector.urlpattern.v4.UrlPatternUtility.main(new String[0]);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        } finally {
            System.setIn(oldIn);
        }
        // Same three lines as v1 except the first field of the root and /news lines, which v4
        // prints as 65 and 60 where v1 prints 0.
        assertEquals("65\t65\t1\t65\twww.foo.com\t/\n60\t60\t1\t60\twww.foo.com\t//news\n"
                + "60\t0\t60\t60\twww.foo.com\t//news/[0-9]+\\.html\n", out);
    }

    /** Runs a builder's main (a leaf split of a0_..._a10 over 100 origins a<i>_b<i>_..._j<i>_a<i>). */
    private static String[] leafSplit(final boolean v4) {
        // Both mains are observed through the v4 URLPatternStatic logger, whose level is saved
        // here and restored below.
        java.util.logging.Logger log = com.evrovan.web.selector.urlpattern.v4.URLPatternStatic.logger;
        java.util.logging.Level level = log.getLevel();
        try {
            return captureOut(new Runnable() {
                public void run() {
                    // v4 and v3 are chosen by the flag; each main takes no arguments and works on
                    // its own built-in origins.
                    if (v4)
                        com.evrovan.web.selector.urlpattern.v4.URLPatternBuilder.main(new String[0]);
                    else
                        com.evrovan.web.selector.urlpattern.v3.URLPatternBuilder.main(new String[0]);
                }
            }).split("\n");
        } finally {
            log.setLevel(level); // the mains log everything from here on
            // Handler levels are not saved, so each handler is set to INFO rather than returned to
            // its earlier level.
            for (java.util.logging.Handler h : log.getHandlers())
                h.setLevel(java.util.logging.Level.INFO);
        }
    }

    @Test
    public void v3LeafSplitKeepsAllOriginsInTheMostSpecificPattern() {
        String[] lines = leafSplit(false);
        // v3 prints eight lines, from the most general pattern with count 0 to the most specific
        // one holding all 100 origins.
        assertEquals(8, lines.length);
        assertEquals("0\t[a-z0-9_\\.]+;_;[a-z]+;[0-9]+;", lines[0]);
        assertEquals("100\ta;[0-9]+;_;b;[a-z0-9_\\.]+;_;a;[0-9]+;", lines[7]);
    }

    @Test
    public void v4LeafSplitKeepsAllOriginsInTheMostSpecificPattern() {
        String[] lines = leafSplit(true);
        // v4 splits one level further than v3 (b;[0-9]+ becomes literal before c), so it prints
        // sixteen lines, and the last one still keeps all 100 origins.
        assertEquals(16, lines.length);
        assertEquals("0\t[a-z0-9_\\.]+;_;[a-z]+;[0-9]+;", lines[0]);
        assertEquals("100\ta;[0-9]+;_;b;[0-9]+;_;c;[a-z0-9_\\.]+;_;a;[0-9]+;", lines[15]);
    }

    @Test
    public void refineFoldsWildcardRunsAndOriginsFollow() {
        // c_[0-9]+_[a-z]+_[0-9]+.htm: the run from the first [0-9]+ up to the "." folds into one
        PatFrags frags = new PatFrags(Arrays.asList("c", "_", "[0-9]+", "_", "[a-z]+", "_", "[0-9]+", ".", "htm"));
        // The result is keyed by input pattern; with a single pattern in the set, the first value
        // is its refinement.
        TreeMap<PatFrags, PatternRefineResult> refined = URLPattern.refineCompactPatterns(
                new TreeSet<PatFrags>(Arrays.asList(frags)));
        PatternRefineResult result = refined.values().iterator().next();
        // The five fragments from the first [0-9]+ through the last [0-9]+ become one [a-z0-9_]+
        // class; toStringDecomposed ends each fragment with ";".
        assertEquals("c;_;[a-z0-9_]+;.;htm;", result.target.toStringDecomposed());

        // One origin part per pattern fragment, taken from the URL text c_12_ab_7.htm.
        Origins origins = new Origins();
        for (String part : new String[] { "c", "_", "12", "_", "ab", "_", "7", ".", "htm" }) {
            origins.appendOrigin(part);
        }
        // Applying each merge entry's begin and end joins the parts under the folded range, so 12,
        // _, ab, _, 7 become 12_ab_7 and stay aligned with the refined pattern.
        for (PatternRefineResult.MergeEntry me : result.mergeList) {
            origins.mergeRange(me.begin, me.end);
        }
        assertEquals("c;_;12_ab_7;.;htm;", origins.toStringDecomposed());
    }

    @Test
    public void mostSpecificPatternRanksHighest() {
        URLPatternTrait none = new URLPatternTrait();
        URLPatternTrait literalHtml = trait("[0-9]+", ".", "html");
        URLPatternTrait wildExt = trait("[0-9]+", ".", "[a-z]+");
        URLPatternTrait full = trait("[a-z0-9_]+", ".", "[a-z]+");
        // A positive result ranks the first trait higher: a literal extension beats [a-z]+, and
        // [0-9]+ beats the wider [a-z0-9_]+.
        assertTrue(URLPatternTrait.qaComp.compare(literalHtml, wildExt) > 0);
        assertTrue(URLPatternTrait.qaComp.compare(wildExt, full) > 0);
        // a new trait is the bar every pattern clears
        assertTrue(URLPatternTrait.qaComp.compare(full, none) > 0);
    }

    /**
     * Builds a PatternInfo holding just these fragments and reads the trait computed when it is
     * wrapped in a URLPattern with a null second argument.
     */
    private static URLPatternTrait trait(String... frags) {
        PatternInfo info = new PatternInfo();
        info.patFrags.frags.addAll(Arrays.asList(frags));
        return new URLPattern(info, null).trait;
    }
}
