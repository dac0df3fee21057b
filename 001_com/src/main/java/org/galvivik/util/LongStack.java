/*
 * Keeps longs last in, first out, in an array that starts with eight slots and doubles when full;
 * peek and pop throw EmptyStackException on an empty stack.
 */
package org.galvivik.util;

import java.util.Arrays;
import java.util.EmptyStackException;

/**
 * An unsynchronized stack of primitive longs.
 */
public class LongStack {

    private long[] items = new long[8];
    private int size;

    public void push(long l) {
        if (size == items.length) {
            items = Arrays.copyOf(items, size * 2);
        }
        items[size++] = l;
    }

    public long peek() {
        if (size == 0) {
            throw new EmptyStackException();
        }
        return items[size - 1];
    }

    public long pop() {
        long l = peek();
        // A primitive slot holds no reference, so it needs no clearing.
        size--;
        return l;
    }

    public int size() {
        return size;
    }
}
