/*
 * Reads a GBK text file named by the first argument and keys each line by its text before the
 * first tab, after trimming. It sorts the lines with MyCompartor and prints them in that order.
 */
package com.evrovan.antispam.utilapps;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

public class DAConvert {
	/**
	 * Static list filled by main; each entry keeps the whole untrimmed line as its value and the
	 * line's first field as its key.
	 */
	public static ArrayList<Item> wordSet  = new  ArrayList<Item>();
	
	public static void main(String[] args) throws Exception {
		InputStreamReader isr = new InputStreamReader(new FileInputStream(args[0]),"gbk");
		BufferedReader br = new BufferedReader(isr);
		String line=null;
	    int lineNum = 0;
	    while(null!=(line=br.readLine())){
	    	String[] items = line.trim().split("\t");
	    	String word = items[0];
	    	Item item = new Item();
	    	item.key = word;
	    	item.value = line;
	    	wordSet.add(item);
	    	lineNum++;
    		}
	    	
	    	isr.close();
	        Collections.sort(wordSet, new MyCompartor());
	    	// From the second entry on, each line is printed after a leading newline. The output
	    	// therefore has no trailing newline, and an empty input prints nothing.
	    	if(wordSet.size()>0) 
	    		System.out.print(wordSet.get(0).value);
	  		for(int i=1 ;i<wordSet.size();i++)
	    		System.out.print("\n"+wordSet.get(i).value);
  	}

	
}
