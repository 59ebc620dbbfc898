package net.alromex.sgf;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A class to store nodes in a set and in a sorted set.
 *
 */
public class SortedNodeList implements Serializable {

    /**
     * The hash set decides membership and the tree set gives the order. Every add and remove must
     * update both. The comparator must not rank two distinct nodes equal, or the tree set keeps
     * only one of them.
     */
    private HashSet<Node> nodes = new HashSet<Node>();

    private TreeSet<Node> sortedNodes;

    private SortedSet<Node> unmodifiableView;

    SortedNodeList(Comparator<Location> comparator) {
        super();
        sortedNodes = new TreeSet<Node>(comparator);
        unmodifiableView = Collections.unmodifiableSortedSet(sortedNodes);
    }

    void addNode(Node node) {
        nodes.add(node);
        sortedNodes.add(node);
        onAdded(node);
    }

    boolean remove(Node node) {
        boolean found = nodes.contains(node);
        if(found){
            nodes.remove(node);
            sortedNodes.remove(node);
            onRemoved(node);
        }
        return found;
    }

    /**
     * A TreeSet does not reorder elements whose sort keys change, so after such changes the order
     * is rebuilt from the hash set.
     */
    void resort(){
        sortedNodes.clear();
        sortedNodes.addAll(nodes);
    }

    /**
     * Adds, removes or merely notifies an update, so onAdded and onRemoved fire only on real
     * membership changes.
     */
    void setMember(Node node, boolean isMember) {
        boolean inSet = contains(node);
        if(!isMember && inSet) {
            remove(node);
        }
        else if(isMember && !inSet) {
            addNode(node);
        }
        else if(isMember) update(node);
    }

    boolean contains(Node node) {
        return nodes.contains(node);
    }

    /**
     * The specified node was added. Subclasses can override to get once only
     * notifications of nodes that are added to the set.
     * The node is now a member of the set.
     * @param node
     */
    void onAdded(Node node) {
        // override in subclasses
    }

    void onRemoved(Node node) {
        // override in subclasses
    }

    /**
     * The specified node already exists in the set. Subclasses can override to get
     * notifications of member nodes that are updated.
     * @param node
     */
    void onUpdate(Node node) {
        // override in subclasses
    }

    /**
     * A live read-only view that follows later adds, removes and resorts.
     */
    SortedSet<Node> getView() {
        return unmodifiableView;
    }

    void update(Node node) {
        onUpdate(node);
    }

}
