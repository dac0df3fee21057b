/*
 * Draws a PV-weighted random sample of records from a GBK-encoded tab-separated file and writes
 * how many times each record was drawn. Arguments are the input path, the output path and the
 * sample size n. Each 6-field or 11-field line is rebuilt into one 9-field record, and its pv
 * value is taken as a weight. Each unit of pv is one item in a reservoir of n slots. The filled
 * slots are then counted per record. Each record is written with its draw count in place of the pv
 * field.
 */
package com.evrovan.antispam.antihack.tools;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Random;

public class PVSample {
	public static void main(String[] args) throws Exception,
			FileNotFoundException {
		int blacklist_pv=0;
		InputStreamReader isr = new InputStreamReader(new FileInputStream(
				args[0]), "gbk");
		BufferedReader reader = new BufferedReader(isr);
		// n fixes the reservoir size. A record can appear in several slots, so the output holds at
		// most n distinct records.
		int n = Integer.parseInt(args[2]);
		String[] sampleList = new String[n];
		String inString = "";
		int counter = 0;
		while ((inString = reader.readLine()) != null) {
			String[] items = inString.split("\t");
			String url = "";
			int pv = 0;
			if (items.length == 6) {
				// Rebuilds the line in the same nine-field shape as the 11-field branch: key, pv,
				// key, key, third field, a fixed literal, then the last three fields. The output
				// loop reads indexes 0 to 8 and depends on this shape.
				url = items[0] + "\t" + items[1] + "\t" + items[0] + "\t"
						+ items[0] + "\t" + items[2] + "\t" + "\ufffd\ufffd\u0368\t"
						+ items[3] + "\t" + items[4] + "\t" + items[5];
				// Unlike the 11-field branch, this parse has no guard, so a non-numeric pv here
				// stops the program.
				pv = Integer.parseInt(items[1]);
				blacklist_pv+=pv;
			} else if (items.length == 11) {
				url = items[0] + "\t" + items[4] + "\t" + items[0] + "\t"
						+ items[5] + "\t" + items[6] + "\t" + items[7] + "\t"
						+ items[8] + "\t" + items[9] + "\t" + items[10];
				try {
					pv = Integer.parseInt(items[4]);
				} catch (NumberFormatException e) {
					// an unparsable pv counts as 0
				}finally{
					blacklist_pv+=pv;
				}
			} else
				continue;

			// Each unit of pv counts as one item, so heavier records fill more slots. The first n
			// items fill the slots in order. After that, item counter+1 picks j below counter and
			// replaces slot j only when j < n. For example, with n = 2 and counter = 10, a new
			// item lands with chance 2/10. A pv of 0 or less adds nothing.
			for (int i = 0; i < pv; ++i) {
				if (counter < n) {
					sampleList[counter] = url.trim();
					++counter;
				} else {
					int j = new Random().nextInt(counter);
					if (j < n)
						sampleList[j] = url.trim();
					++counter;
				}
			}
		}
		FileOutputStream fos=new FileOutputStream(args[1]);
		OutputStreamWriter out = new OutputStreamWriter(fos,"gbk");
		HashMap<String, Integer> resultMap = new HashMap<String, Integer>();
		System.out.println("sample pv number:" + sampleList.length);

		// If fewer than n items were read, the unused slots stay null and only the filled slots
		// are counted.
		for (int i = 0; i < Math.min(counter, sampleList.length); ++i) {
			if (resultMap.keySet().contains(sampleList[i])) {
				int pv = resultMap.get(sampleList[i]);
				resultMap.remove(sampleList[i]);
				resultMap.put(sampleList[i], pv + 1);
			} else {
				resultMap.put(sampleList[i], 1);
			}
		}
		System.out.println("sample url number:" + resultMap.keySet().size());
		System.out.println("blacklist pv:"+blacklist_pv);
		
		for (String url : resultMap.keySet()) {
			// Writes field 0, then the draw count in place of the original pv, then fields 2 to 8.
			// For example, a record drawn into 3 slots is written with 3 as its second column.
			out.write(url.split("\t")[0] + "\t" + resultMap.get(url) + "\t"
					+ url.split("\t")[2] + "\t" + url.split("\t")[3] + "\t"
					+ url.split("\t")[4] + "\t" + url.split("\t")[5] + "\t"
					+ url.split("\t")[6] + "\t" + url.split("\t")[7] + "\t"
					+ url.split("\t")[8] + "\n");
		}
		reader.close();
		isr.close();
		out.flush();
		out.close();
	}
}
