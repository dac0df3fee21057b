/*
 * Draws a PV-weighted random sample of blacklist rows from a GBK file and writes each sampled row
 * together with its sample count. Each valid row is treated as pv copies in one stream. A
 * reservoir of n slots (args[2]) is filled and then randomly overwritten, so rows with more page
 * views are more likely to stay. Afterwards identical slots are counted and written to args[1],
 * with the count in the second field.
 */
package com.evrovan.antispam.antihack.tools;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Random;

public class LowQualityPVSample {
	public static void main(String[] args) throws IOException {
		
		InputStreamReader isr = new InputStreamReader(new FileInputStream(args[0]),
				"gbk");
		BufferedReader reader = new BufferedReader(isr);
		int blacklist_total_pv = 0;	//此数字不能在此样本内进行去重
		int counter = 0;
		int num = 0;
		int n = Integer.parseInt(args[2]);

		String inString = "";
		String[] sampleList = new String[n];

		try {
			while ((inString = reader.readLine()) != null) {
				String[] items = inString.split("\t");
				// Only rows with exactly 6 fields, a numeric pv and a non-empty rule are sampled.
				// Rows whose pv field is not a number are skipped.
				if (items.length == 6) {
					String url = items[0];
					int pv;
					try {
						pv = Integer.parseInt(items[1]);
					} catch (NumberFormatException e) {
						continue;
					}
					String blacklist = items[2];
					String user = items[3];
					String rule = items[4];
					String time = items[5];
					
					if(rule.equals("")){
						continue;
					}
					
					// Nine tab-separated fields: url, 1, url, blacklist, 1, a fixed label, user,
					// time and rule; the output later replaces the second field with the sample
					// count.
					String single_result = url + "\t" + "1"+"\t"+url + "\t"
							+ blacklist + "\t" + "1"+"\t"+"普通"+"\t"+user + "\t" + time
							+ "\t" + rule;
					
					blacklist_total_pv = blacklist_total_pv + pv;
					num = num + 1;
					
					// Slots fill in order while counter is below n. After that, each further copy
					// picks j from 0 to counter - 1 and replaces slot j only when j is below n.
					// Example: with n = 2, a row with pv 3 fills both slots, and its third copy
					// replaces one of them.
					for (int i = 0; i < pv; i++) {
						if (counter < n) {
							sampleList[counter] = single_result.trim();
							counter = counter + 1;
						} else {
							int j = new Random().nextInt(counter);
							if (j < n) {
								sampleList[j] = single_result.trim();
							}
							counter = counter + 1;
						}
					}

				}
			}
		} catch (Exception e) {
		}

		System.out.print(args[1] + ":\t" + "blacklist_total_pv：" + blacklist_total_pv+"\t");

		FileOutputStream fos = new FileOutputStream(args[1]);
		OutputStreamWriter out = new OutputStreamWriter(fos, "gbk");

		HashMap<String, Integer> resultMap = new HashMap<String, Integer>();
		// Prints n, the reservoir size; the loop below stops at the first null slot, since slots
		// are filled in order.
		System.out.print("sample pv number:" + sampleList.length+"\t");
		for (int i = 0; i < sampleList.length; i++) {
			if (sampleList[i] == null) {
				break;
			}
			if (resultMap.keySet().contains(sampleList[i])) {
				int pv = resultMap.get(sampleList[i]);
				resultMap.remove(sampleList[i]);
				resultMap.put(sampleList[i], pv + 1);
			} else {
				resultMap.put(sampleList[i], 1);
			}
		}

		System.out.println("sample url number:" + resultMap.keySet().size()+"\t");

		String temp = "";
		try{
		for (String url : resultMap.keySet()) {
			temp = url;
			out.write(url.split("\t")[0] + "\t" 
					+ resultMap.get(url) + "\t" + url.split("\t")[2] + "\t"
					+ url.split("\t")[3] + "\t" + url.split("\t")[4] + "\t"
					+ url.split("\t")[5] + "\t"+ url.split("\t")[6] + "\t"
							+ url.split("\t")[7] +"\t"+url.split("\t")[8]+ "\n");
		}
		}catch(Exception e){
			System.out.println("ERROR URL:\t"+temp);
		}
		reader.close();
		isr.close();
		out.flush();
		out.close();
	}
}
