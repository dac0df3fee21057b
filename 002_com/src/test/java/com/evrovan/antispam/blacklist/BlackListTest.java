/*
 * Loads a two-line prefix list into BlackList and checks hitBlackItem on three urls. The site part
 * matches regardless of case, the path only with the same case, and a longer ALLOWED prefix
 * overrides a shorter FORBIDDEN one.
 */
package com.evrovan.antispam.blacklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BlackListTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void prefixHitLowercasesTheSiteButNotThePath() throws Exception {
        File sites = tmp.newFile("site.txt");
        Files.write(sites.toPath(), "http://www.a.com/bad/\tINCLUSIVE\tFORBIDDEN\nhttp://www.a.com/bad/ok/\tINCLUSIVE\tALLOWED\n".getBytes());
        BlackList list = new BlackList();
        list.loadList(null, sites.getPath());
        // A hit is a tab-joined string: the kind, the matched prefix and two flags; a miss is
        // null.
        assertEquals("prefix\thttp://www.a.com/bad/\ttrue\tfalse", list.hitBlackItem("http://WWW.A.com/bad/x.html"));
        // an allowed longer prefix decides before the forbidden shorter one, as in isBlackList
        assertNull(list.hitBlackItem("http://www.a.com/bad/ok/1.html"));
        // Bad/ differs from bad/ only in case, and the path match does not ignore case.
        assertNull(list.hitBlackItem("http://www.a.com/Bad/x.html"));
    }
}
