/*
 * Builds a labeled training set for a dead-URL model and prints it to standard output.
 * loadSpiderLog scans the spider log and records each crawled URL in urlSet as alive (false) after
 * a SUCCESS marker or dead (true) after a FAILURE marker. loadSampleFile then reads sample records
 * and writes one line for each sample whose URL is in that map. genTrainSet runs the two passes in
 * that order because the sample pass keeps only URLs that the log pass stored, and main must set
 * both file names before calling it.
 */
package com.evrovan.web.selector.ranker.model;

import com.evrovan.web.selector.infolib.PropBase;
import com.evrovan.web.selector.ranker.RankerDeadModel;
import com.evrovan.web.selector.ranker.RankerParam;
import com.evrovan.web.selector.urllib.selector.SampleRecordWritable;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.TreeMap;

public class TrainSetGenerator {

	/**
	 * Maps a URL to true for a FAILURE line and false for a SUCCESS line; a URL seen on several
	 * lines keeps the label of its last line.
	 */
	Map<String, Boolean> urlSet = new TreeMap<String, Boolean>();
	Map<String, PropBase> siteProps = new TreeMap<String, PropBase>();
	Map<String, PropBase> domainProps = new TreeMap<String, PropBase>();
	String spider_log_fn = "";
	String sample_fn = "";

	public TrainSetGenerator() throws IOException {
	}

	public void genTrainSet() throws IOException {
		
		FileInputStream fis = new FileInputStream(spider_log_fn);
		loadSpiderLog(fis);
		fis.close();
		System.err.println("fin loading spider log");
		fis = new FileInputStream(sample_fn);
		loadSampleFile(fis);
		fis.close();

	}

	void loadSampleFile(FileInputStream fis) throws IOException {
		String line = null;
		BufferedReader br = new BufferedReader(new InputStreamReader(fis));
		while ((line = br.readLine()) != null) {
			SampleRecordWritable sample = SampleRecordWritable.fromSampleString(line);
			Boolean isDead = urlSet.get(sample.record.url);
			// A sample whose URL never appeared in the log has no label and is left out.
			if (isDead == null){
				continue;
			}
			RankerParam param = new RankerParam();
			param.setUrlRecord(sample.record);
			param.setInfoProp(sample.infoProp);
			param.setDomainProp(sample.domainProp);
			param.setSiteProp(sample.siteProp);
			String anno = "0";
			if (isDead) {
				anno = "1";
			}
			// Each output line is the label, a tab, the feature line from RankerDeadModel, '#',
			// then the URL.
			System.out.println(anno + "\t" + RankerDeadModel.genFeatureLine(param) + "#" + sample.record.url);

		}

	}

	public void loadSpiderLog(InputStream is) throws IOException {

		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line = null;
		while ((line = br.readLine()) != null) {
			int pos_succ = line.indexOf("] SUCCESS\thttp");
			// A marker at index 0 is not taken, because the test is greater than zero.
			if (pos_succ > 0) {
				// Skips the 10 characters of "] SUCCESS\t" so the URL starts at its "http"; it
				// runs to the next tab, and a line with no tab after it is skipped.
				int pos_begin_of_url = pos_succ + 10;
				int pos_end_of_url = line.indexOf('\t', pos_begin_of_url + 1);
				if (pos_end_of_url < 0) {
					continue;
				}
				String url = line.substring(pos_begin_of_url, pos_end_of_url);				
				urlSet.put(url, false);
			} else {
				int pos_fail = line.indexOf("] FAILURE\t");
				if (pos_fail > 0) {
					// On failure lines the URL is the first field starting with "http" after the
					// marker; the search starts at pos_fail + 11, one character past the marker's
					// closing tab, and the increment below steps over the tab found before "http".
					int pos_begin_of_url = line.indexOf("\thttp", pos_fail + 11);
					if (pos_begin_of_url < 0) {
						continue;
					}
					pos_begin_of_url++;
					int pos_end_of_url = line.indexOf('\t', pos_begin_of_url + 1);
					if (pos_end_of_url < 0) {
						continue;
					}
					String url = line.substring(pos_begin_of_url, pos_end_of_url);
					
					urlSet.put(url, true);
				}
			}
		}
	}

	public static void main(String[] args) throws IOException {
		
		// Both paths are required; with fewer than two arguments it prints a usage message to
		// stdout and exits with status 1.
		if (args.length < 2) {
			System.out.println("need spider_log_fn and sample_fn");
			System.exit(1);
		}

		
		TrainSetGenerator gen = new TrainSetGenerator();
		gen.spider_log_fn = args[0];
		gen.sample_fn = args[1];
		gen.genTrainSet();
	}

}
