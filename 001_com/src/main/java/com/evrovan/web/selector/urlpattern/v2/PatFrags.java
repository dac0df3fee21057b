/*
 * Holds an ordered list of pattern fragment strings whose concatenation is the pattern text.
 * Instances are ordered so they can serve as keys of sorted maps and sets.
 */
package com.evrovan.web.selector.urlpattern.v2;

import java.util.ArrayList;
import java.util.List;

/**
 * pattern fragments
 *
 */
public class PatFrags implements Comparable<PatFrags>{
    private ArrayList<String> frags = new ArrayList<String>();
    private boolean converted = false;
    public PatFrags() {
    }

    public void addFrag(String frag)
    {
	frags.add(frag);
    }

    public void addFrag(int index, String frag)
    {
	frags.add(index, frag);
    }

    public Iterable<String> getFrags()
    {
	return frags;
    }
    public int getSize()
    {
	return frags.size();
    }
    public String get(int index)
    {
	return frags.get(index);
    }
    /**
     * Copies by clearing first, so passing this same object leaves the list empty.
     */
    public void setFrags(PatFrags patFrags)
    {
	frags.clear();
	frags.addAll(patFrags.frags);
    }
    public void setFrags(Iterable<String> iStrs)
    {
	frags.clear();
	for(String str: iStrs)
	{
	    frags.add(str);
	}
    }
    /**
     * Returns a live view: clearing it removes those fragments from this object, which
     * PatternInfo.mergeConSeqFrags relies on.
     */
    public List<String> subList(int fromIndex, int toIndex)
    {
	return frags.subList(fromIndex, toIndex);
    }

    public PatFrags(String s)
    {
	frags.add(s);
    }
    public PatFrags(List<String> as)
    {
	frags.addAll(as);
    }
    public PatFrags(PatFrags p)
    {
	frags.addAll(p.frags);
    }

    public String toString()
    {
	StringBuilder sb = new StringBuilder();
	for(String frag: frags)
	{
	    sb.append(frag);
	}
	return sb.toString();
    }
    public String toStringDecomposed()
    {
	StringBuilder sb = new StringBuilder();
	for(String frag: frags)
	{
	    sb.append(frag).append(';');
	}
	return sb.toString();
    }
    @Deprecated
    public String toStringFinal()
    {
	StringBuilder sb = new StringBuilder();
	for(String frag: frags)
	{
	    sb.append(frag);
	}
	return sb.toString();
    }
    @Deprecated
    public String toStringFinal(boolean withSize)
    {
	StringBuilder sb = new StringBuilder();
	for(String frag: frags)
	{
	    // Escapes each dot with a backslash, so "a.html" becomes "a\.html". withSize appends the
	    // fragment count, for example "(2)".
	    frag = frag.replaceAll("\\.", "\\\\.");
	    sb.append(frag);
	}
	if(withSize)
	    sb.append(new StringBuilder("(").append(frags.size()).append(")").toString());
	return sb.toString();
    }
    /**
     * Orders first by fragment count, then fragment by fragment in String order, so ["a"] sorts
     * before ["0","a"] even though "0a" is less than "a" as text. Changing the list of an instance
     * while it is a key in a TreeMap or TreeSet leaves it out of place there.
     */
    public int compareTo(PatFrags o)
    {
	int comp = frags.size()-o.frags.size();
	if(comp!=0)
	    return comp;
	for(int i=0;i<frags.size();++i)
	{
	    comp = frags.get(i).compareTo(o.frags.get(i));
	    if(comp!=0)
		return comp;
	}
	return 0;
    }
    public void removeRange(int beginIndex, int endIndex)
    {
	frags.subList(beginIndex, endIndex).clear();
    }

    public boolean isConverted() {
        return converted;
    }

    public void setConverted(boolean converted) {
        this.converted = converted;
    }
}
