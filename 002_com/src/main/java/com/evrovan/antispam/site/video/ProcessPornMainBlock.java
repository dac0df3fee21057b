/*
 * Finds the main blocks of a page, counts their li and td cells, and scores only the text of links
 * inside those cells against a keyword trie and per-word topic weights. The constructor binds the
 * TagSoup parser to one VideoCollectionHandler. Each Process call clears that handler, marks the
 * caller's block xpaths, parses, and then reads the handler's Dom and main block indices. That
 * shared state means one instance must handle one call at a time. The result is a tab-separated
 * line: cell count, optional debug trail, keyword hit total, then per-topic tallies ordered by hit
 * count.
 */
package com.evrovan.antispam.site.video;

import com.evrovan.antispam.mainBlock.bean.Dom;
import com.evrovan.antispam.util.Trie;
import com.evrovan.web.selector.maincontent.Element;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ProcessPornMainBlock {
    private VideoCollectionHandler handler;
    private Parser parser;

    public ProcessPornMainBlock() {
        handler = new VideoCollectionHandler();
        parser = new Parser();
        parser.setContentHandler(handler);
    }

    // 只收集位于li/td内部的a标签的文本
    private static String getAllText(Dom dom, int idx, boolean isLiTag) {
        // isLiTag turns true at the first li or td and is passed to every descendant. Any a below
        // a cell therefore contributes its trimmed dom.getAllText plus a space, and
        // whitespace-only text is skipped. The children of an a are still visited, so a nested a
        // adds its own text as well. Example: <td><a>Foo</a><a> </a></td> yields "Foo ".
        StringBuffer sb = new StringBuffer();
        String cont = "";
        if (idx < dom.getTagNum() && idx > -1) {
            String tag_name = dom.getTagname().get(idx);
            if (
                    (tag_name != null)
                            && (
                            "li".equalsIgnoreCase(tag_name)
                                    ||
                                    "td".equalsIgnoreCase(tag_name))
            ) {
                isLiTag = true;
            } else if (
                    (tag_name != null) &&
                            ("a".equalsIgnoreCase(tag_name) && isLiTag)) {
                cont = cont + dom.getAllText(idx);
                if (!cont.trim().isEmpty()) {
                    sb.append(cont.trim() + " ");
                }
            }
            for (int i = 0; i < dom.getChildren().get(idx).size(); i++) {
                sb.append(getAllText(dom, dom.getChildren().get(idx).get(i), isLiTag));
            }
        }
        return sb.toString();
    }

    /**
     * Counts li and td elements under idx and stops at each counted cell, so inner cells are not
     * added. Out-of-range indices give 0.
     */
    private static int getLiNum(Dom dom, int idx) {
        int count = 0;
        if (idx < dom.getTagNum() && idx > -1) {
            String tag_name = dom.getTagname().get(idx);
            if (
                    (tag_name != null)
                            && (
                            "li".equalsIgnoreCase(tag_name)
                                    ||
                                    "td".equalsIgnoreCase(tag_name))
            ) {
                count++;
            } else {
                for (int i = 0; i < dom.getChildren().get(idx).size(); i++) {
                    count += getLiNum(dom, dom.getChildren().get(idx).get(i));
                }
            }
        }
        return count;
    }


    public String Process(String url, List<Element> blocks, String html, Trie<String> trie,
                          List<String> topic, HashMap<String, List<Float>> feature,
                          int topic_debug_index) {

        handler.clear();
        List<Double> topicList = new ArrayList<Double>(100);
        for (int i = 0; i < 100; ++i) {
            topicList.add(0.0);
        }

        HashMap<String, Integer> xpath_map = new HashMap<String, Integer>();

        // Blocks with an empty num_xpath are skipped. The others are marked on the handler before
        // parse runs.
        for (int i = 0; i < blocks.size(); ++i) {
            if (!blocks.get(i).num_xpath.isEmpty()) {
                handler.addMarkXpath(blocks.get(i).num_xpath);
                xpath_map.put(blocks.get(i).num_xpath, 0);
            }
        }
        try {
            parser.parse(new InputSource(new StringReader(html)));
            // An abnormal page yields null, unlike the empty string returned after an exception.
            if (handler.isIs_abnormal_page()) {
                return null;
            }
            Dom dom = handler.getDom();
            StringBuilder sb = new StringBuilder();
            int count = 0;
            ArrayList<Integer> main_idx = handler.getMainBlocks();
            for (int i = 0; i < main_idx.size(); i++) {
                int idx = main_idx.get(i).intValue();

                // The false flag starts each block outside any cell, so only anchors under an li
                // or td found within the block itself contribute text.
                sb.append(getAllText(dom, idx, false).trim() + " "); //使用空格作为分隔符，避免trie树将相邻块的文本直接拼起来

                count += getLiNum(dom, idx);
            }


            StringBuilder returnValue = new StringBuilder();
            StringBuilder hitWord = new StringBuilder();

            // The first field is the li/td count summed over all main blocks.
            returnValue.append(count);

            String content = sb.toString();
            HashMap<Integer, Integer> topTopicMap = new HashMap<Integer, Integer>();
            HashMap<Integer, HashSet<String>> topTopicWordMap = new HashMap<Integer, HashSet<String>>();

            int totalTopicWord = 0;
            // Keyword scan. Each trie.find hit is tallied under its strongest topic, then content
            // is cut to start after that word, so each pass advances through the text.
            while (!content.isEmpty()) {
                Map.Entry<String, String> result = trie.find(content);
                if (result.getKey() == "") {
                    break;
                }

                hitWord.append("\t" + result.getKey() + ":" + this.findWordTopTopic(result.getKey(), feature, topic));

                // -1 means no feature vector or no positive weight. Such words are pooled under
                // key -1.
                int topTopicIndex = this.findWordTopTopicIndex(result.getKey(), feature, topic);
                // Hit counts include repeats, while topTopicWordMap keeps distinct words. Three
                // hits of one word give count 3 and set size 1.
                if (topTopicMap.containsKey(topTopicIndex)) {
                    topTopicMap.put(topTopicIndex, topTopicMap.get(topTopicIndex).intValue() + 1);

                    HashSet<String> wordSet = topTopicWordMap.get(topTopicIndex);
                    wordSet.add(result.getKey());
                    topTopicWordMap.put(topTopicIndex, wordSet);
                } else {
                    topTopicMap.put(topTopicIndex, 1);

                    HashSet<String> wordSet = new HashSet<String>();
                    wordSet.add(result.getKey());
                    topTopicWordMap.put(topTopicIndex, wordSet);
                }
                totalTopicWord += 1;

                if (feature.containsKey(result.getKey())) {
                    List<Float> word2topic = feature.get(result.getKey());
                    // Accumulates weights per topic. These sums surface only in the debug trail,
                    // at topic_debug_index.
                    for (int i = 0; i < 100; i++) {
                        topicList.set(i, topicList.get(i).doubleValue() + word2topic.get(i).floatValue());
                    }

                    if (topic_debug_index > -1 && topic_debug_index < 100) {
                        hitWord.append(":" + word2topic.get(topic_debug_index) + ":" + topicList.get(topic_debug_index));
                    }
                }


                String word = result.getKey();
                // Cuts after the first occurrence of the word. Example: "ab xy cd" with hit "xy"
                // gives startPos 5 and leaves " cd".
                int startPos = content.indexOf(word) + word.length();
                if (startPos >= content.length()) {
                    content = "";
                } else {
                    content = content.substring(startPos);
                }
            }
            sb = new StringBuilder();
            ArrayList<Map.Entry<Integer, Integer>> topNList = this.findTopWordTopic(topTopicMap);//按命中次数降序排列的主题
            if (topNList != null) {
                for (int i = 0; i < topNList.size(); ++i) {
                    sb.append("\t");
                    // Each topic entry is a tab, then topic name (empty for -1), index, hit count
                    // and distinct word count, separated by colons.
                    sb.append(topNList.get(i).getKey() < 0 ? "" : topic.get(topNList.get(i).getKey()));
                    sb.append(":");
                    sb.append(topNList.get(i).getKey());
                    sb.append(":");
                    sb.append(topNList.get(i).getValue());
                    sb.append(":");
                    sb.append(topTopicWordMap.get(topNList.get(i).getKey()).size());
                }
            }

            // The debug trail appears for any non-negative topic_debug_index. At 100 or more it
            // lists words and top topic names without weights.
            if (topic_debug_index > -1) {
                returnValue.append(hitWord);
            }
            returnValue.append("\t");
            returnValue.append(totalTopicWord);
            returnValue.append(sb);
            return returnValue.toString();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(url);
        }
        // Returned only after a caught exception has been printed.
        return "";
    }

    /**
     * Returns the name of the first topic with the largest strictly positive weight for key.
     * Returns empty when the key has no vector or no weight is above zero.
     */
    private String findWordTopTopic(String key, HashMap<String, List<Float>> feature, List<String> topic) {
        String topTopic = "";
        float top = 0.0f;
        if (feature.containsKey(key)) {
            List<Float> word2topic = feature.get(key);
            for (int i = 0; i < 100; i++) {
                if (word2topic.get(i).floatValue() > top) {
                    top = word2topic.get(i).floatValue();
                    topTopic = topic.get(i);
                }
            }
        }
        return topTopic;
    }

    /**
     * Performs the same scan but returns the index, or -1 when nothing is positive.
     */
    private int findWordTopTopicIndex(String key, HashMap<String, List<Float>> feature, List<String> topic) {
        int topTopic = -1;
        float top = 0.0f;
        if (feature.containsKey(key)) {
            List<Float> word2topic = feature.get(key);
            for (int i = 0; i < 100; i++) {
                if (word2topic.get(i).floatValue() > top) {
                    top = word2topic.get(i).floatValue();
                    topTopic = i;
                }
            }
        }
        return topTopic;
    }

    /**
     * Sorts topics by hit count, highest first, and returns null when there were no hits.
     * Collections.sort is stable, so ties keep the map's order.
     */
    private ArrayList<Map.Entry<Integer, Integer>> findTopWordTopic(HashMap<Integer, Integer> topTopicMap) {
        if (topTopicMap.size() == 0) {
            return null;
        }
        ArrayList<Map.Entry<Integer, Integer>> result =
                new ArrayList<Map.Entry<Integer, Integer>>(topTopicMap.entrySet());

        Collections.sort(result, new Comparator<Map.Entry<Integer, Integer>>() {
            @Override
            public int compare(Map.Entry<Integer, Integer> o1, Map.Entry<Integer, Integer> o2) {
                return o2.getValue() - o1.getValue();
            }
        });
        return result;
    }
}
