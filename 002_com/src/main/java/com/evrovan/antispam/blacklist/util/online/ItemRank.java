/*
 * Pairs a name with an int rank; natural order is ascending rank.
 */
package com.evrovan.antispam.blacklist.util.online;

class ItemRank implements Comparable<ItemRank>{

	String name;
	int rank;

	
	@Override
	public int compareTo(ItemRank o) {
		return  rank-o.rank;
	}
	

}
