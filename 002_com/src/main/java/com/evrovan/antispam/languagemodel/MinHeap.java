package com.evrovan.antispam.languagemodel;

/**
 * A fixed-size min-heap of pairs by score, used to keep the highest-scoring words: a new pair
 * replaces the smallest one when it scores higher. deleMin takes the pairs out smallest first.
 */
public class MinHeap {
	private Pair[] heap;
	private int currentSize;

	/** Builds the heap over the given pairs; its size stays at their number. */
	public MinHeap(Pair[] pairs) {
		// Uses the given array in place, with no copy; it must hold no null, as siftDown reads
		// every score.
		heap = pairs;
		currentSize = pairs.length;
		// Sifts from the last parent back to the root; zero or one pair needs no pass.
		for (int i = currentSize / 2 - 1; i >= 0; i--) {
			siftDown(i);
		}
	}

	/** Puts pair in place of the smallest pair when it scores higher; else drops it. */
	public void insertToHeap(Pair pair) {
		// A tie with the smallest keeps the pair already in; an empty heap takes nothing.
		if (currentSize == 0 || pair.second <= heap[0].second) {
			return;
		}
		heap[0] = pair;
		siftDown(0);
	}

	/** Removes and returns the pair with the smallest score. */
	public Pair deleMin() {
		// Call only while getCurrentSize() is above zero; slots past currentSize are set to null.
		Pair min = heap[0];
		currentSize--;
		heap[0] = heap[currentSize];
		heap[currentSize] = null;
		if (currentSize > 0) {
			siftDown(0);
		}
		return min;
	}

	public int getCurrentSize() {
		return currentSize;
	}

	private void siftDown(int i) {
		// Holds p aside, moves each smaller child up, and writes p once at its final slot.
		Pair p = heap[i];
		while (2 * i + 1 < currentSize) {
			int child = 2 * i + 1;
			if (child + 1 < currentSize && heap[child + 1].second < heap[child].second) {
				child++;
			}
			if (heap[child].second >= p.second) {
				break;
			}
			heap[i] = heap[child];
			i = child;
		}
		heap[i] = p;
	}
}
