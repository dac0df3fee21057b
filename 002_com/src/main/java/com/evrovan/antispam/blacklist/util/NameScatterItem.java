/*
 * Pairs a level name with its scatter bit count.
 */
package com.evrovan.antispam.blacklist.util;

class NameScatterItem {
	String name;
	int    scatter;
}
