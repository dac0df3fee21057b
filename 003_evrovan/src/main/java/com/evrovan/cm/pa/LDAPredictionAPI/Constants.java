package com.evrovan.cm.pa.LDAPredictionAPI;

/**
 * Values shared by the model reader and the datasets.
 */
public class Constants {
    /**
     * Vocabulary size: the number of word lines in the model file, set by LDA.setModel.
     */
    public static int V = 0;
}
