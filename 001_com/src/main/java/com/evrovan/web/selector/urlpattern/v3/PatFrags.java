/*
 * Ordered list of pattern fragment strings, joined with no separator for the pattern text or with
 * semicolons for a decomposed view. Instances sort by fragment count first and then fragment by
 * fragment. The converted flag is only stored here and is set by PatternInfo after it converts a
 * string.
 */
package com.evrovan.web.selector.urlpattern.v3;

import java.util.ArrayList;
import java.util.List;

public class PatFrags implements Comparable<PatFrags> {

	/**
	 * constructor, initialize empty
	 */
	public PatFrags() {
		frags = new ArrayList<String>();
		converted = false;
	}
	public void addFrag(String frag){
		frags.add(frag);
	}
	public void addFrag(int index, String frag){
		frags.add(index, frag);
	}
	public Iterable<String> getFrags(){
		return frags;
	}
	public int getSize(){
		return frags.size();
	}
	public String get(int index){
		return frags.get(index);
	}
	public void setFrags(PatFrags patFrags){
		frags.clear();
		frags.addAll(patFrags.frags);
	}
	public void setFrags(Iterable<String> frags){
		this.frags.clear();
		for (String frag : frags){
			this.frags.add(frag);
		}
	}
	public List<String> subList(int fromIndex, int toIndex){
		// Returns a view backed by the list, so clearing it removes those fragments from this
		// object; PatternInfo relies on this when it merges runs.
		return frags.subList(fromIndex, toIndex);
	}
	
			
	/**
	 * constructor, initialize with a string
	 * @param s
	 */
	public PatFrags(String s){
		frags= new ArrayList<String>();
		frags.add(s);
	}
	/**
	 * constructor, initialize with an array list
	 * @param al
	 */
	public PatFrags(List<String> al){
		// Copies the elements into a new list, so later changes to the given list do not reach
		// this one.
		frags= new ArrayList<String>();
		frags.addAll(al);
	}
	/**
	 * construct as a copy of another Pattern Fragments
	 * @param p
	 */
	public PatFrags(PatFrags p){
		frags = new ArrayList<String>();
		frags.addAll(p.frags);
	}
	public String toString(){
		StringBuilder sb = new StringBuilder();
		for (String frag: frags){
			sb.append(frag);
		}
		return sb.toString();
	}
	public String toStringDecomposed(){
		StringBuilder sb = new StringBuilder();
		for (String frag: frags){
			sb.append(frag).append(';');
		}
		return sb.toString();
	}


	@Deprecated
	public String toStringFinal(){
		StringBuilder sb = new StringBuilder();
		for (String frag: frags){
			sb.append(frag);
		}
		return sb.toString();
	}
	
	@Deprecated
	public String toStringFinal(boolean withSize) {
		StringBuilder sb = new StringBuilder();
		for (String frag : frags) {
			// Escapes each dot with a backslash for regex use, so fragment "a.b" becomes "a\.b";
			// with withSize a count such as "(3)" is appended.
			frag = frag.replaceAll("\\.", "\\\\.");
			sb.append(frag);
		}
		if (withSize)
			sb.append(new StringBuilder("(").append(frags.size()).append(")").toString());
		return sb.toString();
	}

	public int compareTo(PatFrags o){
		int comp;
		// A shorter list sorts first whatever its text, so two fragments come before three; only
		// equal lengths are compared fragment by fragment.
		comp = this.frags.size() - o.frags.size();
		if (comp!=0)
			return comp;
		for (int i=0; i<frags.size(); i++){
			comp = frags.get(i).compareTo(o.frags.get(i));
			if (comp!=0)
				return comp;
		}
		return 0;
	}
	/**
	 *  remove entry from begin(inclusive) to end(not inclusive)
	 * @param begin
	 * @param end
	 */
	public void removeRange(int begin, int end){
		// Clearing the backed subList removes the range in place, with begin inclusive and end
		// exclusive.
		frags.subList(begin, end).clear();
	}
	
	private ArrayList<String> frags;
	private boolean converted;
	
	public boolean isConverted() {
		return converted;
	}
	public void setConverted(boolean converted) {
		this.converted = converted;
	}

}
