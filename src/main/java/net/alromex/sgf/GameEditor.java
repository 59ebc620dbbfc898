package net.alromex.sgf;

import java.io.Reader;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.alromex.sgf.board.BoardSetup;
import net.alromex.sgf.parser.GenericPropertyFamily;
import net.alromex.sgf.property.ValueComment;
import net.alromex.sgf.property.ValueFigure;
import net.alromex.sgf.property.ValueInfo;
import net.alromex.sgf.property.ValueMark;
import net.alromex.sgf.property.ValueMove;
import net.alromex.sgf.property.ValueSetup;
import net.alromex.sgf.property.ValueTerritory;
import net.alromex.sgf.view.BoardTransform;

/**
 * Interface for editing or modifying the game, normally invisible to
 * consumers of read results.
 */
public abstract class GameEditor implements AutoCloseable {
    /**
     * Every editor begins an edit on construction and commits in close, so try-with-resources
     * pairs them. startEdit runs before subclass field initializers, so implementations cannot
     * rely on subclass fields here.
     */
    protected GameEditor() {
        this.editDepth = 0;

        startEdit();
    }
    
    /**
     * Undo/redo editors join the previous edit instead of starting a new one. editDepth is not
     * reset, so it keeps the field default.
     */
    @SuppressWarnings("hiding") protected GameEditor(final boolean isUndoRedo) {
        if (isUndoRedo) {
            continueLastEdit();
        } else {
            startEdit();
        }
    }

    /**
     * close commits even when a try-with-resources block exits by exception.
     */
    @Override
    public void close() {
        commit();
    }

    /**
     * Call to commit all the changes made by editor. Called automatically in try-resource statement.
     */
    public abstract void commit();

    public abstract void continueLastEdit();

    /**
     * Add board objects (triangles,squares,squares etc.) to given node with default handling of keeping
     * empty Node in empty node positions.
     * @param node Node to add board objects to.
     * @param newObjs Objects to be added.
     * @return First node that is added (otherwise == node).
     */
    public Location editAddBoardObject(Node node,Collection<? extends BoardObject>newObjs) {
        return editAddBoardObject(node,newObjs,true);
    }
    
    /**
     * Add board objects (triangles,squares,squares etc.) to given node.
     * @param node Node to add board objects to.
     * @param newObjs Objects to be added.
     * @param allowEmptyNodes Allow creating partial empty nodes, if node is not empty.
     * @return First node that is added (otherwise == node).
     */
    public abstract Location editAddBoardObject(Node node,Collection<? extends BoardObject>newObjs,boolean allowEmptyNodes);

    /**
     * Add move as child to the parent node.
     * @param current Parent node.
     * @param nodes Move of the child-node to be added.
     * @return Node added.
     */
    public Node editAddMove(Node current, ValueMove nodes) {
        // Wraps the move in a new Node and uses the default empty-node handling.
        return editAddNode(current, new Node(nodes));
    }

    /**
     * Add node(s) as child to the parent node with default handling of keeping
     * empty Node in empty node positions.
     * @param current Parent node.
     * @param nodes Child-node to be added.
     * @return Node added.
     */
    public Node editAddNode(Node current, Node nodes) {
        return editAddNode(current,nodes,true);
    }

    /**
     * Add node(s) as child to the parent node.
     * @param current Parent node.
     * @param nodes Child-node to be added.
     * @param allowPartialEmpty Allow partial creation of empty nodes - if based on current parent is empty node.
     * @return Node added.
     */
    public abstract Node editAddNode(Node current, Node nodes,boolean allowPartialEmpty);

    /**
     * Add node(s) as child to the parent node.
     * @param current Parent node.
     * @param nodes Child-node to be added.
     * @return Node added.
     */
    public Node editAddNodeBefore(Node current, Node nodes) {
        // Same as editAddNode but with partial empty-node creation turned off.
        return editAddNode(current, nodes, false);
    }

    /**
     * Run the editor on every node of the game in reading order.
     * @param editor Editor applied to each node.
     */
    public void editAllNodes(NodeEditor editor) {
        // Only Node locations reach the editor; other locations in reading order are skipped.
        Iterator<Location> readingOrderIterator = getGame().getReadingOrderIterator();

        while (readingOrderIterator.hasNext()) {
            Location location = readingOrderIterator.next();

            if (location instanceof Node) {
                editor.changeNode(this, (Node) location);
            }
        }
    }

    /**
     * Delete location with its subtree. The game root cannot be deleted.
     * @param location Location to be deleted.
     * @return Location after the delete, or {@code null} if nothing was deleted.
     */
    public Location editDeleteLocation(Location location) {
        // Both the root node and the root location are protected; asking to delete either does
        // nothing and returns null. Otherwise the one-element range [index, index+1) is removed.
        if (location != getGame().getRootNode() && location != getGame().getRoot()) {
            Location parent = location.getParent();
            int index = parent.getIndex(location);

            return editDeleteTree(parent, index, index + 1);
        }

        return null;
    }

    /**
     * Reorder continuations of a node.
     * @param node Node whose continuations are reordered.
     * @param from Position of the continuation to be moved.
     * @param to Target position of the continuation.
     * @return Locations after the reorder.
     */
    public Location[] editReorderContinuation(Node node, int from, int to) {
        // Position 0 means the main continuation. Other positions sit one lower among the side
        // variations, so from=3, to=1 moves index 2 to index 0.
        if (to != 0 && from != 0) {
            return editMoveTree(node, from - 1, from, node, to - 1, true);
        }

        if (to == 0) {
            return editMainVariation(node, 0, from - 1);
        }

        return editMainVariation(node, to - 1, 0);
    }

    /**
     * Receives the editor so per-node changes stay within the same edit.
     */
    public interface NodeEditor {
        void changeNode(GameEditor editor,Node node);
    }

    /**
     * Add node or nodes to game tree as variant.
     * <p>
     * Used in operations that replace a node - the new one is added as variation after old. Carries over property values if
     * addValues is <code>true</code>.
     *
     * @param node Node to have variant
     * @param n Node to be added as variant.
     *
     * @param addValues {@code true} if properties of {@code node} are added to variant.
     *
     * @return The node to be added as reference.
     */
    public abstract Node editAddVariation(Node node, Location n, boolean addValues);

    /**
     * Return the game being edited.
     * @return Game in editing.
     */
    public abstract Game getGame();

    /**
     * Add node(s) as child to the parent node.
     * @param current Parent node.
     * @param sequence List of setups or moves/nodes.
     *
     * @return Node added.
     */
    public Node editAddVariationSeq(Node current,List < ? extends BoardSetup > sequence,List < Node > nodeAttachments,boolean notEmpty) {
        // No setup condition is applied.
        return (editAddVariationSeq(current,sequence,nodeAttachments,null,notEmpty));
    }

    /**
     * Add node(s) as child to the parent node.
     * @param current Parent node.
     * @param sequence List of setups or moves/nodes.
     *
     * @return Node added.
     */
    public abstract Node editAddVariationSeq(Node current,List < ? extends BoardSetup > sequence,List < Node > nodeAttachments,Predicate<Node>setupCondition,boolean notEmpty);

    /**
     * Clear property values from game location.
     *
     * @param loc Location to clear property values.
     *
     * @return Location after edit.
     */
    public abstract Location editClearContent(Node loc);

    public abstract ValueComment editCreateComment(Node node);

    public abstract ValueFigure editCreateFigure(Node node);

    public abstract ValueInfo editCreateInfo(Node node);

    public abstract ValueMark editCreateMark(Node node);

    public abstract ValueMove editCreateMove(Node node);

    public abstract ValueSetup editCreateSetup(Node node);

    public abstract ValueTerritory editCreateTerritory(Node node);

    /**
     * Delete board objects from board objects family.
     * @param oldObjs Board objects to be deleted.
     * @return Locations after the objects are deleted, by node
     */
    public abstract Map<Node,Location> editDeleteBoardObject(Collection<? extends BoardObject>oldObjs);

    /**
     * Delete Node from tree.
     *
     * @param n Node to be deleted.
     *
     * @return Location after the deleted Node
     */
    public abstract Location editDeleteNode(Node n);

    public abstract Location editDeleteProperty(Node n, GenericPropertyFamily family);

    /**
     * Delete fragment of tree under parent. This function cannot be used to delete nodes from game - {@link #editDeleteNode(Node)} has to be used.
     *
     * @param location Parent location.
     * @param start Start index of subtree
     * @param end End index of subtree
     *
     * @return Location after the deleted Node
     */
    public abstract Location editDeleteTree(Location location, int start, int end);

    public abstract void editGenerateNodeId(Node nd);

    public abstract Location editModifyProperty(Node node, FamilyValue patch);

    /**
     * Move a continuation of the node between main and side variations.
     *
     * @param location Node whose continuations are changed.
     * @param from Source position.
     * @param to Target position.
     * @return Locations after the operation.
     */
    public abstract Location[] editMainVariation(Node location, int from, int to);

    public abstract void editMoveBoardObject(Collection<? extends BoardObject>oldObjs,BoardTransform target);

    public abstract void editMoveGame(BoardTransform trans);

    /**
     * Move location to game.
     * @param location Location to be moved.
     * @return Locations after moving operation to represent new locations.
     */
    public abstract Location[] editMoveToGame(Node location);

    /**
     * Cut location with associated sub-elements and paste as sub-element of target location.
     *
     * @param source Parent location.
     * @param start Start index of subtree.
     * @param end End index of subtree.
     * @param target Target location.
     * @param targetIndex Target index.
     * @param clearTxt Clear comment fields.
     * @return Locations after moving operation to represent new locations.
     */
    public abstract Location[] editMoveTree(Location source, int start, int end, Location target, int targetIndex, boolean clearTxt);

    /**
     * Paste SGF content after the given node.
     * @param location Node after which content is pasted.
     * @param rd Source of SGF content.
     * @return Location of the pasted content.
     */
    public Location editPasteSGF(Node location, Reader rd) {
        // The pasted content goes directly after location inside its parent variation, with
        // addEmpty set.
        Variation parentVariation = location.getParentVariation();

        return editPasteSGF(parentVariation, parentVariation.getIndex(location) + 1, rd, true);
    }

    public abstract Location editPasteSGF(Variation location, int insertPos, Reader rd, boolean addEmpty);

    public abstract void editProperty(Node node, FamilyValue patch);

    public abstract void editProperty(Node node, GenericPropertyFamily family, FamilyValue value);

    /**
     * Edit (add, change, remove) the content of the location. Depending on
     * {@link Location#isTreeGroupable()} response, the value either replaces the content of given location, or used to create new empty node after the
     * location.
     * @param loc Node to be edited (location given as Node).
     * @param value Value to be push in.
     * @return Node of the edit.
     */
    public abstract Location editPropertyChange(Node loc, FamilyValue value);

    /**
     * Start editing management (to carry out a compound action that registers as a single undo/redo command).
     * @param node Current location
     */
    public abstract void editPropertyEditStart(Node node);

    /**
     * Check that an editing operation is ongoing.
     */
    public abstract void verifyEditingOngoing();

    public abstract void startEdit();

    /**
     * Only the no-argument constructor resets this explicitly.
     */
    protected int editDepth;
}
