package com.evrovan.antispam.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.evrovan.antispam.testutil.OffsumPages;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** UtilTools.getOffsum against the qdb stand-in on 127.0.0.1:9012 (qdb.QdbTestServer). */
public class UtilToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void cleanUp() {
        // The host is cleared after each test so the address set here does not carry into later
        // tests in the same JVM.
        System.clearProperty("qdb.host");
    }

    /** Connections the stand-in is still serving: its threads inside QdbServer.serve. */
    static int servedConnections() {
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("qdb.QdbServer") && frame.getMethodName().equals("serve")) {
                    n++;
                    // Each thread counts once, even when serve appears in several of its frames.
                    break;
                }
            }
        }
        return n;
    }

    @Test
    public void getOffsumClosesItsConnectionOnAHitAndOnAMiss() throws Exception {
        String url = "http://www.a.com/1.htm";
        File pages = tmp.newFolder("pages");
        OffsumPages.write(new File(pages, WebUtils.getDocId(url)), url, "<html><body>a page</body></html>");
        System.setProperty("qdb.host", "127.0.0.1");
        qdb.QdbTestServer.serve(pages);
        int before = servedConnections();
        assertNotNull(UtilTools.getOffsum(url));
        assertNull(UtilTools.getOffsum("http://www.a.com/2.htm"));
        // Waits up to five seconds (50 × 100 ms) for the serving threads to fall back to the
        // earlier count, and stops as soon as they do.
        for (int i = 0; i < 50 && servedConnections() > before; i++) {
            Thread.sleep(100);
        }
        assertEquals(before, servedConnections());
    }
}
