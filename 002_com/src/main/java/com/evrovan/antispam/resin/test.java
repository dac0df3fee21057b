/*
 * Runs LDA prediction over a tab-separated file and also holds helpers for URL depth, home-page
 * checks and full-width/half-width character conversion. main prints each line's first column
 * followed by the prediction for its second column.
 */
package com.evrovan.antispam.resin;

import com.evrovan.web.selector.urllib.UrlInfo;
import com.evrovan.antispam.util.WebUtils;
import com.evrovan.cm.pa.LDAPredictionAPI.LDA;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class test {

	public static void main(String[] args) throws IOException,
			FileNotFoundException {
		LDA lda = new LDA();
		BufferedReader br = null;

		String wordmapFilePath = args[0];
		String modelFilePath = args[1];
		String docPath = args[2];
		br = new BufferedReader(new InputStreamReader(new FileInputStream(
				docPath), "UTF8"));
		String line = br.readLine();
		// init loads the word map and the model before the first ldaPredict; each line needs a
		// tab, or the [1] lookup throws.
		lda.init(wordmapFilePath, modelFilePath);
		while (line != null) {
			System.out.println(line.split("\t")[0] + "\t\t"
					+ lda.ldaPredict(line.split("\t")[1]));
			line = br.readLine();
		}
		br.close();
	}

	private static int getUrlDepth(String queryUrl) {
		int depth = 1;
		int i = 0;
		if (queryUrl.startsWith("http://")) {
			i = 8;
		} else if (queryUrl.startsWith("https://")) {
			i = 9;
		}
		// count the slashes after the scheme, ignoring a trailing one
		i = queryUrl.indexOf("/", i);
		while ((i > -1) && (i != queryUrl.length() - 1)) {
			depth++;
			i = queryUrl.indexOf("/", i + 1);
		}
		return depth;
	}

	private static boolean isHome(String url) {
		if (WebUtils.isTopHomePage(url)) {
			return true;
		} else if (getUrlDepth(url) == 2) {
			UrlInfo ul = new UrlInfo(url);
			String path = url.substring(ul.getHostTail() + 1);
			String[] pathes = path.trim().split("\\.");
			if (pathes.length > 0 && pathes[0].equals("index")) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	 /**
	  * Converts ASCII to full-width forms. Space (32) becomes 12288, and every other char below
	  * 127 is shifted up by 65248, so 'A' (65) becomes 65313.
	  */
	 public static String ToSBC(String input) { 
		  //半角转换为全角
		 char[] c =input.toCharArray();
		 for ( int i = 0; i < c.length; i++)
		 {
			 if (c[i]== 32)
			 {
				 c[i]= (char)12288;
				 continue ;
			}
			if (c[i]<127)
			c[i]=(char)( c[i] + 65248); } 
		return new String(c) ;
		}
	 /**
	  * Reverses ToSBC. 12288 becomes a space, and chars from 65281 to 65374 drop by 65248, so
	  * 65313 becomes 'A'; all other chars are kept.
	  */
	 public static String ToDBC(String input) { 
		//全角转换为半角
		 char[] c =input.toCharArray();
		 for ( int i = 0; i < c.length; i++) {
			  if (c[i]== 12288) {
				  c[i]= (char)32;
				  continue ;
				  }
			  if (c[i]>65280&& c[i]< 65375)
			  c[i]=(char) (c[i]- 65248);
			  } 
		 String returnString = new String(c);
		 return returnString ; 
	}
}
