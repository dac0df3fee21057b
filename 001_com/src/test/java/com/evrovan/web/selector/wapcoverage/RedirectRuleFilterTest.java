package com.evrovan.web.selector.wapcoverage;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/**
 * The tool uses fixed file names in the working folder, so they are deleted after each test to
 * keep runs apart.
 */
public class RedirectRuleFilterTest {
    // the tool reads and writes these in its working folder
    static final String[] FILES = { "redirect.txt", "redirect_rule.txt", "redirect_err_rule.txt", "redirect_fail.txt" };

    @After
    public void removeFiles() {
        for (String f : FILES)
            new File(f).delete();
    }

    static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void sortsRulesByWhereTheirRedirectsLand() throws Exception {
        // Fields are total, redirected, then target and count pairs. p5 is 9 of 20 = 45% and p6 is
        // 4 of 20 = 20%, which falls on the dropped side.
        Files.write(new File("redirect.txt").toPath(), (
                "p1\t20\t20\thttp://m.a.com/news/1.html\t20\n"            // one target: a rule
                + "p2\t20\t19\thttp://m.a.com/\t19\n"                      // to the home page: error
                + "p3\t20\t20\thttp://m.a.com/x\t1\thttp://m.a.com/404.html\t19\n" // mostly to an error page
                + "p4\t20\t20\thttp://m.a.com/x\t10\thttp://m.a.com/y\t10\n"       // no clear target: fail
                + "p5\t20\t9\thttp://m.a.com/z\t9\n"                        // under 90% but over 20% redirected: fail
                + "p6\t20\t4\thttp://m.a.com/z\t4\n"                        // 20% or less redirected: dropped
                ).getBytes(StandardCharsets.UTF_8));
        // It takes no arguments and reads redirect.txt from the working folder.
        RedirectRuleFilter.main(new String[0]);
        assertEquals("p1\thttp://m.a.com/news/1.html\n", read("redirect_rule.txt"));
        assertEquals("p2\np3\n", read("redirect_err_rule.txt"));
        assertEquals("p4\np5\n", read("redirect_fail.txt"));
    }
}
