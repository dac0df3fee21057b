package com.evrovan.antispam.mainBlock;

/**
 * A candidate block: a Dom element index, its level (depth rank) and how many text candidates
 * lie under it.
 */
public class Entry {
	/**
	 * An index into the Dom's elements, not the element itself.
	 */
	private int element;
	private int level;
	private int count;

	public Entry(int element, int level, int count) {
		this.element = element;
		this.level = level;
		this.count = count;
	}

	/**
	 * Counts one more text candidate under this element.
	 */
	public void increCount() {
		count++;
	}

	public int getElement() {
		return element;
	}

	public int getLevel() {
		return level;
	}

	public int getCount() {
		return count;
	}
}
