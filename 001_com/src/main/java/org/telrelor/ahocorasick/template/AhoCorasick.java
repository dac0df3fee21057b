/*
 * Builds a trie of byte patterns with add, links each state to its failure state in prepare, then
 * walks the searched bytes one state per byte. The prepared flag enforces this order: add throws
 * after prepare, and search throws before it. search returns a lazy iterator that finds each next
 * match from the state and index where the last match stopped.
 */
package org.telrelor.ahocorasick.template;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Aho-Corasick automaton over bytes with typed outputs: add every pattern, call prepare once,
 * then search; each SearchResult holds the outputs of the patterns that end at one position.
 */
public class AhoCorasick<T> {
    State<T> root = new State<T>();
    boolean prepared = false;

    public void add(byte[] keyword, T output) {
        if (prepared) {
            throw new IllegalStateException("can't add keywords after prepare() is called");
        }
        State<T> s = root;
        for (byte b : keyword) {
            s = s.extend(b);
        }
        s.outputs.add(output);
    }

    /** Sets the failure of each state, breadth first, and adds its failure's outputs to its own. */
    public void prepare() {
        Queue<T> q = new Queue<T>();
        for (State<T> s : root.edges.values()) {
            s.fail = root;
            q.add(s);
        }
        while (!q.isEmpty()) {
            State<T> r = q.pop();
            for (java.util.Map.Entry<Byte, State<T>> e : r.edges.entrySet()) {
                State<T> s = e.getValue();
                q.add(s);
                // States are handled by depth, so the failure of r is already set, and following
                // it gives the longest proper suffix of s's path that is also in the trie. With he
                // and she added, she fails to he and so also outputs he.
                State<T> target = next(r.fail, e.getKey());
                s.fail = target;
                s.outputs.addAll(target.outputs);
            }
        }
        prepared = true;
    }

    State<T> next(State<T> s, byte b) {
        // Falls back along failure links until a state has an edge for b; at the root, a missing
        // edge keeps the search at the root.
        while (s != root && !s.edges.containsKey(b)) {
            s = s.fail;
        }
        State<T> n = s.edges.get(b);
        return n == null ? root : n;
    }

    SearchResult<T> continueSearch(State<T> s, byte[] bytes, int from) {
        for (int i = from; i < bytes.length; i++) {
            s = next(s, bytes[i]);
            if (!s.outputs.isEmpty()) {
                // lastIndex is just past the byte that ended the match, so searching shes for she
                // gives 3.
                return new SearchResult<T>(s, bytes, i + 1);
            }
        }
        return null;
    }

    public Iterator<SearchResult<T>> search(final byte[] bytes) {
        if (!prepared) {
            throw new IllegalStateException("prepare() must be called before search()");
        }
        return new Iterator<SearchResult<T>>() {
            SearchResult<T> next = continueSearch(root, bytes, 0);

            public boolean hasNext() {
                return next != null;
            }

            public SearchResult<T> next() {
                if (next == null) {
                    throw new NoSuchElementException();
                }
                SearchResult<T> r = next;
                next = continueSearch(r.lastMatchedState, bytes, r.lastIndex);
                return r;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
}
