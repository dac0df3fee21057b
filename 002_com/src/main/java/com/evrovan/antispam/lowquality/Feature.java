/*
 * Holds a list of extracted items and renders their contents as one tab-separated line for job
 * output.
 */
package com.evrovan.antispam.lowquality;

import java.util.ArrayList;

public class Feature {

    private ArrayList<FeatureItem> items;

    /**
     * Each content is followed by a tab, so items a and b give "a\tb\t". Items must be set first,
     * because iterating a null list throws NullPointerException.
     */
    public String getFeature() {
        StringBuilder feature = new StringBuilder();
        for (FeatureItem item : items) {
            feature.append(item.getContent() + "\t");
        }

        return feature.toString();
    }

    public ArrayList<FeatureItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<FeatureItem> items) {
        this.items = items;
    }
}
