/*
 * Counts, for each URL pattern and parameter, how often sampled URLs flag the parameter true or
 * false, and writes the counts with a few example URLs. main first loads the URL-to-pattern table
 * from sample_urls2.txt, then reads invalid_parms_input_data.txt, then writes one line per pattern
 * and parameter to invalid_parms.txt.
 */
package com.evrovan.web.selector.wapcoverage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class InvalidParmsFilter {
	
	/**
	 * Counts true (positive) and false (negative) flags and keeps at most three example URLs for
	 * each side.
	 */
	private static class MyCounter{
		int positive = 0;
		int negative = 0;
		ArrayList<String> positive_urls = new ArrayList<String>();
		ArrayList<String> negative_urls = new ArrayList<String>();
		
		/**
		 * Joins with tabs the positive count, the negative count, the positive URLs, a "|||"
		 * marker and the negative URLs; 2 true and 1 false gives 2, 1, u1, u2, |||, u3.
		 */
		public String toString(){
			StringBuffer s = new StringBuffer();
			s.append(positive);
			s.append("\t");
			s.append(negative);
			for(int i = 0; i < positive_urls.size(); i++){
				s.append("\t");
				s.append(positive_urls.get(i));
			}
			s.append("\t|||");
			for(int i = 0; i < negative_urls.size(); i++){
				s.append("\t");
				s.append(negative_urls.get(i));
			}
			return s.toString();
		}
	}

	public static void main(String[] args) throws Exception {
		BufferedReader reader = new BufferedReader(new FileReader(new File("sample_urls2.txt")));
		HashMap<String,String> url_pattern = new HashMap<String, String>();
		
		String line;
		while ((line = reader.readLine()) != null){
			String[] segs = line.split("\t");
			// Patterns are kept raw here, without the normalization the MapReduce job applies.
			String pattern = segs[0];
			for(int i = 2; i < segs.length; i++){
				url_pattern.put(segs[i],pattern);
			}
		}
		reader.close();

		HashMap<String,MyCounter> parm_cnt = new HashMap<String, MyCounter>();
		
		reader = new BufferedReader(new FileReader(new File("invalid_parms_input_data.txt")));
		while((line = reader.readLine()) != null){
			// Each line holds a URL followed by parameter and flag pairs; the loop below consumes
			// two columns per step.
			String[] segs = line.split("\t");
			String url = segs[0];
			
			if(url_pattern.containsKey(url) == false){
				continue;
			}
			
			String pattern = url_pattern.get(url);
			
			for(int i = 1; i < segs.length; i++){
				String parm = segs[i];
				i++;
				// Only the text "true", ignoring case, counts as a true flag.
				boolean is_invalid = new Boolean(segs[i]);
				// Counts are keyed by pattern and parameter together, so one parameter under
				// different patterns is tallied separately.
				String key = pattern+"\t"+parm;
				if(parm_cnt.containsKey(key)){
					MyCounter counter = parm_cnt.get(key);
					if(is_invalid == true){
						counter.positive ++;
						if(counter.positive_urls.size() < 3){
							counter.positive_urls.add(url);
						}
					}
					else{
						counter.negative ++;
						if(counter.negative_urls.size() < 3){
							counter.negative_urls.add(url);
						}
					}
					parm_cnt.put(key, counter);
				}
				else{
					MyCounter counter = new MyCounter();
					if(is_invalid == true){
						counter.positive ++;
						counter.positive_urls.add(url);
					}
					else{
						counter.negative ++;
						counter.negative_urls.add(url);
					}
					parm_cnt.put(key, counter);
				}
			}
		}
		
		reader.close();
		
		BufferedWriter writer = new BufferedWriter(new FileWriter(new File("invalid_parms.txt")));
		
        // HashMap iteration order is unspecified, so output lines come in no particular order.
        Iterator iter = parm_cnt.entrySet().iterator();
        int i = 0;
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String pattern_parm = (String) entry.getKey();
            MyCounter counter = (MyCounter) entry.getValue();
           	writer.write(pattern_parm +"\t"+counter.toString());
        	writer.newLine();
        }
            
        writer.close();
        

	}

}
