/*
 * Runs the tag analysis locally over a directory of saved HTML files. main reads each regular file
 * into one string and passes it, with a fixed URL, to function. function parses it with Jsoup
 * under a timeout, lets HtmlParser process the document, collects its iframe, image, script,
 * anchor and list results, classifies the iframe and image units, and assembles a tab-separated
 * result line. The five static sets are the lists handed to every HtmlParser; prepare fills them
 * from local files and must run before function for them to hold any entries.
 */
package com.evrovan.antispam.page.taganalysis;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class LocalTest {
	/**
	 * The same five set objects go to every HtmlParser that function creates, so entries added by
	 * prepare apply to all later pages.
	 */
	static Set<String> domain_whitelist = new HashSet<String>();
	static Set<String> junk_in_ImgScript = new HashSet<String>();
	static Set<String> junk_in_IframeScript = new HashSet<String>();
	static Set<String> junk_in_DomainScript = new HashSet<String>();
	static Set<String> junkDomain_refer = new HashSet<String>();
	
	/**
	 * Because readLine drops line terminators, lines are joined with nothing between them, so a
	 * line a followed by a line b becomes ab; on a missing or unreadable file the stack trace is
	 * printed and whatever was read so far, possibly an empty string, is used.
	 */
	public String readContent(String file_path){ 
		File file = new File(file_path);
	    BufferedReader reader = null;
	    String html = new String("");
	    try {
	        reader = new BufferedReader(new FileReader(file));
	        String tempString = null;
	        // 一次读入一行，直到读入null为文件结束
	        while ((tempString = reader.readLine()) != null) {

	        	html = html + tempString;

	        }
	        reader.close();
	    } catch (IOException e) {
	        e.printStackTrace();
	    } 
	   
	    //去除\r\n\t字符
	   	char []htmlClean = new char[html.length()];
	   	// Keeps the length unchanged and swaps tab, newline and carriage return for a space one
	   	// for one, so after the readLine loop only tabs are left to replace.
	   	for(int i=0; i<html.length(); i++){
	   		char ch = html.charAt(i);
	   		if(ch == '\n' || ch == '\t' || ch == '\r'){
	   			ch = ' ';
	   		}
	   		htmlClean[i] = ch;	
	   	}
	   
	    return new String(htmlClean, 0, html.length());
	}
	
	
	/*在主方法前准备相关的域名白名单：domain.whitelist
	 *								  junkImgScript.url
	 *								  junkIframeScript.url
	 *								  junkDomainScript.url
	 * 								  junkDomainScript.domain
	 * */
	public void prepare(){
		// Each of the five files is read the same way into its own set, by a path relative to the
		// working directory; a missing or unreadable file is skipped silently and leaves its set
		// as it was, and calling prepare again only adds lines.
		File file = new File("domain.whitelist");
	    BufferedReader reader = null;
	    try {
	    	reader = new BufferedReader(new FileReader(file));
	    	String tempString = null;
	    	// 一次读入一行，直到读入null为文件结束
	    	while ((tempString = reader.readLine()) != null) {
	    		// Only lines starting with # are skipped; every other line, blank ones included,
	    		// is added exactly as read, without trimming.
	    		if (tempString.startsWith("#")){
	    			continue;
	    		}
	    		domain_whitelist.add(tempString);
	    	}
	    	reader.close();
	    } catch (IOException e) {
	    } 
	    
	    File file1 = new File("junkImgScript.url");
	    try {
	    	reader = new BufferedReader(new FileReader(file1));
	    	String tempString = null;
	     // 一次读入一行，直到读入null为文件结束
	    	while ((tempString = reader.readLine()) != null) {
	    		if (tempString.startsWith("#")){
	    			continue;
	    		}
	    		junk_in_ImgScript.add(tempString);
	    	}
	    	reader.close();
	    } catch (IOException e) {
	    } 
   
	    File file2 = new File("junkIframeScript.url");
	    try {
	    	reader = new BufferedReader(new FileReader(file2));
	    	String tempString = null;
	     // 一次读入一行，直到读入null为文件结束
	    	while ((tempString = reader.readLine()) != null) {
	    		if (tempString.startsWith("#")){
	    			continue;
	    		}
	    		junk_in_IframeScript.add(tempString);
	    	}
	    	reader.close();
	    } catch (IOException e) {
	    }
   
	    
	    File file3 = new File("junkDomainScript.url");
	    try {
	    	reader = new BufferedReader(new FileReader(file3));
	    	String tempString = null;
	     // 一次读入一行，直到读入null为文件结束
	    	while ((tempString = reader.readLine()) != null) {
	    		if (tempString.startsWith("#")){
	    			continue;
	    		}
	    		junk_in_DomainScript.add(tempString);
	    	}
	    	reader.close();
	    } catch (IOException e) {
	    }
		    
	    File file4 = new File("junkDomainScript.domain");
	    try {
	    	reader = new BufferedReader(new FileReader(file4));
	    	String tempString = null;
	    	
	    	while ((tempString = reader.readLine()) != null) {
	    		if (tempString.startsWith("#")){
	    			continue;
	    		}
	    		junkDomain_refer.add(tempString);
	    	}
	    	reader.close();
	    } catch (IOException e) {

	    }
	
	}

	public static void function(String html_input, String url_input){
		
		// A new single-thread executor is made for each call, and the finally block shuts it down
		// on every path so its thread does not outlive the call.
		final ExecutorService executor = Executors.newSingleThreadExecutor();
		
		HtmlParser hp = null;
		hp = new HtmlParser(domain_whitelist,junk_in_ImgScript,junk_in_IframeScript,junk_in_DomainScript,junkDomain_refer);

		Document doc = null;
		final String html = html_input;
		final String url = url_input;
		
		// 在单独线程中解析页面，超时则放弃
		FutureTask<Document> future = new FutureTask<Document>(new Callable<Document>() {
			public Document call(){
				return Jsoup.parse(html, url);
			}
		});
		
		executor.execute(future);
		try {
			// Waits at most 450 seconds; a timeout, an interrupt or an exception from Jsoup.parse
			// cancels the task and returns without any result.
			doc = future.get(450, TimeUnit.SECONDS);
		} catch (Exception e) {
			
			future.cancel(true);
			executor.shutdownNow();
			return;
		}finally {
			executor.shutdownNow();
		}
		
		if (doc == null || url == null){
			
			return;
		}else{
			hp.process(doc,url);
			
			
			
			IFRAME_UNIT iu = hp.GetOutIframe(url);
			IMG_UNIT img_u = hp.GetImg_v2(url,30);
			// A null unit from the parser is replaced by a default one, so the classifiers and the
			// spam reads below have an object to work on.
			if(img_u == null){
				
				img_u = new IMG_UNIT();
			}
			if(iu == null){
				
				iu = new IFRAME_UNIT();
			}
			String script_str = hp.GetOutScript(url);
			String a_spam = hp.GetOutA(url);
			
			UL_UNIT uu = hp.GetUl();
			
		
		
			iframe_antispam iframe_a = new iframe_antispam(url, iu);
			String iframe_toReturn = iframe_a.process();
			
			
			img_antispam img_a = new img_antispam(url, img_u);
			String img_toReturn = img_a.process();
			
			// Fields are tab-separated in this order: URL, the iframe and image classifier
			// results, both units' spam values, the list ratio and item count, the anchor result
			// and the script string; a null spam appears as the text null.
			StringBuilder toWrite_sb = new StringBuilder();
			toWrite_sb.append("URL:");
			toWrite_sb.append(url);
			toWrite_sb.append('\t');
			toWrite_sb.append(iframe_toReturn);
			toWrite_sb.append('\t');
			toWrite_sb.append(img_toReturn);
			toWrite_sb.append('\t');
			
			
			toWrite_sb.append("IFRAME_SRC_SPAM:");
			toWrite_sb.append(iu.spam);
			toWrite_sb.append('\t');
			toWrite_sb.append("IMG_SRC_SPAM:");
			toWrite_sb.append(img_u.spam);

			toWrite_sb.append('\t');
			toWrite_sb.append("UL_RATIO:");
			toWrite_sb.append(uu.ratio);
			toWrite_sb.append('\t');
			toWrite_sb.append("UL_LI_SIZE:");
			toWrite_sb.append(uu.li_size);

			toWrite_sb.append('\t');
			toWrite_sb.append("ANCHOR_SPAM:");
			toWrite_sb.append(a_spam);

			toWrite_sb.append('\t');
			toWrite_sb.append(script_str);
			
			StringBuilder sb_value = new StringBuilder();
			sb_value.append("DetailInfo:");
			sb_value.append(iu.print_noSpamSrc());
			sb_value.append('\t');
			sb_value.append(img_u.print_noSpamSrc());
		}
		
	}
	
	
	/**
	 * Sleeps ten seconds before starting, then handles each regular file in the input directory
	 * and passes over subdirectories.
	 */
	public static void main(String[] args) throws InterruptedException {
		
		//读数据
		Thread.sleep(10000);
		
		String inputdir = "D:\\temp\\dump_html";
		File dir = new File(inputdir);
		File[] files = dir.listFiles();
		for(int i=0; i<files.length; i++){
			
			if(files[i].isFile()){
				System.out.println(files[i].getName());

				StringBuilder html_sb = new StringBuilder();
				File file = files[i];
				String url = null;
			    BufferedReader reader = null;
			    String tempString = null;
			    
			    try {
			    	reader = new BufferedReader(new FileReader(file));
			        while ((tempString = reader.readLine()) != null) {
			        	// Lines are appended with nothing between them and, unlike in readContent,
			        	// tabs are kept.
			        	html_sb.append(tempString);
			        }
			        reader.close();
			    } catch (IOException e) {}
			    
			    String html = html_sb.toString();
			    // Every file is analysed as if it were served from this same URL.
			    url = "http://www.test.com/url.html";
			    
			  
			    function(html,url);
			   		    
			}
			
		}

	}

}
