/*
 * Implements binary-heap operations over index ranges [first, last) of the list itself, ordered by
 * the nested comparator so the element at first has the lowest weight. make_heap builds a heap,
 * push_heap adds the element at last-1, pop_heap moves the top to last-1, sort_heap orders a heap,
 * and resize_heap trims the smallest weights. All of these expect a range already shaped by these
 * methods. main uses them to keep the highest weights from a random stream.
 */
package com.evrovan.web.selector.ranker;

import com.evrovan.web.selector.urllib.UrlRecordV2;
import com.evrovan.web.selector.urllib.selector.SelectRecordWritable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Random;

public class HeapOnArrayList extends ArrayList<SelectRecordWritable>{

	private static final long serialVersionUID = 2465255377567982068L;

	// Higher weight sorts first, so the heap top holds the lowest weight.
	public static class SRWComparator implements Comparator<SelectRecordWritable> {
		@Override
		public int compare (SelectRecordWritable o1, SelectRecordWritable o2) {
			double sub = o1.rr.weight - o2.rr.weight;
			if (sub > 0)
				return -1;
			else if (sub <0)
				return 1;
			else
				return 0;
		}
	}
	
	SRWComparator comparator = new SRWComparator();
	
	/**
	 * Sifts value up: starting from the hole, each parent that sorts before value moves down into
	 * it. Indexes are offsets from __first, and the climb stops at _distance_top_index; for
	 * example, hole 5 checks parent 2, then 0.
	 */
	private void  __push_heap   (int __first, int _distance_hole_index, int _distance_top_index, SelectRecordWritable value) {
		
		int _distance_parent = (_distance_hole_index - 1) / 2;
		while (_distance_hole_index > _distance_top_index && comparator.compare(get(__first + _distance_parent), value) < 0) {
			set(__first + _distance_hole_index, get(__first + _distance_parent));
			_distance_hole_index = _distance_parent;
			_distance_parent = (_distance_hole_index - 1) / 2;
		}
		set(__first + _distance_hole_index, value);
	}
	
	public void push_heap (int __first, int __last) {
		SelectRecordWritable    __value = get(__last-1);
		__push_heap(__first, __last - __first - 1, 0, __value);
	}
	
	/**
	 * Walks the hole down to a leaf, each step pulling up the child with the lower weight, then
	 * lets __push_heap lift value back to its place. With an even length the last parent has only
	 * a left child, which is handled after the loop: for length 6, a hole at 2 takes the element
	 * at 5.
	 */
	private void
	        __adjust_heap   (int __first, int __distance_hole_index, int __distance_len, SelectRecordWritable value)
	{
		int  __distance_top_index = __distance_hole_index ;
	    int __distance_second_child = __distance_hole_index ;
	    while (__distance_second_child < (__distance_len - 1) / 2) {
	       __distance_second_child = 2 * (__distance_second_child + 1);
	       if (comparator.compare(get(__first + __distance_second_child), get(__first + __distance_second_child - 1)) < 0)
	          __distance_second_child--;
	       set(__first + __distance_hole_index, get(__first + __distance_second_child));
	       __distance_hole_index = __distance_second_child;
	    }
	    if ((__distance_len & 1) == 0 && __distance_second_child == (__distance_len - 2) / 2) {
	       __distance_second_child = 2 * (__distance_second_child + 1);
	       set(__first + __distance_hole_index, get(__first + __distance_second_child - 1) );
	       __distance_hole_index = __distance_second_child - 1;
	    }
	    __push_heap(__first, __distance_hole_index, __distance_top_index, value);
	}
	  
	/**
	 * Puts the top into __result and sifts the old __result element down through [__first,
	 * __last); both callers pass __result equal to __last, so that slot is outside the re-heaped
	 * range.
	 */
	private   void __pop_heap(int  __first,int __last, int __result)
	{
	    SelectRecordWritable  __value = get(__result);
	    set(__result, get(__first));
	    __adjust_heap(__first, 0, __last - __first, __value);
	}
	  
	public void pop_heap(int  __first, int __last)
	{
		--__last;
	    __pop_heap(__first, __last, __last);
	}
	
	/**
	 * Fixes every parent from (len-2)/2 back to 0; for length 5 it adjusts 1, then 0. Ranges under
	 * two elements are already heaps.
	 */
	public void make_heap(int  __first, int __last)
	{
		if (__last - __first < 2)
			return ;
		int __len = __last  - __first;
		int __parent = (__len - 2)/2;
		while (true)
		{
		  SelectRecordWritable __value = get(__first + __parent);
	      __adjust_heap(__first, __parent, __len, __value);
	      if (__parent == 0)
	        return;
	      __parent--;
	    }
	}
	
	/**
	 * Each pop sends the current lowest weight to the shrinking end, leaving the range ordered by
	 * falling weight with the highest at __first.
	 */
	public void sort_heap(int __first, int __last)
	{
		while(__last - __first > 1)
		{
			--__last;
			__pop_heap(__first, __last, __last);
		}
	}
	
	/**
	 * Expects the whole list to be a heap; each round moves the lowest weight to the end and
	 * removes it.
	 */
	public void resize_heap(int target_size) {
		while (size() > target_size) {
			pop_heap(0, size());
			remove(size()-1);
		}
	}
	

	public static void main(String[] args) {
		HeapOnArrayList heap = new HeapOnArrayList();
		MaxArrayList mal = new MaxArrayList();
		Random rand = new Random();
		rand.setSeed(System.currentTimeMillis());
		int count = 100000000;
		int limit = 5000000;
		long time_start = System.currentTimeMillis();
		boolean use_heap = true;
		while (count > 0) {
			count --;
			SelectRecordWritable srw = new SelectRecordWritable();
			srw.rr = new RankerResult();
			srw.rr.weight = rand.nextDouble();
			srw.record = new UrlRecordV2();
			srw.record.url = Integer.toString(count);
			// Fills to the limit and heapifies once. After that it replaces the lowest kept weight
			// only when a new record's weight is higher.
			if (use_heap) {
				if (heap.size() < limit){
					heap.add(srw);
					if (heap.size() == limit) {
						heap.make_heap(0, heap.size());
					}
				}
				else {
					if (srw.rr.weight > heap.get(0).rr.weight) {
						heap.pop_heap(0,  heap.size());
						heap.set(heap.size()-1, srw);
						heap.push_heap(0, heap.size());
					}
				}
			}
			else {
				if (mal.size() < limit){
					mal.add(srw);
					if (mal.size() == limit) {
						mal.rebuildHeap();
					}
				}
				else {
					if (srw.rr.weight > mal.getMin().rr.weight) {
						mal.deleteMin();
						mal.add(srw);
					}
				}				
			}
			if (count % 10000 == 0)
				System.out.println(count);
		}
		long time_end = System.currentTimeMillis();
		System.out.println(time_end - time_start);
	}

}
