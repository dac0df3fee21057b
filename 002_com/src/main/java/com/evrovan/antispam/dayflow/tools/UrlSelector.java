/*
 * Chooses which URLs go into two output lists using rules loaded from a tab-separated file
 * together with per-URL counts and a rank. Both selection methods first reject hosts ending in an
 * exclusive site suffix, then treat a URL as reserved when rank exceeds 1000 and its host matches
 * an inclusive site or the URL contains an inclusive keyword. They differ only in the count
 * thresholds applied to reserved and other URLs. main filters stdin lines for the antispam list.
 */
package com.evrovan.antispam.dayflow.tools;

import com.evrovan.antispam.util.UtilTools;
import com.evrovan.sogourank.tool.SimpleScanner;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class UrlSelector {
	private List<String> inclusiveSites = new ArrayList<String>();
	private List<String> inclusiveKeywords = new ArrayList<String>();
	private List<String> exclusiveSites = new ArrayList<String>();
	
	/**
	 * Only lines with exactly three tab-separated pieces and a non-empty first piece count; type
	 * must match case-sensitively, operation ignoring case, and other combinations are ignored. A
	 * missing file only prints a trace and leaves all three lists empty.
	 */
	public UrlSelector(String fileName){
		Scanner in = null;
		try {
			in = new Scanner(new File(fileName));
			while (in.hasNextLine()){
				String line = in.nextLine();
				String[] pieces = line.split("\t");
				//url \t type \t operation
				if (pieces.length != 3)
					continue;
				String url = pieces[0];
				String type = pieces[1];
				String operation = pieces[2];
				if (url.isEmpty())
					continue;
				
				if ("site".equals(type) && operation.equalsIgnoreCase("inclusive")){
					inclusiveSites.add(url);
				}
				
				if ("site".equals(type) && operation.equalsIgnoreCase("exclusive")){
					exclusiveSites.add(url);
				}
				
				if ("word".equals(type) && operation.equalsIgnoreCase("inclusive")){
					inclusiveKeywords.add(url);
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
	}
	
	
	public boolean selectToDayFlowInputList(String url, String host, String domain, long pv, long cl, long bd, double rank){
		//exclude the sites that match the exclusive sites list
		for (String suffix: exclusiveSites ){
			// Matching is a plain string suffix, so rule "b.com" matches both "a.b.com" and
			// "xb.com".
			if (host.endsWith(suffix)){
				return false;
			}
		}
		
		//include the so called important sites
		boolean isReserved = false;
		if (rank > 1000){
			for (String suffix: inclusiveSites ){
				if (host.endsWith(suffix)){
					isReserved = true;
					break;
				}
			}
			for (String word: inclusiveKeywords){
				if (url.contains(word)){
					isReserved = true;
					break;
				}
			}
		}
		if (isReserved)
			return true;
		//rest sites
		if (pv >= 1 || bd >= 1)
			return true;
		
		return false;
	}
	
	public boolean selectToAntispamInputList(String url, String host, String domain, long pv, long cl, long bd, double rank){
		//exclude the sites that match the exclusive sites list
		for (String suffix: exclusiveSites ){
			if (host.endsWith(suffix)){
				return false;
			}
		}
		
		//include the so called important sites
		boolean isReserved = false;
		if (rank > 1000){
			for (String suffix: inclusiveSites ){
				if (host.endsWith(suffix)){
					isReserved = true;
					break;
				}
			}
			for (String word: inclusiveKeywords){
				if (url.contains(word)){
					isReserved = true;
					break;
				}
			}
		}
		// A reserved URL still needs pv of at least 2; failing that, it falls through to the
		// general rule, e.g. reserved with pv 1 and cl 0 is rejected.
		if (isReserved && pv >= 2)
			return true;
		//rest sites
		if (cl >= 2 || pv >= 10)
			return true;
		
		return false;
	}
	
	
	public static void main(String[] args) throws FileNotFoundException {
		UrlSelector selector = new UrlSelector("rule.lst");
		Scanner in = new Scanner(System.in);
		while (in.hasNextLine()){
			try {
				String line = in.nextLine();
				List slices = SimpleScanner.split(line, "\t");
				String url = (String) slices.get(0);
	        	String host = UtilTools.getSite(url);
	        	String domain = UtilTools.getDomain(url);	        	
	        	// Columns are read by position: 0 url, 1 pv, 2 cl, 4 bd, 6 rank; a bad or short
	        	// line prints a trace to stderr and is skipped without stopping the loop.
	        	long pv = Long.parseLong((String) slices.get(1));
	        	long cl = Long.parseLong((String) slices.get(2));
	        	long bd = Long.parseLong((String) slices.get(4));
	        	double rank = Double.parseDouble((String) slices.get(6));
				
	        	if (selector.selectToAntispamInputList(url, host, domain, pv, cl, bd, rank))
	        		System.out.println(line);
	        	
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
	}
}
