package org.telrelor.ahocorasick.template;

import java.util.Set;

/**
 * One match: the state reached and the index in the searched bytes just past the match.
 */
public class SearchResult<T> {
    /**
     * Holds the outputs of every pattern that ends just before lastIndex, including those reached
     * through failure links once prepare has run.
     */
    State<T> lastMatchedState;
    byte[] bytes;
    int lastIndex;

    SearchResult(State<T> s, byte[] bs, int i) {
        lastMatchedState = s;
        bytes = bs;
        lastIndex = i;
    }

    /**
     * Returns the state's own set rather than a copy, so a change to it changes the automaton.
     */
    public Set<T> getOutputs() {
        return lastMatchedState.getOutputs();
    }

    public int getLastIndex() {
        return lastIndex;
    }
}
