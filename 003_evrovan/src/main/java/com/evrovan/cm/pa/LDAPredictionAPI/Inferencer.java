/*
 * Infers topic mixtures for new documents by Gibbs sampling against a fixed, already trained table
 * of topic weights per word. init stores the sparse per-word topic weights and the per-topic
 * fallback weights in trnModel, and it must be called before inference. inference builds a fresh
 * Model from the dataset, resamples every word's topic for 100 sweeps through infSampling, which
 * reads and updates the shared newModel's per-document topic counts nd, and then converts the
 * nonzero counts into smoothed theta maps.
 */
package com.evrovan.cm.pa.LDAPredictionAPI;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inferencer {
    // model
    public Model trnModel;
    private Model newModel;


    public boolean init(List<Map<Integer, Double>> phivk, double[] phikDefault){
        trnModel = new Model();
        if (!trnModel.initEstimatedModel(phivk, phikDefault)){
            return false;
        }

        return true;
    }

    public Model inference(LDADataset newData){
        Model newModel = new Model();
        newModel.initNewModel(newData, trnModel);
        this.newModel = newModel;

        // Runs exactly 100 sweeps; the loop leaves liter at 101, which the decrement after the
        // theta step brings back to 100.
        for (newModel.liter = 1; newModel.liter <= 100; newModel.liter++){
            // sampling word distribution
            for (int m = 0; m < newModel.M; m++){
              for (int n = 0; n < newModel.data.docs[m].length; n++){
                   // sample topic
                   int topic = infSampling(m, n);
                    // infSampling has already moved the count in nd, so only the stored assignment
                    // needs updating here.
                    if (topic != newModel.z[m].get(n)){
                            newModel.z[m].set(n, topic);
                    }
                }
            }
        }
        for (int m = 0; m < newModel.M; m++){
            Map<Integer, Double> theta = new HashMap<Integer, Double>();
            for(int k = 0; k < 1000; k ++){
                // Only topics that hold at least one word get a theta entry, so each map is
                // sparse.
                if (newModel.nd[m][k] != 0)
                {
                    // For example, a 10-word document with 3 words on topic k gives (3 + 0.05) /
                    // (10 + 50.0) ≈ 0.0508; 50.0 equals 1000 topics times 0.05.
                    Double thetaMK = ((newModel.nd[m][k] + 0.05) / (newModel.data.docs[m].length + 50.0));
                    theta.put(k, thetaMK);
                }
            }
            newModel.thetaList.add(theta);
        }
        newModel.liter--;

        return this.newModel;
    }

    public Model inference(String str){
        LDADataset dataset = new LDADataset(str);
        return inference(dataset);
    }

    /**
     * Labeling word distribution for [new] dataset
     */
    protected int infSampling(int m, int n)
    {
        // remove z_i from the count variable
        int topic = newModel.z[m].get(n);
        int word = newModel.data.docs[m].words[n];

        // The word's own assignment is removed first so that it does not count toward its own
        // resampling.
        newModel.nd[m][topic] -= 1;

        for (int k = 0; k < newModel.K; k++)
        {
            // A topic missing from the word's sparse map falls back to that topic's default
            // weight.
            double phi_kw = trnModel.phikDefault[k];
            if (trnModel.phivk.get(word).containsKey(k)){
                phi_kw = trnModel.phivk.get(word).get(k);
            }
            newModel.p[k] = phi_kw * (newModel.nd[m][k] + 0.05);
        }
        // Running sums make p cumulative, so its last entry holds the total unnormalised weight.
        for (int k = 1; k < newModel.K; k++){
            newModel.p[k] += newModel.p[k-1];
        }

        // scaled sample because of unnormalised p[]
        double u = Math.random() * newModel.p[999];
        // Picks the first topic whose cumulative weight exceeds u; with cumulative values [0.2,
        // 0.5, 1.0] and u = 0.3, topic 1 is chosen.
        for (topic = 0; topic < newModel.K; topic++){
            if (newModel.p[topic] > u)
                break;
        }

        // Adds the word back under its new topic, keeping nd[m] summed to the document length.
        newModel.nd[m][topic] += 1;

        return topic;
    }

}
