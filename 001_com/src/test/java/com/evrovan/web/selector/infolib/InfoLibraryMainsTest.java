/*
 * Runs two command-line mains in the test JVM with System.in, System.err or System.out swapped for
 * byte buffers, then compares the captured text; each swap is undone in a finally block, so a
 * throwing main still leaves the real streams in place for later tests.
 */
package com.evrovan.web.selector.infolib;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class InfoLibraryMainsTest {
    @Test
    public void infoLibraryMainReportsThePatternsItsPreprocessingChanges() throws Exception {
        // The real streams are kept so the finally block can put them back.
        InputStream stdin = System.in;
        PrintStream stderr = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream("5\ta.com\t/News/Item?id=1\n6\tb.com\t//x,y\n7\tc.com\t/ok\nbad\n"
                .getBytes(StandardCharsets.UTF_8)));
        // Autoflush is on, so everything printed reaches the buffer before it is read.
        System.setErr(new PrintStream(bytes, true, "UTF-8"));
        try {
            InfoLibrary.main(new String[0]);
        } finally {
            System.setIn(stdin);
            System.setErr(stderr);
        }
        // lower case, the query cut, doubled slashes folded, ',' to '_'; preprocessing twice changes nothing more
        assertEquals("TRANS LINE: 1\t5\ta.com\t/News/Item?id=1\t/news/item\nTRANS LINE: 2\t6\tb.com\t//x,y\t/x_y\n"
                + "ERROR LINE: 4\tbad\n", bytes.toString("UTF-8"));
    }

    @Test
    public void propBaseMainWritesReadsAndPrintsItsSampleCounts() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            PropBase.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        String[] lines = bytes.toString("UTF-8").split("\n");
        // click, view, index, meta and old success counts survive the bytes and the runtime text
        assertEquals(0, lines[0].indexOf("176012\t3026413\t933629\t5267\t81571144\t0\t"));
        // The second line must match exactly, while the first need only start with the counts.
        assertEquals("0.011984744899140198\t1567308", lines[1]);
    }
}
