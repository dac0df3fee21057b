/*
 * Each test writes a domain list and a site list as GBK files in a temporary folder and starts one
 * list daemon's main on a background thread with the two paths. It then sends URLs one per line
 * over a single socket and collects one reply line per URL. Each daemon is given its own fixed
 * port, and connect polls that port until the server accepts. A reply is a tab-separated line of
 * hit flag, match kind, matching entry and trailing flags, or a bare false on a miss.
 */
package com.evrovan.antispam.blacklist;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** BlackListDaemon, LowqualityDaemon, WapBlackListDaemon and WhiteListDaemon, each run through its main on its own port. */
public class ListDaemonsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Matches the static main(String[]) of each daemon, so a method reference such as
     * BlackListDaemon::main can be handed to ask and run on a thread.
     */
    interface Main {
        void main(String[] args) throws IOException;
    }

    @Test
    public void blackListAnswersEachUrlWithItsDomainHitOnPort10001() throws Exception {
        List<String> answers = ask(BlackListDaemon::main, 10001, "spam.com\tFORBIDDEN\n.free.org\tFORBIDDEN\nok.free.org\tALLOWED\n",
                "http://www.a.com/bad/\tINCLUSIVE\tFORBIDDEN\n", "http://www.spam.com/x.html", "http://bbs.free.org/", "http://ok.free.org/");
        assertEquals(Arrays.asList("true\tdomain\tspam.com\tfalse", "true\tdomain\t.free.org\tfalse", "false"), answers);
    }

    @Test
    public void lowqualityAnswersPrefixHitsOnPort10003() throws Exception {
        // a site line without a path gets "/" appended
        List<String> answers = ask(LowqualityDaemon::main, 10003, "", "http://www.a.com/bad/\tINCLUSIVE\tFORBIDDEN\nhttp://www.c.com\tINCLUSIVE\tFORBIDDEN\n",
                "http://www.a.com/bad/1.html", "http://www.c.com/x.html", "http://www.a.com/good/1.html");
        // Prefix hits carry one more flag after the entry than domain hits do, and the c.com entry
        // comes back with its appended slash.
        assertEquals(Arrays.asList("true\tprefix\thttp://www.a.com/bad/\ttrue\tfalse", "true\tprefix\thttp://www.c.com/\ttrue\tfalse", "false"), answers);
    }

    @Test
    public void wapBlackListSkipsADomainLineWithoutTabOnPort10010() throws Exception {
        // The site list is empty, so every answer here comes from the domain list.
        List<String> answers = ask(WapBlackListDaemon::main, 10010, ".spam.com\tFORBIDDEN\nbroken line\nlater.com\tFORBIDDEN\n", "",
                "http://m.spam.com/", "http://spam.com/", "http://later.com/");
        // ".spam.com" covers subdomains only; the broken line is skipped and the lines after it load
        assertEquals(Arrays.asList("true\tdomain\t.spam.com\tfalse", "false", "true\tdomain\tlater.com\tfalse"), answers);
    }

    @Test
    public void whiteListAnswersAllowedItemsOnPort10002() throws Exception {
        // Whitelist hits put a fixed label before the match kind and report the domain entry as
        // free.org, without its dot. bad.free.org is FORBIDDEN, so it answers false even though
        // .free.org covers it.
        List<String> answers = ask(WhiteListDaemon::main, 10002, ".free.org\tALLOWED\nbad.free.org\tFORBIDDEN\n",
                "http://www.a.com/good/\tINCLUSIVE\tALLOWED\nhttp://www.a.com/shut.html\tNONINCLUSIVE\tFORBIDDEN\n",
                "http://bbs.free.org/", "http://bad.free.org/", "http://www.a.com/good/1.html", "http://www.a.com/bad/1.html",
                "http://www.a.com/shut.html");
        // a non-inclusive FORBIDDEN line does not answer for the URL it names
        assertEquals(Arrays.asList("true\tProduct Whitelist ALLOWED! domain\tfree.org\ttrue", "false",
                "true\tProduct Whitelist ALLOWED! prefix\thttp://www.a.com/good/\ttrue\ttrue", "false", "false"), answers);
    }

    /** Writes the GBK lists, starts the daemon's main and sends the URLs over one connection. */
    private List<String> ask(final Main daemon, int port, String domainList, String siteList, String... urls) throws Exception {
        // Both names are fixed, so ask can run only once per test: newFile fails if the file
        // already exists in the folder.
        File domains = tmp.newFile("domain.txt");
        File sites = tmp.newFile("site.txt");
        Files.write(domains.toPath(), domainList.getBytes(Charset.forName("gbk")));
        Files.write(sites.toPath(), siteList.getBytes(Charset.forName("gbk")));
        // The daemon's main takes the domain list path first and the site list path second.
        final String[] args = { domains.getPath(), sites.getPath() };
        Thread t = new Thread(() -> {
            try {
                daemon.main(args);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        // The daemon's main is never stopped. Marking the thread as a daemon lets the JVM exit
        // while the server still listens.
        t.setDaemon(true);
        t.start();
        // The server thread may not be listening yet, so connect retries until it is.
        Socket sock = connect(port);
        // With autoflush, println sends each URL at once. Without it, the request would sit in the
        // buffer while readLine blocks, and the test would hang.
        PrintWriter out = new PrintWriter(sock.getOutputStream(), true);
        // Replies are decoded with the platform default charset; all expected answers are ASCII.
        BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
        List<String> answers = new ArrayList<String>();
        // Each URL's reply is read before the next URL is sent, so answers line up with urls by
        // index.
        for (String url : urls) {
            out.println(url);
            answers.add(in.readLine());
        }
        sock.close();
        return answers;
    }

    /** A connection to the daemon on port, once it listens (10 s at most). */
    public static Socket connect(int port) throws Exception {
        Socket sock = null;
        // Failures at i = 0 to 99 each sleep 100 ms, about 10 s in all. The failure at i == 100 is
        // rethrown, so at most 101 attempts are made.
        for (int i = 0; sock == null; i++) {
            try {
                sock = new Socket("127.0.0.1", port);
            } catch (IOException notYet) {
                if (i == 100) throw notYet;
                Thread.sleep(100);
            }
        }
        return sock;
    }
}
