/*
 * Prints each byte value from 0 until it wraps back to 0, with its remainder by 8.
 */
package com.evrovan.web.selector.test;

public class ByteTest {
	public static void main(String args[]) {
		byte mask = 0;
		do {
			int t =	mask % 8;
			System.out.println(mask+" "+t);
			mask++;
		} while (mask != 0);
	}
}
