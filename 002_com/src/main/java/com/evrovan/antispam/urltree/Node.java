package com.evrovan.antispam.urltree;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One element of a URL in a UrlTree. "http://www.a.com/news/2015/1.htm?p=2" splits into the host
 * "www.a.com" (the root, the one path that does not start with the scheme), the site root
 * "http://www.a.com/", one node per directory ("news/", "2015/") and a last node for the page
 * with its query ("1.htm?p=2"). getPath is the URL up to and including the node; siblings are told
 * apart by name.
 */
public class Node {

    private final String name;
    private final String path;
    /**
     * Neither the constructors nor addChild set this; callers in the package do.
     */
    Node parent;
    /**
     * Insertion order is kept, so children() lists nodes in the order they were added.
     */
    private final Map<String, Node> children = new LinkedHashMap<String, Node>();
    private Map<String, Object> dynamicAttributes = new HashMap<String, Object>();
    /** true on the node where an inserted URL ends. */
    private boolean exist;
    /** The value given with the URL that ends here; its leaf also holds it as "detail". */
    private String unique;
    private long urlNum;
    private boolean prefixtype;

    private Node(String name, String path) {
        this.name = name;
        this.path = path;
    }

    /**
     * A new tree node from an element of nodeListOf: name, path and URL marks are copied, and the
     * dynamic attributes too when withAttributes is set. Parent and children are not.
     */
    public Node(Node other, boolean withAttributes) {
        // urlNum and prefixtype are not copied and start at 0 and false.
        this(other.name, other.path);
        this.exist = other.exist;
        this.unique = other.unique;
        if (withAttributes) {
            // Copies the entries; the values themselves are shared with other.
            this.dynamicAttributes.putAll(other.dynamicAttributes);
        }
    }

    public static List<Node> nodeListOf(String url) throws URISyntaxException {
        return nodeListOf(url, null);
    }

    /**
     * Splits url into its nodes, root first. The last node is marked as an existing URL and carries
     * uniq. Throws URISyntaxException for a malformed URL and IllegalArgumentException for one with
     * no scheme or host.
     */
    public static List<Node> nodeListOf(String url, String uniq) throws URISyntaxException {
        URI uri = new URI(url);
        if (uri.getScheme() == null || uri.getHost() == null) {
            throw new IllegalArgumentException("not an absolute url: " + url);
        }
        List<Node> nodes = new ArrayList<Node>();
        // The root's name and path are both the bare host, with no scheme or port.
        nodes.add(new Node(uri.getHost(), uri.getHost()));

        int start = url.indexOf("://") + 3;
        int authorityEnd = url.length();
        for (char c : new char[] {'/', '?', '#'}) {
            int i = url.indexOf(c, start);
            if (i >= 0 && i < authorityEnd) {
                authorityEnd = i;
            }
        }
        String siteRoot = url.substring(0, authorityEnd) + "/";
        nodes.add(new Node(siteRoot, siteRoot));

        String rest = url.substring(authorityEnd);
        // Drops the leading slash so the site root's '/' isn't doubled.
        if (rest.startsWith("/")) {
            rest = rest.substring(1);
        }
        // Splits at the first '?', so a '/' inside the query stays in the last node.
        int q = rest.indexOf('?');
        String dirs = q >= 0 ? rest.substring(0, q) : rest;
        String query = q >= 0 ? rest.substring(q) : "";
        String path = siteRoot;
        int from = 0;
        int slash;
        while ((slash = dirs.indexOf('/', from)) >= 0) {
            String dir = dirs.substring(from, slash + 1);
            path += dir;
            nodes.add(new Node(dir, path));
            from = slash + 1;
        }
        String page = dirs.substring(from) + query;
        // A URL ending in '/', or with nothing after the host, has no page node, so the last
        // directory or the site root is the node marked below.
        if (!page.isEmpty()) {
            nodes.add(new Node(page, path + page));
        }

        Node last = nodes.get(nodes.size() - 1);
        last.exist = true;
        last.unique = uniq;
        // "detail" is set only for a non-null uniq.
        if (uniq != null) {
            last.dynamicAttributes.put("detail", uniq);
        }
        return nodes;
    }

    public Node findChild(Node node) {
        // Looks up by name only, so a node from nodeListOf finds its counterpart already in the
        // tree.
        return children.get(node.name);
    }

    public void addChild(Node child) {
        // A child with a name already present replaces the old child along with its subtree.
        children.put(child.name, child);
    }

    public Collection<Node> children() {
        return children.values();
    }

    public int childrenNum() {
        return children.size();
    }

    public Node getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public boolean getExist() {
        return exist;
    }

    public String getUnique() {
        return unique;
    }

    public Map<String, Object> getDynamicAttributes() {
        return dynamicAttributes;
    }

    public long getUrlNum() {
        return urlNum;
    }

    public void setUrlNum(long urlNum) {
        this.urlNum = urlNum;
    }

    public boolean isPrefixtype() {
        return prefixtype;
    }

    public void setPrefixtype(boolean prefixtype) {
        this.prefixtype = prefixtype;
    }

    /** Identity of this very node, unlike hashCode, which equal names share. */
    public int addressCode() {
        return System.identityHashCode(this);
    }

    @Override
    public int hashCode() {
        // By name only: nodes with equal names in different branches are equal, and addressCode
        // tells them apart.
        return name.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Node && ((Node) o).name.equals(name);
    }
}
