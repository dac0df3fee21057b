/*
 * Converts a GBK input file (first argument) into a GBK output file (second argument). Each input
 * line's first tab-separated field is taken as a URL, and the tool writes one line
 * "docid<TAB>info<TAB>tag" for it, with the DocId computed from that URL.
 */
package com.evrovan.antispam.antihack.tools;

import com.evrovan.web.selector.urllib.DocId;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class url2docidTool {

	public static void main(String[] args) throws Exception {
		InputStreamReader isr=new InputStreamReader(new FileInputStream(args[0]), "gbk");
		BufferedReader reader=new BufferedReader(isr);
		FileOutputStream fos=new FileOutputStream(args[1]);
		OutputStreamWriter out=new OutputStreamWriter(fos,"gbk");
		String inString="";
		while((inString = reader.readLine()) != null){
			String url=inString.split("\t")[0];
			String info="2:(6,6)";
			String tag="";
			// The tag comes from the input path: "1" if it contains "add", "0" if it contains
			// "delete", and empty otherwise. The delete check runs second, so it wins when both
			// words appear.
			if(args[0].contains("add"))
				tag="1";
			if(args[0].contains("delete"))
				tag="0";
			
			DocId docid=new DocId(url);
			String docid_str=docid.getDocId();
			out.write(docid_str+"\t"+info+"\t"+tag+"\n");

		}
		reader.close();
		isr.close();

		out.flush();
		out.close();

	}

}
