/*
 * Builds a tree of URL nodes from the pieces that Node.nodeListOf splits each URL into, and walks
 * it with NodeVisitor callbacks. The root is made from the first element of the first URL
 * inserted; later URLs' first elements are not compared with it. Each update walks or creates the
 * chain under the root, calling onEnter on every node reached, and stops once a child limit or the
 * total node limit would be passed. depthFirst and the breadth-first walks differ in what a true
 * result from onEnter_break means. toString and toDagString render the tree as Graphviz DOT text.
 */
package com.evrovan.antispam.urltree;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.hadoop.mapreduce.Reducer;

public class UrlTree {

    private int childrenLimit;
    private int nodeLimit;
    private Node root = null;
    /**
     * Counts the nodes created, including the root; nothing here ever decreases it.
     */
    int size = 0;
    boolean hit_pre = false;
    private Map<String, Object> dynamicAttributes = new HashMap<String, Object>();

    /**
     * Defaults to 256 children per node and 65536 nodes in total.
     */
    public UrlTree() {
        this(256, 65536);
    }

    public UrlTree(int childrenLimit, int nodeLimit) {
        this.childrenLimit = childrenLimit;
        this.nodeLimit = nodeLimit;
    }

    /**
     * Descends one list element per depth, reusing a matching child or creating one. When a
     * missing child would put its parent at childrenLimit or the tree at nodeLimit, the method
     * returns and the rest of the URL is left out. By then onEnter has already run for every node
     * up to that point. For example, with childrenLimit 2, a third distinct child is refused.
     */
    public void update(String url, NodeVisitor visitor, Reducer.Context context) throws URISyntaxException {
        List<Node> nodeList = Node.nodeListOf(url);
        for (Node n : nodeList) {
        }

        if (root == null) {
            root = new Node(nodeList.get(0), true);
            size++;
        }
        visitor.onEnter(root, 0, this);
        Node parent = root;
        Node child = null;
        for (int i = 1; i < nodeList.size(); i++) {
            Node currNode = nodeList.get(i);
            child = parent.findChild(currNode);
            if (child == null) {
                if (hit_pre || (parent.childrenNum() < childrenLimit) && (size < nodeLimit)) {
                    if (url.startsWith("http://www.it.com.cn/jiankang/baike/")) {
                        hit_pre = true;
                        System.err.println("childremNum:" + parent.childrenNum() + "size:" + size
                                + url);
                    }
                }
                if (parent.childrenNum() >= childrenLimit || size >= nodeLimit) {
                    return;
                }
                child = new Node(currNode, true);
                child.parent = parent;
                parent.addChild(child);
                size++;
            }
            visitor.onEnter(child, i, this);
            parent = child;
            child = null;
        }

    }

    /**
     * Same insertion and limits as the other update, except the node list comes from
     * nodeListOf(url, uniq).
     */
    public void update(String url, String uniq, NodeVisitor visitor)
            throws URISyntaxException {
        List<Node> nodeList = Node.nodeListOf(url, uniq);
        if (root == null) {
            root = new Node(nodeList.get(0), true);
            size++;
        }
        visitor.onEnter(root, 0, this);
        Node parent = root;
        Node child = null;
        for (int i = 1; i < nodeList.size(); i++) {
            Node currNode = nodeList.get(i);
            child = parent.findChild(currNode);
            if (child == null) {
                if (parent.childrenNum() >= childrenLimit || size >= nodeLimit) {
                    return;
                }
                child = new Node(currNode, true);
                child.parent = parent;
                parent.addChild(child);
                size++;
            }
            visitor.onEnter(child, i, this);
            parent = child;
            child = null;
        }

    }

    public Node getRoot() {
        return root;
    }

    /**
     * Values the visitors share across one whole tree, beside each node's own attributes.
     */
    public Map<String, Object> getDynamicAttributes() {
        return dynamicAttributes;
    }

    /**
     * On an empty tree this hands a null root to onEnter_break, and the walk is safe only if the
     * visitor returns false for null.
     */
    public void depthFirst(NodeVisitor visitor) {
        depthFirst(visitor, 0, root);
    }

    /**
     * A true result from onEnter_break visits every child and then calls onLeave, so a parent is
     * left only after its whole subtree. A false result skips both the subtree and onLeave.
     */
    public void depthFirst(NodeVisitor visitor, int depth, Node node) {

        boolean re = visitor.onEnter_break(node, depth, this);
        if (re) {
            for (Node child : node.children()) {
                depthFirst(visitor, depth + 1, child);
            }
            visitor.onLeave(node, depth, this);
        }
    }

    /**
     * onEnter runs when a node is queued and onLeave when it is taken out, so every node of depth
     * d is left before any node of depth d+1. On an empty tree, onLeave receives null once.
     */
    public void breadthFirst(NodeVisitor visitor) {
        Queue<Node> nodeQ = new LinkedList<Node>();
        Queue<Integer> depthQ = new LinkedList<Integer>();
        visitor.onEnter(root, 0, this);
        nodeQ.offer(root);
        depthQ.offer(0);
        while (!nodeQ.isEmpty()) {
            Node node = nodeQ.poll();
            int depth = depthQ.poll();
            visitor.onLeave(node, depth, this);
            if (node == null) {
                continue;
            }
            for (Node child : node.children()) {
                visitor.onEnter(child, depth + 1, this);
                nodeQ.offer(child);
                depthQ.offer(depth + 1);
            }
        }
    }

    /**
     * Here a true result from onEnter_break ends the whole walk immediately, even at the root;
     * false lets the node be queued. This is the reverse of depthFirst, where true means descend.
     */
    public void breadthFirst_break(NodeVisitor visitor) {
        Queue<Node> nodeQ = new LinkedList<Node>();
        Queue<Integer> depthQ = new LinkedList<Integer>();
        boolean re = visitor.onEnter_break(root, 0, this);
        if (re) {
            return;
        }
        nodeQ.offer(root);
        depthQ.offer(0);
        while (!nodeQ.isEmpty()) {
            Node node = nodeQ.poll();
            int depth = depthQ.poll();
            visitor.onLeave(node, depth, this);
            if (node == null) {
                continue;
            }
            for (Node child : node.children()) {
                re = visitor.onEnter_break(child, depth + 1, this);
                if (re) {
                    return;
                }
                nodeQ.offer(child);
                depthQ.offer(depth + 1);
            }
        }
    }

    /**
     * Returns the DOT language representation
     */
    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        buf.append("digraph urltree {\n");
        NodeVisitor visitor = new NodeVisitor() {
            @Override
            public void onEnter(Node node, int depth, UrlTree tree) {
                String nodeName = String.format("N%08X", node.addressCode());
                buf.append(String.format("%s [ label=\"%s\", ];\n", nodeName,
                        node.getName()));
                if (node.parent != null) {
                    String parentNodeName = String.format("N%08X",
                            node.parent.addressCode());
                    buf.append(parentNodeName).append(" -> ").append(nodeName)
                            .append(";\n");
                }
            }
        };
        depthFirst(visitor);
        buf.append("}\n");
        return buf.toString();
    }

    /**
     * Node names combine hashCode with depth, so nodes that share a hash at one depth become a
     * single DOT node. When clearFace is set, repeated lines are dropped and the first copy kept,
     * which removes duplicate edges that such merging produces.
     */
    public String toDagString(boolean clearFace) {
        final StringBuilder buf = new StringBuilder();
        buf.append("digraph urltree {\n");
        NodeVisitor visitor = new NodeVisitor() {
            @Override
            public void onEnter(Node node, int depth, UrlTree tree) {
                String nodeName = String.format("N%08XL%02d", node.hashCode(),
                        depth);
                buf.append(String.format("%s [ label=\"%s\", ];\n", nodeName,
                        node.getName()));
                if (node.parent != null) {
                    String parentNodeName = String.format("N%08XL%02d",
                            node.parent.hashCode(), depth - 1);
                    buf.append(parentNodeName).append(" -> ").append(nodeName)
                            .append(";\n");
                }
            }
        };
        depthFirst(visitor);
        buf.append("}\n");
        if (clearFace) {
            final String repr0 = buf.toString();
            String[] lines = repr0.split("\n");
            buf.setLength(0);
            Set<String> passed = new HashSet<String>();
            for (String line : lines) {
                if (!passed.contains(line)) {
                    buf.append(line).append("\n");
                    passed.add(line);
                }
            }
        }
        return buf.toString();
    }

    /**
     * Inserts two URLs with the uniq variant, counting visits per node under "url_num". Then it
     * runs breadthFirst_break with a visitor that always returns false, so every node is visited
     * and the walk never stops early.
     */
    public static void main(String[] args) throws URISyntaxException {
        UrlTree t = new UrlTree();

        String urls = "http://news.zhibo8.cc/nba/2015-05-13/5552c87b3f7c1.htm "
                + "http://news.zhibo8.cc/nba/2015-05-13/5552d13e1b620.htm";

        String temp = "1";
        for (String url : urls.split(" ")) {
            t.update(url, temp, new NodeVisitor() {
                @Override
                public void onEnter(Node node, int depth, UrlTree tree) {
                    Map<String, Object> attrs = node.getDynamicAttributes();
                    Integer urlNum = (Integer) attrs.get("url_num");
                    urlNum = urlNum == null ? 0 : urlNum;
                    urlNum += 1;
                    attrs.put("url_num", urlNum);
                }
            });
        }

        t.breadthFirst_break(new NodeVisitor() {
            @Override
            public boolean onEnter_break(Node node, int depth, UrlTree tree) {
                String path = node.getPath();
                if (node != null && node.childrenNum() != 0) {
                    return false;
                } else {
                    return false;
                }
            }

            @Override
            public void onLeave(Node node, int depth, UrlTree tree) {
            }
        });

    }
}
