/*
 * Finds the main blocks of a page, counts the links in them, and scores their visible text against
 * a keyword trie and per-word topic weights. The constructor binds the TagSoup parser to one
 * VideoCollectionHandler. Each Process call clears that handler, marks the caller's block xpaths,
 * parses the HTML, and reads back the handler's Dom and main block indices. Because this parse
 * state is shared, one instance must serve one call at a time. The result line holds the anchor
 * count, the count of anchors with href, the keyword hit total, an optional debug trail, and
 * per-topic tallies sorted by hits.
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

import org.ccil.cowan.tagsoup.AttributesImpl;
import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ProcessKnockOffMainBlock {
    private VideoCollectionHandler handler;
    private Parser parser;

    public ProcessKnockOffMainBlock() {
        handler = new VideoCollectionHandler();
        parser = new Parser();
        parser.setContentHandler(handler);
    }

    /**
     * Counts a elements under idx without descending into a counted anchor, so an a nested in
     * another a adds nothing. Out-of-range indices add 0.
     */
    private static int getANum(Dom dom, int idx) {
        int count = 0;
        if (idx < dom.getTagNum() && idx > -1) {
            String tag_name = dom.getTagname().get(idx);
            if (
                    (tag_name != null)
                            && (
                            "a".equalsIgnoreCase(tag_name)
                    )
            ) {
                count++;
            } else {
                for (int i = 0; i < dom.getChildren().get(idx).size(); i++) {
                    count += getANum(dom, dom.getChildren().get(idx).get(i));
                }
            }
        }
        return count;
    }

    /**
     * Counts a elements that carry an href attribute, matching the name case-insensitively.
     * Neither kind of anchor is searched inside. Example: a div holding <a href> and <a name>,
     * each wrapping another <a href>, gives 1 here and 2 from getANum.
     */
    private static int getHrefNum(Dom dom, int idx) {
        int count = 0;
        if (idx < dom.getTagNum() && idx > -1) {
            String tag_name = dom.getTagname().get(idx);
            if (
                    (tag_name != null)
                            && (
                            "a".equalsIgnoreCase(tag_name)
                    )
            ) {
                AttributesImpl attributes = dom.getAttributes().get(idx);
                for (int i = 0; i < attributes.getLength(); i++) {
                    if (attributes.getQName(i).equalsIgnoreCase("href")){
                        count++;
                        break;  //只跳出属性循环，a标签的子节点不再递归
                    }
                }

            } else {
                for (int i = 0; i < dom.getChildren().get(idx).size(); i++) {
                    count += getHrefNum(dom, dom.getChildren().get(idx).get(i));
                }
            }
        }
        return count;
    }

    public String Process(String url, List<Element> blocks, String html, Trie<String> trie,
                          List<String> topic, HashMap<String, List<Float>> feature,
                          int topic_debug_index) {

        // Drops the Dom and marks left by the previous call before new xpaths are registered.
        handler.clear();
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
            // An abnormal page yields null. This is distinct from the empty string returned after
            // an exception.
            if (handler.isIs_abnormal_page()) {
                return null;
            }
            Dom dom = handler.getDom();
            StringBuilder sb = new StringBuilder();
            int a_count = 0;
            int a_with_href_count = 0;
            ArrayList<Integer> main_idx = handler.getMainBlocks();
            for (int i = 0; i < main_idx.size(); i++) {
                int idx = main_idx.get(i).intValue();
                sb.append(dom.getAllVisableText(idx).trim() + " "); //使用空格作为分隔符，避免trie树将相邻块的文本直接拼起来
                a_count += getANum(dom, idx);
                a_with_href_count += getHrefNum(dom, idx);
            }

            StringBuilder returnValue = new StringBuilder();
            StringBuilder hitWord = new StringBuilder();

            // The first two fields are the anchor count and the href-bearing anchor count, summed
            // over all main blocks.
            returnValue.append(a_count);
            returnValue.append("\t");
            returnValue.append(a_with_href_count);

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

                // -1 means no feature vector or no positive weight, so such words share one tally
                // under key -1.
                int topTopicIndex = this.findWordTopTopicIndex(result.getKey(), feature, topic);
                // topTopicMap counts every hit, repeats included, while topTopicWordMap keeps
                // distinct words. Two hits of one word give count 2 and set size 1.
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
                    // Adds the word's 100 weights into the running sums. Only the slot at
                    // topic_debug_index is read back, for the debug trail.
                    for (int i = 0; i < 100; i++) {
                        topicList.set(i, topicList.get(i).doubleValue() + word2topic.get(i).floatValue());
                    }

                    if (topic_debug_index > -1 && topic_debug_index < 100) {
                        hitWord.append(":" + word2topic.get(topic_debug_index) + ":" + topicList.get(topic_debug_index));
                    }
                }


                String word = result.getKey();
                // Skips to just after the first occurrence of the word. Example: "ab xy cd" with
                // hit "xy" gives 3+2=5 and leaves " cd".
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
                    // Each topic entry is a tab, then name, index, hit count and distinct word
                    // count joined by colons. The name is empty for index -1.
                    sb.append(topNList.get(i).getKey() < 0 ? "" : topic.get(topNList.get(i).getKey()));
                    sb.append(":");
                    sb.append(topNList.get(i).getKey());
                    sb.append(":");
                    sb.append(topNList.get(i).getValue());
                    sb.append(":");
                    sb.append(topTopicWordMap.get(topNList.get(i).getKey()).size());
                }
            }

            // Field order here is the hit total, then the debug trail when topic_debug_index is
            // non-negative, then the topic entries.
            returnValue.append("\t");
            returnValue.append(totalTopicWord);
            if (topic_debug_index > -1) {
                returnValue.append(hitWord);
            }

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
        // Reached only after a caught exception, whose stack trace has been printed. The caller
        // receives an empty string.
        return "";
    }

    /**
     * Returns the name of the first topic holding the largest strictly positive weight for key.
     * Returns empty when key has no vector or no weight above zero.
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
     * Performs the same scan as findWordTopTopic but returns the index, or -1 when no weight is
     * positive.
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
     * Orders topics by hit count, highest first, and returns null for no hits. The stable sort
     * keeps map order among equal counts.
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
