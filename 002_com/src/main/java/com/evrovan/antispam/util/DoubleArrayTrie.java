package com.evrovan.antispam.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A trie of words packed into two int arrays: for a state s and a character c, the child state is
 * t = base[s] + c + 1, valid when check[t] == base[s]. A word's end is the child for code 0, whose
 * base holds -(index of the word in the sorted list) - 1.
 */
public class DoubleArrayTrie {

    /**
     * A group of words, key[left, right), that share their first depth characters; code is the
     * next character plus 1, or 0 where the word ends.
     */
    private static class Node {
        int code;
        int depth;
        int left;
        int right;
    }

    private int[] base;
    private int[] check;
    private boolean[] used;
    private int allocSize;
    private int size;
    private int nextCheckPos;
    private List<String> key;

    /**
     * Builds the trie from words sorted in ascending order, without duplicates. Returns 0, or -1 for
     * an empty list.
     */
    public int build(List<String> key) {
        if (key == null || key.isEmpty()) {
            return -1;
        }
        this.key = key;
        base = new int[0];
        check = new int[0];
        used = new boolean[0];
        allocSize = 0;
        // 65536 * 32 = 2,097,152 slots to start; insert grows the arrays further when needed.
        resize(65536 * 32);
        // State 0 is the root.
        base[0] = 1;
        nextCheckPos = 0;
        size = 0;

        Node root = new Node();
        root.left = 0;
        root.right = key.size();
        root.depth = 0;
        List<Node> siblings = new ArrayList<Node>();
        fetch(root, siblings);
        insert(siblings);

        // Only base and check are needed after building; the list and the occupancy marks are
        // released.
        used = null;
        this.key = null;
        return 0;
    }

    private void resize(int newSize) {
        int[] b = new int[newSize];
        int[] c = new int[newSize];
        boolean[] u = new boolean[newSize];
        System.arraycopy(base, 0, b, 0, allocSize);
        System.arraycopy(check, 0, c, 0, allocSize);
        System.arraycopy(used, 0, u, 0, allocSize);
        base = b;
        check = c;
        used = u;
        allocSize = newSize;
    }

    /** Collects the distinct next characters of the words in parent's range, in order. */
    private void fetch(Node parent, List<Node> siblings) {
        int prev = 0;
        for (int i = parent.left; i < parent.right; i++) {
            String word = key.get(i);
            if (word.length() < parent.depth) {
                continue;
            }
            // Codes are the character plus 1, so 0 is left for the end of a word; 'a' (97) becomes
            // 98.
            int cur = word.length() != parent.depth ? word.charAt(parent.depth) + 1 : 0;
            // Equal codes are allowed; only a code lower than the one before it is rejected.
            if (prev > cur) {
                throw new IllegalArgumentException("words are not sorted: " + word);
            }
            if (cur != prev || siblings.isEmpty()) {
                Node n = new Node();
                n.depth = parent.depth + 1;
                n.code = cur;
                n.left = i;
                if (!siblings.isEmpty()) {
                    siblings.get(siblings.size() - 1).right = i;
                }
                siblings.add(n);
            }
            prev = cur;
        }
        if (!siblings.isEmpty()) {
            siblings.get(siblings.size() - 1).right = parent.right;
        }
    }

    /** Finds a free base for siblings, places them, and recurses into each; returns that base. */
    private int insert(List<Node> siblings) {
        int begin;
        // pos is the candidate slot for the first sibling and is raised by one at the top of the
        // loop. Since pos ≥ code + 1, begin is never 0, so a check of 0 always means a free slot.
        int pos = Math.max(siblings.get(0).code + 1, nextCheckPos) - 1;
        int nonZero = 0;
        boolean first = true;
        while (true) {
            pos++;
            if (allocSize <= pos) {
                resize(pos + 1);
            }
            if (check[pos] != 0) {
                nonZero++;
                continue;
            } else if (first) {
                nextCheckPos = pos;
                first = false;
            }
            begin = pos - siblings.get(0).code;
            int last = begin + siblings.get(siblings.size() - 1).code;
            if (allocSize <= last) {
                // Growing to at least double keeps repeated growth from copying the arrays on
                // every step.
                resize(Math.max(last + 1, allocSize * 2));
            }
            // Two sibling groups may never share a base, because check[t] == base[s] is how a slot
            // is tied to its parent.
            if (used[begin]) {
                continue;
            }
            boolean free = true;
            for (int i = 1; i < siblings.size(); i++) {
                if (check[begin + siblings.get(i).code] != 0) {
                    free = false;
                    break;
                }
            }
            if (free) {
                break;
            }
        }
        // Once the scanned stretch is nearly full, later searches start past it.
        if (1.0 * nonZero / (pos - nextCheckPos + 1) >= 0.95) {
            nextCheckPos = pos;
        }
        used[begin] = true;
        // size is one past the highest slot taken so far.
        size = Math.max(size, begin + siblings.get(siblings.size() - 1).code + 1);
        for (Node n : siblings) {
            // All siblings claim their slots before any recursion, so searches for their children
            // cannot take these slots.
            check[begin + n.code] = begin;
        }
        for (Node n : siblings) {
            List<Node> children = new ArrayList<Node>();
            if (n.code == 0) {
                // Negative bases mark word ends: the word at index 0 gives -1, the one at index 5
                // gives -6.
                base[begin + n.code] = -n.left - 1;
            } else {
                fetch(n, children);
                base[begin + n.code] = insert(children);
            }
        }
        return begin;
    }
}
