/*
 * A dwarf-page extractor whose extract and init only delegate to FeatureExtractor. Parsing,
 * rejection of abnormal pages and the getFeature result all come unchanged from the parent class.
 */
package com.evrovan.antispam.lowquality.dwarf;

import com.evrovan.antispam.lowquality.Feature;
import com.evrovan.antispam.lowquality.FeatureExtractor;
import com.evrovan.antispam.mainBlock.tagsoup.DomParseHandler;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.ccil.cowan.tagsoup.Parser;

public class dwarftPageFeatureExtractor extends FeatureExtractor {
    private DomParseHandler handler;
    private Parser parser;

    @Override
    public Feature extract(String htmlPage) {
        return super.extract(htmlPage);
    }

    @Override
    public void init(Configuration conf) throws IOException {
        super.init(conf);
    }
}
