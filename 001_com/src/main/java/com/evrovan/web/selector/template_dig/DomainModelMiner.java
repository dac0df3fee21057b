/*
 * Groups invalid-text records by main domain, title flag and text, then folds each group of three
 * or more into one record whose site is a pattern. Every record must go through prepareData before
 * mineDomainModel runs. mineDomainModel then drains the shared invalid_models map into two lists:
 * site_models gets small groups and fully matching patterns, and domain_models gets patterns with
 * a wildcard label. outInvalidModel renders any record as one tab-separated line.
 */
package com.evrovan.web.selector.template_dig;

import com.evrovan.web.selector.urllib.URLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public class DomainModelMiner {
	/**
	 * Joins the three key parts; mineDomainModel splits on it again, so none of the parts may
	 * contain it.
	 */
	String seperator = "#o#o#";
	HashMap<String, ArrayList<InvalidModel>> invalid_models = new HashMap<String, ArrayList<InvalidModel>>();

	ArrayList<InvalidModel> site_models = new ArrayList<InvalidModel>();
	ArrayList<InvalidModel> domain_models = new ArrayList<InvalidModel>();

	/**
	 * Appends the record to the list for its domain/title-flag/text key, creating the list on
	 * first sight; duplicates are kept.
	 */
	void prepareData(InvalidModel invalid_model) {
		String domain = URLUtils.getMainDomain(invalid_model.site);
		StringBuffer key = new StringBuffer();
		key.append(domain);
		key.append(seperator);
		key.append(invalid_model.is_title);
		key.append(seperator);
		key.append(invalid_model.invalid_text);

		ArrayList<InvalidModel> tmp = invalid_models.get(key.toString());
		if(tmp == null) {
			tmp = new ArrayList<InvalidModel>();
		}
		tmp.add(invalid_model);
		invalid_models.put(key.toString(), tmp);
	}

	@SuppressWarnings("rawtypes")
	void mineDomainModel() {
		Iterator iter = invalid_models.entrySet().iterator();
		while (iter.hasNext()) {
	        Map.Entry entry = (Map.Entry) iter.next();
	        String key = (String) entry.getKey();
	        String[] key_segs = key.split(seperator);
	        String domain = key_segs[0];
	        @SuppressWarnings("unchecked")
			ArrayList<InvalidModel> val = (ArrayList<InvalidModel>) entry.getValue();
	        // Groups with fewer than 3 records are copied to site_models unchanged.
	        if(val.size() < 3) {
	        	for(int i=0; i<val.size(); ++i) {
	        		site_models.add(val.get(i));
	        	}
	        	continue;
	        }
	        int domain_size = domain.split("\\.").length;
	        int site_size = val.get(0).site.split("\\.").length;
	        // Only labels left of the main domain are compared, position by position, against the
	        // first site; prefix_cnt[j] ends equal to val.size() only when every site agrees at j.
	        int prefix_cnt[] = new int[site_size];
	        String[] prefix = val.get(0).site.split("\\.");
	        for(int i=0; i<site_size; ++i) {
	        	prefix_cnt[i] = 1;
	        }
	        for (int i = 1; i < val.size(); i++) {
	            String [] prefix2 = val.get(i).site.split("\\.");
	            for(int j = 0; j < site_size - domain_size && j < prefix2.length; j++) {
	                if(prefix[j].equals(prefix2[j]))
	                	prefix_cnt[j]++;
	            }
	        }
	        // Example: domain example.com with sites a.news.example.com, b.news.example.com and
	        // c.news.example.com gives counts 1 and 3 for the two leading labels, so the pattern
	        // is \w+.news.example.com once the trailing dot is removed.
	        StringBuffer invalid_regex = new StringBuffer("");
	        for (int i = 0; i < site_size - domain_size; i++) {
	            if(prefix_cnt[i] == val.size()) {
	                invalid_regex.append(prefix[i]);
	                invalid_regex.append("."); 
	            }
	            else 
	                invalid_regex.append("\\w+.");
	        }

	        // Main-domain labels are copied from the first site as they are.
	        for (int i = site_size - domain_size; i < prefix.length; i++) {
	            invalid_regex.append(prefix[i]);
	            invalid_regex.append(".");
	        }
	        invalid_regex.deleteCharAt(invalid_regex.length()-1);
	        InvalidModel invalid_model = new InvalidModel();
	        invalid_model.site = invalid_regex.toString();
	        invalid_model.invalid_text = key_segs[2];
	        invalid_model.is_title = Boolean.valueOf(key_segs[1]);
	        // combine features
	        int page_cnt = 0;
	        // Reservoir sampling: the first 10 pages are kept, then the n-th page replaces a
	        // random slot with chance 10/n (the 11th with 10/11), so pages holds at most 10 pages
	        // drawn across the whole group.
	        Random random2 = new Random();
	        for(int i=0; i<val.size(); ++i){
	        	for(int j=0; j<val.get(i).pages.size(); ++j){
	        		if(page_cnt < 10){
	        			invalid_model.pages.add(val.get(i).pages.get(j));
	        			page_cnt += 1;
	        		} else {
	        			page_cnt += 1;
	        			int index = random2.nextInt(page_cnt);
	        			if(index < 10){
	        				invalid_model.pages.set(index, val.get(i).pages.get(j));
	        			}
	        		}
	        	}
	        }
	        // The merged record's url_num is the sum over the group.
	        int url_num = 0;
	        for(int i=0; i<val.size(); ++i) {
	        	url_num += val.get(i).url_num;
	        }
	        invalid_model.url_num = url_num;
	        // A pattern with any wildcard goes to domain_models; one where every label matched is
	        // a plain site and goes to site_models.
	        if(invalid_model.site.indexOf("\\w+") >= 0)
	        	domain_models.add(invalid_model);
	        else 
	        	site_models.add(invalid_model);
	    }
	}
	
	/**
	 * Writes the fields, then each page's url and text length, with every value followed by a tab,
	 * including the last.
	 */
	String outInvalidModel(InvalidModel invalid_model){
		String out_str = new String();
		out_str = invalid_model.site+"\t"+invalid_model.invalid_text+
				"\t"+invalid_model.is_title+"\t"+invalid_model.url_num+"\t"
				+invalid_model.avg_text_len+"\t";
		for(int i=0; i<invalid_model.pages.size(); ++i) {
			out_str += invalid_model.pages.get(i).url+"\t"+
						invalid_model.pages.get(i).text_len+"\t";
		}
		
		return out_str;
	}
}
