/*
 * Worker loop that takes fetched pages from pageQueue until the shared TERMINATED flag is set. For
 * each page it inflates the compressed body into a reused buffer, detects the charset, and parses
 * the markup with TagSoup into lines held by ContentHandlerTester. It then runs every enabled
 * InterParser over those lines and logs the selected URLs by type. The parsers are chosen once per
 * run from the UrlSelectionDaemon switches. pageQueue must be assigned before run is called, and
 * output and OriPageStr are reused for every page this instance handles.
 */
package com.evrovan.web.selector.pfe;

import info.monitorenter.cpdetector.io.ByteOrderMarkDetector;
import info.monitorenter.cpdetector.io.CodepageDetectorProxy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class HandlerDispatch implements Runnable {
	BlockingQueue<OriginalPage> pageQueue = null;
	/**
	 * Static, so setting it stops every dispatcher, each within about one poll timeout.
	 */
	public static final AtomicBoolean TERMINATED = new AtomicBoolean(false);
	/**
	 * Upper bound on the declared decompressed length; pages above it are skipped.
	 */
	static final int MAX_MEM_BYTE_VALUE = 5 * 1024 * 1024;
	/**
	 * Upper bound on the compressed body size, checked before any decompression.
	 */
	static final int MAX_ORI_BODY_SIZE = 512 * 1024;
	
	byte[] output = new byte[5 * 1024 * 1024];
	String OriPageStr;
	@SuppressWarnings("static-access")
	public void run() {		
		
		final CodepageDetectorProxy cdp;
        cdp=CodepageDetectorProxy.getInstance();
        cdp.add(new ByteOrderMarkDetector());
        cdp.add(new MyJChardetFacade());
        
		
	
		// Parser order here is the order in which results are logged for each page.
		List<InterParser> parserList = new ArrayList<InterParser>();
		if(UrlSelectionDaemon.filterParser.equals("on"))
			parserList.add(new FilterParser());
		
		if(UrlSelectionDaemon.pageTurnParser.equals("on"))
			parserList.add(new PageTurnParser());
			
		if(UrlSelectionDaemon.wapParser.equals("on"))
			parserList.add(new WapParser());
			
		if(UrlSelectionDaemon.foreignLangParser.equals("on"))
			parserList.add(new ForeignLangParser());
			
		if(UrlSelectionDaemon.searchResultParser.equals("on"))
			parserList.add(new SearchResultParser());
	
		while(!TERMINATED.get()){
		OriginalPage page=null; 
			try {	
				// The 1-second timeout lets the loop recheck TERMINATED while the queue is empty.
				// An interrupt leaves page null, and the loop continues.
				page=pageQueue.poll(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {	
			}	
			if(page==null) 
				continue;
			
			if(page.body_size>MAX_ORI_BODY_SIZE){
				LogPrint.logger.info("[TOO_BIG_PAGE_SIZE]"+page.url);
				continue;
			}
			
			long startTime=System.nanoTime();
			
			// Each stage time is the current nanoTime minus the fields of the earlier stages.
			page.hndlTime=System.nanoTime()-page.asnTime-page.recvTime;

			Inflater decompresser =new Inflater(); 
			try{	
				decompresser.setInput(page.body); 
				// A missing or zero declared length skips the page. A non-numeric value makes
				// parseInt throw, which the outer catch logs.
				String fetchInfoLen = HttpHeadDecode.getBodyLenth(page.fetching_info);
				if(fetchInfoLen ==null)
				{
					LogPrint.logger.debug("[PAGE_LEN_NULL]"+page.url);
					continue;
				}
				else if(Integer.parseInt(fetchInfoLen) == 0) 
				{
					LogPrint.logger.debug("[PAGE_LEN_ZERO]"+page.url);
					continue;	
				}

				if(Integer.parseInt(fetchInfoLen) > MAX_MEM_BYTE_VALUE)
				{
					LogPrint.logger.info("[TOO_BIG_PAGE_LEN]"+page.url);
					decompresser.end();
					continue;
				}

				if(Integer.parseInt(fetchInfoLen)>output.length){
					output=null;
					output = new byte[Integer.parseInt(fetchInfoLen)];
				}
				int resultLength= -1;
				try {
					// inflate stops when output is full, so resultLength is the count of bytes
					// actually written, and only those bytes are used afterwards.
					resultLength = decompresser.inflate(output);
				} catch (DataFormatException e) {
					throw(e);
				} 	
				
				decompresser.end();
				page.decompTime=System.nanoTime()-page.hndlTime-page.asnTime-page.recvTime;
			
				ByteArrayInputStream bais = new ByteArrayInputStream (output,0,resultLength);
				Charset charset=null;
				try {
					charset = cdp.detectCodepage(bais, resultLength);
				} catch (IllegalArgumentException e) {
					throw(e);
				} catch (IOException e) {
					throw(e);
				}	
				page.charsetTime=System.nanoTime()-page.hndlTime-page.asnTime-page.recvTime-page.decompTime;
				
				// Falls back to the platform charset when detection yields nothing or the "void"
				// charset.
				if(charset==null||"void".equals(charset.name())) 
					charset=Charset.defaultCharset();
				
				ContentHandlerTester tch=new ContentHandlerTester();

				tch.initVal();
				// A redirect target, when present, replaces the requested URL for filtering,
				// parsing and logging.
				if(page.redirect_url.length()>0)	{
					tch.pageurl = page.redirect_url;	
				}
				else{
					tch.pageurl = page.url;
				}
				if(UrlPreFilter.isSpecialPage(tch.pageurl)){
					LogPrint.logger.info("[FILTURL]"+tch.pageurl);
					continue;
				}
				
				Parser parser = new Parser();
				parser.setContentHandler(tch);
				// The charset named in the HTTP header wins for pageEncoding and the page string,
				// but the SAX input below uses the detected charset. StaticInfo.encoding is a
				// static value shared by all threads.
				if(HttpHeadDecode.getChartset(page.http_header )!=null){
					tch.pageEncoding = HttpHeadDecode.getChartset(page.http_header ).replaceAll(";", "");
				}
				else{
					tch.pageEncoding= charset.name();
				}
				
				StaticInfo.encoding = tch.pageEncoding;
				
				long startoutsaxTime=System.nanoTime();
				
				try {
					InputSource is=new InputSource(bais);
					is.setEncoding(charset.name());
					parser.parse(is);
				}
				catch (IOException e) {
					System.gc();
					throw(e); 
				} 	catch (SAXException e) {
					System.gc();
					throw(e); 
				}

				long outsaxTime=System.nanoTime()-startoutsaxTime;

				//记录过滤之前的页面
				try{
					OriPageStr=null;
					// An encoding name the JVM does not know falls back to UTF-8.
					OriPageStr=new String(output, 0, resultLength,tch.pageEncoding);	
				}catch (UnsupportedEncodingException e){
					OriPageStr=null;
					OriPageStr=new String(output, 0, resultLength, "UTF-8");
				}
				
				ArrayList<OutputInfo> outinfo = new ArrayList<OutputInfo>();
				
				for(InterParser ana : parserList){
					if(tch.lines!=null){
						outinfo = ana.anaArray(tch.pageurl,tch.lines, OriPageStr);
					}	
					if(!outinfo.isEmpty()){
						LogPrint.logger.info("[SELECT]" + tch.pageurl);
						for(int i=0; i< outinfo.size(); i++){
							// selectType codes map to tags: 1 FILTER, 2 PAGELIST (with comm), 3
							// FOREIGN, 4 WAPPAGE, 5 SEARCH.
							if(outinfo.get(i).selectType == 1){
								LogPrint.logger.info("[FEATURE]" + outinfo.get(i).url+"\t"+"[FILTER]");
							}
							if(outinfo.get(i).selectType == 2){
								LogPrint.logger.info("[FEATURE]" + outinfo.get(i).url+"\t"+"[PAGELIST]"+outinfo.get(i).comm);
							}
							if(outinfo.get(i).selectType == 3){
								LogPrint.logger.info("[FEATURE]" + outinfo.get(i).url+"\t"+"[FOREIGN]");
							}
							if(outinfo.get(i).selectType == 4){
								LogPrint.logger.info("[FEATURE]" + outinfo.get(i).url+"\t"+"[WAPPAGE]");
							}
							if(outinfo.get(i).selectType == 5){
								LogPrint.logger.info("[FEATURE]" + outinfo.get(i).url+"\t"+"[SEARCH]");
							}
						}
					}
				}
				OriPageStr=null;
				
				page.parseTime=System.nanoTime()-page.hndlTime-page.asnTime-page.recvTime-page.decompTime-page.charsetTime;
				
				long alltime=System.nanoTime()-startTime;
				int mb = 1024*1024; 
				Runtime runtime = Runtime.getRuntime();
		
				LogPrint.logger.info("[PROCURL]"+tch.pageurl + " [TIME]"  + alltime +" [USEDMEM]" + (runtime.totalMemory() - runtime.freeMemory()) / mb);			
				if(page.redirect_url.length()>0){
					LogPrint.logger.info("[ACCURLRED]" + page.redirect_url +"[TIME]"+ alltime);	
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogPrint.logger.debug("[EXCEPTION]" + page.url + "\t"+ e);
				Runtime runtime = Runtime.getRuntime();
				int mb = 1024*1024;
				LogPrint.logger.debug("USEDMEM:" + (runtime.totalMemory() - runtime.freeMemory()) / mb);
				LogPrint.logger.debug("PAGEQUEUESIZE:" + pageQueue.size());
				System.gc();
				
			} finally {
				// Runs on every exit from the try, including each continue, so the inflater's
				// native resources are released.
				decompresser.end();
			}
		}
	}
}
