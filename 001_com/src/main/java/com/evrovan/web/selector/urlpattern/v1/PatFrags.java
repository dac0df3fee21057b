/*
 * Holds an ordered list of pattern fragment strings that together form one pattern, plus a
 * converted flag that callers set and read. The fragments can be joined plainly, joined with a ';'
 * after each one for inspection, or joined with dots escaped for use in a regular expression.
 * compareTo orders lists first by fragment count, then fragment by fragment.
 */
package com.evrovan.web.selector.urlpattern.v1;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class PatFrags implements Comparable<PatFrags> {
	private ArrayList<String> frags = new ArrayList<String>();
	private boolean converted = false;
	
	public void addFrag(String frag) {
		frags.add(frag);
	}
	
	public void addFrag(int index, String frag) {
		frags.add(index, frag);
	}
	
	public Iterable<String> getFrags() {
		return frags;
	}
	
	public int getSize() {
		return frags.size();
	}
	
	public String get(int index) {
		return frags.get(index);
	}
	
	public void setFrags(PatFrags patFrags) {
		frags.clear();
		frags.addAll(patFrags.frags);
	}
	
	public void setFrags(Iterable<String> frags) {
		this.frags.clear();
		for (String frag : frags) {
			this.frags.add(frag);
		}
	}
	
	/**
	 * Returns a view backed by the list, so clearing or editing it changes these fragments;
	 * PatternInfo removes runs of fragments this way.
	 */
	public List<String> subList(int fromIndex, int toIndex) {
		return frags.subList(fromIndex, toIndex);
	}
	
	public PatFrags(String s) {
		frags.add(s);
	}
	
	public PatFrags(Origins origins) {
		origins.copyTo(frags);
	}
	
	public PatFrags(List<String> al) {
		frags.addAll(al);
	}
	
	public PatFrags(PatFrags p) {
		frags.addAll(p.frags);
	}
	
	public PatFrags() {
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (String s : frags) {
			sb.append(s);
		}
		return sb.toString();
	}
	
	public String toStringDecomposed() {
		StringBuilder sb = new StringBuilder();
		for (String s : frags) {
			sb.append(s).append(';');
		}
		return sb.toString();
	}
	
	/**
	 * Gives the same result as toString; unlike the boolean overload it escapes nothing.
	 */
	public String toStringFinal() {
		StringBuilder sb = new StringBuilder();
		for (String s : frags) {
			sb.append(s);
		}
		return sb.toString();
	}
	
	public String toStringFinal(boolean withSize) {
		// For example a fragment "a.b" is appended as "a\.b", and with withSize set over three
		// fragments the output ends in "(3)".
		StringBuilder sb = new StringBuilder();
		for (String s : frags) {
			// escape literal dots for regex output
			s = s.replaceAll("\\.", "\\\\.");
			sb.append(s);
		}
		if (withSize)
			sb.append("(" + frags.size() + ")");
		return sb.toString();
	}

	@Override
	public int compareTo(PatFrags o) {
		// Sizes are never negative, so the difference can't overflow; a list of two fragments
		// sorts before one of three whatever their text.
		int comp = frags.size() - o.frags.size();
		if (comp != 0) return comp;
		for (int i = 0; i < frags.size(); ++i) {
			comp = frags.get(i).compareTo(o.frags.get(i));
			if (comp != 0) return comp;
		}
		return 0;
	}

	// [beginIndex, endIndex)
	public void removeRange(int beginIndex, int endIndex) {
		// Clearing the sub-list view removes the range in place; equal indices remove nothing.
		frags.subList(beginIndex, endIndex).clear();
	}

	public boolean isConverted() {
		return converted;
	}

	public void setConverted(boolean converted) {
		this.converted = converted;
	}
}
