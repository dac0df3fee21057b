package com.evrovan.cm.pa.LDAPredictionAPI;

/**
 * One document: the word ids of a space-separated id string such as LDA.getLDAInput returns.
 */
public class Document {

    public int[] words;
    public int length;

    public Document(String str) {
        // A null or blank string gives an empty document of length 0. A non-numeric id throws
        // NumberFormatException.
        String s = str == null ? "" : str.trim();
        String[] ids = s.isEmpty() ? new String[0] : s.split("\\s+");
        words = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            words[i] = Integer.parseInt(ids[i]);
        }
        length = words.length;
    }
}
