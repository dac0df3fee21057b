/*
 * Reads a GBK, tab-separated file and takes the first field of each line as a URL. For http or
 * https URLs it prints WebUtils.getDomain of that URL and writes it as one line to a UTF-8 output
 * file.
 */
package com.evrovan.antispam.extensive.domain;

import com.evrovan.antispam.util.WebUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class Test {
	public static void main(String[] args) throws Exception {
		InputStreamReader isr = new InputStreamReader(
				new FileInputStream("D://workdir/url2domain.txt"), "gbk");
		BufferedReader reader = new BufferedReader(isr);
		FileOutputStream fos1 = new FileOutputStream("D://workdir/bad.domain");
		OutputStreamWriter out1 = new OutputStreamWriter(fos1, "utf-8");
		String inString = "";
		while ((inString = reader.readLine()) != null) {
			String[] items = inString.split("	");
			if (items.length >= 1) {
				String url = items[0];
				if (url.startsWith("http://") || url.startsWith("https://")) {
					System.out.println(WebUtils.getDomain(url));
					out1.write(WebUtils.getDomain(url) + "\n");
				}
			}
		}
		reader.close();
		isr.close();
		// Flushing and closing the writer pushes its buffered encoded text into the file.
		out1.flush();
		out1.close();

	}

}
