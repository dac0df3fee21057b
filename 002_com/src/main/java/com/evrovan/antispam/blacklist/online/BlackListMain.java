/*
 * Loads domain and prefix lists into a BlackListFilter, then classifies each line of a URL file.
 * Matched lines go to the first output, optionally followed by the matching entry's precision
 * output; all other lines go to the second output. Every file is read and written as GBK. loadList
 * runs before the first lookup, and the domain set is built only after all domains have been
 * added.
 */
package com.evrovan.antispam.blacklist.online;

import com.evrovan.antispam.blacklist.bean.online.BlackListDomain;
import com.evrovan.antispam.blacklist.bean.online.BlackListPrefix;
import com.evrovan.antispam.blacklist.util.online.BlackListFilter;
import com.evrovan.antispam.blacklist.util.online.StringCache;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BlackListMain {
	private BlackListFilter bl = new BlackListFilter();

	public void loadList(String domainFile, String prefixFile) {
		// One counter runs through both files, so the prefix progress lines continue the domain
		// count.
		int i = 0;
		if (domainFile != null) {
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(
						new FileInputStream(domainFile), "gbk"));
				String line = br.readLine();
				while (line != null) {
					BlackListDomain domain = new BlackListDomain(line);
					if (domain.isLoop()) {
						bl.addDomain(domain.getUrl(), domain.mapValue());
					}
					// While domains load, every millionth line prints cache statistics and
					// requests garbage collection.
					if (i % 1000000 == 0) {
						System.out.println("domain " + i + " "
								+ StringCache.info());
						System.gc();
					}
					i++;
					line = br.readLine();
				}

				// Domains are built once, after all have been added; prefixes are added one at a
				// time below.
				bl.buildDomain(false);
				br.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (prefixFile != null) {
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(
						new FileInputStream(prefixFile), "gbk"));
				String line = br.readLine();
				while (line != null) {
					BlackListPrefix prefix = new BlackListPrefix(line);
					if (prefix.isLoop()) {
						bl.buildPrefixApp(prefix);
					}
					if (i % 1000000 == 0) {
						System.out.println("prefix " + i + " "
								+ StringCache.info());
					}
					i++;
					line = br.readLine();
				}
				br.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		bl.printInfo();
	}

	public void process(String domainFile, String prefixFile, String urlFile,
			String outFile, String outFile2, boolean outputBlackReason) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		System.err.println("start:  " + f.format(new Date()));
		loadList(domainFile, prefixFile);
		System.err.println("end:  " + f.format(new Date()));
		
		BufferedReader br = new BufferedReader(new InputStreamReader(
				new FileInputStream(urlFile), "gbk"));
		OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(
				outFile), Charset.forName("GBK"));
		OutputStreamWriter onsw = new OutputStreamWriter(new FileOutputStream(
				outFile2), Charset.forName("GBK"));
		String line = br.readLine();
		while (line != null) {
			String[] strArr = line.trim().split("\t| ");
			String url = strArr[0];

			if (url.startsWith("url:")) {
				url = url.substring(4);
			}

			StringBuffer output = new StringBuffer();
			if (bl.dealBlackList(url)) {
				output.append(line);

				// With the flag set, a tab and the precision output of the filter's current entry
				// follow the original line.
				if (outputBlackReason) {
					output.append("\t").append(
							bl.getDealbean().getFormatPrecisionOutput());
				}

				output.append("\n");
				osw.write(output.toString());
			} else {
				output.append(line);
				output.append("\n");
				onsw.write(output.toString());
			}
			line = br.readLine();
		}
		System.err.println("exit: " + f.format(new Date()));
		br.close();
		osw.close();
		onsw.close();
	}

	public static void main(String[] args) throws Exception {
		String domainFile = args[0];
		String prefixFile = args[1];
		String urlFile = args[2];
		String outFile = args[3];
		String outFile2 = args[4];
		// Only the exact text "1" turns on the reason column.
		boolean outputBlackReason = args[5].equals("1") ? true : false;
		BlackListMain main = new BlackListMain();
		main.process(domainFile, prefixFile, urlFile, outFile, outFile2,
				outputBlackReason);
	}
}
