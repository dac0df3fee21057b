/*
 * Exercises UrlTree, which splits each URL into a chain of nodes from the host to the full URL and
 * reports each node it enters to a NodeVisitor. It also exercises PrefixTagMerge.process_url,
 * which here picks out the one directory whose items all carry a 0.9 ratio.
 */
package com.evrovan.antispam.urltree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.evrovan.antispam.util.PrefixTagMerge;
import com.evrovan.antispam.util.PrefixTagMerge.UrlItem;
import com.evrovan.antispam.util.PrefixTagMerge.UrlResult;

public class UrlTreeTest {

    @Test
    public void splitsUrlsIntoPathNodesAndCapsChildren() throws Exception {
        // Per the assertions below, 2 caps the number of children a node keeps.
        UrlTree tree = new UrlTree(2, 100);
        final List<String> entered = new ArrayList<String>();
        // Records the depth and path of each node entered, in order.
        NodeVisitor collect = new NodeVisitor() {
            @Override
            public void onEnter(Node node, int depth, UrlTree tree) {
                entered.add(depth + ":" + node.getPath());
            }
        };
        // The host is depth 0, then its root URL, the directory, and the full URL with its query
        // at depth 3.
        tree.update("http://www.a.com/news/1.htm?p=2", null, collect);
        assertEquals("[0:www.a.com, 1:http://www.a.com/, 2:http://www.a.com/news/, 3:http://www.a.com/news/1.htm?p=2]",
                entered.toString());
        // The second argument lands on the page node as its "detail" attribute.
        tree.update("http://www.a.com/news/2.htm", "d", collect);
        // a third child of news/ is over the limit of 2: its path stops at the parent
        entered.clear();
        tree.update("http://www.a.com/news/3.htm", null, collect);
        assertEquals("[0:www.a.com, 1:http://www.a.com/, 2:http://www.a.com/news/]", entered.toString());
        Node news = tree.getRoot().children().iterator().next().children().iterator().next();
        assertEquals(2, news.childrenNum());
        // The second child is 2.htm, the page updated with "d", so it exists and holds that
        // detail.
        Node second = news.children().toArray(new Node[0])[1];
        assertTrue(second.getExist());
        assertEquals("d", second.getDynamicAttributes().get("detail"));
        // A URL with no scheme or host must fail with either exception; reaching the next line
        // means it was accepted.
        try {
            tree.update("no-scheme/page", null, collect);
            throw new AssertionError("accepted a url without host");
        } catch (IllegalArgumentException expected) {
        } catch (URISyntaxException expected) {
        }
    }

    @Test
    public void prefixTagMergeFindsTheAdDirectory() {
        // Three pages in each of x, y and z; the second tab field of the other string is 0.9 only
        // in x.
        List<UrlItem> items = new ArrayList<UrlItem>();
        for (String dir : new String[] {"x", "y", "z"}) {
            for (int i = 0; i < 3; i++) {
                String ratio = dir.equals("x") ? "0.9" : "0.0";
                items.add(new UrlItem("http://a.com/" + dir + "/" + i + ".htm", "t\t" + ratio + "\tb\tc"));
            }
        }
        // Only x comes back, keyed by its directory, a tab and 2; all three of its pages count as
        // ad pages, and their other strings are kept unchanged.
        Map<String, UrlResult> result = PrefixTagMerge.process_url(items, 1, 0.5f);
        assertEquals(1, result.size());
        UrlResult ad = result.get("http://a.com/x/\t2");
        assertEquals(3, ad.getNum());
        assertEquals(3, ad.getAdNum());
        assertEquals(0.9f, ad.getRatio(), 1e-6);
        assertEquals(3, ad.getUrlItems().size());
        assertEquals("t\t0.9\tb\tc", ad.getUrlItems().get(0).getOther());
    }
}
