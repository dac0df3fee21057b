/*
 * Assigns seed URLs to crawl nodes and prints one JSON line per URL. Sites listed in the big-site
 * file get a node id built from two MD5 hashes. All other URLs get an entry whose "2" key is null.
 */
package com.evrovan.web.selector.wapcoverage;

import com.evrovan.web.selector.urllib.URLUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class Dispatcher
{
	public static void main(String args[]) throws IOException, NoSuchAlgorithmException, DigestException
	{
		String big_site_file = args[0];
		String input_seeds_file = args[1];
		// Base node ids fall in 0 to 127, and the offset is added on top, so a final id can exceed
		// 127.
		int node_num = 128;
		
		BufferedReader reader = new BufferedReader(new FileReader(new File(big_site_file)));
		HashMap<String, Integer> site_num = new HashMap<String, Integer>();
		String line;
		while ((line = reader.readLine()) != null)
		{
			String[] segs = line.split("\t");
			site_num.put(segs[0], new Integer(segs[1]));
		}
		reader.close();
		
		MessageDigest md = MessageDigest.getInstance("md5");
		byte[] dig_id = new byte[16];
		
		// Dispatch Task for Seeds
		reader = new BufferedReader(new FileReader(new File(input_seeds_file)));
		while ((line = reader.readLine()) != null)
		{
			line = line.trim();
			
			String site = URLUtils.getDomainWithoutPort(line);
			
			if (site_num.containsKey(site))
			{
				int id, base_num, offset, node_id;
	
				md.reset();
				md.update(site.getBytes());
				md.digest(dig_id, 0, 16);
				// Only the first digest byte is used, made unsigned; e.g. 0xC8 = 200 gives base
				// 200 % 128 = 72.
				id = dig_id[0] & 0xFF;
				base_num = id % node_num;
				
				md.reset();
				md.update(line.getBytes());
				md.digest(dig_id, 0, 16);
				id = dig_id[0] & 0xFF;
				int site_node_num = site_num.get(site);
				// With a site count of 4 and a first URL byte of 11, offset is 3 and node_id is
				// 75; a count of 0 throws ArithmeticException.
				offset = id % site_node_num;
				
				node_id = base_num + offset;
				
				System.out.println("{\"url\":\""+line+"\",\"sa\":{\"4\":\""+node_id+"\"},\"rb\":true,\"dd\":false}");
			}
			else
			{
				System.out.println("{\"url\":\""+line+"\",\"sa\":{\"2\":null},\"rb\":true,\"dd\":false}");
			}
		}
	}
}
