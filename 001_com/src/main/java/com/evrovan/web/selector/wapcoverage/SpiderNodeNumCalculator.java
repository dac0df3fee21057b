/*
 * Computes a spider node count per site from its page count and crawl speed, and writes site, raw
 * count, speed and node count to site_spider_num.txt. Speed is looked up by exact site, then by
 * main domain, and otherwise falls back to 1350.
 */
package com.evrovan.web.selector.wapcoverage;

import com.evrovan.web.selector.urllib.URLUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

public class SpiderNodeNumCalculator {
	public static void main(String[] args) throws IOException {
		int site_max_num  = 5000000;
		int max_spider_num = 128;
		String site_file = "site_num.txt";
		BufferedReader reader = new BufferedReader( new FileReader(
				new File("site_speed.txt")));
		BufferedWriter writer = new BufferedWriter(new FileWriter(
				new File("site_spider_num.txt")));
		String line;
		HashMap<String, Integer> site_speed = new HashMap<String, Integer>();
		int default_speed = 1350;
		while((line=reader.readLine()) != null) {
			String[] segs = line.split("\t");
			String site = segs[0];
			// Integer division of 86400 by the file's second field; for example, 64 gives 1350. A
			// value of 0 throws ArithmeticException.
			Integer speed = 86400/new Integer(segs[1]);
			site_speed.put(site, speed);
		}
		reader.close();
		
		reader = new BufferedReader( new FileReader(
				new File(site_file)));
		while((line=reader.readLine()) != null){
			String[] segs = line.split("\t");
			String site = segs[0];
			int num = new Integer(segs[1]);
			// Page counts above 5,000,000 are capped before dividing.
			if(num>site_max_num)
				num = site_max_num;
			double spider_num=1.0;
			int speed = 0;
			if(site_speed.containsKey(site)){
				spider_num = 
					(double)num/site_speed.get(site);
				speed = site_speed.get(site);
				
			}else{
				String domain = URLUtils.getMainDomain(site);
				if(site_speed.containsKey(domain)){
					spider_num = (double)num/site_speed.get(domain);
					speed = site_speed.get(domain);
				}else{
					spider_num = (double)num/default_speed;
					speed = default_speed;
				}
			}
			// Takes 1.5 times the ratio plus one, truncates it and caps it at 128; for example,
			// 27000 pages at speed 1350 give a ratio of 20, which becomes 31.
			int int_spider_num = (int)(spider_num*1.5+1);
			if(int_spider_num>max_spider_num)
				int_spider_num = max_spider_num;
			writer.write(site+"\t"+segs[1]+"\t"+speed+"\t"+int_spider_num+"\n");
			
		}
		reader.close();
		writer.close();
	}
}
