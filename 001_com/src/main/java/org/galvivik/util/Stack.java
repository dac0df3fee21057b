/*
 * Keeps objects last in, first out, in an array that starts with eight slots and doubles when
 * full; peek and pop throw EmptyStackException when empty.
 */
package org.galvivik.util;

import java.util.Arrays;
import java.util.EmptyStackException;

/**
 * An unsynchronized stack of objects.
 */
public class Stack {

    private Object[] items = new Object[8];
    private int size;

    public void push(Object o) {
        if (size == items.length) {
            items = Arrays.copyOf(items, size * 2);
        }
        items[size++] = o;
    }

    public Object peek() {
        if (size == 0) {
            throw new EmptyStackException();
        }
        return items[size - 1];
    }

    public Object pop() {
        Object o = peek();
        // Nulling the freed slot drops the array's reference to the popped object.
        items[--size] = null;
        return o;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public void clear() {
        // Only the used slots can hold references, so only they are cleared, and the capacity is
        // kept.
        Arrays.fill(items, 0, size, null);
        size = 0;
    }
}
