/*
 * Base node of the game tree: each location keeps a parent link and an optional ordered store of
 * children. Navigation methods (next, previous, index) go through the parent's store. insertAt and
 * removeAt are the two places that change the store, and both then call notifyChildrenChanged.
 * insertAt does not set the child's parent, so callers must also link the child, for example
 * through attachTo; otherwise getIndex rejects it.
 */
package net.alromex.sgf;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Class representing location in {@link Game} tree.
 *
 */
public abstract class Location implements Serializable {
    protected Location parent;
    /**
     * Null means no children. isLeaf and getChildCount rely on this, and removeAt resets the store
     * to null once it empties.
     */
    protected ChildStore childStore;
    /**
     * -1 means no index is cached yet; only package code reads or writes it.
     */
    private int cachedIndex = -1;

    public Location getChildAt(int index) {
        if (childStore == null) {
            // With no store, even index 0 throws, rather than returning null.
            throw new ArrayIndexOutOfBoundsException();
        }

        return childStore.getAt(index);
    }

    public int getChildCount() {
        if (childStore == null) {
            return 0;
        }

        return childStore.count();
    }

    public Location getGrandParent() {
        Location loc = parent;

        if (loc != null) {
            return loc.getParent();
        }

        return null;
    }

    public int getIndex(Location target) {
        if (childStore == null) {
            throw new ArrayIndexOutOfBoundsException();
        }
        // Membership is judged by the child's parent field, not by searching the store.
        if (target.getParent() != this) {
            throw new RuntimeException("Getting Index of non-child");
        }

        return childStore.indexOf(target);
    }

    public Location getNext() {
        if (getParent() == null) {
            return null;
        }

        int idx = getParent().getIndex(this);
        Location rc = null;

        if (idx < (getParent().getChildCount() - 1)) {
            rc = getParent().getChildAt(idx + 1);
        }

        return rc;
    }

    public Location getNextChild(Location target) {
        int next = getIndex(target) + 1;

        if (next < getChildCount()) {
            return getChildAt(next);
        }

        return null;
    }

    abstract Location findRoot();

    /**
     * Half-open range: first is included and last is not, so (1,3) returns the children at 1 and
     * 2.
     */
    public ArrayList < Location > getNodeRange(int first, int last) {
        ArrayList < Location > nodeList = new ArrayList < Location > ();

        for (int counter = first; counter < last; counter++) {
            nodeList.add(getChildAt(counter));
        }

        return nodeList;
    }

    public Location getPrevious() {
        if (getParent() == null) {
            return null;
        }

        int idx = getParent().getIndex(this);
        Location rc = null;

        if (idx > 0) {
            rc = getParent().getChildAt(idx - 1);
        }

        return rc;
    }

    public Location getPreviousChild(Location target) {
        int idx = getIndex(target);
        Location result = null;

        if (idx > 0) {
            result = getChildAt(idx - 1);
        }

        return result;
    }

    /**
     * Falls back to the grandparent, not the parent, when there is no earlier sibling.
     */
    public Location getPreviousInPath() {
        if (getParent() == null) {
            return null;
        }

        Location sibling = getPrevious();

        if (sibling != null) {
            return sibling;
        }

        return getGrandParent();
    }

    public void insertAfter(Location target, Location add) {
        final int idx = getIndex(target) + 1;

        insertAt(idx, add);
    }

    public void insertAt(int idx, Location add) {
        if (childStore == null) {
            childStore = new ChildStore();
        }

        childStore.insertAt(idx, add);
        notifyChildrenChanged();
    }

    public Location remove(Location target) {
        int idx = getIndex(target);

        return removeAt(idx);
    }

    public Location removeAt(int idx) {
        if (childStore == null) {
            throw new ArrayIndexOutOfBoundsException();
        }

        childStore.removeAt(idx);

        Location rc;

        // Gives the caller a location to continue from. With children [a,b,c], removeAt(2) returns
        // b and removeAt(0) also returns b, which is now first; removing the only child returns
        // the parent.
        if (childStore.count() == 0) {
            childStore = null;
            rc = getParent();
        } else {
            rc = childStore.getAt(Math.max(0, idx - 1));
        }

        notifyChildrenChanged();

        return rc;
    }

    /**
     * Only fills an empty store; if children already exist, the call does nothing.
     */
    public void setChilds(Location [] childs) {
        if (childStore == null)
            childStore = new ChildStore(childs);
    }

    /**
     * Hook for subclasses; called after every insert or removal.
     */
    protected void notifyChildrenChanged() {
        // empty implementation
    }

    int getCachedIndex() {
        return this.cachedIndex;
    }

    void setCachedIndex(int cachedIndex) {
        this.cachedIndex = cachedIndex;
    }

    public boolean getAllowsChildren() {
        return true;
    }

    public Location getParent() {
        return this.parent;
    }

    public boolean isLeaf() {
        return this.childStore == null;
    }

    public boolean isTreeGroupable() {
        return false;
    }

    /**
     * Only links the parent here; the game argument is not used at this level.
     */
    void attachTo(Game game,Location parent) {
        this.parent = parent;
    }
}
