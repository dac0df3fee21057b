package com.evrovan.web.selector.urlpattern;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragments of one path segment's pattern: literals and wildcards such as "[0-9]+".
 * toString joins them with no separator. Shorter lists sort first, then fragment by fragment.
 */
class PatFrags implements Comparable<PatFrags> {
	ArrayList<String> frags = new ArrayList<String>(1);

	PatFrags() {
	}

	PatFrags(String s) {
		frags.add(s);
	}

	/** One fragment per origin part, each taken literally. */
	PatFrags(Origins origins) {
		origins.copyTo(frags);
	}

	PatFrags(List<String> al) {
		frags.addAll(al);
	}

	PatFrags(PatFrags p) {
		frags.addAll(p.frags);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (String frag : frags) {
			sb.append(frag);
		}
		return sb.toString();
	}

	/**
	 * Fragments ["[0-9]+", ".html"] give "[0-9]+;.html;".
	 */
	String toStringDecomposed() {
		StringBuilder sb = new StringBuilder();
		for (String frag : frags) {
			sb.append(frag).append(';');
		}
		return sb.toString();
	}

	/**
	 * Here the same as toString; the joined fragments with no separator.
	 */
	String toStringFinal() {
		return toString();
	}

	@Override
	public int compareTo(PatFrags o) {
		// Same order as Origins.compareTo, so a pattern and the text it matched sort alike.
		int comp = frags.size() - o.frags.size();
		if (comp != 0)
			return comp;
		for (int i = 0; i < frags.size(); i++) {
			comp = frags.get(i).compareTo(o.frags.get(i));
			if (comp != 0)
				return comp;
		}
		return 0;
	}

	/** Removes the fragments in [beginIndex, endIndex). */
	void removeRange(int beginIndex, int endIndex) {
		// endIndex is exclusive; equal indexes remove nothing.
		frags.subList(beginIndex, endIndex).clear();
	}
}
