/*
 * Reads the service configuration from a properties file at construction: thread count, port, the
 * path of the word-list data file, and several parser and drop-page settings. Plain getters return
 * stored strings or parse numbers. The word-list getters delegate to ReadDataFile, creating a new
 * instance, and so rereading the data file, on each call. getForeignEncoding returns its list as a
 * set for membership tests.
 */
package com.evrovan.web.selector.pfe;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class ReadPropFile {
	private String threadNum;
	private String portNum;
	private String dataFilePath;
	private String filePath;
	private String filterParser;
	private String pageTurnParser;
	private String wapParser;
	private String foreignLangParser;
	private String searchResultParser;
	private String dropPage;
	
	public ReadPropFile(String filePath) {
		this.filePath = filePath;
		readValue();
	}
	
	/**
	 * The data file path comes from the key DateFilePath. Only ThreadNum, PortNum and that path
	 * are checked; if one of them is missing, isEmpty throws a NullPointerException, which the
	 * catch reports. The parser and DropPage values may stay null.
	 */
	private void readValue() {
		Properties props = new Properties();
		try {
			InputStream in = new BufferedInputStream(new FileInputStream(filePath));
			props.load(in);
			threadNum = props.getProperty("ThreadNum");
			portNum = props.getProperty("PortNum");
			dataFilePath = props.getProperty("DateFilePath");
			
			filterParser = props.getProperty("FilterParser");
			pageTurnParser = props.getProperty("PageTurnParser");
			wapParser = props.getProperty("WapParser");
			foreignLangParser = props.getProperty("ForeignLangParser");
			searchResultParser = props.getProperty("SearchResultParser");
			dropPage = props.getProperty("DropPage");
			
            if (threadNum.isEmpty() || portNum.isEmpty() || dataFilePath.isEmpty()) {
                System.err.println("READ CONF FILE ERR");
            }
		} catch (Exception e) {
			System.err.println("READ CONF FILE ERR");
			e.printStackTrace();
		}
	}
	
	/**
	 * A missing value or any non-integer text makes parseInt throw NumberFormatException;
	 * getPortNum behaves the same.
	 */
	public int getThreadNum() {
		return Integer.parseInt(threadNum);
	}
	
	public int getPortNum() {
		return Integer.parseInt(portNum);
	}
	
	public String getDateFilePath() {
		return dataFilePath;
	}
	
	/**
	 * Each call builds a ReadDataFile, so the data file is read again and a change to it shows up
	 * on the next call.
	 */
	public ArrayList<String> getPageTurnKeyUp() {
		ReadDataFile dateProp = new ReadDataFile(getDateFilePath());

		return dateProp.getPageTurnKeyUp();
	}
	
	public ArrayList<String> getPageTurnKeyDown() {
		ReadDataFile dateProp = new ReadDataFile(getDateFilePath());

		return dateProp.getPageTurnKeyDown();
	}
	
	public ArrayList<String> getStopReg() {
		ReadDataFile dateProp = new ReadDataFile(getDateFilePath());

		return dateProp.getStopReg();
	}
	
	public ArrayList<String> getFilterUrlSuffix() {
		ReadDataFile dateProp = new ReadDataFile(getDateFilePath());

		return dateProp.getFilterUrlSuffix();
	}

	/**
	 * Duplicates collapse and order is lost. Lookups are case-sensitive, so an entry written
	 * EUC-JP matches only that exact spelling.
	 */
	public Set<String> getForeignEncoding() {
		ReadDataFile dataProp = new ReadDataFile(getDateFilePath());
		
		Set<String> set = new HashSet<String>();
		for (String s : dataProp.getForeignEncoding()) {
			set.add(s);
		}

		return set;
	}
	
	public ArrayList<String> getSearchKeyWords() {
		ReadDataFile dataProp = new ReadDataFile(getDateFilePath());

		return dataProp.getSearchKeyWords();
	}
	
	public ArrayList<String> getSearchButton() {
		ReadDataFile dataProp = new ReadDataFile(getDateFilePath());

		return dataProp.getSearchButton();
	}
	
	public ArrayList<String> getSearchUrlPrefix() {
		ReadDataFile dataProp = new ReadDataFile(getDateFilePath());

		return dataProp.getSearchUrlPrefix();
	}
	
	public String getFilterParser() {
		return filterParser;
	}
	
	public String getPageTurnParser() {
		return pageTurnParser;
	}
	
	public String getWapParser() {
		return wapParser;
	}
	
	public String getForeignLangParser() {
		return foreignLangParser;
	}
	
	public String getSearchResultParser() {
		return searchResultParser;
	}
	
	public String getDropPage() {
		return dropPage;
	}
	
	/**
	 * Same ISO-8859-1 to UTF-8 re-decoding as ReadDataFile.changeUTF8; null returns null.
	 */
	public static String changeUTF8(String str) throws UnsupportedEncodingException {
		if(str!=null) {
			byte[] bs = str.getBytes("iso-8859-1");
			return new String(bs,"UTF-8");
		} else {
			return null;
		}
	}
	
	/**
	 * Prints the settings and every word list from a relative conf path, then tests whether the
	 * encoding set holds EUC-JP and UTF-8.
	 */
	public static void main(String[] args) {
		String filePath = "./dist/filterpage.conf";
		ReadPropFile prop = new ReadPropFile(filePath);
		
		System.out.println(prop.getDateFilePath());
		System.out.println(prop.getPortNum() + "\t" + prop.getThreadNum() + "\t" + prop.getDateFilePath());
		
		for (String s:prop.getPageTurnKeyUp()) {
			LogPrint.logger.info(s);
		}
		
		for (String s:prop.getPageTurnKeyDown()) {
			LogPrint.logger.info(s);
		}

		for (String s:prop.getStopReg()) {
			LogPrint.logger.info(s);
		}
		
		for (String s:prop.getFilterUrlSuffix()) {
			LogPrint.logger.info(s);
		}
		
		for (String s : prop.getForeignEncoding()) {
			System.out.println(s);
		}
		
		if(prop.getForeignEncoding().contains("euc-JP".toUpperCase())) {
			System.out.println("HERE");
		}
		if(prop.getForeignEncoding().contains("UTF-8")) {
			System.out.println("ERR");
		}
	}

}
