/*
 * Prints the DocId string computed for the URL given as the first argument, after trimming it.
 */
package com.evrovan.antispam.antihack.tools;

import com.evrovan.web.selector.urllib.DocId;

public class url2docidDaemon {

	public static void main(String[] args) throws Exception {
		String url=args[0].trim();
		DocId docid=new DocId(url);
		String docid_str=docid.getDocId();
		System.out.println(docid_str);

	}

}
