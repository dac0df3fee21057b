/*
 * Pairs a rule line with a rank, ordered ascending by rank.
 */
package com.evrovan.antispam.blacklist.util;

class ItemRank implements Comparable<ItemRank> {
	String name;
	int    rank;
	@Override
	public int compareTo(ItemRank o) {
		return rank - o.rank;
	}
}
