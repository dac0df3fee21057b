package com.evrovan.cm.pa.LDAPredictionAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;


public class Model {
	public Vector<Integer>[] z;

	public int M;
	public int V;
	protected int[][] nd;
	public int K;
	public double alpha;
	public double beta;
	public int niters;
	public int liter;
	public int savestep;
	public List<Map<Integer, Double>> phivk = new ArrayList<Map<Integer, Double>>();
	public double[] phikDefault;
	
	public List<Map<Integer, Double>> thetaList = new ArrayList<Map<Integer, Double>>();
	
	
	protected double[] p;                   // temp variable for sampling
    public LDADataset data;                     // link to a dataset

	
	public Model(){
        setDefaultValues();
    }

    public void setDefaultValues()
    {
        M = 0;                          // number of documents
        V = 0;                          // number of words
        K = 100;                        // number of topics

        alpha = 50.0 / K;               // LDA hyperparameters
        beta = 0.1;

        niters = 2000;                   // number of Gibbs sampling iterations

        liter = 0;

        z = null;                       // topic assignments for words, size M x doc.size()
        nd = null;                      // cnt for each topic in each doc, size M x K
    }
    

    /**
     * Init parameter settings
     */
    protected boolean init()
    {
    	K = 1000;

        alpha = 0.05;
        if (alpha < 0.0)
            alpha = 50.0 / K;

        beta = 0.01;
        niters = 100;

        thetaList = new ArrayList<Map<Integer, Double>>();

        return true;
    }

    /**
     * Samples an initial topic for a word from the trained model's topic weights
     */
    public int initWordTopic(int word, Model trnModel)
    {
        int topic = -1;

        // do multinomial sampling via cumulative method
        for (int k = 0; k < K; k++)
        {
            if (trnModel.phivk.get(word).containsKey(k)) {
                p[k] = trnModel.phivk.get(word).get(k);
            } else {
                p[k] = 0;
            }
            if(k != 0)
            {
                this.p[k]+= p[k - 1];
            }
        }

        // scaled sample because of unnormalised p[]
        double u = Math.random() * p[K - 1];

        for (topic = 0; topic < K; topic++)
        {
            if (p[topic] >= u)
                break;
        }
        
        return topic;
    }
    
    public boolean initNewModel(LDADataset newData, Model trnModel){
        if (!init()){
            return false;
        }

        // K not change
        K = 1000;
        alpha = 0.05;
        beta = 0.01;

        data = newData;
        M = data.M;
        V = data.V;
        savestep = 10;

        p = new double[K];

        this.nd = new int[M][1000];
        for (int m = 0; m < M; m++)
        {
            for (int k = 0; k < K; k++) this.nd[m][k] = 0;
        }        

        this.z = new Vector[M];
        for (int m = 0; m < data.M; m++)
        {
            int N = data.docs[m].length;
            this.z[m] = new Vector<Integer>();

            // initilize for z
            for (int n = 0; n < N; n++)
            {
                int wordID = data.docs[m].words[n];
                int topic = initWordTopic(wordID, trnModel);
                z[m].add(topic);
                // number of words in doc m assigned to topic
                this.nd[m][topic] += 1;
            }
        }

        return true;
    }
    
    public boolean initEstimatedModel(List<Map<Integer, Double>> phivk, double[] phikDefault){
        this.phivk = phivk;
        this.phikDefault = phikDefault;

        return true;
    }
    
}
