/*
 * Reads the GBK tab-separated file named by the first argument and writes what WebUtils.getDomain
 * returns for each line's first field, one per line in GBK, to the file named by the second
 * argument.
 */
package com.evrovan.antispam.antihack.tools;

import com.evrovan.antispam.util.WebUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class getDomain {

	public static void main(String args[]) 
		throws IOException, FileNotFoundException {
		
			 InputStreamReader isr = new InputStreamReader(new FileInputStream(args[0]), "gbk");
			 BufferedReader reader = new BufferedReader(isr);
			 FileOutputStream fos = new FileOutputStream(args[1]);
			 OutputStreamWriter out = new OutputStreamWriter(fos,"gbk");

			String inString = "";
			while ((inString = reader.readLine()) != null)
			{
				// A line without a tab is taken whole as the URL.
				String url = inString.split("\t")[0];
				String domain = WebUtils.getDomain(url);
				
				out.write(domain + "\n");
			}
			reader.close();
			isr.close();
			out.flush();
			out.close();
	}
}
