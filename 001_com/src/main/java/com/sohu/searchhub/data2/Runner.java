/*
 * Command-line check of the URL mapping. It loads the lookup tables from files in the working
 * directory into TcWeb2WapUrl's static fields, then the main table through tc.fillData. It then
 * prints the mapped URL and the recorded hit rule for one sample URL.
 */
package com.sohu.searchhub.data2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class Runner {

	public static void main(String[] args) throws Exception {
		TcWeb2WapUrl tc = TcWeb2WapUrl.getInstance();
		BufferedReader city_data_reader=new BufferedReader(new FileReader(new File("city.list")));
		TcWeb2WapUrl.cityData.fillData(city_data_reader);
		BufferedReader lashou_reader=new BufferedReader(new FileReader(new File("lashoucate.lst")));
		TcWeb2WapUrl.lashoucate.fillData(lashou_reader);
		
		BufferedReader pc_reader=new BufferedReader(new FileReader(new File("mapweb2wap.lst")));
		TcWeb2WapUrl.pcweb2wap.fillData(pc_reader);
		
		BufferedReader soso_reader=new BufferedReader(new FileReader(new File("soweb2wap.lst")));
		TcWeb2WapUrl.soweb2wap.fillData(soso_reader);
		
		List<BufferedReader> xml_readers=new ArrayList<BufferedReader>();
		xml_readers.add( new BufferedReader(new FileReader(new File("pattern_sogou.xml"))));
		xml_readers.add(new BufferedReader(new FileReader(new File("url_sogou.xml"))));
		
		TcWeb2WapUrl.xmlWeb2wap.fillMultiData(xml_readers);
		
		
		BufferedReader tc_reader=new BufferedReader(new FileReader(new File("tc2wap.list")));
		tc.fillData(tc_reader);
			
		// Runs once, for version 5; widening the bounds tries other request versions against the
		// same rules.
		for(int v=5;v<=5;v++){
			String wapurl = tc.getMappingURL("http://hrb.58.com/shangpucz/pn3/", v);
			System.out.println(wapurl);
			System.out.println(tc.hit_rule);
		}
	}

}
