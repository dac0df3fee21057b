/*
 * Wraps each URL and its count from two parallel arrays in a UrlCounterItem and offers them to a
 * PriorityQueue without a comparator, then polls until the queue is empty, so the printed order
 * follows the items' natural ordering.
 */
package com.evrovan.sogourank.tool.toy;

import java.util.PriorityQueue;

public class TestPriorityQueue {

	public static void main(String args[])
	{
		String[] url = {"a", "b", "c", "b" ,"d"};
		int 	counter[] = {1,3,2,1,5};
		PriorityQueue<UrlCounterItem> queue = new PriorityQueue<UrlCounterItem>();
		
		for(int i=0; i<url.length; i++)
		{
			UrlCounterItem item = new UrlCounterItem(url[i], counter[i]);
			queue.offer(item);
		}
		
		while(!queue.isEmpty())
		{
			UrlCounterItem item = queue.poll();
			if(item != null)
			{
				System.out.println(item.toString());
			}
		}
	}
}
