/*
 * Scores a page's main content against a fixed set of 100 topics. Process resets the shared
 * VideoCollectionHandler, passes it the non-empty block xpaths, and lets the TagSoup parser build
 * a Dom and mark the nodes that match those xpaths. getAllText and getLiNum then walk each marked
 * node's subtree, collecting link text under li/td cells and counting those cells. The joined text
 * is scanned with the trie; each hit word's 100-weight vector from feature is added to a running
 * sum, and its strongest topic is counted. findTopNTopicWithPulish then reweights the sums and
 * picks the ten highest, and because the parser and handler are instance fields, one object must
 * not run Process on two threads at once.
 */
package com.evrovan.antispam.site.video;

import com.evrovan.antispam.mainBlock.bean.Dom;
import com.evrovan.antispam.util.Trie;
import com.evrovan.web.selector.maincontent.Element;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ProcessVideoMainBlock {
	
	private VideoCollectionHandler handler = null;
	private Parser parser = null;
	
	public ProcessVideoMainBlock() {
		handler = new VideoCollectionHandler();
		parser = new Parser();
		// The parser reports every SAX event to this one handler, so after each parse Process
		// reads its results from the handler's state.
		parser.setContentHandler(handler);
	}

	/**
	 * Collects the text of a elements that lie anywhere below an li or td node. isLiTag is passed
	 * down by value, so once an li or td is entered it stays true for that subtree only, and the
	 * li or td node itself adds no text. Each non-empty anchor text is trimmed and followed by one
	 * space. Children of an a node are still visited, and an idx outside 0..tagNum-1 yields an
	 * empty string.
	 */
	private static String getAllText(Dom dom, int idx, boolean isLiTag) {
		StringBuffer sb = new StringBuffer();
		String cont = "";
		if( idx < dom.getTagNum() && idx > -1){ 
			String tag_name = dom.getTagname().get(idx);
			if( tag_name != null && ("li".equalsIgnoreCase(tag_name)||"td".equalsIgnoreCase(tag_name)))
					isLiTag=true;
			else if (tag_name != null && "a".equalsIgnoreCase(tag_name) && isLiTag){
				cont = cont+dom.getAllText(idx);
				if( !cont.trim().isEmpty()){
					sb.append(cont.trim() + " ");
				}
			}
			for( int i = 0; i < dom.getChildren().get(idx).size(); i++)
				sb.append(getAllText(dom,
						dom.getChildren().get(idx).get(i), isLiTag));
		}
		return sb.toString();
	}
	
	/**
	 * Counts li and td nodes under idx but does not descend into a node it has counted: a ul
	 * holding three li that each wrap an inner li gives 3. An out-of-range idx gives 0.
	 */
	private static int getLiNum(Dom dom, int idx) {
		int count =0;
		if( idx < dom.getTagNum() && idx > -1){ 
			String tag_name = dom.getTagname().get(idx);
			if( tag_name != null && ("li".equalsIgnoreCase(tag_name)||"td".equalsIgnoreCase(tag_name)))
					count++;
			else{
				for( int i = 0; i < dom.getChildren().get(idx).size(); i++)
					count += getLiNum(dom, dom.getChildren().get(idx).get(i));
			}		
		}
		return count;
	}
	
	/**
	 * Process 主题分类处理
	 * 
	 * @param url 网页地址
	 * @param blocks 正文分割区块
	 * @param html 网页正文
	 * @param trie 主题词词典树
	 * @param topic 主题词空间
	 * @param feature LDA特征 
	 * @param topic_debug_index debug主题词索引
	 * @return li/td数量、命中词信息(debug时)及得分最高的主题；异常页面返回null，出错返回空串
	 */
	public String Process(String url, List<Element> blocks, String html, Trie<String> trie, List<String> topic, 
			HashMap<String, List<Float>> feature, int topic_debug_index) {
		
		// The handler is reused between calls. Clearing first drops the previous page's Dom and
		// marks, and it must run before addMarkXpath because clear also empties the mark list.
		handler.clear();

		// Holds one summed weight per topic. The code assumes 100 topics, so every feature vector
		// and the topic list need at least 100 entries.
		List<Double> topicList = new ArrayList<Double>(100);
		for( int i = 0; i < 100; i++)
			topicList.add(0D);

		HashMap<String, Integer> xpath_map = new HashMap< String, Integer>();
		for( int i = 0; i < blocks.size(); i++){
			// Blocks with an empty xpath are skipped, so they never become marked nodes.
			if(!blocks.get(i).num_xpath.isEmpty()){
				handler.addMarkXpath(blocks.get(i).num_xpath);
				xpath_map.put(blocks.get(i).num_xpath, 0);
			}
		}
		try {
			
 			parser.parse(new InputSource(new StringReader(html)));
			// Pages with more than 10000 tags stop being recorded by the handler and yield null
			// instead of a score.
			if (handler.isIs_abnormal_page()) {
				return null;
			}
			Dom dom = handler.getDom();

			StringBuilder sb = new StringBuilder();
			int li_count =0;
			// These are the indexes of the first node of each matched block, in document order.
			ArrayList<Integer> main_idx = handler.getMainBlocks();
			for (int i = 0; i < main_idx.size(); i++) {
				int idx = main_idx.get(i);
				sb.append(getAllText(dom, idx, false).trim()+" ");
				li_count +=getLiNum(dom, idx);
			}
			StringBuilder returnValue = new StringBuilder(); 
			StringBuilder hitWord = new StringBuilder();
			// The result starts with the li/td count. Debug hit words and the top topics are
			// appended after it, each field led by a tab.
			returnValue.append(li_count);
			
			String content = sb.toString();
			HashMap<Integer, Integer> topTopicMap =new HashMap<Integer, Integer>();
			int totalTopicWord = 0;
			// Each pass takes one dictionary hit from the remaining text. A hit word with no entry
			// in feature still counts toward totalTopicWord, and its top-topic index is -1.
			while (!content.isEmpty()) {
				Map.Entry<String, String> result = trie.find(content);
				if (result.getKey() == "") {
					break;
				} else {
					hitWord.append("\t"+result.getKey()+":"+
							findWordTopTopic(result.getKey(), feature, topic));
					
					int topTopicIndex = findWordTopTopicIndex(result.getKey(), feature, topic);
					if( topTopicMap.containsKey(topTopicIndex)){
						topTopicMap.put(topTopicIndex, topTopicMap.get(topTopicIndex)+1);
					}else{
						topTopicMap.put(topTopicIndex, 1);
					}
					totalTopicWord++;
					
					if ( feature.containsKey( result.getKey())) {
						List< Float> word2topic = feature.get( result.getKey());
						for( int i = 0; i < 100; i++){
							//将词向量累加
							topicList.set(i, topicList.get(i) + word2topic.get(i));
						}
						if( topic_debug_index > -1 && topic_debug_index < 100){
							hitWord.append(":"+word2topic.get(topic_debug_index)+":"+topicList.get( topic_debug_index));
						}
					}
					String word = result.getKey();
					// Cuts the text just past the first occurrence of the hit word: for "ab foo
					// cd" and the word "foo", indexOf is 3 and startPos is 6, which leaves " cd".
					int startPos = content.indexOf(word) + word.length();
					if (startPos >= content.length()) {
						content = "";
					} else {
						content = content.substring(startPos);
					}
				}
			}
			
			final int printSize =10;
			
			sb = new StringBuilder();
			// This call rewrites topicList in place, so the scores printed below are the
			// reweighted ones, not the raw sums. The 0.75 share goes to topics that were some hit
			// word's strongest topic.
			ArrayList<Integer> topNList = findTopNTopicWithPulish(topicList, printSize, topTopicMap, totalTopicWord, 0.75);
			for (int i = 0; i < topNList.size(); i++) {
				sb.append("\t");
				sb.append(topic.get(topNList.get(i)));
				// Only a debug index in 0..99 adds the numeric topic index here, while any index
				// of 0 or more adds the hit words below.
				if( topic_debug_index > -1 && topic_debug_index < 100){
					sb.append(":");
					sb.append(String.valueOf(topNList.get(i)));
				}
				sb.append(":");
				sb.append(topicList.get(topNList.get(i)));
			}
			
			if( topic_debug_index > -1){
				returnValue.append(hitWord);
			}
			returnValue.append(sb);
			return returnValue.toString();
		} catch (IOException e) {
				e.printStackTrace();
		} catch (SAXException e) {
				e.printStackTrace();
		} catch ( Exception e) {
				e.printStackTrace();
				System.out.println(url);
		}

		return "";
	}

	/**
	 * findWordTopTopic 找到权重最高的主题
	 * 
	 * @param key 词
	 * @param feature 模型
	 * @param topic 主题
	 * @return 最高权重主题
	 */
	private String findWordTopTopic(String key, HashMap< String, List< Float>> feature, List<String> topic) {
		// Because top starts at 0 and the test is a strict >, only a positive weight can win, and
		// on ties the lowest index wins. A word missing from feature, or with no positive weight,
		// gives an empty string.
		String topTopic = "";
		float top = 0;
		if( feature.containsKey(key)){
			List< Float> word2topic = feature.get( key);
			for( int i = 0; i < 100; i++){
				if( word2topic.get(i) > top){
					top = word2topic.get(i);
					topTopic = topic.get(i);
				}
			}
		}
		
		return topTopic;
	}
	
	/**
	 * findWordTopTopicIndex 找到权重最高主题的索引
	 * 
	 * @param key 词
	 * @param feature 模型
	 * @param topic 主题
	 * @return 最高权重主题的索引
	 */
	private int findWordTopTopicIndex(String key, HashMap< String, List< Float>> feature, List<String> topic) {
		// Uses the same scan as findWordTopTopic but returns the index. It returns -1 when there
		// is no positive weight; Process still stores -1 as a key in topTopicMap, but
		// findTopNTopicWithPulish only looks up indexes 0 and above.
		int topTopic = -1;
		float top = 0;
		if( feature.containsKey(key)){
			List< Float> word2topic = feature.get( key);
			for( int i = 0; i < 100; i++){
				if( word2topic.get(i) > top){
					top = word2topic.get(i);
					topTopic = i;
				}
			}
		}
		
		return topTopic;
	}

	/**
	 * findTopNTopic 排序
	 * 
	 * @param topicList 主题词空间
	 * @param printSize 前n个词
	 * @return topicList中前printSize个词
	 */
	private ArrayList<Integer> findTopNTopic(List<Double> topicList, int printSize){
		// Seeds the result with indexes 0..printSize-1 and insertion-sorts them by descending
		// value, so topicList must have at least printSize entries.
		ArrayList<Integer> result = new ArrayList<Integer>(printSize);
		for (int i = 0; i < printSize; i++)
			result.add(i);

		for (int i = 1; i < printSize; i++) {
			for (int j = i; j > 0; j--) {
				if (topicList.get(result.get(j)).doubleValue() > topicList.get(result.get(j - 1))
						.doubleValue())
					Collections.swap(result, j, j - 1);
			}
		}
		int pos = 0;
		// Each later index goes before the first kept index whose value it strictly exceeds. The
		// last slot is overwritten and the new index is bubbled up to pos, so the list stays
		// sorted and ties keep the earlier index.
		for (int i = printSize; i < topicList.size(); i++) {
			for (pos = 0; pos < printSize; pos++) {
				if (topicList.get(i).doubleValue() > topicList.get(
						result.get(pos).intValue()).doubleValue())
					break;

			}
			if (pos < printSize) {
				result.set(printSize - 1, i);
				for (int j = printSize - 1; j > pos; j--)
					Collections.swap(result, j, j - 1);

			}
		}
		return result;
	}
	
	/**
	 * 按词向量召回主题的比例对得分加权后，返回topicList中前printSize个词
	 * 
	 * @param topicList 待排序词列表
	 * @param printSize 前n个词
	 * @param topTopicMap 词向量召回主题计数
	 * @param totalTopicWord 主题词总数
	 * @param threshold 召回主题得分的权重
	 * @return 前printSize个主题的索引
	 */
	private ArrayList<Integer> findTopNTopicWithPulish(List<Double> topicList, int printSize, 
			HashMap<Integer, Integer> topTopicMap, int totalTopicWord, double threshold){
		// With no hit words the sums are left unchanged, which avoids dividing by zero. Otherwise
		// a topic that was the top topic of count words is scaled by threshold*count/total, and
		// any other topic by (1-threshold)/total. With 4 hits and threshold 0.75, a topic chosen
		// by 3 words gets factor 0.5625 and an unchosen one gets 0.0625.
		if (totalTopicWord != 0) {
			for (int i = 0; i < topicList.size(); i++) {
				if (topTopicMap.containsKey(i)) {
					int count = topTopicMap.get(i);
					topicList.set(i, threshold * count / totalTopicWord
							* topicList.get(i));
				} else {
					topicList.set(i, (1- threshold) * 1.0 / totalTopicWord
							* topicList.get(i));
				}
			}
		}
		// The selection below repeats findTopNTopic's logic on the reweighted values.
		ArrayList<Integer> result = new ArrayList<Integer>(printSize);
		for (int i = 0; i < printSize; i++)
			result.add(i);

		for (int i = 1; i < printSize; i++) {
			for (int j = i; j > 0; j--) {
				if (topicList.get(result.get(j)).doubleValue() > topicList.get(result.get(j - 1))
						.doubleValue())
					Collections.swap(result, j, j - 1);
			}
		}
		int pos = 0;
		for (int i = printSize; i < topicList.size(); i++) {
			for (pos = 0; pos < printSize; pos++) {
				if (topicList.get(i).doubleValue() > topicList.get(
						result.get(pos).intValue()).doubleValue())
					break;
			}
			if (pos < printSize) {
				result.set(printSize - 1, i);
				for (int j = printSize - 1; j > pos; j--)
					Collections.swap(result, j, j - 1);
			}
		}
		return result;

	}
};
