/*
 * Holds a stock string and an integer count, starting empty and zero.
 */
package raldavel;

class Node {
	String stock;
	Integer num;
	
	public Node() {
		stock = "";
		num = 0;
	}
}
