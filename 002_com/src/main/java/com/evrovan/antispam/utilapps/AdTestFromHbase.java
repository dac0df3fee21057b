/*
 * Command-line check of ad-block extraction on one stored page. main builds an extractor from a
 * model file. process then looks up a single row in the webkit table, pulls its HTML and URL, runs
 * the extractor, and prints the URL, the number of blocks found and the rendering from
 * AdPageUtil.showAd. Problems with the record are only reported on stderr, and processing
 * continues with whatever values came back.
 */
package com.evrovan.antispam.utilapps;

import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.antispam.hbase.webkitdb.Meta;
import com.evrovan.antispam.util.AdPageUtil;
import com.evrovan.antispam.util.HbaseUtil;
import com.evrovan.web.selector.adrecognize.AdBlockExtractor;
import com.evrovan.web.selector.adrecognize.Block;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.client.Result;

public class AdTestFromHbase {
    public void process(AdBlockExtractor ad_extractor,String rowKey) {

        // The row key is used as raw bytes in the platform default charset, unless it starts with
        // "http"; then it is treated as a URL and converted to its docid.
        byte[] docid = rowKey.getBytes();
        if(rowKey.startsWith("http")){
            docid = DocId256.url2docId(rowKey);
        }

        //Get one record from Hbase
        Result result = HbaseUtil.getOneRecord(Meta.TN_WEBKITDB.toString(), docid);

        //get html
        String html = HbaseUtil.getHtml(result);

        //get url
        String url = HbaseUtil.getUrl(result);
        if(url==null){
        	System.err.println("url is null");
        }
        
        if(!rowKey.equals(url)){
        	System.err.println("url is null");
        }
        
        if(html==null){
        	System.err.println("html is null");
        }
        
        //get ad block

        List<Block> ads = new ArrayList<Block>();
        // If extraction throws, ads keeps the empty list, so the summary line still prints, with a
        // count of 0.
        try {
            ads = ad_extractor.extractAdBlock(url,html);
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.out.println(url+" "+ads.size());
        System.out.println(AdPageUtil.showAd(url, ads));
    }

    /**
     * Expects two arguments: the model file path first, then a row key or URL. Fewer arguments
     * throw ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) {
    	String model_file = args[0];
    	String rowKey =args[1];
    	AdBlockExtractor ad_extractor = AdPageUtil.initADExtractor(model_file);
    	new AdTestFromHbase().process(ad_extractor,rowKey);
    }
}
