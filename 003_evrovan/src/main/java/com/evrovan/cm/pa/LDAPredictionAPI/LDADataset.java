package com.evrovan.cm.pa.LDAPredictionAPI;

import java.util.List;

/**
 * Document dataset: documents + number of documents + vocabulary size
 */
public class LDADataset {

    public Document[] docs;     // a list of documents
    public int M;               // number of documents
    public int V;               // number of words / vocabulary size

    public LDADataset () {
        this.M = 0;
        this.V = 0;
        docs = null;
    }
    
    public LDADataset (int M) {
        this.M = M;
        this.V = 0;
        docs = new Document[M];
    }
    
    public LDADataset(String str) {
        this.M = 1;
        this.V = Constants.V;
        docs = new Document[M];
        
        Document doc = new Document(str);
        docs[0] = doc;
    }
    
    public LDADataset(List<String> list) {
        this.M = list.size();
        this.V = Constants.V;
        docs = new Document[list.size()];
        
        for (int i = 0; i < list.size(); i++) {
            Document doc = new Document(list.get(i));
            docs[i] = doc;
        }
    }
    
}
