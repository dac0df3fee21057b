/*
 * A node in a tree of path segments, where each node holds one segment literal, an Origins for it,
 * a count, a parent link and children keyed by literal. Building a node with a parent registers it
 * with that parent, and adding a child whose literal is already present merges it into the
 * existing child by summing counts and merging children recursively. Nodes order and compare equal
 * by literal alone, while ORIGINS_NODE_PATH_COMPARATOR walks both parent chains. A node can be
 * bound to a URLPattern, optionally rewriting its origins from the pattern's capture groups.
 */
package com.evrovan.web.selector.urlpattern.v4;

import java.util.Comparator;
import java.util.HashMap;
import java.util.regex.Matcher;

public class OriginsNode implements Comparable<OriginsNode>{


    public static class OriginsNodePathComparator
            implements Comparator<OriginsNode>
    {

        /**
         * Compares literals level by level while walking each node toward its root, and the first
         * difference decides. Reaching the same ancestor on both sides gives 0. If one chain ends
         * first, the shorter path sorts first: x with no parent against x under p gives -1.
         */
        @Override
        public int compare(OriginsNode o1, OriginsNode o2) {
            if (o1 == o2) return 0;
            // O(n): compare path-wise
            int comp = 0;
            while (true) {
                comp = o1.literal.compareTo(o2.literal);
                if (comp != 0) return comp;
                // omit comparison for parent is same
                o1 = o1.parent;
                o2 = o2.parent;
                if (o1 == o2) return 0;
                if (o1 == null || o2 == null) break;
            }
            // len(path(o1)) - len(path(o2)) != 0
            if (o1 == null) return -1;
            if (o2 == null) return 1;
            return 0;
        }
    }

    public final static OriginsNodePathComparator ORIGINS_NODE_PATH_COMPARATOR
            = new OriginsNodePathComparator();



    /**origins node compareTo use literal value*/
    @Override
    public int compareTo(OriginsNode o) {
        return literal.compareTo(o.literal);
    }

    /**
     * Like compareTo, equality looks only at literal, so two nodes with equal literals under
     * different parents are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof OriginsNode) {
            return this.literal.equals(((OriginsNode)o).literal);
        }
        return false;
    }

    /**if this obj is /a/b, literal: b */
    private String literal = null;

    public String getLiteral() {
        return literal;
    }

    /** get accumulated origins, origins-semaning: tokens from log */
    private Origins origins = null;

    public Origins getOrigins() {
        return origins;
    }

    /**
     * Stores a new Origins built from the argument rather than the argument object itself.
     */
    public void setOrigins(Origins newOrigins) {
        origins = new Origins(newOrigins);
    }




    /** this's count.total */
    private int count = 0;

    public int getCount() {
        return count;
    }

    public void setCount(int newCount) {
        count = newCount;
    }

    /**
     * The test runs after the addition: a count of 2147483647 plus 1 wraps to a negative value
     * below the operand and throws, with count already holding the wrapped value.
     */
    public void addCount(int operand) {
        count += operand;
        if (count < operand)
            throw new IllegalArgumentException("Illegal operand");
    }

    /**
     * Keeps count from going below zero: subtracting 5 from 3 throws and leaves count at 3.
     */
    public void subCount(int operand) {
        if (count < operand)
            throw new IllegalArgumentException("Illegal operand");
        count -= operand;
    }



    private OriginsNode parent = null;

    public OriginsNode getParent() {
        return parent;
    }

    public void setParent(OriginsNode newParent) {
        parent = newParent;
    }


    private HashMap<String, OriginsNode> children = null;

    public HashMap<String, OriginsNode> getChildren() {
        return children;
    }

    /**
     * Returns the sum of the direct children's counts, not how many children there are, and 0 when
     * no child was ever added.
     */
    public int getChildrenCount() {
        if (children == null) return 0;
        int count = 0;
        for (OriginsNode childNode : children.values()) {
            count += childNode.getCount();
        }
        return count;
    }

    /** merge child if already exists */
    public void addChild(OriginsNode child) {
        // The map is created on first use, so a leaf node holds null and getChildren returns null
        // for it.
        if (children == null) {
            children = new HashMap<String, OriginsNode>();
        }
        OriginsNode curChild = children.get(child.literal);
        if (curChild == null) {
            children.put(child.literal, child);
        } else {
            // The existing child keeps its own origins, parent and pattern; only the incoming
            // count and children are folded in, and the passed node itself is not stored.
            curChild.mergeToSelf(child);
        }
    }

    public OriginsNode getChild(String literal) {
        if (children == null) return null;
        return children.get(literal);
    }

    /**
     * Re-adds each child of other through addChild, so children with the same literal merge at
     * every depth; other's origins are not merged and its children keep their old parent
     * reference.
     */
    public void mergeToSelf(OriginsNode other) {
        this.addCount(other.count);
        //children merge
        if (other.children == null) return;
        for (OriginsNode otherChild :other.children.values()) {
            this.addChild(otherChild);
        }
    }


    private URLPattern matchingPattern = null;

    public URLPattern getMatchingPattern() {
        return matchingPattern;
    }

    /**
     * this function won't update origins
     * */
    public void setMatchingPattern(URLPattern newMatchingPattern) {
        setMatchingPattern(newMatchingPattern,false);
    }


    /**
     * this assumes invoker is responsible for assuring that
     * matching_pattern matches this node.
     * @param newMatchingPattern pattern
     * @param updateOriginSeg update current origins of origins segs
     */
    public void setMatchingPattern(URLPattern newMatchingPattern, boolean updateOriginSeg) {
        // The pattern is stored before any check, so it stays set even when the match below fails.
        matchingPattern = newMatchingPattern;
        if (!updateOriginSeg) return;
        if (newMatchingPattern.reForGroup == null) {
            newMatchingPattern.compilePattern();
        }
        Matcher matcher = newMatchingPattern.reForGroup.matcher(literal);
        // matches() needs the whole literal to match; on a mismatch an Error is thrown, which a
        // catch of Exception does not stop.
        if (!matcher.matches()) {
            throw new Error("NO MATCH!");
        }
        // Origins are replaced: each capture group in order becomes one origin, and group 0, the
        // whole match, is skipped.
        origins.clear();
        for (int i = 1; i <= matcher.groupCount(); i++) {
            origins.appendOrigin(matcher.group(i));
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // literal
        sb.append("OriginsNode: ").append(literal);
        return sb.toString();
    }

    public OriginsNode(String literal, Origins origins, OriginsNode parent) {
        this.literal = literal;
        this.origins = new Origins(origins);
        this.parent = parent;
        // Because registration goes through addChild, if the parent already has a child with this
        // literal, this node's count merges into that child and this object is not kept in the
        // tree.
        if (parent != null) parent.addChild(this);
    }


}
