/*
 * Checks GetUrlPattern against one pattern list. main reads the list from a fixed path and prints
 * its lookup of a sample URL. The static getPrefix and getDomain calls afterwards reuse the tables
 * main loaded, so they must run after main in the same test.
 */
package com.evrovan.antispam.tobemark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;

/** GetUrlPattern's tables are static: its main and the lookups below share one pattern file. */
public class GetUrlPatternTest {

    @Test
    public void mainListsTheDomainPatternsOfItsSampleUrlAndPrefixesMatchLongestFirst() throws Exception {
        File dir = new File("D:");   // main opens "D://prefix_text.txt", in the working folder here
        dir.mkdir();
        File list = new File(dir, "prefix_text.txt");
        // other.com and the /x/ prefix match nothing in the sample URL; the tab and the text after
        // the first prefix are not part of the stored pattern, as the list checked below shows.
        Files.write(list.toPath(), ("65152.com\n.65152.com\nwww.65152.com\nbbs.65152.com\nother.com\n"
                + "http://www.65152.com/html/\thttp prefix\nhttp://www.65152.com/html/2013\nhttp://www.65152.com/x/\n").getBytes());
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush makes every println land in buf before the assertion reads it.
        System.setOut(new PrintStream(buf, true));
        try {
            GetUrlPattern.main(new String[0]);
        } finally {
            System.setOut(old);
            list.delete();
            dir.delete();
        }
        // host www.65152.com: www.65152.com, then 65152.com and .65152.com
        assertEquals("1\nwww.65152.com\n65152.com\n.65152.com\n", buf.toString());

        // The file is deleted by now, so these lookups work only from the tables main left behind.
        ArrayList<String> prefixes = new ArrayList<String>();
        assertEquals(1, GetUrlPattern.getPrefix("http://www.65152.com/html/201302/1.html", prefixes));
        // Both prefixes match, the longer one first.
        assertEquals("[http://www.65152.com/html/2013, http://www.65152.com/html/]", prefixes.toString());
        assertEquals("http://www.65152.com/html/2013", GetUrlPattern.getPrefix("http://www.65152.com/html/201302/1.html"));
        // No prefix covers the bare host root, so the single-result form gives null.
        assertNull(GetUrlPattern.getPrefix("http://www.65152.com/"));
        // b.com is not in the list, so nothing is added and the count is 0.
        assertEquals(0, GetUrlPattern.getDomain("http://www.b.com/", prefixes));
    }
}
