/*
 * Checks what two small command-line mains print, by capturing standard output as UTF-8. The out
 * helper swaps System.out for a byte buffer around a Runnable and restores it in finally, so a
 * main that throws cannot leave the stream redirected. The scanner test does the same capture
 * inline because that main is expected to end with NumberFormatException; it then drives a
 * SimpleScanner directly over a pipe-delimited string.
 */
package com.evrovan.sogourank.tool;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.evrovan.sogourank.tool.toy.TestPriorityQueue;

public class SogourankToolMainsTest {
    /**
     * Returns everything the main printed, decoded with the same UTF-8 charset the PrintStream
     * encodes with. An exception from main still propagates, but only after System.out is put
     * back.
     */
    static String out(Runnable main) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            main.run();
        } finally {
            System.setOut(stdout);
        }
        return bytes.toString("UTF-8");
    }

    @Test
    public void simpleScannerMainSplitsKeepingEmptyFieldsThenReadsALeadingEmptyInt() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            SimpleScanner.main(new String[0]);
            // Reached only if main returned normally; the expected path is the
            // NumberFormatException caught below.
            throw new AssertionError("read an int from an empty field");
        } catch (NumberFormatException expected) {
            // its scanner reads the last sample, which starts with the delimiter: the int is empty
        } finally {
            System.setOut(stdout);
        }
        // The four lines were printed before the exception. Each later list keeps more empty
        // fields, trailing and then leading, so splitting never drops an empty field.
        assertEquals("[3, abc, 你好, 2.0]\n[3, abc, 你好, 2.0, ]\n[3, abc, 你好, 2.0, , ]\n[, 3, abc, 你好, 2.0, , ]\n",
                bytes.toString("UTF-8"));
        SimpleScanner scanner = new SimpleScanner("3|abc|你好|2.0");
        assertEquals("abc", scanner.next(scanner.nextInt("|")));
        scanner.skip("|");
        assertEquals("你好", scanner.next("|"));
        assertEquals("2.0", scanner.next("|"));
        // Once the last field is consumed, next returns null rather than throwing.
        assertEquals(null, scanner.next("|"));
        try {
            // skip on text that lacks the delimiter throws, and the message quotes both the
            // delimiter and the unread rest of the text.
            new SimpleScanner("ab").skip("|");
            throw new AssertionError("skip over a missing delimiter");
        } catch (IndexOutOfBoundsException expected) {
            assertEquals("skip error, delimiter is \"|\", current position is \"ab\"", expected.getMessage());
        }
    }

    @Test
    public void priorityQueueToyPollsItemsByCountThenUrl() throws Exception {
        // Items come out by count ascending, with ties broken by url ascending: a and b both have
        // 1, so they precede c with 2.
        assertEquals("a\t1\nb\t1\nc\t2\nb\t3\nd\t5\n", out(() -> TestPriorityQueue.main(new String[0])));
    }
}
