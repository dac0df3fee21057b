/*
 * Runs the UrlListToRefine tool of the base, v1, v2 and v3 packages through ToolRunner on the
 * local file system. run writes twelve "id<TAB>url" news lines plus any extra lines into one input
 * part, plain or LZO-compressed. It points the job's input and output folders into the temp folder
 * and returns the single reducer file. Expected trees come from TREE_V1 for the base and v1 tools
 * and TREE_V2_V3 for v3, with small edits made by replace or replaceFirst. The v2 tests spell
 * their trees out in full because the extra pages change the counts.
 */
package com.evrovan.web.selector.urlpattern;

import static org.junit.Assert.assertEquals;

import com.hadoop.compression.lzo.LzopCodec;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The refiner of each version (UrlListToRefine) on the same twelve URLs of one site (v2 with one
 * more page): each writes the site's pattern tree as one RESULT line, tree lines joined by "|^||^|".
 */
public class UrlListToRefineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Three tree lines (root, /news and the leaf pattern), each followed by the "|^||^|" joiner;
     * in v1's form the leaf's dot is escaped and the root and /news lines start with 0.
     */
    private static final String TREE_V1 = "0\t12\t1\t1\twww.foo.com\t/|^||^|0\t12\t1\t12\twww.foo.com\t//news|^||^|"
            + "12\t0\t12\t12\twww.foo.com\t//news/[0-9]+\\.html|^||^|";
    /**
     * Same tree as v3 writes it: the first field of the root and /news lines is 12, and the dot in
     * the leaf is left unescaped.
     */
    private static final String TREE_V2_V3 = "12\t12\t1\t12\twww.foo.com\t/|^||^|12\t12\t1\t12\twww.foo.com\t//news|^||^|"
            + "12\t0\t12\t12\twww.foo.com\t//news/[0-9]+.html|^||^|";

    /**
     * Ids run from 0 to 11 and pages from 1000.html to 1011.html, giving twelve URLs of one site
     * and one folder.
     */
    private String urlList() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            sb.append(i).append("\thttp://www.foo.com/news/").append(1000 + i).append(".html\n");
        }
        return sb.toString();
    }

    /**
     * Extra lines are appended as given, so each must end with its own newline.
     */
    private String run(Tool tool, boolean lzo, String... moreLines) throws Exception {
        File in = tmp.newFolder();
        byte[] text = (urlList() + String.join("", moreLines)).getBytes(StandardCharsets.UTF_8);
        Configuration conf = new Configuration();
        if (lzo) {
            // The codec needs the configuration before it can create a stream; the .lzo suffix
            // lets the input side find the codec by file name.
            LzopCodec codec = new LzopCodec();
            codec.setConf(conf);
            OutputStream out = codec.createOutputStream(Files.newOutputStream(new File(in, "part-0.lzo").toPath()));
            out.write(text);
            // Closing finishes the compressed stream, so the job sees complete LZO data.
            out.close();
        } else {
            Files.write(new File(in, "part-0").toPath(), text);
        }
        // The nanoTime suffix gives each run its own output folder inside the shared temp root,
        // since a job fails if its output folder already exists.
        File out = new File(tmp.getRoot(), "out" + System.nanoTime());
        conf.set("mapreduce.input.fileinputformat.inputdir", in.getPath());
        conf.set("mapreduce.output.fileoutputformat.outputdir", out.getPath());
        // ToolRunner returns the tool's exit code, so 0 means the job completed.
        assertEquals(0, ToolRunner.run(conf, tool, new String[0]));
        // A single reducer writes the whole result into part-r-00000.
        return new String(Files.readAllBytes(new File(out, "part-r-00000").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void baseVersionGroupsTheNewsPages() throws Exception {
        // the base version writes the fragments as they are, with no escaped dot
        assertEquals("RESULT\t|^||^|" + TREE_V1.replace("\\.", ".") + "\n", run(new UrlListToRefine(), false));
    }

    @Test
    public void baseVersionKeepsASiteWhoseListHoldsItsHomePage() throws Exception {
        // With the home page in the list, only the root line's first field changes, from 0 to 1;
        // the ^ anchor keeps replaceFirst on the first tree line.
        assertEquals("RESULT\t|^||^|" + TREE_V1.replace("\\.", ".").replaceFirst("^0\t12", "1\t12") + "\n",
                run(new UrlListToRefine(), false, "x\thttp://www.foo.com/\n"));
    }

    @Test
    public void v1ReadsLzoAndGroupsTheNewsPages() throws Exception {
        // The v1 output matches TREE_V1 exactly, escaped dot included, although its input is
        // LZO-compressed.
        assertEquals("RESULT\t|^||^|" + TREE_V1 + "\n",
                run(new com.evrovan.web.selector.urlpattern.v1.UrlListToRefine(), true));
    }

    @Test
    public void v1KeepsASiteWhoseListHoldsItsHomePage() throws Exception {
        assertEquals("RESULT\t|^||^|" + TREE_V1.replaceFirst("^0\t12", "1\t12") + "\n",
                run(new com.evrovan.web.selector.urlpattern.v1.UrlListToRefine(), true, "x\thttp://www.foo.com/\n"));
    }

    @Test
    public void v2GroupsTheNewsPagesAndMergesAnInsignificantChild() throws Exception {
        // about.html (1 of 13) is not significant: merged away, the tree still passes v2's count checks
        assertEquals("RESULT\t|^||^|13\t13\t1\t13\twww.foo.com\t/|^||^|12\t12\t1\t12\twww.foo.com\t//news|^||^|"
                + "12\t0\t12\t12\twww.foo.com\t//news/[0-9]+.html|^||^|\n",
                run(new com.evrovan.web.selector.urlpattern.v2.UrlListToRefine(), true, "x\thttp://www.foo.com/about.html\n"));
    }

    @Test
    public void v2RegroupsASiteOfMoreThanTwentyUrls() throws Exception {
        // 34 URLs: above 20 child origins the non-leaf pass regroups the children of the root, of its
        // empty first segment (news/sports/weather into [a-z]+ beside news) and merges the leaf /news
        // into the news directory; the tree passes v2's count checks
        StringBuilder more = new StringBuilder();
        // Adds news pages 1012.html to 1019.html, bringing the news pages to 20.
        for (int i = 12; i < 20; i++) {
            more.append("x\thttp://www.foo.com/news/").append(1000 + i).append(".html\n");
        }
        // Three rounds of one sports page, one weather page and two bare /news URLs add 12 lines;
        // with the 12 base lines, the 8 news pages and x and y, that makes 34.
        for (int i = 0; i < 3; i++) {
            more.append("x\thttp://www.foo.com/sports/").append(i).append(".html\nx\thttp://www.foo.com/weather/")
                    .append(i).append(".html\nx\thttp://www.foo.com/news\nx\thttp://www.foo.com/news\n");
        }
        // The /news line counts 26, which is the 20 numbered pages plus the six bare /news URLs.
        assertEquals("RESULT\t|^||^|34\t34\t1\t34\twww.foo.com\t/|^||^|26\t20\t1\t26\twww.foo.com\t//news|^||^|"
                + "20\t0\t20\t20\twww.foo.com\t//news/[0-9]+.html|^||^|\n",
                run(new com.evrovan.web.selector.urlpattern.v2.UrlListToRefine(), true, more.toString(),
                        "x\thttp://www.foo.com/x\nx\thttp://www.foo.com/y\n"));
    }

    @Test
    public void v3GroupsTheNewsPages() throws Exception {
        assertEquals("RESULT\t|^||^|" + TREE_V2_V3 + "\n",
                run(new com.evrovan.web.selector.urlpattern.v3.UrlListToRefine(), true));
    }
}
