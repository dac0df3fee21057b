package com.evrovan.cm.pa.LDAPredictionAPI;

/**
 * A topic and its probability. Sorting puts the most probable topic first.
 */
public class Pair implements Comparable<Pair> {

    public Integer first;
    public Double second;

    public Pair(Integer first, Double second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Compares o with this, not this with o, so a higher probability sorts first.
     */
    public int compareTo(Pair o) {
        return o.second.compareTo(second);
    }
}
