/*
 * Picks a main-content block from an HTML page by ranking the ancestors of its long text blocks.
 * extractAdBlock clears the shared MainBlockHandler and parses the HTML into it with TagSoup.
 * Unless the handler flags the page as abnormal, it then calls extractResult, which reads the
 * handler's candidates and DOM index. Parser and handler are reused across calls, so calls on one
 * instance must not overlap.
 */
package com.evrovan.antispam.mainBlock;

import com.evrovan.antispam.mainBlock.bean.Element;
import com.evrovan.antispam.mainBlock.bean.Feature;
import com.evrovan.antispam.mainBlock.bean.MainBlock;
import com.evrovan.antispam.mainBlock.tagsoup.MainBlockHandler;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MainBlockExtractor {

	private MainBlockHandler htmlContentHandler = null;
	private Parser parser = null;
	
	public MainBlockExtractor() {
		htmlContentHandler = new MainBlockHandler();
		parser = new Parser();
		parser.setContentHandler(htmlContentHandler);
	}
	
	/**
	 * Must run right after a parse, since it reads the handler's current candidates and DOM.
	 * Returns every ancestor as a MainBlock in the comparator's order, with goal set on at most
	 * one.
	 */
	private List<MainBlock> extractResult() {
		
		ArrayList<MainBlock> mainBlocks = new ArrayList<MainBlock>();
		
		HashMap<Integer, Element> strs = htmlContentHandler.getCandidates();
		
		Set<Integer> key_set = strs.keySet();
		Iterator<Integer> it = key_set.iterator();
		Integer key = null;
		Element ele = null;
		Feature fea = null;
		
		HashMap<Integer, MainBlock> entry_hash_map = new HashMap<Integer, MainBlock>();
		MainBlock entry = null; 
		
		int cadi_num = 0;
		
		while (it.hasNext()) {
			key = it.next();
			ele = strs.get(key);
			fea = ele.getFeature();
			// Anchors and candidates with 20 words or fewer take no part in the counts or in
			// cadi_num.
			if (htmlContentHandler.getDom().isAnchor(ele.getIdx())
					|| fea.getWordCount() <= 20) {
				continue;
			}
			
			cadi_num++;
			
			// count how many text candidates each ancestor covers
			ArrayList<Integer> p_list = htmlContentHandler.getDom().getParentIdArr(ele.getIdx());
			// The first ancestor seen gets the highest level, and each following ancestor takes
			// the next lower one. Already-known ancestors keep their level but still consume one.
			int level = p_list.size() - 1;
			for (int e : p_list) {
				if(entry_hash_map.containsKey(e)) {
					entry = entry_hash_map.get(e);
					entry.increCount();
				}
				else {
					entry = new MainBlock(e, level, 1);
					entry_hash_map.put(e, entry);
				}
				level--;
			}

			System.out.println(htmlContentHandler.getDom().getParentIdStr(ele.getIdx()) 
					+ "\t" + fea.getWordCount()
					+ "\t" + fea.getContent().toString()
					+ "\t" + ele.getIdx()
					+ "\t" + fea.getXpath()
					);
		}
		
		// higher count first, then lower level, then element id
		TreeSet<MainBlock> entry_treeset = new TreeSet<MainBlock>(new Comparator<MainBlock>() {
			
			public int compare(MainBlock o1,MainBlock o2)  
			{  
				if(o1.getCount() == o2.getCount()) {
					if(o2.getLevel() == o1.getLevel()) 
						return o1.getElement() - o2.getElement();
					else 
						return o1.getLevel() - o2.getLevel(); 
				}
				else {
					return o2.getCount() - o1.getCount();
				}
			}  
			
		});
		
		Set<Integer> entry_keyset = entry_hash_map.keySet();
		Iterator<Integer> entry_it = entry_keyset.iterator();
		
		System.out.println("entry_hash_map.size = " + entry_hash_map.size());
		
		while(entry_it.hasNext()) {
			entry = entry_hash_map.get(entry_it.next());
			System.out.println(entry.getElement() + " " + entry.getLevel() + " " + entry.getCount());
			entry_treeset.add(entry);
		}
		
		System.out.println("entry_treeset.size = " + entry_treeset.size());
		
		MainBlock last = null;
		boolean is_find = false;
		// With 7 kept candidates the bound is 7 / 2 = 3, so for sorted counts 7, 7, 5, 2 the entry
		// with 2 gets goal set. Each entry after the first gets the xpath of the entry before it,
		// so that goal block carries the xpath of the count-5 ancestor, and the first entry gets
		// none. With a single candidate the bound is 0 and no entry can be goal.
		for(MainBlock e : entry_treeset) {
			if(!is_find 
					&& last != null 
					&& e.getCount() < cadi_num / 2) {
				e.setGoal(true);
				System.out.println("last:" + last.getElement() + " " + last.getLevel() 
						+ " " + last.getCount());
				is_find = true;
			}
			if(last != null) {
				e.setXpath(htmlContentHandler.getDom().getXpath(last.getElement()));
			}
			last = e;
			mainBlocks.add(e);
			System.out.println(e.getElement() + " " + e.getLevel() + " " + e.getCount());
		}
		return mainBlocks;
	}
	
	public List<MainBlock> extractAdBlock(String url, String html) {
		htmlContentHandler.clear();
		try {
			parser.parse(new InputSource(new StringReader(html)));
			// An abnormal page yields null, the same value returned after any exception, so
			// callers cannot tell the two apart.
			if(htmlContentHandler.isIs_abnormal_page()) {
				return null;
			}
			return extractResult();  
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
}
