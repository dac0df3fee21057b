/*
 * Runs three page dumpers through ToolRunner against a qdb.QdbServer that serves files from a
 * temporary folder. Two of the three listed urls have a stored file, so every dump should return
 * exactly those two pages. The dump helper collects the trimmed lines of all part files and sorts
 * them, so neither the reducer count nor the order of lines affects the comparison. A last test
 * points a dumper at a closed port and expects exit code 2.
 */
package com.evrovan.antispam.offsum;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.antispam.util.WebUtils;

/** The page dumpers against the qdb stand-in (stubs qdb.QdbServer) holding two of three pages. */
public class QdbDumpersTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static int port;
    static File urls;

    @BeforeClass
    public static void startStore() throws Exception {
        File pages = tmp.newFolder("pages");
        // Page a is stored under its full docid.
        Files.write(new File(pages, WebUtils.getDocId("http://www.a.com/1.htm")).toPath(), "page of a".getBytes());
        // a file may also be named by the url id alone
        String b = WebUtils.getDocId("http://www.b.com/2.htm");
        // Page b is stored under the part of its docid after the last '-'.
        Files.write(new File(pages, b.substring(b.lastIndexOf('-') + 1)).toPath(), "page of b".getBytes());
        urls = tmp.newFile("urls.txt");
        Files.write(urls.toPath(),
                "http://www.a.com/1.htm\nhttp://www.b.com/2.htm\tx\nhttp://www.c.com/3.htm\n".getBytes());
        // Picks a free port by binding port 0 and releasing it at once.
        ServerSocket s = new ServerSocket(0);
        port = s.getLocalPort();
        s.close();
        final String[] args = {String.valueOf(port), pages.getPath()};
        Thread server = new Thread(new Runnable() {
            public void run() {
                try {
                    qdb.QdbServer.main(args);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        server.setDaemon(true);
        server.start();
        // Gives the server time to start listening before any dumper connects.
        Thread.sleep(500);
    }

    static List<String> dump(org.apache.hadoop.util.Tool tool, String out, String tasks) throws Exception {
        Configuration conf = new Configuration();
        conf.set("host", "127.0.0.1");
        conf.setInt("port", port);
        conf.setInt("buffersize", 1); // the random dumper reads each key in a session of its own
        File dir = new File(tmp.getRoot(), out);
        assertEquals(0, ToolRunner.run(conf, tool, new String[] {urls.getPath(), dir.getPath(), tasks}));
        List<String> lines = new ArrayList<String>();
        // Only part- files are read, so committer markers and other files in the folder are
        // ignored.
        for (File f : dir.listFiles()) {
            if (f.getName().startsWith("part-")) {
                for (String line : new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\n")) {
                    if (line.trim().length() > 0) lines.add(line.trim());
                }
            }
        }
        // Sorted because the order across part files depends on which reducer each url reached.
        Collections.sort(lines);
        return lines;
    }

    @Test
    public void dumpsTheStoredPagesOfTheUrls() throws Exception {
        // Two tasks, so the two pages may land in different part files.
        assertEquals("[page of a, page of b]", dump(new OffsumPagesDumperRevision(), "out", "2").toString());
    }

    @Test
    public void dayflowDumperWritesTheStoredPages() throws Exception {
        // its reduce count must be a multiple of the 576 store hosts
        assertEquals("[page of a, page of b]",
                dump(new com.evrovan.antispam.dayflow.OffsumPagesDumperRevision(), "out-dayflow", "576").toString());
    }

    @Test
    public void randomDumperReadsAllPagesInOneSession() throws Exception {
        assertEquals("[page of a, page of b]", dump(new OffsumPagesRandomDumper(), "out-random", "1").toString());
    }

    @Test
    public void randomDumperFailsWhenTheStoreCannotBeReached() throws Exception {
        Configuration conf = new Configuration();
        // The port is released before the run, so nothing is listening on it when the dumper tries
        // to connect.
        ServerSocket s = new ServerSocket(0);
        conf.set("host", "127.0.0.1");
        conf.setInt("port", s.getLocalPort());
        s.close();
        conf.setInt("buffersize", 1);
        // A run that cannot reach the server must return 2 instead of 0.
        assertEquals(2, ToolRunner.run(conf, new OffsumPagesRandomDumper(),
                new String[] {urls.getPath(), new File(tmp.getRoot(), "out-down").getPath(), "1"}));
    }
}
