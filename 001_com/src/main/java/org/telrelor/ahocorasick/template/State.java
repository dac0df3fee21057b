package org.telrelor.ahocorasick.template;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A state of the automaton: its edges by byte, the state its failure leads to and the outputs of
 * the patterns that end here (those of its failure states are added by prepare).
 */
class State<T> {
    /**
     * Keyed by the boxed byte, so negative byte values get their own edges like any other.
     */
    Map<Byte, State<T>> edges = new HashMap<Byte, State<T>>();
    State<T> fail;
    Set<T> outputs = new HashSet<T>();

    /** Follows the edge of b, making a new state when there is none. */
    State<T> extend(byte b) {
        State<T> next = edges.get(b);
        if (next == null) {
            next = new State<T>();
            edges.put(b, next);
        }
        return next;
    }

    /**
     * Returns the live set, which is shared with every SearchResult that stopped at this state.
     */
    public Set<T> getOutputs() {
        return outputs;
    }
}
