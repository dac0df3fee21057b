/*
 * Finds short, visible text nodes that match a keyword list and records each with its xpath. init
 * loads the keywords into a prefix trie and builds its own handler and parser. After the inherited
 * extract parses a page, getFeature scans every tag's content in the handler's DOM.
 */
package com.evrovan.antispam.lowquality.nonsumable;

import com.evrovan.antispam.lowquality.Feature;
import com.evrovan.antispam.lowquality.FeatureExtractor;
import com.evrovan.antispam.lowquality.FeatureItem;
import com.evrovan.antispam.mainBlock.tagsoup.DomParseHandler;
import com.evrovan.antispam.util.PrefixTrie;
import com.evrovan.antispam.util.Trie;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.ccil.cowan.tagsoup.Parser;

public class NonConsumableFeatureExtractor extends FeatureExtractor {

    private Trie<String> nonConsumableTrie;

    /**
     * Always returns a Feature with a list, possibly empty. A tag qualifies only if its trimmed
     * text has no newline or tab, is under 20 characters, hits the dictionary and is visible, so a
     * 25-character label is skipped.
     */
    @Override
    public Feature getFeature() {
        Feature result = new Feature();

        int len = handler.getDom().getTagNum();
        String content = null;
        ArrayList<FeatureItem> items = new ArrayList<FeatureItem>();
        FeatureItem item = null;
        String xpath = null;
        for (int i = 0; i < len; i++) {
            content = handler.getDom().getContent().get(i).toString();
            content = content.trim();
            if (content.indexOf('\n') == -1
                    && content.indexOf('\t') == -1
                    && content.length() < 20
                    && checkDict(content)
                    && handler.getDom().getVisable().get(i)) {
                xpath = handler.getDom().getXpath(i);
                item = new FeatureItem();
                item.setContent(content);
                item.setXpath(xpath);
                items.add(item);
            }
        }
        result.setItems(items);
        return result;
    }

    /**
     * Looks up the whole content string in the trie and decides the hit from the key of the entry
     * the trie returns.
     */
    private boolean checkDict(String content) {
        boolean isHit = false;
        Map.Entry<String, String> result = nonConsumableTrie.find(content);
        if (result.getKey() != "") {
            isHit = true;
        }
        return isHit;
    }

    @Override
    public void init(Configuration conf) throws IOException {
        nonConsumableTrie = new PrefixTrie<String>();
        InputStreamReader isr = new InputStreamReader(new FileInputStream(conf.get("nonconsumable_keywords"))
                , Charset.forName("UTF-8"));
        BufferedReader br = new BufferedReader(isr);
        String line = null;
        while ((line = br.readLine()) != null) {
            if (line.trim().length() > 0) {
                nonConsumableTrie.put(line.toLowerCase().trim(), "");
            }
        }
        br.close();
        isr.close();

        // The parent's init is not called, so the handler and parser are built here; without them,
        // extract has no handler to clear or fill.
        handler = new DomParseHandler();
        parser = new Parser();
        parser.setContentHandler(handler);
    }
}
