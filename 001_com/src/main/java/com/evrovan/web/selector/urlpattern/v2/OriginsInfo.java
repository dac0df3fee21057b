/*
 * Keeps a count plus two tallies, keyed by Origins, of how often each child and each parent origin
 * sequence was seen. merge folds another instance's count and tallies into this one, summing per
 * key.
 */
package com.evrovan.web.selector.urlpattern.v2;

import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.mutable.MutableInt;

public class OriginsInfo {
    MutableInt count = new MutableInt();
    TreeMap<Origins, MutableInt> childOrigins = new TreeMap<Origins, MutableInt>();
    TreeMap<Origins, MutableInt> parentOrigins = new TreeMap<Origins, MutableInt>();

    /**
     * Creates a zero counter the first time an Origins key is seen and then adds count, so
     * repeated keys accumulate rather than replace. Because the map is a TreeMap, keys must be
     * mutually comparable.
     */
    public void addChild(Origins origins, int count)
    {
	MutableInt curCount = childOrigins.get(origins);
	if(curCount == null)
	{
	    curCount = new MutableInt();
	    childOrigins.put(origins, curCount);
	}
	curCount.add(count);
    }
    public void addChild(Origins origins, MutableInt count)
    {
	addChild(origins, count.intValue());
    }
    public void addParent(Origins origins, int count)
    {
	MutableInt curCount = parentOrigins.get(origins);
	if(curCount == null)
	{
	    curCount = new MutableInt();
	    parentOrigins.put(origins, curCount);
	}
	curCount.add(count);
    }
    public void addParent(Origins origins, MutableInt count)
    {
	addParent(origins, count.intValue());
    }

    public String toString()
    {
	StringBuilder sb = new StringBuilder(256);
	sb.append("OriginsInfo: ");
	sb.append(new StringBuilder("count=").append(count).toString()).append(';');
	sb.append(new StringBuilder("parents=").append(parentOrigins.size()).toString()).append(';');
	sb.append(new StringBuilder("children=").append(childOrigins.size()).toString()).append(';');
	return sb.toString();
    }
    public int getCount()
    {
	return count.intValue();
    }
    /**
     * Returns the sum of all child tallies, not the number of distinct child keys; toString
     * reports key counts instead.
     */
    public int getChildOriginsCount()
    {
	int count = 0;
	for(MutableInt c: childOrigins.values())
	    count += c.intValue();
	return count;
    }
    public void merge(OriginsInfo otherInfo)
    {
	this.count.add(otherInfo.count);
	for(Map.Entry<Origins, MutableInt> parentEntry: otherInfo.parentOrigins.entrySet())
	    this.addParent(parentEntry.getKey(), parentEntry.getValue());
	for(Map.Entry<Origins, MutableInt> childEntry: otherInfo.childOrigins.entrySet())
	    this.addChild(childEntry.getKey(), childEntry.getValue());
    }
}
