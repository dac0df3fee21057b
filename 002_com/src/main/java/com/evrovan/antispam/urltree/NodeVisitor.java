package com.evrovan.antispam.urltree;

/**
 * Callbacks of a UrlTree walk. A visitor overrides only what it needs; the default onEnter_break
 * calls onEnter and descends into every node that exists.
 */
public abstract class NodeVisitor {

    public void onEnter(Node node, int depth, UrlTree tree) {
    }

    /**
     * A null node returns false without calling onEnter, so an onEnter override never receives
     * null from this default.
     */
    public boolean onEnter_break(Node node, int depth, UrlTree tree) {
        if (node == null) {
            return false;
        }
        onEnter(node, depth, tree);
        return true;
    }

    public void onLeave(Node node, int depth, UrlTree tree) {
    }
}
