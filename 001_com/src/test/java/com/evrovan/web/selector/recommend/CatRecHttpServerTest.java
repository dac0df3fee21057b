package com.evrovan.web.selector.recommend;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CatRecHttpServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The "\\A" delimiter matches only at the start of input, so next() returns the whole response
     * body; the stream is closed even if reading fails.
     */
    static String get(String query) throws Exception {
        InputStream in = new URL("http://127.0.0.1:8080/recommend/video?" + query).openStream();
        try {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }

    /**
     * Each dictionary line is a title, a tab, then its aliases ended by ";". A match on an alias
     * is answered with the title, not the alias.
     */
    File dictionary() throws Exception {
        File dir = tmp.newFolder("video");
        Files.write(new File(dir, "all.u8").toPath(),
                "流浪地球\tThe Wandering Earth\n星际穿越\tInterstellar; \n".getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    @Test
    public void answersTheTitlesFoundNearTheStartOfTheQuery() throws Exception {
        System.setProperty("recommend.video.dir", dictionary().getPath());
        // main must return so the requests below can run; the dictionary property is set before it
        // starts.
        CatRecHttpServer.main(new String[0]);
        assertEquals("<xml encoding=\"utf-8\"><video>流浪地球;</video></xml>",
                get("query=%E6%B5%81%E6%B5%AA%E5%9C%B0%E7%90%83%20HD"));
        // A query on the alias alone is answered with its title, followed by ";".
        assertEquals("<xml encoding=\"utf-8\"><video>星际穿越;</video></xml>", get("query=Interstellar"));
        // a name glued to a letter, one past the first 11 characters, and no query= are no match
        assertEquals("<xml encoding=\"utf-8\"><video>__NONE__</video></xml>", get("query=xInterstellar"));
        assertEquals("<xml encoding=\"utf-8\"><video>__NONE__</video></xml>", get("query=0123456789ab%20Interstellar"));
        assertEquals("<xml encoding=\"utf-8\"><video>__NONE__</video></xml>", get("q=Interstellar"));
    }

    @Test
    public void categoryRecommenderCountsUsersPerDomainOfMatchedTitles() throws Exception {
        // Columns used: the URL, then numbers, the text to match (column 5), five filler columns,
        // and user ids separated by "^". The b.com line does not appear in the expected output,
        // and the two-column line must not make the job fail.
        File in = tmp.newFolder("in");
        String rest = "\ta\tb\tc\td\te\t";
        // The input is encoded as GBK, while the output file is read back as UTF-8.
        Files.write(new File(in, "part-0").toPath(), ("http://v.a.com/1.html\t10\t5\t30\t高清 流浪地球" + rest + "00000000000000ff^0000000000000100\n"
                + "http://v.a.com/2.html\t3\t2\t1\t流浪地球" + rest + "00000000000000ff\n"
                + "http://www.b.com/y\t1\t1\t1\t看流浪地球" + rest + "0000000000000001\n"
                + "short\tline\n").getBytes("GBK"));
        File out = new File(tmp.getRoot(), "out");
        Configuration conf = new Configuration();
        conf.set("video.list", new File(dictionary(), "all.u8").toURI().toString());
        conf.set("mapreduce.input.fileinputformat.inputdir", in.getPath());
        conf.set("mapreduce.output.fileoutputformat.outputdir", out.getPath());
        assertEquals(0, ToolRunner.run(conf, new CategoryRecommender(), new String[0]));

        String result = new String(Files.readAllBytes(new File(out, "part-r-00000").toPath()), StandardCharsets.UTF_8);
        // The count in URL_MATCH is the second input column (2 and 5). DOMAIN_UV for a.com is 2
        // because the ids across its lines are ff, 100 and ff again, which makes two distinct ids.
        assertEquals("URL_MATCH\t流浪地球\thttp://v.a.com/2.html\t2\t流浪地球\n"
                + "URL_MATCH\t流浪地球\thttp://v.a.com/1.html\t5\t高清 流浪地球\n"
                + "DOMAIN_UV\t流浪地球\ta.com\t2\n", result);
    }

    @Test
    public void categoryRecommenderTakesTitlesWithoutAliases() throws Exception {
        // A title line with no tab and no aliases still matches. With a single user id, DOMAIN_UV
        // is 1.
        File list = tmp.newFile("names.u8");
        Files.write(list.toPath(), "流浪地球\n".getBytes(StandardCharsets.UTF_8));
        File in = tmp.newFolder("in");
        Files.write(new File(in, "part-0").toPath(),
                "http://v.a.com/2.html\t3\t2\t1\t流浪地球\ta\tb\tc\td\te\t00000000000000ff\n".getBytes("GBK"));
        File out = new File(tmp.getRoot(), "out");
        Configuration conf = new Configuration();
        conf.set("video.list", list.toURI().toString());
        conf.set("mapreduce.input.fileinputformat.inputdir", in.getPath());
        conf.set("mapreduce.output.fileoutputformat.outputdir", out.getPath());
        assertEquals(0, ToolRunner.run(conf, new CategoryRecommender(), new String[0]));
        assertEquals("URL_MATCH\t流浪地球\thttp://v.a.com/2.html\t2\t流浪地球\nDOMAIN_UV\t流浪地球\ta.com\t1\n",
                new String(Files.readAllBytes(new File(out, "part-r-00000").toPath()), StandardCharsets.UTF_8));
    }
}
