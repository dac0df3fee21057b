/*
 * Extracts the text of a page's main blocks and counts their list and table cells, then scores
 * that text against a keyword trie and per-word topic weights. The constructor binds the TagSoup
 * parser to one VideoCollectionHandler. Each Process call clears that handler, registers the
 * caller's block xpaths, parses the HTML, and reads back the handler's Dom and main block indices.
 * Because this parse state is shared, calls on one instance must run one at a time. The result is
 * one tab-separated line: the cell count, an optional debug trail, the keyword hit total and
 * per-topic tallies ordered by hit count.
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

public class ProcessGambleMainBlock {
    private VideoCollectionHandler handler;
    private Parser parser;

    public ProcessGambleMainBlock() {
        handler = new VideoCollectionHandler();
        parser = new Parser();
        parser.setContentHandler(handler);
    }

    /**
     * Counts li and td elements in the subtree rooted at idx. It does not descend into a counted
     * cell, so cells nested inside a cell are ignored. An index outside 0..tagNum-1 adds 0.
     * Example: a ul with three li, each holding a td, gives 3.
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
        // Running per-topic weight sums, one slot per topic. The loops below assume 100 topics and
        // feature vectors with at least 100 entries.
        List<Double> topicList = new ArrayList<Double>(100);
        for (int i = 0; i < 100; ++i) {
            topicList.add(0.0);
        }

        HashMap<String, Integer> xpath_map = new HashMap<String, Integer>();

        for (int i = 0; i < blocks.size(); ++i) {
            if (!blocks.get(i).num_xpath.isEmpty()) {
                handler.addMarkXpath(blocks.get(i).num_xpath);
                xpath_map.put(blocks.get(i).num_xpath, 0);
            }
        }
        try {
            parser.parse(new InputSource(new StringReader(html)));
            // An abnormal page returns null, which callers can tell apart from the empty string
            // returned after an exception.
            if (handler.isIs_abnormal_page()) {
                return null;
            }
            Dom dom = handler.getDom();
            StringBuilder sb = new StringBuilder();
            int count = 0;
            ArrayList<Integer> main_idx = handler.getMainBlocks();
            for (int i = 0; i < main_idx.size(); i++) {
                int idx = main_idx.get(i).intValue();
                sb.append(dom.getAllVisableText(idx).trim() + " "); //使用空格作为分隔符，避免trie树将相邻块的文本直接拼起来
                count += getLiNum(dom, idx);
            }

            StringBuilder returnValue = new StringBuilder();
            StringBuilder hitWord = new StringBuilder();

            returnValue.append(count);

            String content = sb.toString();
            HashMap<Integer, Integer> topTopicMap = new HashMap<Integer, Integer>();
            HashMap<Integer, HashSet<String>> topTopicWordMap = new HashMap<Integer, HashSet<String>>();

            int totalTopicWord = 0;
            // Keyword scan. Each trie.find hit is tallied under its strongest topic, then content
            // is cut to start just past that word, so every pass moves forward through the text.
            while (!content.isEmpty()) {
                Map.Entry<String, String> result = trie.find(content);
                if (result.getKey() == "") {
                    break;
                }

                hitWord.append("\t" + result.getKey() + ":" + this.findWordTopTopic(result.getKey(), feature, topic));

                // Gives -1 when the word has no feature vector or no positive weight, so all such
                // words are tallied together under key -1.
                int topTopicIndex = this.findWordTopTopicIndex(result.getKey(), feature, topic);
                // topTopicMap counts every hit per topic, repeats included, while topTopicWordMap
                // keeps only distinct words. A word hit three times adds 3 to the count but 1 to
                // the set.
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
                    for (int i = 0; i < 100; i++) {
                        topicList.set(i, topicList.get(i).doubleValue() + word2topic.get(i).floatValue());
                    }

                    if (topic_debug_index > -1 && topic_debug_index < 100) {
                        hitWord.append(":" + word2topic.get(topic_debug_index) + ":" + topicList.get(topic_debug_index));
                    }
                }


                String word = result.getKey();
                // Resumes after the first occurrence of the hit word. Example: content "ab xy cd"
                // with hit "xy" gives startPos 3+2=5 and leaves " cd".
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
                    // Each topic entry is a tab followed by topic name, index, hit count and
                    // distinct word count, joined by colons. The name is empty for index -1.
                    sb.append(topNList.get(i).getKey() < 0 ? "" : topic.get(topNList.get(i).getKey()));
                    sb.append(":");
                    sb.append(topNList.get(i).getKey());
                    sb.append(":");
                    sb.append(topNList.get(i).getValue());
                    sb.append(":");
                    sb.append(topTopicWordMap.get(topNList.get(i).getKey()).size());
                }
            }

            // The debug trail is appended for any non-negative topic_debug_index. At 100 or above
            // it holds only words and their top topic names, without weights.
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
        return "";
    }

    /**
     * Returns the name of the topic with the largest strictly positive weight for key; on ties the
     * first index wins because the comparison is strict. Example: weights 0.1, 0.4, 0.4 pick topic
     * 1. Returns empty when there is no vector or no positive weight.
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
     * Sorts the topic tallies by hit count, highest first, and returns null when there were no
     * hits. Collections.sort is stable, so topics with equal counts keep the map's iteration
     * order. Example: {3=2, 7=5, -1=1} becomes 7, 3, -1.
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
