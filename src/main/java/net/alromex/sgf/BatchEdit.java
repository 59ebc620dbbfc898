/*
 * Records pending changes to a Game without applying them: subtrees to delete, per-node property
 * values, and inserted nodes and variations, each keyed by the location they follow. The lookups
 * answer as if the batch were already applied, treating anything under a deleted root as gone.
 * getAddOrder keeps the insertion sequence so the caller can replay insertions in the order they
 * were queued.
 */
package net.alromex.sgf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Collects modifications to a game (deleted trees, edited properties and
 * inserted nodes and variations) so that they can be carried out at once.
 */
public class BatchEdit {

    /**
     * Roots of deleted subtrees; a location counts as deleted if it or any ancestor is stored
     * here.
     */
    private HashSet<Location> deleteTrees = new HashSet<Location>();
    /**
     * Per node, the family values to write; a later edit of the same family replaces the earlier
     * one.
     */
    private HashMap<Node, HashMap<FamilyDef, FamilyValue>> editProperties = new HashMap<Node, HashMap<FamilyDef, FamilyValue>>();
    /**
     * Inserted nodes and variations in the order they were queued.
     */
    private ArrayList<Location> addOrder = new ArrayList<Location>();
    private HashMap<Location, Node> addedNodes = new HashMap<Location, Node>();
    /**
     * Reverse of addedNodes, from an inserted node back to the location it follows.
     */
    private HashMap<Node, Location> previousToNode = new HashMap<Node, Location>();
    private HashMap<Location, Variation> addedVariations = new HashMap<Location, Variation>();
    /**
     * Reverse of addedVariations, from an inserted variation back to the location it follows.
     */
    private HashMap<Variation, Location> previousToVariation = new HashMap<Variation, Location>();
    private Game game;

    public BatchEdit(Game game) {
        this.game = game;
    }

    /**
     * Walks up through getParent until null, so a null location gives false.
     */
    private boolean isInDeleteTree(Location location) {
        while (location != null) {
            if (deleteTrees.contains(location)) {
                return true;
            }
            location = location.getParent();
        }
        return false;
    }

    public void addEditNode(Node target, FamilyValue familyValue) {
        addEditNode(target, familyValue.getFamily(), familyValue);
    }

    /**
     * Drops every root whose parent chain reaches another stored root, leaving only the topmost
     * deletions so that no subtree is removed twice.
     */
    public HashSet<Location> getDeleteLocationTrees() {
        HashSet<Location> locations = new HashSet<Location>(deleteTrees);
        for (Location location : deleteTrees) {
            if (isInDeleteTree(location.getParent())) {
                locations.remove(location);
            }
        }
        return locations;
    }

    /**
     * Edited nodes that would be deleted anyway are left out, since their edits have nothing to
     * apply to.
     */
    public Set<Node> getEditNodes() {
        Set<Node> allNodes = editProperties.keySet();
        HashSet<Node> nodes = new HashSet<Node>(allNodes);
        for (Location location : allNodes) {
            if (isInDeleteTree(location) && location instanceof Node) {
                nodes.remove(location);
            }
        }
        return nodes;
    }

    /**
     * Only a direct deletion of the variation itself hides its parent; a deleted ancestor is not
     * checked here.
     */
    public Node getParentNode(Variation variation) {
        if (deleteTrees.contains(variation)) {
            return null;
        }
        return variation.getParentNode();
    }

    public Variation getParentVariation(Node node) {
        if (deleteTrees.contains(node)) {
            return null;
        }
        return node.getParentVariation();
    }

    /**
     * Once a node has any queued edit, only the edit map is consulted, so a family that was not
     * edited yields null instead of the node's stored value.
     */
    public FamilyValue getProperty(Node node, FamilyDef familyDef) {
        if (isInDeleteTree(node)) {
            return null;
        }

        Map<FamilyDef, FamilyValue> editNodeProperty 
                                        = getEditNodeProperty(node);
        if (editNodeProperty != null) {
            return editNodeProperty.get(familyDef);
        }
        return node.getFamilyValue(familyDef);
    }

    /**
     * A second insertion after the same location replaces the earlier entry in addedNodes, while
     * addOrder keeps both.
     */
    public void insertNode(Location location, Node node) {
        addOrder.add(node);
        addedNodes.put(location, node);
        previousToNode.put(node, location);
    }

    public void insertVariation(Location location, Variation variation) {
        addOrder.add(variation);
        addedVariations.put(location, variation);
        previousToVariation.put(variation, location);
    }
    
    /**
     * Creates the node's edit map on first use.
     */
    public void addEditNode(Node target, FamilyDef familyDef, FamilyValue familyValue) {
        HashMap<FamilyDef, FamilyValue> hashMap = editProperties.get(target);
        if (hashMap == null) {
            hashMap = new HashMap<FamilyDef, FamilyValue>();
            editProperties.put(target, hashMap);
        }
        hashMap.put(familyDef, familyValue);
    }

    public void addDeleteLocationTree(Location location) {
        this.deleteTrees.add(location);
    }

    public ArrayList<Location> getAddOrder() {
        return addOrder;
    }

    public Node getAddedNode(Location previous) {
        return addedNodes.get(previous);
    }

    public Variation getAddedVariation(Location previous) {
        return addedVariations.get(previous);
    }

    public Game getGame() {
        return game;
    }

    public Location getPreviousToNode(Node node) {
        return previousToNode.get(node);
    }

    public Location getPreviousToVariation(Variation variation) {
        return previousToVariation.get(variation);
    }

    public Variation getRootVariation() {
        return game.getRoot();
    }

    public Map<FamilyDef, FamilyValue> getEditNodeProperty(Node node) {
        return editProperties.get(node);
    }
}
