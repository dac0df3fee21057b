/*
 * Holds one mined invalid-text record: a site or site pattern, the text, a title flag, counts and
 * sample pages. toString and fromString round-trip it through one string joined by separator. The
 * page count is written before the pages, so fromString knows how many to read. compareTo orders
 * records by url_num, largest first.
 */
package com.evrovan.web.selector.template_dig;

import java.util.ArrayList;

public class InvalidModel implements Comparable <Object>{
    String site="";
    String invalid_text="";
    boolean is_title = false;
    int url_num=0;
    int avg_text_len=0;
    /**
     * No field may contain this, or split would shift every later field.
     */
    static String separator = "#&#&#&#";
    
    ArrayList<PageFeature> pages=new ArrayList<PageFeature>();
    
    /**
     * Any missing field or unparsable number makes this return null instead of throwing.
     */
    public static InvalidModel fromString(String s) {
        String[] arr = s.split(separator);
        InvalidModel invalid_model = new InvalidModel();
        int i = 0;
        try {
            invalid_model.site = arr[i ++];
            invalid_model.invalid_text = arr[i ++];
            invalid_model.is_title = new Boolean(arr[i ++]);
            invalid_model.url_num = new Integer(arr[i++]);
            invalid_model.avg_text_len = new Integer(arr[i ++]);
            int size = new Integer(arr[i ++]); 
            for(int j = 0; j < size; j++) 
                invalid_model.pages.add(PageFeature.fromString(arr[i ++]));
        } catch (Exception e) {
            return null;
        }
        return invalid_model;
    }
    
    public void clear(){
        site="";
        invalid_text="";
        is_title=false;
        url_num=0;
        avg_text_len=0;
        pages.clear();
    }
    
    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append(site);
        s.append(separator);
        s.append(invalid_text);
        s.append(separator);
        s.append(is_title);
        s.append(separator);
        s.append(url_num);
        s.append(separator);
        s.append(avg_text_len);
        s.append(separator);
        s.append(pages.size());
        for(int i = 0; i < pages.size(); i ++) {
            s.append(separator);
            s.append(pages.get(i).toString());
        }
        return s.toString();
    }

	@Override
	public int compareTo(Object o) {
		InvalidModel o2 = (InvalidModel)o;
		// Reversed, so sorting puts the records with the most URLs first.
		if(url_num < o2.url_num) return 1;
		else if(url_num == o2.url_num) return 0;
		else return -1;
	}
}
