/*
 * Decides whether a forum thread page is low quality. checkLowBBS takes per-site selectors, either
 * looked up by url through BBSUtil or passed in directly. It parses the page with Jsoup under a
 * two-second limit and collects the title, post texts and reply count into a BBSInfo.
 * expendBBSInfo then adds a question flag from the GBK word list loaded by the constructor, the
 * first post length and the number of short replies. checkBBS turns these into the low flag, and a
 * page that fails to parse in time yields a result with no info set.
 */
package com.evrovan.antispam.mainBlock;

import com.evrovan.antispam.mainBlock.bean.BBSInfo;
import com.evrovan.antispam.mainBlock.bean.BBSItem;
import com.evrovan.antispam.mainBlock.bean.BBSResult;
import com.evrovan.antispam.mainBlock.bean.BBSXpath;
import com.evrovan.antispam.mainBlock.util.BBSUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

public class LowBBSExtractor {

	private ExecutorService executor ;

	/**
	 * Words in file order, each the text before the first tab of a line; used only by
	 * checkQuestion.
	 */
	private ArrayList<String> dict = new ArrayList<String>();

	public LowBBSExtractor(String fn) {
		executor = Executors.newSingleThreadExecutor();
		
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(
					fn), "gbk"));

			// each line holds a dictionary word, optionally followed by a tab and further fields
			String line = br.readLine();
			int idx = 0;
			String word = null;
			while (line != null) {
				idx = line.indexOf('	');
				if (idx > -1) {
					word = line.substring(0, idx);
				} else {
					word = line;
				}
				this.dict.add(word);
				line = br.readLine();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (br != null) {
				br.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			br = null;
		}
	}

	/**
	 * Collects text recursively, removing spaces, tabs, CR, LF, slashes and literal "&nbsp;"
	 * sequences, so lengths count only the remaining characters.
	 */
	private String getAllText(Element e) {
		StringBuffer sb = new StringBuffer();
		String text = null;
		
		List<Node> nodes = e.childNodes();
		for(Node n : nodes) {
			if(n instanceof TextNode) {
				text = ((TextNode) n).text();
				text = text.replaceAll("[ 	\r\n/]?(&nbsp;)?", "");
				sb.append(text);
			}
			else if(n instanceof Element) {
				sb.append(this.getAllText((Element)n));
				
			}
		}
		return sb.toString();
	}

	/**
	 * Returns null when parsing fails, is interrupted or takes longer than two seconds; otherwise
	 * null selectors are skipped, and their fields keep the defaults of an empty title, no items
	 * and zero replies.
	 */
	private BBSInfo getBBSInfoByJsoup(final String htmlPage, BBSXpath xpath) {
		BBSInfo bbsInfo = new BBSInfo();
		Document doc = null;
		
		// parse on the executor so that a slow page can be abandoned after a timeout
		FutureTask<Document> future = new FutureTask<Document>(
				new Callable<Document>() {
					@Override 
					public Document call() throws Exception {
						return Jsoup.parse(htmlPage);
					}
				});
		
		// one executor per page: the finally block shuts it down to drop a parse that timed out
		executor = Executors.newSingleThreadExecutor();
		executor.execute(future);
		try {
			doc = future.get(2, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			future.cancel(true);
		} catch (ExecutionException e) {
			future.cancel(true);
		} catch (TimeoutException e) {
			future.cancel(true);
		} finally {
			executor.shutdownNow();
		}
		if (doc == null) {
			return null;
		}
		
		Elements el = null;
		String title = "";
		if (!(xpath.getTitle_xpath() == null)) {
		    el= doc.select(xpath.getTitle_xpath());
		    
		    // A title selector that matches zero elements or several elements leaves the title
		    // empty.
		    if(el.size() == 1) {
		        //获取标题内容
		    	title = this.getAllText(el.get(0));
		    }
		}
		ArrayList<BBSItem> items = new ArrayList<BBSItem>();
		BBSItem bbsItem = null;
		if (!(xpath.getContent_xpath() == null)) {
		    el= doc.select(xpath.getContent_xpath());
		    
		    String text = null;
		    // Each matched element becomes one post, in document order; later steps treat the
		    // first one as the opening post.
		    for(Element e : el) {
		    	text = this.getAllText(e);
		    	bbsItem = new BBSItem();
		    	bbsItem.setContent(text);
		    	items.add(bbsItem);
		    }
		}
		
		int reply_num = 0;
		if (!(xpath.getReply_xpath() == null)) {
		    el= doc.select(xpath.getReply_xpath());
		    
		    String text = null;
		    Matcher m = null;
		    // The first element whose text yields group 1 of the reply pattern as an integer sets
		    // the count; a group that does not parse is printed and the next element is tried.
		    for(Element e : el) {
		    	text = this.getAllText(e);
		    	String num_str = null;
		    	if (xpath.getReply_pattern() != null) {
		    		m = xpath.getReply_pattern().matcher(text);
		    		if (m.find()) {
		    			num_str = m.group(1);
		    		}
		    	}
		    	if (num_str != null && num_str.length() > 0) {
		    		try {
		    			reply_num = Integer.parseInt(num_str);
		    			break;
		    		} catch(Exception ex) {
		    			ex.printStackTrace();
		    		}
		    	}
		    }
		}
		
		// without an explicit reply count, every item after the first post counts as a reply
		if (reply_num == 0 && items.size() > 1) {
			reply_num = items.size() - 1;
		}
		
		bbsInfo.setTitle(title);
		bbsInfo.setReply_num(reply_num);
		bbsInfo.setItems(items);
		
		return bbsInfo;
	}

	private boolean checkQuestion(String title) {
		boolean isQ = false;
		for (int i = 0; i < dict.size(); i++) {
			if (title.indexOf(dict.get(i)) != -1) {
				isQ = true;
				break;
			}
		}
		return isQ;
	}
	
public BBSResult checkLowBBS(String url, String htmlPage) {
	    BBSResult result = new BBSResult();
	    BBSXpath xpath =BBSUtil.getXpath(url);
		BBSInfo bbsInfo = this.getBBSInfoByJsoup(htmlPage, xpath);
		if (bbsInfo == null) {
			return result;
		}
		this.expendBBSInfo(bbsInfo);
		result.setInfo(bbsInfo);
		boolean low = this.checkBBS(bbsInfo);
		result.setLow(low);
		return result;
	}
	
	/**
	 * Same flow as the url overload, with the selectors supplied directly by the caller.
	 */
	public BBSResult checkLowBBS(BBSXpath xpath , String htmlPage) {
	    BBSResult result = new BBSResult();
		BBSInfo bbsInfo = this.getBBSInfoByJsoup(htmlPage, xpath);
		if (bbsInfo == null) {
			return result;
		}
		this.expendBBSInfo(bbsInfo);
		result.setInfo(bbsInfo);
		boolean low = this.checkBBS(bbsInfo);
		result.setLow(low);
		return result;
	}
	/**
	 * Enriches the info in place: first_num is the length of the first post, and short replies are
	 * later posts under 18 characters, measured after spaces, slashes and &nbsp; were stripped.
	 */
	private void expendBBSInfo (BBSInfo bbsInfo) {
		boolean isQ = false;
		
		isQ = this.checkQuestion(bbsInfo.getTitle());
		bbsInfo.setIs_title_question(isQ);
		ArrayList<BBSItem> items = bbsInfo.getItems();
		BBSItem item = null;
		int shotText_num = 0;
		for(int i = 0; i < items.size();i++) {
			item = items.get(i);
			if (i == 0) {
				bbsInfo.setFirst_num(item.getContent().length());
			} else {
				if (item.getContent().length() < 18) {
					shotText_num++;
				}
			}
		}
		bbsInfo.setShort_reply_num(shotText_num);
	}
	
	/**
	 * No posts means not low. Otherwise the page is low when the title has a question word and
	 * there are no replies, or when the short count equals the reply count. Four posts with all
	 * three replies under 18 characters give 3 == 3 and are low. A single post with no replies
	 * gives 0 == 0 and is low too. A parsed count of 10 with three short posts gives 3 != 10 and
	 * is not low by that rule.
	 */
	private boolean checkBBS(BBSInfo bbsInfo) {
		boolean low = false;
		
		if (bbsInfo.getItems().size() == 0) {
			return low;
		}
		
		//reply==0;title question
		if (bbsInfo.isIs_title_question() && bbsInfo.getReply_num() == 0) {
			low = true;
		}
		//reply all short
		if (bbsInfo.getShort_reply_num() == bbsInfo.getReply_num()) {
			low = true;
		}

		return low;
	}
}
