/*
 * Drives a manual run of main-block extraction. main fetches a page snapshot through
 * UtilTools.getOffsum and runs an ExpireExtractor check on it. It then asks MainBlockExtractor for
 * ranked blocks, passes the xpath of the goal block to MarkMainBlock, and writes the marked HTML
 * to a.html. process_tagsoup repeats the extractor's ancestor ranking on its own TagSoup parse and
 * only prints what it finds. process_jsoup parses with Jsoup under a two-second limit and uses
 * travel to collect long text leaves. main calls neither process method.
 */
package com.evrovan.antispam.mainBlock;

import com.evrovan.antispam.mainBlock.bean.Element;
import com.evrovan.antispam.mainBlock.bean.Feature;
import com.evrovan.antispam.mainBlock.bean.MainBlock;
import com.evrovan.antispam.mainBlock.tagsoup.MainBlockHandler;
import com.evrovan.antispam.page.OffsumPage;
import com.evrovan.antispam.util.UtilTools;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.ccil.cowan.tagsoup.Parser;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Main {

	/**
	 * Parses content with a fresh MainBlockHandler and keeps candidates that are not anchors and
	 * have more than 20 words. For every ancestor id it tallies how many kept candidates lie
	 * beneath it. It then sorts and prints the ancestors, and prints as "last" the entry just
	 * before the first one whose tally falls below half the candidate count. A parse error is
	 * printed and ends the method.
	 */
	static void process_tagsoup(String content) {
		
		MainBlockHandler htmlContentHandler = new MainBlockHandler();
		Parser parser = new Parser();
		parser.setContentHandler(htmlContentHandler);
		
		try {
			parser.parse(new InputSource(new StringReader(content)));
			
			HashMap<Integer, Element> strs = htmlContentHandler.getCandidates();

			int area = 0;

			Set<Integer> key_set = strs.keySet();
			Iterator<Integer> it = key_set.iterator();
			Integer key = null;
			Element ele = null;
			Feature fea = null;
			
			HashMap<Integer, Entry> entry_hash_map = new HashMap<Integer, Entry>();
			Entry entry = null; 

			int cadi_num = 0;
			
    		while (it.hasNext()) {
    			key = it.next();
    			ele = strs.get(key);
    			fea = ele.getFeature();
				if (htmlContentHandler.getDom().isAnchor(ele.getIdx())
						|| fea.getWordCount() <= 20) {
					continue;
				}
				
				cadi_num++;
    			
				// count how many text candidates each ancestor covers
				ArrayList<Integer> p_list = htmlContentHandler.getDom().getParentIdArr(ele.getIdx());
    			// level drops only when an ancestor is added for the first time. An ancestor
    			// already in the map keeps its level and leaves the next new ancestor with the
    			// same level value.
    			int level = p_list.size() - 1;
    			for (int e : p_list) {
    				if(e == 258) {
    					System.out.println();
    				}
    				if(entry_hash_map.containsKey(e)) {
    					entry = entry_hash_map.get(e);
    					entry.increCount();
    				}
    				else {
    					entry = new Entry(e, level--, 1);
    					entry_hash_map.put(e, entry);
    				}
    			}

				System.out.println(htmlContentHandler.getDom().getParentIdStr(ele.getIdx()) 
    						+ "\t" + fea.getWordCount()
    						+ "\t" + fea.getContent().toString()
    						+ "\t" + ele.getIdx()
    						+ "\t" + fea.getXpath()
    						);
    		}
    		
    		// higher count first, then lower level, then element id
    		TreeSet<Entry> entry_treeset = new TreeSet<Entry>(new Comparator<Entry>() {

    			// Count is compared as o2 minus o1, so larger tallies sort first: counts 5 and 3
    			// give -2, and the entry with 5 comes first. compare returns 0 only when count,
    			// level and element all match, so only such entries collide in the TreeSet.
    			public int compare(Entry o1,Entry o2)  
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
    		
    		Entry last = null;
    		boolean is_find = false;
    		// cadi_num / 2 is integer division. With 7 kept candidates the bound is 3, so for
    		// sorted counts 7, 7, 5, 2 the entry with 2 triggers and the entry with 5 is printed
    		// as last. is_find stops any later printing, and the first entry is never tested
    		// because last is still null.
    		for(Entry e : entry_treeset) {
    			if(!is_find 
    					&& last != null 
    					&& e.getCount() < cadi_num / 2) {
    				System.out.println("last:" + last.getElement() + " " + last.getLevel() 
    						+ " " + last.getCount());
    				is_find = true;
    			}
    			last = e;
    			System.out.println(e.getElement() + " " + e.getLevel() + " " + e.getCount());
    		}
    		System.out.println();
    		
    		System.out.println("area ratio: " + area/1296000.0);
		}
    	catch(IOException e) {
    		e.printStackTrace();
    	}
    	catch(SAXException e) {
    		e.printStackTrace();
    	}	
	}
	
	
	/**
	 * Depth-first walk over nodes. A leaf TextNode whose stripped text is longer than 20
	 * characters is added to cadicates, and every other node is descended into. A leaf that fails
	 * the test recurses into its empty child list and adds nothing. Recursion depth follows the
	 * document's nesting depth.
	 */
	static void travel(List<Node> nodes, List<Node> cadicates) {

		Node node = null;
		for (int i = 0; i < nodes.size(); ++i) {
			node = nodes.get(i);
			List<Node> children = node.childNodes();
			if(children.size() == 0) {
				if(node instanceof TextNode) {
					String text = ((TextNode) node).text();
					// Every character matched by the pattern is optional, so each match is either
					// empty or strips one whitespace char and/or a literal "&nbsp;" or "&gt;"
					// entity text. The length test then applies to what remains.
					text = text.replaceAll("[ \t\r\n]?(&nbsp;)?(&gt;)?", "");
					if(text.length() > 20) {
						cadicates.add(node);
						continue;
					}
				}
			}
			travel(children, cadicates);
		}
	}

	
	
	/**
	 * Parses content with Jsoup on a separate thread, waits at most two seconds, and prints each
	 * collected long text node after its parent. On timeout, interruption or a parse exception the
	 * stack trace is printed, doc stays null and nothing else is printed.
	 */
	static void process_jsoup(String content) {
		
		// The executor is shut down before this method returns, and an unfinished parse is
		// cancelled.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		final String parse_str = content;
		FutureTask<Document> future =
		     new FutureTask<Document>(new Callable<Document>() {//使用Callable接口作为构造参数
		       public Document call() 
		       throws Exception {
			     return Jsoup.parse(parse_str);
		       }
		     });
		
		executor.execute(future);
		
		Document doc = null;
		try { 
			doc = future.get(2, TimeUnit.SECONDS); 
		} catch (InterruptedException e) { 
		    e.printStackTrace(); 
		} catch (ExecutionException e) { 
		    e.printStackTrace(); 
		} catch (TimeoutException e) { 
		    e.printStackTrace(); 
		} finally {
		    // cancel(true) interrupts the parsing thread if it is still running. After a finished
		    // parse it has no effect on the Document already obtained.
		    future.cancel(true);
		    executor.shutdownNow();
		}
		
		if(doc == null) {
			return;
		}
		
		List<Node> cadidates = new ArrayList<Node>();
		travel(doc.childNodes(), cadidates);
		
		if(cadidates.size() > 0) {
			for(int i = 0; i < cadidates.size(); ++i) {
				System.out.println(cadidates.get(i).parent());
				System.out.println(cadidates.get(i));
			}
		}
	}
	
	/**
	 * Each assignment replaces url, so only the final one is fetched. A null page from getOffsum,
	 * a null block list or no marked HTML ends the run without writing a file.
	 */
	public static void main( String[] args ) {
		
		String url = "http://www.adminkc.cn/forum.php?mod=viewthread&tid=294086";
		
			url = "http://tieba.baidu.com/p/1089780776";
			url = "http://tieba.baidu.com/f?kz=588303788";
			
			url = "http://tieba.baidu.com/p/3398312740";
			url = "http://tieba.baidu.com/f?kz=588303788";
			url = "http://tieba.baidu.com/f?kz=526739306";
			url = "http://tieba.baidu.com/f?kz=803232511";
			url = "http://tieba.baidu.com/f?kz=1187514732";
			url = "http://www.adminkc.cn/forum.php?mod=viewthread&tid=294086";
			url = "http://t.dianping.com/deal/11656454";
			url = "http://www.yjbys.com/company/13337.html";
			url = "http://jiaozuo.lashou.com/movies/cinema/7138";
			url = "http://www.kq36.com/jobs/573184";
			
		   OffsumPage off_page =  UtilTools.getOffsum(url);
		   
		   if(off_page == null) {
			   return;
		   }
		   
		   String content = off_page.getSnapshot();
		   ExpireExtractor expire = new ExpireExtractor("expire.dict");
		   expire.checkExpire(content);
		   
		   MainBlockExtractor mainBlockExtractor = new MainBlockExtractor();
		   
		   MarkMainBlock mark = new MarkMainBlock();
		   
		   List<MainBlock> result_1 = mainBlockExtractor.extractAdBlock("", content);
		   MainBlock main_block = null;
		   
		   String covert_html = null;
		   
		   if(result_1 == null) {
			   System.out.println("result is null");
			   return;
		   }
		   
		   // MainBlockExtractor flags at most one block as goal. covert_html therefore comes from
		   // that block's xpath, or stays null when no block qualifies.
		   for(int i = 0; i < result_1.size(); ++i) {
			   main_block = result_1.get(i);
			   if(main_block.isGoal()) {
				   System.out.println(main_block.getXpath());
				   covert_html = mark.processMainBlock("", main_block.getXpath(), content);
			   }  
		   }

		   if(covert_html == null) {
			   System.out.println("html is null");
			   return;
		   }
		   
		   try {
			    // Writes the marked HTML as UTF-8 to a.html in the working directory, replacing
			    // any earlier file.
			    BufferedWriter br =new BufferedWriter(   
		                new OutputStreamWriter(new FileOutputStream("a.html"), "utf-8"));
			    br.write(covert_html);
			    br.close();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}  
		   
	}
}
