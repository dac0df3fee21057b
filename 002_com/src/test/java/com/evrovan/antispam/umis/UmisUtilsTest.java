/*
 * Checks UmisUtils' home-page expansion of a host and its isDomain test on small fixed inputs.
 */
package com.evrovan.antispam.umis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class UmisUtilsTest {
    @Test
    public void homePageTupleOfAMainDomainHoldsItsWwwHostsAndHomePages() {
        // A leading dot marks the bare domain, which expands to itself with and without the dot,
        // the www host both ways, and the two home pages.
        assertEquals(Arrays.asList("a.com", ".a.com", "www.a.com", ".www.a.com", "http://www.a.com/", "http://a.com/"),
                UmisUtils.reserveHomePageTuple(".a.com"));
        // A subdomain or an IP gets only itself and its home page; a name without a dot gets
        // nothing.
        assertEquals(Arrays.asList("c.a.com", "http://c.a.com/"), UmisUtils.reserveHomePageTuple("c.a.com"));
        assertEquals(Arrays.asList("10.1.2.3", "http://10.1.2.3/"), UmisUtils.reserveHomePageTuple("10.1.2.3"));
        assertEquals(Collections.emptyList(), UmisUtils.reserveHomePageTuple("lc"));
    }

    @Test
    public void isDomainOnlyForTheBareDomain() {
        // Only the dotted bare form counts as a domain; the www host does not.
        UmisUtils uu = new UmisUtils();
        assertTrue(uu.isDomain(".a.com"));
        assertFalse(uu.isDomain("www.a.com"));
    }
}
