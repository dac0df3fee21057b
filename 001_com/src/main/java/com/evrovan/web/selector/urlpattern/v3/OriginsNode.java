/*
 * Tree node holding an Origins value, its string form as the literal key, an integer count and a
 * sorted set of children. Children are ordered and found by literal alone, so adding a child whose
 * literal already exists merges it into the existing one: its count is added and its children are
 * folded in recursively. A node built with a parent registers itself with that parent when it is
 * constructed. The nested comparator compares literals along both paths toward the root, while
 * compareTo and equals look only at the node's own literal.
 */
package com.evrovan.web.selector.urlpattern.v3;

import java.util.Comparator;
import java.util.TreeSet;

public class OriginsNode implements Comparable<OriginsNode>{
	public static class OriginsNodePathComparator implements Comparator<OriginsNode>{
		/**
		 * compare literals along the path to the root, equal once both paths reach the same node
		 */
		public int compare(OriginsNode o1, OriginsNode o2) {
			if (o1 == o2)	return 0;
			OriginsNode tmp_onode1, tmp_onode2;
			tmp_onode1=o1;
			tmp_onode2=o2;
			int comp=0;
			while (true){
				comp = tmp_onode1.literal.compareTo(tmp_onode2.literal);
				if (comp!=0)
					return comp;
				else {
					// compare parent
					tmp_onode1 = tmp_onode1.parent;
					tmp_onode2 = tmp_onode2.parent;
					// Reaching a shared node with every literal equal so far makes the nodes
					// equal; because this check comes first, two paths that end in null together
					// also return 0 here.
					if (tmp_onode1 == tmp_onode2)	return 0;
					if (tmp_onode1 == null || tmp_onode2 == null)
						break;
				}
			}
			// Only one path has run out, so the node with fewer ancestors sorts first: a node
			// whose parent is a root sorts before one with an extra ancestor above equal literals.
			if (tmp_onode1 == null)
				return -1;
			if (tmp_onode2 == null)
				return 1;
			//literal equal
			return 0;
		}
	}
	public final static OriginsNodePathComparator ORIGINS_NODE_PATH_COMPARATOR = new OriginsNodePathComparator();
	private String literal = null;
	private Origins origins = null;
	private int count = 0;
	private OriginsNode parent = null;
	private TreeSet<OriginsNode> children = null;
	private URLPattern matchingPattern = null;

	// construct from origins and parent node
	public OriginsNode(Origins origins, OriginsNode parent){
		// The literal becomes the key for sorting and equality, and the parent registration comes
		// last, so if the parent already has a child with this literal, this node is merged into
		// that child rather than added.
		this.literal = origins.toString();
		this.origins = new Origins(origins);
		this.parent = parent;
		if (parent!=null)
			parent.addChild(this);
	}

	// construct with empty origins, only id literal
	public OriginsNode(String literal){
		this.literal = new String(literal);
	}
	@Override
	public int compareTo(OriginsNode o) {
		// Uses the literal only, matching equals, so the children TreeSet keeps a single entry per
		// literal.
		return this.literal.compareTo(o.literal);
	}
	@Override
	public boolean equals(Object o){
		if (this==o)
			return true;
		if (o instanceof OriginsNode){
			return literal.equals(((OriginsNode) o).literal);  
		} else
			return false;
	}
	public String getLiteral() {
		return literal;
	}

	public Origins getOrigins() {
		return origins;
	}
	public void setOrigins(Origins origins) {
		this.origins = new Origins(origins);
	}

	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public void addCount(int operand){
		this.count += operand;
		// The check runs after the addition, so the count has already changed when it throws;
		// count Integer.MAX_VALUE plus 1 wraps to a negative value, which is below 1 and throws.
		if (this.count < operand)
			throw new IllegalArgumentException("Illegal operand");		
	}
	public void subCount(int operand){
		// Rejects taking away more than the current count, so 3 minus 5 throws and leaves the
		// count at 3.
		if (this.count < operand)
			throw new IllegalArgumentException("Illegal operand");
		this.count -= operand;
	}

	public OriginsNode getParent() {
		return parent;
	}
	public void setParent(OriginsNode parent) {
		this.parent = parent;
	}

	public TreeSet<OriginsNode> getChildren() {
		return children;
	}
	public int getChildrenCount() {
		if (children == null)
			return 0;
		// Adds up the children's counts rather than the number of children, so two children with
		// counts 2 and 5 give 7.
		int count=0;
		for (OriginsNode childNode: children){
			count+=childNode.getCount();
		}
		return count;
	}
	/**
	 * Add or merge child of this node
	 * @param child
	 */
	public void addChild(OriginsNode child){
		if (children == null)
			children = new TreeSet<OriginsNode>();
		// floor returns the greatest child whose literal is not above the new one, which is the
		// equal-literal child whenever one exists.
		OriginsNode curChild = children.floor(child);
		if (curChild!=null && curChild.equals(child))
			curChild.mergeToSelf(child);
		else{
			children.add(child);
		}
	}

	/**
	 * find child of this node with given literal, may return null
	 * @param literal
	 * @return
	 */
	public OriginsNode getChild(String literal){
		if (children == null)
			return null;
		
		// A probe built from the literal alone is enough, because the set orders and matches nodes
		// by literal.
		OriginsNode node = new OriginsNode(literal);
		OriginsNode child = children.floor(node);
		if (child == null)
			return null;
		if (child.equals(node))
			return child;
		else
			return null;
	}
	
	/**
	 * merge other node into origins node
	 * @param other
	 */
	public void mergeToSelf(OriginsNode other){
		this.addCount(other.count);
		if (other.children==null)
			return;
		// Each child of other goes through addChild, so a grandchild with a matching literal
		// merges again, recursing down the subtree.
		for (OriginsNode otherChild : other.children){
			this.addChild(otherChild);
		}
	}

	public URLPattern getMatchingPattern() {
		return matchingPattern;
	}

	public void setMatchingPattern(URLPattern matchingPattern) {
		this.matchingPattern = matchingPattern;
	}
	
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("OriginsNode: ").append(literal);
		return sb.toString();
	}
}
