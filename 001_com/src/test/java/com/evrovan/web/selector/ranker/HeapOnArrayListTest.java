/*
 * Keeps the four heaviest of ten records with a heap whose top is the lightest kept record.
 * Records are appended unordered until the limit is reached and then heapified once. After that a
 * heavier record replaces the top through pop_heap, set and push_heap. Finally the heap is trimmed
 * to three records and sorted, and the expected order is heaviest first.
 */
package com.evrovan.web.selector.ranker;

import static org.junit.Assert.assertEquals;

import com.evrovan.web.selector.urllib.selector.SelectRecordWritable;

import org.junit.Test;

/**
 * The heap the pattern statistics keep their heaviest records in (HeapOnArrayList.main times the
 * same use on 100 million records).
 */
public class HeapOnArrayListTest {
    /**
     * Only rr.weight is filled in, because it is the only field the heap is compared on here.
     */
    static SelectRecordWritable srw(double weight) {
        SelectRecordWritable s = new SelectRecordWritable();
        s.rr = new RankerResult();
        s.rr.weight = weight;
        return s;
    }

    @Test
    public void keepsTheHeaviestAndSortsThemHeaviestFirst() {
        double[] weights = {5, 1, 9, 3, 7, 2, 8, 6, 4, 0};
        HeapOnArrayList heap = new HeapOnArrayList();
        int limit = 4;
        for (double w : weights) {
            SelectRecordWritable s = srw(w);
            if (heap.size() < limit) {
                heap.add(s);
                // make_heap runs exactly once, when the fourth record arrives; before that the
                // list has no heap order.
                if (heap.size() == limit) {
                    heap.make_heap(0, heap.size());
                }
            } else if (w > heap.get(0).rr.weight) {
                // the top is the lightest kept
                heap.pop_heap(0, heap.size());
                // The record is written into the last slot, the one pop_heap vacated, and
                // push_heap then restores order over the full range.
                heap.set(heap.size() - 1, s);
                heap.push_heap(0, heap.size());
            }
        }
        // Of the weights 5, 1, 9, 3, 7, 2, 8, 6, 4, 0 the four kept are 9, 8, 7 and 6, so the
        // lightest, 6, sits on top.
        assertEquals(6.0, heap.get(0).rr.weight, 0.0);
        // Trimming to three drops 6, as the sorted result 9, 8, 7 below shows.
        heap.resize_heap(3);
        heap.sort_heap(0, heap.size());
        assertEquals(9.0, heap.get(0).rr.weight, 0.0);
        assertEquals(8.0, heap.get(1).rr.weight, 0.0);
        assertEquals(7.0, heap.get(2).rr.weight, 0.0);
    }
}
