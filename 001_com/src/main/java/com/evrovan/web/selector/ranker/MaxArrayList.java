package com.evrovan.web.selector.ranker;

import com.evrovan.web.selector.urllib.selector.SelectRecordWritable;

import java.util.ArrayList;

/**
 * Keeps the heaviest records seen: a binary min-heap on the weight once rebuildHeap has run, so
 * getMin is the lightest record kept and deleteMin plus add replaces it.
 */
public class MaxArrayList extends ArrayList<SelectRecordWritable> {
	private static final long serialVersionUID = 1L;

	/**
	 * Until rebuildHeap runs, add only appends, and getMin and deleteMin do not give the lightest
	 * record.
	 */
	boolean heap = false;

	double w(int i) {
		return get(i).rr.weight;
	}

	void swap(int i, int j) {
		SelectRecordWritable t = get(i);
		set(i, get(j));
		set(j, t);
	}

	void siftDown(int i) {
		int n = size();
		while (true) {
			// The children of i sit at 2i+1 and 2i+2; m ends at the lightest of the three.
			int l = 2 * i + 1, r = l + 1, m = i;
			if (l < n && w(l) < w(m))
				m = l;
			if (r < n && w(r) < w(m))
				m = r;
			if (m == i)
				return;
			swap(i, m);
			i = m;
		}
	}

	public void rebuildHeap() {
		// Sifts from the last parent back to the root; e.g. 7 records start at index 2.
		for (int i = size() / 2 - 1; i >= 0; --i)
			siftDown(i);
		heap = true;
	}

	@Override
	public boolean add(SelectRecordWritable srw) {
		super.add(srw);
		if (heap) {
			// Sift the new record up while its parent is heavier.
			for (int i = size() - 1; i > 0 && w((i - 1) / 2) > w(i); i = (i - 1) / 2)
				swap(i, (i - 1) / 2);
		}
		return true;
	}

	public SelectRecordWritable getMin() {
		return get(0);
	}

	/**
	 * On an empty list get(0) throws IndexOutOfBoundsException.
	 */
	public SelectRecordWritable deleteMin() {
		SelectRecordWritable min = get(0);
		// The last record fills the root and sinks; with one record the list just empties.
		SelectRecordWritable last = remove(size() - 1);
		if (!isEmpty()) {
			set(0, last);
			siftDown(0);
		}
		return min;
	}
}
