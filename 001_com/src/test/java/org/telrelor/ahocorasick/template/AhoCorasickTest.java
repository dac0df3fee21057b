/*
 * Adds the words he, she, his and hers to both the generic and the untyped automaton and calls
 * prepare. It then checks that searching "ushers his" reports each end position with every word
 * ending there, and that adding after prepare throws.
 */
package org.telrelor.ahocorasick.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

public class AhoCorasickTest {
    static final String[] WORDS = {"he", "she", "his", "hers"};

    @Test
    public void findsOverlappingPatternsWithTheirEndIndex() {
        AhoCorasick<String> ac = new AhoCorasick<String>();
        for (String w : WORDS) {
            ac.add(w.getBytes(), w);
        }
        ac.prepare();
        List<String> found = new ArrayList<String>();
        // getLastIndex is one past the match: "she" and "he" end on byte 3 of "ushers his" and
        // report 4, "hers" reports 6 and "his" reports 10.
        for (Iterator<SearchResult<String>> it = ac.search("ushers his".getBytes()); it.hasNext();) {
            SearchResult<String> r = it.next();
            // Outputs go through a TreeSet so that the check does not depend on their order.
            found.add(r.getLastIndex() + ":" + new TreeSet<String>(r.getOutputs()));
        }
        assertEquals("[4:[he, she], 6:[hers], 10:[his]]", found.toString());
        assertFalse(ac.search("nothing".getBytes()).hasNext());
    }

    @Test
    public void untypedAutomatonMatchesTheSame() {
        multi.patt.match.ac.AhoCorasick ac = new multi.patt.match.ac.AhoCorasick();
        for (String w : WORDS) {
            ac.add(w.getBytes(), w);
        }
        ac.prepare();
        List<String> found = new ArrayList<String>();
        for (Iterator<?> it = ac.search("ushers his".getBytes()); it.hasNext();) {
            multi.patt.match.ac.SearchResult r = (multi.patt.match.ac.SearchResult) it.next();
            found.add(r.getLastIndex() + ":" + new TreeSet<Object>(r.getOutputs()));
        }
        assertEquals("[4:[he, she], 6:[hers], 10:[his]]", found.toString());
    }

    @Test(expected = IllegalStateException.class)
    public void addAfterPrepareIsRefused() {
        AhoCorasick<String> ac = new AhoCorasick<String>();
        // prepare on an empty automaton is accepted; only the add after it fails.
        ac.prepare();
        ac.add("x".getBytes(), "x");
    }
}
