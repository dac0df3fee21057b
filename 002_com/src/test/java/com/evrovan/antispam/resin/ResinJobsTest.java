package com.evrovan.antispam.resin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The resin log jobs through ToolRunner on small logs. */
public class ResinJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    String input(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    List<String> run(org.apache.hadoop.util.Tool tool, Configuration conf, String... args) throws Exception {
        File out = new File(tmp.getRoot(), "out");
        String[] all = new String[args.length + 2];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = out.getPath();
        all[args.length + 1] = "1";
        assertEquals(0, ToolRunner.run(conf, tool, all));
        List<String> lines = new ArrayList<String>();
        for (String line : new String(Files.readAllBytes(new File(out, "part-r-00000").toPath()), StandardCharsets.UTF_8).split("\n")) {
            if (line.length() > 0) lines.add(line);
        }
        Collections.sort(lines);
        return lines;
    }

    @Test
    public void resinSourceParserCountsHintAndOtherQueriesPerDomain() throws Exception {
        String log = input("r1.log", "urllist:abc#u1#http://www.a.com/\thttp://www.a.com/p/1.htm\n"
                + "leadresult: queryString=q=abc&hintidx=1, uuid=u1, query=abc,\n"
                + "leadresult: queryString=q=def, uuid=u2, query=def,\n"
                + "urllist:def#u2#http://www.a.com/p/2.htm\thttp://b.com/x\n");
        String lone = input("r2.log", "urllist:zz#u9#http://c.com/\n");   // no lead: dropped
        List<String> out = run(new ResinSourceParser(), new Configuration(), log, lone);
        assertEquals(2, out.size());
        assertTrue(out.get(0), out.get(0).startsWith("a.com\t2\t3\t1\tHINTQUERY:\tabc:2:http://www.a.com/"));
        assertTrue(out.get(0), out.get(0).endsWith("\tOTHERQUERY:\tdef:1:http://www.a.com/p/2.htm\t"));
        assertEquals("b.com\t0\t1\t0\tHINTQUERY:\tOTHERQUERY:\tdef:1:http://b.com/x\t", out.get(1));
    }

    @Test
    public void wapResinSourceParserReadsPv4stLines() throws Exception {
        String log = input("wap.log", "[INFO] x [pv4st]\tquery:abc\turls:1_http://www.a.com/\u00032_http://www.a.com/p/1.htm\n"
                + "[INFO] y [pv4st]\tquery:def\turls:1_http://www.a.com/p/2.htm\n[WARN] z\n");
        List<String> out = run(new WapResinSourceParser(), new Configuration(), log);
        assertEquals(1, out.size());
        assertTrue(out.get(0), out.get(0).startsWith("a.com\t0\t3\t1\tHINTQUERY:\tOTHERQUERY:\tabc:2:http://www.a.com/"));
        assertTrue(out.get(0), out.get(0).endsWith("\tdef:1:http://www.a.com/p/2.htm\t"));
    }

    @Test
    public void resinSeoPredictorKeepsDomainsWithListedQueries() throws Exception {
        String parsed = input("parsed", "a.com\t2\t3\t1\tHINTQUERY:\tabc:2:http://www.a.com/\tOTHERQUERY:\tdef:1:http://www.a.com/p/2.htm\t\n"
                + "b.com\t0\t1\t0\tHINTQUERY:\tOTHERQUERY:\tdef:1:http://b.com/x\t\nshort\tline\n");
        Configuration conf = new Configuration();
        conf.set("query", input("query.txt", "abc\nzzz\n"));
        assertEquals("[a.com\t2\t3\t1\t2\tabc\t]", run(new ResinSeoPredictor(), conf, parsed).toString());
    }

    @Test
    public void topSiteRankKeepsEachDomainsHighestPositiveRank() throws Exception {
        String sig = input("sig", "0|1|2|3|4|5|7.5|http://www.a.com/x|z\n0|1|2|3|4|5|3|http://a.com/|z\n0|1|2|3|4|5|0|http://b.com/|z\n");
        assertEquals("[a.com\t7.5]", run(new TopSiteRankFromDocSig(), new Configuration(), sig).toString());
    }
}
