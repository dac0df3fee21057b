/*
 * Loads a tab-separated pattern-to-parameter list and strips from a URL the parameters registered
 * under a given pattern, using InvalidParmsUtils.trimParm.
 */
package com.evrovan.web.selector.wapcoverage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/* trim the invalid parms from url according to pattern*/

public class InvalidParmsTrimer {
	HashMap<String, ArrayList<String>> pattern2parm = new HashMap<String, ArrayList<String>>();
	/**
	 * Only lines with exactly two tab-separated fields are kept; parms accumulate per pattern in
	 * file order, duplicates included.
	 */
	InvalidParmsTrimer(String invalid_parms_file) throws IOException {
		 BufferedReader reader = new BufferedReader(new FileReader(new File(invalid_parms_file)));
		 String line;
		 while( (line = reader.readLine()) != null) {
			 String[] segs = line.split("\t");
			 if(segs.length == 2) {
				 if(pattern2parm.containsKey(segs[0])) {
					 ArrayList<String> parms = pattern2parm.get(segs[0]);
					 parms.add(segs[1]);
					 pattern2parm.put(segs[0], parms);
				 }
				 else {
					 ArrayList<String> parms = new ArrayList<String>();
					 parms.add(segs[1]);
					 pattern2parm.put(segs[0], parms);
				 }
			 }
		 }
	}
	
	/**
	 * Each trimParm result feeds the next; e.g. parms [sid, from] give trimParm(trimParm(url,
	 * "sid"), "from"). An unknown pattern returns url unchanged.
	 */
	public String trimInvalidParms(String url, String pattern) {
		ArrayList<String> parms = pattern2parm.get(pattern);
		if(parms != null) {
			for(int i = 0; i < parms.size(); ++i) {
				url = InvalidParmsUtils.trimParm(url, parms.get(i));
			}
			return url;
		}
		else {
			return url;
		}
	}
}
