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

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BlackListDaemonTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void answersEachUrlWithItsHitOnPort10001() throws Exception {
        File domains = tmp.newFile("domain.txt");
        File sites = tmp.newFile("site.txt");
        Charset gbk = Charset.forName("gbk");
        Files.write(domains.toPath(), "spam.com\tFORBIDDEN\n.free.org\tFORBIDDEN\nok.free.org\tALLOWED\n".getBytes(gbk));
        Files.write(sites.toPath(), "http://www.a.com/bad/\tINCLUSIVE\tFORBIDDEN\n".getBytes(gbk));
        final String[] args = { domains.getPath(), sites.getPath() };
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    BlackListDaemon.main(args);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        t.setDaemon(true);
        t.start();
        Socket sock = null;
        for (int i = 0; sock == null; i++) {
            try {
                sock = new Socket("127.0.0.1", 10001);
            } catch (IOException notYet) {
                if (i == 100) throw notYet;
                Thread.sleep(100);
            }
        }
        PrintWriter out = new PrintWriter(sock.getOutputStream(), true);
        BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
        out.println("http://www.spam.com/x.html");
        assertEquals("true\tdomain\tspam.com\tfalse", in.readLine());
        out.println("http://bbs.free.org/");
        assertEquals("true\tdomain\t.free.org\tfalse", in.readLine());
        out.println("http://ok.free.org/");
        assertEquals("false", in.readLine());
        sock.close();
    }
}
