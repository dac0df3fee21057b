package com.evrovan.web.selector.template_dig;

/**
 * The longest common substring of two texts: after getLCString, start_pos is where it begins in
 * the first text and len its length (0 when they share no character).
 */
public class CommString {
	public int start_pos = 0;
	public int len = 0;

	public void getLCString(char[] a, char[] b) {
		start_pos = 0;
		len = 0;
		// Only two rows of the table are kept, so memory grows with b alone.
		int[] prev = new int[b.length + 1];
		int[] cur = new int[b.length + 1];
		for (int i = 1; i <= a.length; i++) {
			for (int j = 1; j <= b.length; j++) {
				// cur[j] is the length of the common run ending at a[i-1] and b[j-1]; cur[0] stays
				// 0.
				cur[j] = a[i - 1] == b[j - 1] ? prev[j - 1] + 1 : 0;
				// Strictly greater keeps the earliest of several runs of equal length.
				if (cur[j] > len) {
					len = cur[j];
					start_pos = i - len;
				}
			}
			int[] t = prev;
			prev = cur;
			cur = t;
		}
	}
}
