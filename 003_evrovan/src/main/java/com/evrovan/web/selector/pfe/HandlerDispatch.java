/*
 * Worker that takes received pages off a shared queue, inflates each compressed body, works out
 * its character encoding, parses it as HTML with TagSoup into a ContentHandlerTester, and runs
 * every enabled selector parser over the extracted lines and the decoded text, logging each
 * selected URL with a tag for its select type. Several instances run on one queue; each keeps its
 * own inflate buffer and text field, while TERMINATED and StaticInfo.encoding are static and so
 * shared by all of them. Pages are skipped, not failed, when too big, of unknown or zero length,
 * or filtered by URL, and any exception is logged before the loop moves to the next page.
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

	/**
	 * Must be set before the thread starts, since run polls it with no null check.
	 */
	BlockingQueue<OriginalPageWithStatus> pageQueue = null;

	static final int MAX_MEM_BYTE_VALUE = 5242880;
	static final int MAX_ORI_BODY_SIZE = 512 * 1024;
	/**
	 * Reused inflate target for every page this instance handles; it only grows, to the length
	 * named in a page's fetching info, and never shrinks.
	 */
	byte[] output = new byte[MAX_MEM_BYTE_VALUE];
	String OriPageStr;

	public void run() {

		CodepageDetectorProxy cdp = CodepageDetectorProxy.getInstance();
		cdp.add(new ByteOrderMarkDetector());
		cdp.add(new MyJChardetFacade());

		// add the selectors' parser into a list
		List<InterParser> parserList = new ArrayList<InterParser>();
		// A selector is enabled only by the exact value "on"; the list order (filter, page turn,
		// WAP, foreign language, search result) is the order parsers run on every page.
		if (UrlSelectionDaemon.filterParser.equals("on")) {
			parserList.add(new FilterParser());
		}
		if (UrlSelectionDaemon.pageTurnParser.equals("on")) {
			parserList.add(new PageTurnParser());
		}
		if (UrlSelectionDaemon.wapParser.equals("on")) {
			parserList.add(new WapParser());
		}
		if (UrlSelectionDaemon.foreignLangParser.equals("on")) {
			parserList.add(new ForeignLangParser());
		}
		if (UrlSelectionDaemon.searchResultParser.equals("on")) {
			parserList.add(new SearchResultParser());
		}

		// TERMINATED is rechecked at least once a second because poll waits at most one second; an
		// interrupt is swallowed and leaves page null, so the loop just polls again.
		while (!TERMINATED.get()) {

			OriginalPageWithStatus page = null;
			try {
				page = pageQueue.poll(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {

			}
			if (page == null) {
				continue;
			}

			// if the page size is over 512K, drop it
			if (page.getBody_size() > MAX_ORI_BODY_SIZE) {
				// Compares the size reported by the sender, not the compressed length: 524288
				// bytes passes, 524289 is dropped.
				LogPrint.logger.info("[TOO_BIG_PAGE_SIZE]" + page.getUrl());
				continue;
			}

			// deal with the original page
			long startTime = System.nanoTime();
			// recvTime is a nanoTime stamp from receipt and asnTime the decoding duration, so
			// hndlTime is the time since receipt minus decoding; later stage times subtract every
			// earlier value the same way.
			page.hndlTime = System.nanoTime() - page.asnTime - page.recvTime;
			// unzip
			Inflater decompresser = new Inflater();
			// Every exit from this block, including the continue statements, passes through the
			// finally that ends the Inflater.
			try {
				decompresser.setInput(page.getBody());

				// get the page length from fetching info
				String fetchInfoLen = HttpHeadDecode.getBodyLenth(page
						.getFetching_info());
				if (fetchInfoLen == null) {
					LogPrint.logger.debug("[PAGE_LEN_NULL]" + page.getUrl());
					continue;
				}

				// this page length is 0
				if (Integer.parseInt(fetchInfoLen) == 0) {
					LogPrint.logger.debug("[PAGE_LEN_ZERO]" + page.getUrl());
					continue;
				}

				// output buffer(output from decompresser) is not big enough
				if (Integer.parseInt(fetchInfoLen) > output.length) {
					// Example: a fetching-info length of 6000000 against the 5242880-byte buffer
					// replaces it with a 6000000-byte array that this instance keeps for later
					// pages.
					output = null;
					output = new byte[Integer.parseInt(fetchInfoLen)];
				}
				// decompress
				int resultLength = -1;
				try {
					// One inflate call fills output; resultLength is the number of bytes produced
					// and bounds every later read of output, so bytes left from an earlier, longer
					// page are never used.
					resultLength = decompresser.inflate(output);
				} catch (DataFormatException e) {
					throw e;
				}
				decompresser.end();

				page.decompTime = System.nanoTime() - page.hndlTime
						- page.asnTime - page.recvTime;

				Charset charset = null;
				ByteArrayInputStream bais = new ByteArrayInputStream(output, 0,
						resultLength);
				try {
					// set to detect the encoding
					charset = cdp.detectCodepage(bais, resultLength);
				} catch (IllegalArgumentException e) {
					throw e;
				} catch (IOException e) {
					throw e;
				}

				page.charsetTime = System.nanoTime() - page.hndlTime
						- page.asnTime - page.recvTime - page.decompTime;

				// Both null and a charset named "void" are treated as no answer and replaced by
				// the JVM default charset.
				if (charset == null || "void".equals(charset.name())) {
					// set to system defalt encoding
					charset = Charset.defaultCharset();
				}
				long startALLsaxTime = System.nanoTime();

				// the handler to receive the info from sax parser
				ContentHandlerTester tch = new ContentHandlerTester();
				// init the tch
				tch.initVal();
				// set the url to parse in the tch
				if (page.getRedirect_url().length() > 0) {
					tch.pageurl = page.getRedirect_url();
				} else {
					tch.pageurl = page.getUrl();
				}
				
				// drop the bad urls
				if(UrlPreFilter.isSpecialPage(tch.pageurl)){
					LogPrint.logger.info("[FILTURL]"+tch.pageurl);	 
					continue;
				}
				
				Parser parser = new Parser();
				parser.setContentHandler(tch);

				// set the encoding to parse in the tch
				if (HttpHeadDecode.getChartset(page.getHttp_header()) != null) {
					// A charset named in the HTTP header wins over the detected one for
					// tch.pageEncoding and the text decoding below, with semicolons stripped.
					tch.pageEncoding = HttpHeadDecode
							.getChartset(page.getHttp_header()).replaceAll(";",
									"");
				} else {
					tch.pageEncoding = charset.name();
				}

				// set the final encode to str
				StaticInfo.encoding = tch.pageEncoding;

				long startoutsaxTime = System.nanoTime();
				try {
					InputSource is = new InputSource(bais);
					// The SAX input still uses the detected charset, which can differ from
					// tch.pageEncoding when the header names one.
					is.setEncoding(charset.name());
					parser.parse(is);// parse the page body from bais
				} catch (IOException e) {
					System.gc();
					throw e;
				} catch (SAXException e) {
					System.gc();
					throw e;
				}

				long outsaxTime = System.nanoTime() - startoutsaxTime;

				// transform byte[] to string
				try {
					OriPageStr = null;
					// If the JVM does not support the encoding name, the text is decoded as UTF-8
					// instead.
					OriPageStr = new String(output, 0, resultLength,
							tch.pageEncoding);
				} catch (UnsupportedEncodingException e) {
					OriPageStr = null;
					OriPageStr = new String(output, 0, resultLength, "UTF-8");// if happens the
																// exception,
																// transform
																// the page by
																// UTF-8
				}

				// Holds the result of the most recent parser only: each parser's list replaces the
				// previous one and is logged before the next runs.
				ArrayList<OutputInfo> outinfo = new ArrayList<OutputInfo>();
				for (InterParser ana : parserList) {
					// use every parser to analysis the page
					if (tch.lines != null) {
						// When the handler collected no lines, no parser is called and outinfo
						// stays empty.
						outinfo = ana.anaArray(tch.pageurl, tch.lines,
								OriPageStr);
					}
					// log the selection result
					if (!outinfo.isEmpty()) {
						LogPrint.logger.info("[SELECT]" + tch.pageurl);

						for (int i = 0; i < outinfo.size(); i++) {

							// Select types 1 to 5 map to FILTER, PAGELIST (with its comm text),
							// FOREIGN, WAPPAGE and SEARCH; any other value logs no FEATURE line.
							if (outinfo.get(i).selectType == 1) {
								LogPrint.logger.info("[FEATURE]"
										+ outinfo.get(i).url + "\t[FILTER]");
							}

							if (outinfo.get(i).selectType == 2) {
								LogPrint.logger.info("[FEATURE]"
										+ outinfo.get(i).url + "\t[PAGELIST]"
										+ outinfo.get(i).comm);
							}

							if (outinfo.get(i).selectType == 3) {
								LogPrint.logger.info("[FEATURE]"
										+ outinfo.get(i).url + "\t[FOREIGN]");
							}

							if (outinfo.get(i).selectType == 4) {
								LogPrint.logger.info("[FEATURE]"
										+ outinfo.get(i).url + "\t[WAPPAGE]");
							}
							
							if (outinfo.get(i).selectType == 5) {
								LogPrint.logger.info("[FEATURE]"
										+ outinfo.get(i).url + "\t[SEARCH]");
							}
						}
					}
				}

				OriPageStr = null;

				page.parseTime = System.nanoTime() - page.hndlTime
						- page.asnTime - page.recvTime - page.decompTime
						- page.charsetTime;

				long alltime = System.nanoTime() - startTime;

				int mb = 1024 * 1024;

				// get the instance of Runtime
				Runtime runtime = Runtime.getRuntime();
				// USEDMEM is heap in use in whole MiB, (totalMemory - freeMemory) / 1048576
				// rounded down; for example 157286400 bytes logs 150.
				LogPrint.logger.info("[PROCURL]" + tch.pageurl + " [TIME]"
						+ alltime + " [USEDMEM]"
						+ ((runtime.totalMemory() - runtime.freeMemory()) / mb));

				if (page.getRedirect_url().length() > 0) {
					LogPrint.logger.info("[ACCURLRED]" + page.getRedirect_url()
							+ "[TIME]" + alltime);
				}

			}

			catch (Exception e) {
				e.printStackTrace();

				LogPrint.logger.debug("[EXCEPTION]" + page.getUrl() + "\t" + e);

				Runtime runtime = Runtime.getRuntime();
				int mb = 1024 * 1024;
				LogPrint.logger.debug("USEDMEM:"
						+ ((runtime.totalMemory() - runtime.freeMemory()) / mb));

				LogPrint.logger.debug("PAGEQUEUESIZE:" + pageQueue.size());

				System.gc();
			} finally {
				// Ends the Inflater on every path, releasing its native resources.
				decompresser.end();
			}

		}

	}

	public static final AtomicBoolean TERMINATED = new AtomicBoolean(false);
}
