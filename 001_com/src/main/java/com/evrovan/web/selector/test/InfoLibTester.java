/*
 * Looks up one fixed domain in a Hadoop MapFile, splits its value into InfoEntry records, prints
 * them, sorts them with the pattern comparator, prints each pattern, and builds an InfoLibrary
 * from the sorted list.
 */
package com.evrovan.web.selector.test;

import com.evrovan.web.selector.infolib.InfoEntry;
import com.evrovan.web.selector.infolib.InfoLibrary;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.io.MapFile;
import org.apache.hadoop.io.Text;

public class InfoLibTester {
	public static void main(String args[]) throws IOException {
		Configuration conf = new Configuration();
		// -Dinfolib.mapfile=<uri> points it at another map file
		String uri = System.getProperty("infolib.mapfile", "hdfs://namenode.example:6230/user/user1/infolib/infolib_mapfile");
		FileSystem fs = FileSystem.get(URI.create(uri), conf);
		MapFile.Reader infolibReader = new MapFile.Reader(fs, uri, conf);
		
		String mainDomain = "hi.baidu.com";
		
		Text infolibValue = new Text();
		// When the key is absent the Text stays empty, so the length test below skips the domain.
		infolibReader.get(new Text(mainDomain), infolibValue);
	
		String value = infolibValue.toString();
		if(value.length() >= 10) {//we have some info about this domain
			String[] splits = value.split("\\|\\^\\|\\|\\^\\|");
			System.err.println(mainDomain + " entry count: " + splits.length);
	
			ArrayList<InfoEntry> info_entries = new ArrayList<InfoEntry>();
			for(String s: splits) {
				// Fragments under 10 characters, such as empty pieces between adjacent separators,
				// are dropped.
				if(s.length() < 10) continue;
				InfoEntry info_entry = new InfoEntry(s);
				info_entries.add(info_entry);
				System.err.println(s);
			}
			
			Collections.sort(info_entries, new InfoEntry.InfoEntryPatComparator());
			for(InfoEntry ie: info_entries) {
				System.err.println(ie.pat);
			}
			InfoLibrary curInfoLib = new InfoLibrary();
			// This first build is outside the try, so a NullPointerException here ends main before
			// the guarded second build.
			curInfoLib.buildFromEntries(info_entries);
			
			try {
				curInfoLib.buildFromEntries(info_entries);						
			} catch (NullPointerException npe) {
				System.err.println("Error loading InfoLibrary for "+mainDomain);
				curInfoLib = null;
			}
		}
	}
}
