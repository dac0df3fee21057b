/*
 * Feeds hand-written HTML to the rule-based extractor and checks which blocks it returns and both
 * path forms it gives each block, plus how HtmlContentHandler builds a tag key from a tag name, id
 * and class.
 */
package com.evrovan.web.selector.maincontent;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class RuleBasedMainContentExtractorTest {
    /**
     * Long plain text, repeated so each block can hold more or less of it.
     */
    static final String TEXT = "The main story of this page holds enough words to count as content. ";

    @Test
    public void picksTheTextBlockOverLinksHiddenTextAndNestedBlocks() throws Exception {
        // The same text sits in a link list, a hidden div, a script, the content div and a side
        // div; only the content and side blocks are expected back.
        String html = "<html><body>"
                + "<div id=nav><a href=/a>" + TEXT + "</a><a href=/b>more links here</a></div>"
                + "<div id=ads style='display: none'>" + TEXT + TEXT + TEXT + "</div>"
                + "<script>var s = '" + TEXT + TEXT + TEXT + "';</script>"
                + "<div id='content' class='post main'><p>" + TEXT + "</p><p>" + TEXT + "</p>"
                + "<div class=quote>" + TEXT + "</div></div>"
                + "<div id=side>" + TEXT + "</div>"
                + "<div id=footer>short</div></body></html>";
        List<Element> blocks = new RuleBasedMainContentExtractor().extractMainContent("http://a.com/1.html", html);

        // the quote is nested in the content block and the side block is a second column
        assertEquals(2, blocks.size());
        assertEquals("/html/body/div[@id='content' and @class='post main']", blocks.get(0).xpath);
        // The numbered form joins each tag with its id and its class, spaces removed, followed by
        // a bracketed position.
        assertEquals("/html--[0]/body--[1]/div-content-postmain[3]", blocks.get(0).num_xpath);
        assertEquals("/html/body/div[@id='side']", blocks.get(1).xpath);
    }

    @Test
    public void aPageOfShortOrLinkTextHasNoMainBlock() throws Exception {
        String html = "<html><body><ul><li><a href=/a>" + TEXT + "</a> x</li></ul><div>short text</div></body></html>";
        // The only long text is inside a link, and the div holds just two words, so no block is
        // returned.
        assertEquals(0, new RuleBasedMainContentExtractor().extractMainContent("http://a.com/", html).size());
        // Spaces in the id and class are dropped, and null parts become empty strings, which
        // leaves bare dashes.
        assertEquals("ul-A-Bc", HtmlContentHandler.getFulltag("ul", " A", "B c"));
        assertEquals("div--", HtmlContentHandler.getFulltag("div", null, null));
    }
}
