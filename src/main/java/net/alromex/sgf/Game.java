package net.alromex.sgf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Predicate;

import net.alromex.sgf.board.BoardBase;
import net.alromex.sgf.board.BoardMove;
import net.alromex.sgf.board.BoardSetup;
import net.alromex.sgf.parser.GameIOConfig;
import net.alromex.sgf.parser.GenericPropertyFamily;
import net.alromex.sgf.parser.NodeDataContainer;
import net.alromex.sgf.parser.SGFParser;
import net.alromex.sgf.parser.SGFReadError;
import net.alromex.sgf.parser.SGFReadWarning;
import net.alromex.sgf.parser.SGFTokenizer;
import net.alromex.sgf.parser.SGFWriter;
import net.alromex.sgf.property.BoardObjectArray;
import net.alromex.sgf.property.FamilyFigure;
import net.alromex.sgf.property.FamilyInfo;
import net.alromex.sgf.property.FamilyMove;
import net.alromex.sgf.property.FamilyRoot;
import net.alromex.sgf.property.GameResult;
import net.alromex.sgf.property.ValueComment;
import net.alromex.sgf.property.ValueFigure;
import net.alromex.sgf.property.ValueInfo;
import net.alromex.sgf.property.ValueMark;
import net.alromex.sgf.property.ValueMove;
import net.alromex.sgf.property.ValueSetup;
import net.alromex.sgf.property.ValueTerritory;
import net.alromex.sgf.view.BoardTransform;
import net.alromex.sgf.view.Diagram;
import net.alromex.sgf.view.DiagramElements;
import net.alromex.sgf.view.DiagramFileCounters;
import net.alromex.sgf.view.DiagramGeneration;
import net.alromex.sgf.view.State;

/**
 * <code>Game</code> represents a game tree. A new Game has a single empty root node.
 */
public final class Game extends GameModel
{
    /**
     * Signal variation style that appears as sequence. This does not modify the underlying 
     * database structures, but is a suggestion to user applications that variation
     * style will be presented in this way if possible.
     */
    public static final int STYLE_SIBLING = 1;

    /**
     * Default variation style.
     */
    public static final int STYLE_DEFAULT = 0;

    /**
     * Signal variation style that hides variation labels. See STYLE_SIBLING.
     */
    public static final int STYLE_HIDE_LABEL = 2;

    /**
     * Threshold for detecting variation style automatically. If more than this share
     * of the evidence points to a particular style, the style will be chosen.
     */
    public static final double STYLE_DETECT_LIMIT = 0.7;

    /**
     * Number of errors to collect, before ignoring warnings.
     */
    public static final int WARNING_COLLECT_LIMIT = 50;

    /**
     * Maximum number of undo transactions kept. commitEdit drops the oldest beyond this.
     */
    public static final int UNDO_HISTORY = 40;

    /**
     * Static and shared by all games. It is used only inside updateDiagram, synchronized on
     * itself.
     */
    private static final Diagram sharedDiagram = new Diagram();
    /**
     * Used only for node ids.
     */
    private static final Random random = new SecureRandom();

    private int variationStyle = STYLE_DEFAULT;

    /**
     * The top-level variation. Its node at index 0 is the root node, which getRootNode assumes
     * exists.
     */
    protected final Variation root = new Variation(this);

    /**
     * SGFFile attached to this Game. May be null if not attached.
     */
    private transient SGFFile sgfFile;

    /**
     * IO configuration of this game.
     */
    private final GameIOConfig config = new GameIOConfig();

    /**
     * List of pending errors for this game.
     */
    private ArrayList<SGFReadError> errors = new ArrayList<SGFReadError>();

    /**
     * Signals that game has been changed.
     */
    private transient GameChangeEvent changeEvent;
    private transient GameTreeChangeEvent treeChangeEvent;
    private transient GamePreChangeEvent preChangeEvent;

    /**
     * Current editor.
     */
    private GameEditor editor;
    
    /**
     * Signals that these locations need to be iterated for possible changes/additions.
     */
    private transient HashSet<Location> pendingLocations = new HashSet<Location>();

    /**
     * Records for single undo/redo transaction.
     */
    private transient ArrayList<UndoRecord> undoRecords = new ArrayList<UndoRecord>();

    /**
     * Nodes that have been modified.
     */
    private transient HashSet<Node> editedNodes = new HashSet<Node>();

    /**
     * Non-null only while editPasteSGF parses.
     */
    private transient ArrayList<Object[]> deferredEvents = null;

    /**
     * Recorded undo operations.
     */
    private transient ArrayList<ArrayList<UndoRecord>> undoStack;

    /**
     * Undone operations that can be redone.
     */
    private transient ArrayList<ArrayList<UndoRecord>> redoStack;

    private final SortedNodeList gameinfoList = new SortedNodeList(new LocationPathComparator());
    private final DiagramNodeList diagramList = new DiagramNodeList(new LocationPathComparator());

    static
    {
        // shared diagram used to compute cache data
        sharedDiagram.setGeneration(new DiagramGeneration(0));
        sharedDiagram.setElements(new DiagramElements(0));
        sharedDiagram.getState().setCacheUpdate(true);
    }

    /**
     * Create new game with default properties.
     *
     * @param xSize   Board x size.
     * @param ySize   Board y size.
     * @param config  Configuration used for read methods.
     */
    public Game(int xSize, int ySize, SGFConfig config)
    {
        super(xSize, ySize);

        final Node root = new Node();
        getRoot().setChilds(new Node[] { root });
        root.attachTo(this, getRoot());

        setReadConfig(config != null ? config : new SGFConfig());

        // Runs after setReadConfig, so the settings apply to the read configuration just set.
        configureConfig(SGFSettings.getSGFSettings());
    }

    /**
     * Create new game with default properties. Same as Game(xSize, ySize, null).
     *
     * @param xSize   Board x size.
     * @param ySize   Board y size.
     *
     * @see Game#Game(int, int, SGFConfig)
     */
    public Game(int xSize, int ySize)
    {
        this(xSize, ySize, null);
    }
    
    /**
     * Each child's value goes into rangeCopy, and that child's own children are stored under the
     * rangeCopy entry as key. restoreSaved relies on this keying: it looks up a location's
     * children by the stored entry, not by the fresh copy.
     */
    private void saveChildren(Location parent, int firstIndex, int afterLastIndex, Object id,
        HashMap<Object, Location[]> restoreData)
    {
        Location[] rangeCopy = new Location[afterLastIndex - firstIndex];
        for (int i = firstIndex; i < afterLastIndex; ++i)
        {
            Location root = parent.getChildAt(i).findRoot();
            rangeCopy[i - firstIndex] = root;
        }
        for (int i = firstIndex; i < afterLastIndex; ++i)
        {
            restoreChildren(parent.getChildAt(i), rangeCopy[i - firstIndex], restoreData);
        }
        restoreData.put(id, rangeCopy);
    }

    /**
     * Saves all children of location under the given key.
     */
    private void restoreChildren(Location location, Location id, HashMap<Object, Location[]> restoreData)
    {
        saveChildren(location, 0, location.getChildCount(), id, restoreData);
    }
    
    private void updateNodeLists(Node node)
    {
        ValueFigure figure = 
            (ValueFigure) node.getFamilyValue(FamilyFigure.getFamilyFigure());
        // Only a figure that starts a figure makes a node a diagram-list member.
        if ((figure != null && !figure.isStartFigure()))
        {
            figure = null;
        }
        diagramList.setMember(node, figure != null);

        ValueInfo info = (ValueInfo) node.getFamilyValue(FamilyInfo.getFamilyInfo());
        gameinfoList.setMember(node, info != null);
    }

    private void addToLists(Node node)
    {
        updateNodeLists(node);
    }

    private void refreshNodeLists(Node node)
    {
        updateNodeLists(node);
    }
    
    private String writeToString(NodeDataContainer nodeData, GameIOConfig config)
    {
        StringWriter sgf = new StringWriter();
        SGFWriter writer = new SGFWriter();
        try
        {
            // An IOException leaves whatever text was written before it as the result.
            writer.writeGame(sgf, nodeData, config);
            sgf.close();
        }
        catch (IOException ex)
        {
            // ignored
        }

        return sgf.toString();
    }

    /**
     * Generates node data. If includeTree is true, include also any childs of node and returns head of 
     * the node data chain for the node. Otherwise returns head of node data chain with no first child.
     */
    private NodeDataContainer generateNodeData(Node start, boolean isRoot, boolean includeTree)
    {
        NodeDataContainer nodeData = start.generateRawData(this, isRoot);
        if (includeTree)
        {
            NodeDataContainer lastData = null;
            final int childCount = start.getChildCount();
            for (int current = 0; current < childCount; ++current)
            {
                // Child variations are never written as root. The first one becomes firstChild and
                // the rest are chained as siblings in index order.
                NodeDataContainer variationContainer = generateVariationData(start.getVariationAt(current), false, null, null);
                if (lastData == null)
                {
                    nodeData.setFirstChild(variationContainer);
                }
                else
                {
                    lastData.setSibling(variationContainer);
                }
                lastData = variationContainer;
            }
        }
        return nodeData;
    }

    private void ensureDefaultFigure()
    {
        // if game contains no figures, insert default figure defined in user
        // settings
        if (getDiagramNodes().isEmpty())
        {
            SGFSettings settings = SGFSettings.getSGFSettings();
            ValueFigure defaultFigure = settings.getDefaultFigureCopy();
            setNodeProperty(getRootNode(), FamilyFigure.getFamilyFigure(), defaultFigure);
        }
    }
    
    /**
     * Writes the variation's nodes from firstChild through lastChild, inclusive. A null or missing
     * firstChild means index 0, and a null or missing lastChild means the last node. firstChild at
     * 2 and lastChild at 4 give nodes 2, 3 and 4. An empty range returns null.
     */
    private NodeDataContainer generateVariationData(Variation variation, boolean isRoot,
        Node firstChild, Node lastChild)
    {
        int afterLastIndex = variation.getChildCount();
        int nodeIdx;
        if (firstChild == null || (nodeIdx = variation.getIndex(firstChild)) < 0)
            nodeIdx = 0;

        if (lastChild != null)
        {
            int lastIdx = variation.getIndex(lastChild);
            if (lastIdx >= 0)
                afterLastIndex = lastIdx + 1;
        }

        NodeDataContainer firstContainer = null;
        NodeDataContainer lastContainer = null;

        while (nodeIdx < afterLastIndex)
        {
            Node node = variation.getNodeAt(nodeIdx);
            // Only the node at index 0 can be written as root, and only when isRoot is true.
            NodeDataContainer nodeData = generateNodeData(node, nodeIdx == 0 && isRoot, true);

            if (firstContainer == null)
            {
                firstContainer = nodeData;
            }
            else
            {
                lastContainer.setNextContainer(nodeData);
            }
            lastContainer = nodeData;
            ++nodeIdx;
        }

        return firstContainer;
    }

    /**
     * Used while reading SGF. Events and undo data are produced only while deferredEvents is set,
     * which happens during editPasteSGF. A file load inserts silently.
     */
    private void insertLocations(Location targetParent, Location[] nodes, int index)
    {
        if (nodes.length == 0)
            return;
        // An empty parent takes the whole array at once. Otherwise nodes go in one by one at
        // consecutive indices from index, which keeps their order.
        if (targetParent.getChildCount() == 0)
        {
            targetParent.setChilds(nodes);
        }
        else
        {
            for (int i = 0; i < nodes.length; ++i)
                targetParent.insertAt(i + index, nodes[i]);
        }
        for (Location n : nodes)
        {
            n.attachTo(this, targetParent);
            if (n instanceof Node)
            {
                addToLists((Node) n);
            }
        }
        if (deferredEvents != null)
        {
            int[] pos = new int[nodes.length];
            for (int i = 0; i < nodes.length; ++i)
                pos[i] = index + i;
            // Reads changeEvent, so it must exist. editPasteSGF runs this inside an edit.
            treeChangeEvent = new GameTreeChangeEvent(this, true, targetParent, nodes, pos);
            fireTreeChangeEvent();
            deferredEvents.add(new Object[] {targetParent, nodes, pos});
            changeEvent.setBoardChanged(true);
        }
    }

    /**
     * The subtree is cleared before the location itself is removed, and the cursor goes to its
     * parent.
     */
    private void deleteLocation(Location location)
    {
        clearSubtree(location);
        Location next = location.getParent();
        replaceChildUndoable(location, next);
        firePreChangeEvent();
    }

    /**
     * When delete is true, each child's subtree is cleared first, so every removed descendant gets
     * its own undo record before the child itself is removed.
     */
    private Location deleteRange(Location parent, int firstChild, int afterLastChild,
        boolean delete)
    {
        if (delete)
        {
            for (int i = firstChild; i < afterLastChild; ++i)
            {
                Location child = parent.getChildAt(i);
                if (child.getChildCount() > 0)
                    clearSubtree(child);
            }
        }
        
        Location childUp;
        if (firstChild > 0)
        {
            childUp = parent.getChildAt(firstChild - 1);
        }
        else if (afterLastChild < parent.getChildCount() - 1)
        {
            childUp = parent.getChildAt(afterLastChild);
        }
        else
        {
            childUp = parent;
        }
        
        // Works from the last index down, so removing a child never shifts the indices still to be
        // visited.
        for (int i = afterLastChild - 1; i >= firstChild; --i)
        {
            Location child = parent.getChildAt(i);
            if (child instanceof Node)
            {
                Node node = (Node)child;
                // A sole remaining node is emptied instead of removed, so the variation keeps at
                // least one node. That node becomes the cursor.
                if (parent.getChildCount() < 2)
                {
                    clearNode(node);
                    childUp = node;
                    break;
                }
                // A node that still holds variations is emptied and kept, so its variations stay
                // attached.
                if (node.getChildCount() > 0)
                {
                    clearNode(node);
                    continue;
                }
            }
            replaceChildUndoable(child, childUp);
        }

        firePreChangeEvent();
        return childUp;
    }

    /**
     * Post-order: descendants are removed before their parents. The final step removes every child
     * of target as one undoable record, with target as the cursor.
     */
    private void clearSubtree(Location target)
    {
        for (int i = target.getChildCount() - 1; i >= 0; --i)
            clearSubtree(target.getChildAt(i));
        int[] pathToTarget = new int[target.getChildCount()];
        for (int i = 0; i < target.getChildCount(); ++i)
            pathToTarget[i] = i;
        removeChildrenUndoable(target, pathToTarget, target);
    }

    /**
     * Guesses the variation style from the top-level line. Only nodes with a non-empty comment
     * vote. A commented node with variations votes branch, and a commented node following a node
     * with variations votes tree.
     */
    private void updateVariationStyle()
    {
        // The current order starts with one vote. Default order starting at branch 1 plus two
        // commented branching nodes gives 3 of 3, which is 1.0 > 0.7, so the sibling bit is
        // cleared.
        int branchSequence = 0;
        int treeSequence = 0;
        if (getVariationOrder() == STYLE_SIBLING)
        {
            treeSequence = 1;
        }
        else
        {
            branchSequence = 1;
        }

        boolean firstHasBranch = false;

        for (int i = 0; i < root.getChildCount(); ++i)
        {
            Node current = root.getNodeAt(i);

            if (current.getComment() == null || current.getComment().length() <= 0)
            {
                firstHasBranch = current.getChildCount() > 0;
                continue;
            }
            if (current.getChildCount() > 0)
                ++branchSequence;
            if (firstHasBranch)
                ++treeSequence;
            firstHasBranch = current.getChildCount() > 0;
        }

        double total = branchSequence + treeSequence;
        // Fewer than three votes leaves the style unchanged. Two branch and two tree votes give
        // 0.5 each, and the style also stays unchanged.
        if (total < 3)
            return;

        double branchRatio = branchSequence / total;
        if (branchRatio > STYLE_DETECT_LIMIT)
        {
            // Only the STYLE_SIBLING bit is changed. STYLE_HIDE_LABEL keeps its value.
            setVariationStyle(getVariationStyle() & ~STYLE_SIBLING);
        }
        else
        {
            double treeRatio = treeSequence / total;
            if (treeRatio > STYLE_DETECT_LIMIT)
                setVariationStyle(getVariationStyle() | STYLE_SIBLING);
        }
    }
    
    private void collectBoardObjects(Node start, boolean includeVariations, HashSet<BoardObject> objects)
    {
        start.getAllBoardObjects(this, objects);
        if (includeVariations)
        {
            for (int i = 0; i < start.getChildCount(); ++i)
            {
                Variation var = start.getVariationAt(i);
                for (int j = 0; j < var.getChildCount(); ++j)
                    collectBoardObjects(var.getNodeAt(j), includeVariations, objects);               
            }
        }
    }
    
    /**
     * The variation's own nodes from index are searched first. After that the variations of all
     * its nodes are searched depth-first, including those before index.
     */
    private Node findNodeFrom(Variation variation, int index, Predicate<Node> condition)
    {
        for (int i = index; i < variation.getChildCount(); ++i)
        {
            Node node = variation.getNodeAt(i);
            if (condition.test(node))
            {
                return node;
            }
        }
        for (int i = 0; i < variation.getChildCount(); ++i)
        {
            Node node = variation.getNodeAt(i);
            for (int j = 0; j < node.getChildCount(); ++j)
            {
                Variation child = node.getVariationAt(j);
                Node result = findNodeFrom(child, 0, condition);
                if (result != null)
                {
                    return result;
                }
            }
        }
        return null;
    }
    
    private void flushModifiedLocations()
    {
        // add extra variations to modified single nodes
        if (pendingLocations.size() > 0)
        {
            Iterator<Location> changed = pendingLocations.iterator();
            // The field is replaced before iterating because addNode below fires tree events that
            // add to pendingLocations. Adding to the set being iterated would break this iterator.
            pendingLocations = new HashSet<Location>();
            while (changed.hasNext())
            {
                Location location = changed.next();
                Location last;
                Location parent;
                // A Node location that has variations and is the last node of its variation gets
                // an empty node after it. For a variation location, the same check is made on its
                // last node.
                if (location.getChildCount() > 0)
                {
                    if (location instanceof Node)
                    {
                        parent = location.getParent();

                        if (location == parent.getChildAt(parent.getChildCount() - 1))
                        {
                            final Node emptyNode = new Node();
                            addNode((Node)location, emptyNode, true);
                        }
                    }
                    else
                    {
                        last = location.getChildAt(location.getChildCount() - 1);
                        if (last.getChildCount() > 0)
                        {
                            final Node emptyNode = new Node();
                            addNode((Node)last, emptyNode, true);
                        }
                    }
                }
            }
        }
        // Discards the locations recorded while the empty nodes above were added, so the flush
        // does not feed itself on the next commit.
        pendingLocations.clear();
    }
    
    private Location lastLeafOf(Node node)
    {
        while (node.getSiblingCount() != 0)
            node = (Node) node.getSiblingAt(node.getSiblingCount() - 1).getChildAt(
                node.getSiblingAt(node.getSiblingCount() - 1).getChildCount() - 1);
        return node;
    }

    private Location lastNodeOfVariation(Variation variation)
    {
        while (true)
        {
            Node node = (Node) variation.getChildAt(variation.getChildCount() - 1);
            if (node.getSiblingCount() == 0)
                return node;
            variation = node.getSiblingAt(node.getSiblingCount() - 1);
        }
    }

    private Location[] childrenAt(Location parent, int[] path)
    {
        Location[] nodes = new Location[path.length];
        for (int i = 0; i < path.length; ++i)
            nodes[i] = parent.getChildAt(path[i]);
        return nodes;
    }
    
    private ArrayList<ArrayList<UndoRecord>> getRedoStack()
    {
        if (redoStack == null)
            redoStack = new ArrayList<ArrayList<UndoRecord>>();
        return redoStack;
    }

    private ArrayList<ArrayList<UndoRecord>> getUndoStack()
    {
        if (undoStack == null)
            undoStack = new ArrayList<ArrayList<UndoRecord>>();
        return undoStack;
    }
    
    /**
     * The minimum starts at 52 and the maximum at 0, so the first qualifying position replaces
     * both. With no qualifying position, xMax - xMin stays negative and null is returned.
     */
    private BoardArea computeUsedArea(HashSet<BoardObject> objects)
    {
        int xMax = 0, yMax = 0;
        int xMin = 52;
        int yMin = 52;
        Iterator<BoardObject> objectIter = objects.iterator();
        while (objectIter.hasNext())
        {
            BoardObject obj = objectIter.next();            
            // Only objects matching FILTER_SHOWCRIT count. Both their start and end positions
            // widen the area when they are on the board. Positions (3,4) and (10,2) give the area
            // (3,2) to (10,4).
            if (obj.isOneOfTypes(BoardObject.FILTER_SHOWCRIT))
            {
                BoardPosition pos = obj.getPosition();
                if (pos != null && pos.isBoard())
                {
                    xMin = Math.min(xMin, pos.getX());
                    yMin = Math.min(yMin, pos.getY());
                    xMax = Math.max(xMax, pos.getX());
                    yMax = Math.max(yMax, pos.getY());
                }
                BoardPosition pos2 = obj.getEndPosition();
                if (pos2 != null && pos2.isBoard())
                {
                    xMin = Math.min(xMin, pos2.getX());
                    yMin = Math.min(yMin, pos2.getY());
                    xMax = Math.max(xMax, pos2.getX());
                    yMax = Math.max(yMax, pos2.getY());                    
                }
            }
        }
        if (xMax - xMin >= 0 && yMax - yMin >= 0)
            return BoardArea.getArea(xMin, yMin, xMax, yMax);
        else
            return null;
    }

    private void restoreSaved(Location target, int targetIndex, Object id,
        HashMap<Object, Location[]> restoreData)
    {
        // No entry under this key means there is nothing to restore, which also ends the recursion
        // at leaves.
        Location[] toRestore = restoreData.get(id);
        if (toRestore == null)
            return;

        Location[] rangeCopy = new Location[toRestore.length];
        for (int i = 0; i < rangeCopy.length; ++i)
            rangeCopy[i] = toRestore[i].findRoot();

        // All locations of one level are inserted in one undoable step. Each one's children are
        // then restored under the key toRestore[i], matching how saveChildren stored them.
        insertLocationsUndoable(target, rangeCopy, targetIndex, target);
        for (int i = 0; i < rangeCopy.length; ++i)
        {
            restoreSaved(rangeCopy[i], 0, toRestore[i], restoreData);
        }
    }
    
    /**
     * Returns position for one of the 4 atari-go start stones.
     * 
     * @param gameConf
     *            Game configuration object identifying board size.
     * @param locationType
     *            Index of the start stone, 0 to 3.
     * 
     * @return BoardPosition representing atari-go starting stone location, or null for other indices.
     */
    public static BoardPosition atarigoStartSetup(GameConf gameConf, int locationType)
    {
        // Integer halves. On 19x19, x = y = 9, giving (9,10), (9,9), (10,9) and (10,10).
        int x = gameConf.getXSize() / 2;
        int y = gameConf.getYSize() / 2;
        switch (locationType)
        {
            case 0:
                return BoardPosition.getPosition(x, y + 1);
            case 1:
                return BoardPosition.getPosition(x, y);
            case 2:
                return BoardPosition.getPosition(x + 1, y);
            case 3:
                return BoardPosition.getPosition(x + 1, y + 1);
            default:
                return null;
        }
    }

    /**
     * Compares positions of two locations in a game. Returns 0 only if both are the same location,
     * a negative value if the first comes before the second in reading order, and a positive value otherwise.
     * <p>Returned value reflects the reading order in the given variation style.
     */
    public static int comparePath(int variationStyle, Location first, Location second)
    {
        // trivial case
        if (first == second)
            return 0;
        
        int firstDepth = getPathDepth(first);
        int secondDepth = getPathDepth(second);
        
        Location firstParent = first.getParent();
        Location secondParent = second.getParent();

        // Only one of these two loops runs. It lifts the deeper location until both are at the
        // same depth.
        for (int i = 0; i < firstDepth - secondDepth; ++i)
        {
            first = firstParent;
            firstParent = first.getParent();
        }

        for (int i = 0; i < secondDepth - firstDepth; ++i)
        {
            second = secondParent;
            secondParent = second.getParent();
        }
        
        // if one location is an ancestor of the other, the one with lower depth comes first.
        if (first == second)
        {
            if (firstDepth < secondDepth)
                return -1;
            else
                return 1;
        }
        
        // Both climb in lockstep until their parents coincide. At that point first and second are
        // distinct siblings, so their indices never tie in the default style.
        for (;;)
        {
            firstParent = first.getParent();
            secondParent = second.getParent();
            if (firstParent == secondParent)
            {
                if (variationStyle == Game.STYLE_DEFAULT)
                {
                    // Default style is plain child order: everything under child i reads before
                    // child i + 1.
                    int position = firstParent.getIndex(first);
                    int comparePositions = firstParent.getIndex(second);
                    if (position < comparePositions)
                        return -1;
                    else
                        return 1;
                }
                else
                {
                    int referenceFirst = firstParent.getIndex(first);
                    int referenceSecond = firstParent.getIndex(second);
                    
                    // a location below the common ancestor's child is placed after that child
                    int adj1 = 1, adj2 = 1;
                    // A location whose depth still equals its starting depth was never climbed, so
                    // it is the original location, not an ancestor of it.
                    if (getPathDepth(first) == firstDepth)
                    {
                        adj1 = 0;
                    }
                    if (getPathDepth(second) == secondDepth)
                    {
                        adj2 = 0;
                    }

                    // Example: first lies inside variation 1 of the common parent (1 + 1 = 2) and
                    // second is child 3 itself (3 + 0 = 3). 2 < 3, so the result is negative.
                    if (referenceFirst + adj1 < referenceSecond + adj2)
                        return -1;
                    else
                        return 1;
                }
            }
            first = firstParent;
            second = secondParent;
        }
    }
    
    private void finishEdit()
    {
        // Deletions are announced before the lists are rebuilt and before the change event fires.
        firePreChangeEvent();
        if (!isModified())
            setModified(true);
        nextVersion();
        recomputeAllLists();
        fireChangeEvent();
    }
    
    private void ensureChangeEvent()
    {
        if (changeEvent == null)
            changeEvent = new GameChangeEvent(this);
    }
    
    /**
     * Return sequence of nodes on the path of the given node.
     * @param node Node whose path is used.
     * @param stopNode Node at which the sequence stops, or null.
     * @return List of nodes in game tree in reading order starting from root node.
     */
    public static List<Node> getLinearSequence(Node node, Node stopNode)
    {
        Location[] path = getPath(node);
        return new VariationNodeList2(path, stopNode);
    }

    /**
     * Return sequence of nodes on the path of the given node.
     */
    public static List<Node> getLinearSequence(Node node)
    {
        return new VariationNodeList2(getPath(node), null);
    }
    
    /**
     * Return array of location indices identifying the game node. Each index is the position
     * of the next location on the path within its parent.
     *   
     * @param node Node or branch node for which the indices are returned.
     * @return Array of indices, or null if the path is empty. 
     */    
    public static int[] getLocationToInt(Location node)
    {
        Location[] path = getPath(node);
        if (path.length == 0)
            return null;
        int[] indexArray = new int[path.length - 1];
        for (int i = 0; i < indexArray.length; ++i)
        {
            indexArray[i] = path[i].getIndex(path[i + 1]);
        }
        return indexArray;
    }

    /**
     * Returns the path to the location from the game tree root as array. 
     * The array returned is the size of the path.
     */
    public static Location[] getPath(Location location)
    {
        int depth = getPathDepth(location);
        Location[] path = new Location[depth];
        while (location != null)
        {
            // Filled from the end because the walk goes upward.
            path[--depth] = location;
            location = location.getParent();            
        }
        return path;
    }

    /**
     * Returns the number of locations from the location up to the tree root, inclusive.
     */
    public static int getPathDepth(Location location)
    {
        int depth = 0;
        while (location != null)
        {
            ++depth;
            location = location.getParent();
        }
        return depth;
    }

    /**
     * Numbering stays on from includeNumbersNode onward, because the state flag is never reset in
     * this loop. Only the focus node gets the figure override.
     */
    private void applyNodesToDiagram(Diagram d, List<Node> nodes,
        Node focusNode, ValueFigure figure, Node includeNumbersNode)
    {
        State state = d.getState();
        for (int i = 0; i < nodes.size(); ++i)
        {
            Node node = nodes.get(i);

            d.getState().setNodesLeft(nodes.size() - 1 - i);

            if (includeNumbersNode == node)
                state.setIncludeNumbers(true);

            HashMap<GenericPropertyFamily, FamilyValue> valueMap = null;
            if (focusNode == node)
            {
                state.setInDiagram(true);
                if (figure != null)
                {
                    valueMap = new HashMap<GenericPropertyFamily, FamilyValue>();
                    valueMap.put(figure.getFamily(), figure);
                }
            }
            boolean lastNode = i == (nodes.size() - 1);
            // The last node is applied with false and is not cleared afterwards. Every earlier
            // node is cleared after it is applied.
            node.applyNode(this, d, valueMap, !lastNode);
            if (lastNode)
                break;
            node.clearNode(this, d);
        }
    }
    
    /**
     * Return BoardPosition of a handicap stone by index.
     * <p>With an odd number of more than four stones, the last stone is placed at the center.
     *
     * @param gameConf The game configuration defining the board size. 
     * @param howMany  Board size from which corner stones are placed on the fourth line instead of the third.
     * @param count    Number of handicap stones.
     * @param index    Index of the stone position.
     * @return Handicap move position.
     * @throws RuntimeException if index is not a valid stone index.
     */
    public static BoardPosition handicapLocation(GameConf gameConf, int howMany, int count,
        int index)
    {
        int xSize = gameConf.getXSize();
        int ySize = gameConf.getYSize();
        // For an odd count above four, the last stone takes the centre instead of its switch
        // entry. Count 5 puts index 4 at (9,9), and count 9 puts index 8 there, although index 8
        // has no entry of its own.
        if (count > 4 && index == count - 1 && (count & 1) != 0)
        {
            return BoardPosition.getPosition(xSize / 2, ySize / 2);
        }
        else
        {
            int xCorner = xSize < howMany ? 2 : 3;
            int yCorner = ySize < howMany ? 2 : 3;
            switch (index)
            {
                case 0:
                    return BoardPosition.getPosition(xSize - xCorner - 1, yCorner);
                case 1:
                    return BoardPosition.getPosition(xCorner, ySize - yCorner - 1);
                case 2:
                    return BoardPosition.getPosition(xCorner, yCorner);
                case 3:
                    return BoardPosition.getPosition(xSize - xCorner - 1,
                        ySize - yCorner - 1);
                case 4:
                    return BoardPosition.getPosition(xCorner, ySize / 2);
                case 5:
                    return BoardPosition.getPosition(xSize - xCorner - 1, ySize / 2);
                case 6:
                    return BoardPosition.getPosition(xSize / 2, yCorner);
                case 7:
                    return BoardPosition.getPosition(xSize / 2, ySize - yCorner - 1);
            }
            // Reached for index 8 or more with an even count, or for any index outside 0 to 7 when
            // no centre stone applies.
            throw new RuntimeException("Invalid handicap move " + howMany + " " + count
                + " " + index);
        }
    }

    /**
     * Returns the positions of handicap stones. Empty if fewer than two stones.
     */
    public static HashSet<BoardPosition> handicapPositions(GameConf gameConf, int howMany,
        int positionCount)
    {
        HashSet<BoardPosition> handicapPositions = new HashSet<BoardPosition>(positionCount);
        // A count of 0 or 1 yields no positions.
        if (positionCount > 1)
        {
            for (int i = 0; i < positionCount; ++i)
            {
                handicapPositions.add(handicapLocation(gameConf, howMany, positionCount, i));
            }
        }
        return handicapPositions;
    }

    /**
     * Returns the handicap stones as black setup stones. Empty if fewer than two stones.
     */
    public static BoardObjectArray<BoardSetup> handicapStones(GameConf gameConf, int howMany,
        int positionCount)
    {
        BoardObjectArray<BoardSetup> handicapStones = new BoardObjectArray<BoardSetup>(positionCount);

        if (positionCount > 1)
        {
            for (int i = 0; i < positionCount; ++i)
            {
                BoardSetup setup = new BoardSetup();
                setup.setColor(1);
                setup.setPosition(handicapLocation(gameConf, howMany, positionCount, i));
                handicapStones.add(setup);
            }
        }
        return handicapStones;
    }
    
    /**
     * The game comes with one default root node, which is removed so the parsed chain supplies the
     * root node.
     */
    static Game fromContainer(NodeDataContainer firstNode, String sgfEncoding)
    {
        Game game = FamilyRoot.getFamilyRoot().getGame(firstNode, sgfEncoding);
        
        Variation variation = game.root;
        variation.removeAt(0);
        game.parseContainer(game.getRoot(), 0, firstNode, true);

        // settings may force the character set
        SGFSettings settings = SGFSettings.getSGFSettings();
        if (settings.isForceCharacterSet())
            game.getConfig().setCharacterSet(settings.getCharacterSet());
        
        // The lists are rebuilt before ensureDefaultFigure, which reads the diagram list. The
        // variation style is guessed last, from the finished tree.
        game.updateDiagram(game.getRoot());
        game.recomputeAllLists();
        game.ensureDefaultFigure();
        game.updateVariationStyle();
        
        return game;
    }
    
    /**
     * Two passes. The first counts the chain so all nodes of this level go in with one insertion.
     * The second creates one Variation per child container of each node and fills it recursively.
     */
    private void parseContainer(Variation variation, int position, NodeDataContainer data, boolean firstIsRoot)
    {
        NodeDataContainer startData = data;
        int count = 0;
        while (data != null)
        {
            ++count;
            data = data.getNextContainer();
        }
        data = startData;
        Node[] nodes = new Node[count];
        for (int i = 0; i < count; ++i)
        {
            nodes[i] = new Node();
            data.doInputConversion(this);
            // Only the first node of the top-level chain can be parsed as the root node. Recursive
            // calls pass false.
            nodes[i].parseRawData(this, data, firstIsRoot && i == 0);
            data = data.getNextContainer();
        }
        insertLocations(variation, nodes, position);

        for (int i = 0; i < count; ++i)
        {
            Node node = variation.getNodeAt(position + i);
            // startData advances in step with the node index, so node i is paired with the i-th
            // container of the chain.
            int childCount = startData.getChildCount();
            if (childCount > 0)
            {
                Variation[] vars = new Variation[childCount];
                for (int j = 0; j < vars.length; ++j)
                    vars[j] = new Variation(this);
                insertLocations(node, vars, 0);
                data = startData.getFirstChild();
                for (int j = 0; j < vars.length; ++j)
                {
                    parseContainer(vars[j], 0, data, false);
                    data = data.getSibling();
                }
            }
            startData = startData.getNextContainer();
        }
    }
    
    private Location stepBackWithVariations(Location node, boolean includeVariations)
    {
        if (!includeVariations)
        {
            return stepBackNoVariation(node);
        }

        Location parent = node.getParent();

        if (parent == null)
            return null;
        int index = parent.getIndex(node);
        // In sibling order, a first variation is preceded by the node after its branch node. A
        // later variation is preceded by the end of the variation before it.
        if (node instanceof Variation)
        {
            if (index == 0)
            {
                Location parentNode = parent.getParent();
                if (parentNode == null)
                    return null;
                return parentNode.getNextChild(parent);
            }
            else
            {
                return lastNodeOfVariation((Variation) node.getPrevious());
            }
        }
        else
        {
            // The second node is preceded directly by the first. Further nodes are preceded by the
            // end of the variations read after the previous node.
            if (index == 0)
                return node.getParent();
            node = parent.getChildAt(index - 1);
            if (index == 1)
            {
                return node;                
            }
            else
            {
                return lastLeafOf((Node) node);
            }
        }
    }
    
    private Location stepNextWithVariations(Location node, boolean includeVariations)
    {
        if (!includeVariations)
        {
            return stepNextNoVariation(node);
        }

        // Pre-order: first child first, otherwise the next sibling of the nearest ancestor that
        // has one.
        if (node.getChildCount() > 0)
        {
            return node.getChildAt(0);
        }

        for (;;)
        {
            Location parentNode = node.getParent();
            if (parentNode == null)
                return null;
            int index = parentNode.getIndex(node);
            if (++index < parentNode.getChildCount())
                return parentNode.getChildAt(index);
            node = parentNode;
        }
    }

    /**
     * If the cursor would become the top-level variation while the root node is being removed, the
     * node after it is used instead.
     */
    private void replaceChildUndoable(Location child, Location nextChild)
    {
        Location parent = child.getParent();
        int index = parent.getIndex(child);
        if (nextChild == getRoot() && index == 0)
            nextChild = parent.getChildAt(1);
        // record type 2: removal
        undoRecords.add(new UndoRecord(this, 2, child, nextChild, index));
        removeChildAt(parent, index, nextChild);
    }
    
    private void removeChildrenUndoable(Location location, int[] path, Location nextChild)
    {
        if (path.length == 0)
            return;

        Location[] nodes = childrenAt(location, path);
        // Only when the cursor is the top-level variation: it becomes the first child whose index
        // breaks the run 0, 1, 2, and so on.
        if (nextChild == getRoot())
        {
            for (int i = 0; i < path.length; ++i)
            {
                if (path[i] != i)
                {
                    nextChild = location.getChildAt(i);
                    break;
                }
            }
        }
        // record type 2: removal
        undoRecords.add(new UndoRecord(this, 2, location, nodes, nextChild, path));
        removeAtIndices(location, path, nextChild);
    }
    
    /**
     * Transient fields are rebuilt because they are not serialized. The undo and redo stacks stay
     * null until their getters create them, and the attached file and pending events stay unset.
     */
    private void readObject(java.io.ObjectInputStream stream)
        throws java.io.IOException, ClassNotFoundException
    {
        stream.defaultReadObject();
        undoRecords = new ArrayList<UndoRecord>();
        pendingLocations = new HashSet<Location>();
        editedNodes = new HashSet<Node>();
        getConfig().updateGame(this);
    }

    private void removeFromLists(Node node)
    {
        diagramList.remove(node);
        gameinfoList.remove(node);
    }

    private void fillDiagram(Diagram d, List<Node> nodes)
    {
        d.clearContent();
        if (d.getGameConf() != this)
            d.setGameConf(this);
        State state = d.getState();
        state.clear();
        state.setInDiagram(true);
        state.setIncludeNumbers(false);
        if (!nodes.isEmpty())
        {
            d.setLastNode(nodes.get(nodes.size() - 1));
        }
        for (int i = 0; i < nodes.size(); ++i)
        {
            Node node = nodes.get(i);
            node.applyNode(this, d, null, true);
        }
    }

    private void firePreChangeEvent()
    {
        if (preChangeEvent != null)
        {
            // The field is cleared before firing, so removals triggered by listeners start a new
            // event instead of being added to one already sent.
            GamePreChangeEvent tmp = preChangeEvent;
            preChangeEvent = null;
            firePreChange(tmp);
        }
    }

    /**
     * Promotes part of the tree around start. The nodes after start move into a new variation of
     * start at index moveNode. If gameInfoNode is not negative, the contents of start's variation
     * at that index become the continuation after start.
     */
    private Location[] rearrangeVariation(Node start, int moveNode, int gameInfoNode,
        HashMap<Object, Location[]> restoreData)
    {
        Variation source = start.getParentVariation();
        int sourceIdx = source.getIndex(start);
        // The variation is captured by reference before the new variation is inserted, because
        // that insertion can shift its index. Its index is looked up again below.
        Location targetParentSite = gameInfoNode >= 0 ? start.getChildAt(gameInfoNode)
            : null;

        // The range is saved before deleteRange clears and removes it. restoreSaved rebuilds it
        // from the saved data.
        Object sourceRestoreKey = saveRange(source, sourceIdx + 1,
            source.getChildCount(), restoreData);
        deleteRange(source, sourceIdx + 1, source.getChildCount(), true);
        int moveNodeIdx = moveNode;
        // move the rest of the sequence into a new variation of start
        Variation tmp = new Variation(this);
        insertNodeUndoable(start, tmp, moveNodeIdx, start);
        restoreSaved(tmp, 0, sourceRestoreKey, restoreData);

        if (targetParentSite != null)
        {
            Object gameInfoRestoreKey = saveRange(targetParentSite, 0, targetParentSite
                .getChildCount(), restoreData);
            int index = start.getIndex(targetParentSite);
            deleteRange(start, index, index + 1, true);
            restoreSaved(source, sourceIdx + 1, gameInfoRestoreKey, restoreData);
        }
        else
        {
            // With no variation to promote, start gets an empty node after it, so the moved nodes
            // still hang off a following position.
            insertNodeUndoable(source, new Node(), sourceIdx + 1, source);
        }

        // Both entries are start itself.
        return new Location[] {source.getChildAt(sourceIdx), source.getChildAt(sourceIdx)};
    }
    
    private Object saveRange(Location target, int startIndex, int afterLastIndex,
        HashMap<Object, Location[]> restoreData)
    {
        // A fresh Object per call keeps several saved ranges apart in one restoreData map.
        Object restoreKey = new Object();
        saveChildren(target, startIndex, afterLastIndex, restoreKey, restoreData);
        return restoreKey;
    }

    private static boolean matchesNodeId(String id, Node node)
    {
        // id must not be null. A node without an id never matches.
        return id.equals(node.getNodeId());
    }
    
    /**
     * Turns each insertion recorded during a paste into an insertion undo record. All of them
     * share the same cursor location.
     */
    void flushDeferredEvents(Location root)
    {
        if (deferredEvents == null)
            return;
        for (int i = 0; i < deferredEvents.size(); ++i)
        {
            Object[] eventData = deferredEvents.get(i);
            Location sourceLocation = (Location) eventData[0];
            Location[] nodes = (Location[]) eventData[1];
            int[] pos = (int[]) eventData[2];
            // record type 1: insertion
            undoRecords.add(new UndoRecord(this, 1, sourceLocation, nodes, root, pos));
        }
        // Resetting to null makes later insertLocations calls silent again.
        deferredEvents = null;
    }
    
    /**
     * A node is removed only when it has no variations and its variation holds at least two nodes.
     * Otherwise it is emptied and returned itself, so a variation never becomes empty through this
     * method.
     */
    Location deleteNode(Node node)
    {
        Variation variation = node.getParentVariation();
        if (node.getChildCount() == 0)
        {
            Location nextChild;
            if (variation.getChildCount() < 2)
            {
                clearNode(node);
                nextChild = node;
            }
            else
            {
                // The cursor moves to the previous node. For a first node it moves to the branch
                // node, and at top level, where there is no parent node, to the following node.
                nextChild = node.getPrevious();

                if (nextChild == null)
                {
                    Node parent = variation.getParentNode();
                    if (parent != null)
                    {
                        nextChild = parent;
                    }
                    else
                    {
                        nextChild = node.getNext();
                    }
                }

                replaceChildUndoable(node, nextChild);
                firePreChangeEvent();
            }
            return nextChild;
        }
        else
        {
            clearNode(node);
            return node;
        }
    }

    synchronized void clearEditor()
    {
        editor = null;
    }

    /**
     * Fires the collected GameChangeEvent for this Game.
     */
    protected void fireChangeEvent()
    {
        // Any modified location implies a board change. The event is then reset, so the next edit
        // starts a fresh one.
        if (changeEvent == null)
        {
            changeEvent = new GameChangeEvent(this);
        }
        if (changeEvent.getModifiedLocation() != null && !changeEvent.getModifiedLocation().isEmpty())
        {
            changeEvent.setBoardChanged(true);
        }
        fireGameChanged(changeEvent);
        changeEvent = null;
    }

    /**
     * Fires the pending GameTreeChangeEvent, and records its parent location for later checks.
     */
    protected void fireTreeChangeEvent()
    {
        // The parent of every insertion or removal is remembered, so commitEdit can check it for a
        // missing follow-up node.
        if (treeChangeEvent == null)
            return;
        pendingLocations.add(treeChangeEvent.getParent());
        super.fireTreeChange(treeChangeEvent);
        treeChangeEvent = null;        
    }

    /**
     * Fires a StopEditEvent for this Game.
     */
    protected void fireStopEditEvent()
    {
        fireStopEdit(new StopEditEvent(this));
    }

    void insertNode(Location parent, Location child, int insertPosition)
    {
        insertLocationsAt(parent, new Location[] {child}, new int[] {insertPosition});
    }

    /**
     * Each index is applied in turn to the parent as it stands after the previous insertion.
     * changeEvent must already exist, which beginEdit ensures.
     */
    void insertLocationsAt(Location parent, Location[] children, int[] indices)
    {
        if (children.length == 0)
            return;
        for (int i = 0; i < children.length; ++i)
        {
            parent.insertAt(indices[i], children[i]);
            children[i].attachTo(this, parent);
            if (children[i] instanceof Node)
            {
                addToLists((Node) children[i]);
            }
        }
        treeChangeEvent = new GameTreeChangeEvent(this, true, parent, children, indices);
        fireTreeChangeEvent();
        changeEvent.setBoardChanged(true);
        changeEvent.setTreeDataChanged(true);
    }

    void removeChildAt(Location parent, int childIndex, Location nextChild)
    {
        removeLocations(parent, new Location[] {parent.getChildAt(childIndex)}, new int[] {childIndex}, nextChild);
    }

    void removeAtIndices(Location parent, int[] indices, Location nextChild)
    {
        if (indices.length == 0)
            return;
        removeLocations(parent, childrenAt(parent, indices), indices, nextChild);
    }

    /**
     * indices must be ascending and parallel to children. Removal runs from the end so earlier
     * indices stay valid.
     */
    void removeLocations(Location parent, Location[] children, int[] indices, Location nextChild)
    {
        if (children.length == 0)
            return;
        // The event is built before removal, while the children are still at the given indices.
        treeChangeEvent = new GameTreeChangeEvent(this, false, parent, children, indices);
        for (int i = indices.length - 1; i >= 0; --i)
        {
            if (children[i] instanceof Node)
            {
                removeFromLists((Node) children[i]);
            }
            parent.removeAt(indices[i]);
            children[i].attachTo(null, null);
        }
        if (nextChild == root)
        {
            nextChild = nextChild.getChildAt(0);
        }
        fireTreeChangeEvent();
        // Deleted locations accumulate in one pre-change event until firePreChangeEvent sends it.
        if (preChangeEvent == null)
        {
            preChangeEvent = new GamePreChangeEvent(this);
        }
        preChangeEvent.addDeletedLocation(children, nextChild);
        changeEvent.setBoardChanged(true);
        changeEvent.setTreeDataChanged(true);
    }

    /**
     * Adds an error to the pending error list. Warnings are ignored once
     * WARNING_COLLECT_LIMIT errors have been collected.
     */
    public void addError(SGFReadError error)
    {
        if (errors == null)
        {
            errors = new ArrayList<SGFReadError>();
        }
        // Errors are always added. Warnings are dropped once 50 entries are collected.
        if (errors.size() < WARNING_COLLECT_LIMIT || !(error instanceof SGFReadWarning))
        {
            errors.add(error);
        }
    }

    /**
     * Enlarges the area to a minimum size, adds a margin and extends it to the board edge
     * when it comes close enough to the edge.
     */
    public BoardArea adjustArea(BoardArea area, int minSize, int margin, int edgeDistance, float edgeFactor)
    {
        int lowX = area.getLowX();
        int lowY = area.getLowY();
        int highX = area.getHighX();
        int highY = area.getHighY();
        // Grows the low side first and then the high side, each only while inside the board. It
        // stops at minSize or at full board width. x 5 to 6 with minSize 4 on 19 columns becomes 4
        // to 7, then 3 to 7.
        while (true)
        {
            int width = highX - lowX;
            if (width >= minSize || width >= getXSize() - 1)
                break;
            if (lowX > 0)
                lowX--;
            if (highX - lowX == minSize)
                break;
            if (highX < getXSize() - 1)
                highX++;
        }
        while (true)
        {
            int height = highY - lowY;
            if (height >= minSize || height >= getYSize() - 1)
                break;
            if (lowY > 0)
                lowY--;
            if (highY - lowY == minSize)
                break;
            if (highY < getYSize() - 1)
                highY++;
        }
        // The edge reach is the truncated product. Width 4 with edgeFactor 0.5 gives 2.
        int extraX = (int) ((highX - lowX) * edgeFactor);
        int extraY = (int) (edgeFactor * (highY - lowY));
        int minX = Math.max(0, lowX - margin);
        int minY = Math.max(0, lowY - margin);
        int maxX = Math.min(getXSize() - 1, highX + margin);
        int maxY = Math.min(getYSize() - 1, highY + margin);
        // A side snaps to the board edge when its margin-extended bound, pushed outward by the
        // extra reach, is within edgeDistance of that edge. minX 2 with extra 2 and edgeDistance 1
        // snaps to 0.
        return BoardArea.getArea(minX - extraX <= edgeDistance ? 0 : minX, minY - extraY > edgeDistance ? minY : 0,
            maxX + extraX >= getXSize() - 1 - edgeDistance ? getXSize() - 1 : maxX,
            extraY + maxY >= getYSize() - 1 - edgeDistance ? getYSize() - 1 : maxY);
    }

    /**
     * Fills the diagram by applying the nodes of the sequence.
     */
    public void buildDiagram(Diagram diagram, List<Node> nodes, Node focusNode, ValueFigure figure,
        Node includeNumbersNode, boolean useFigureElements, BoardArea area)
    {
        diagram.clearContent();
        if (diagram.getGameConf() != this)
            diagram.setGameConf(this);
        if (!nodes.isEmpty())
        {
            diagram.setLastNode(nodes.get(nodes.size() - 1));
        }
        // Bounds come from the explicit area first, then from the given figure, then from the last
        // node's figure. Each of these turns off the state's own diagram-area step.
        if (area != null)
        {
            diagram.setPrintBounds(area);
            diagram.applyPrintBounds(true);
            diagram.setPrintAreaApplied(true);
            diagram.getState().setApplyDiagramArea(false);
        }
        else if (figure != null)
        {
            figure.applyBounds(diagram);
            diagram.getState().setApplyDiagramArea(false);
        }
        else if (diagram.getLastNode() != null)
        {
            ValueFigure lastFigure = diagram.getLastNode().getValueFigure();
            if (lastFigure != null)
            {
                lastFigure.applyBounds(diagram);
            }
            diagram.getState().setApplyDiagramArea(false);
        }
        applyNodesToDiagram(diagram, nodes, focusNode, figure, includeNumbersNode);
        if (diagram.getLabelSequence() != null)
        {
            diagram.generateAutoLabels();
        }
        // Runs after every node is applied and after auto labels are generated.
        diagram.processMoveNumbers();
    }

    /**
     * Returns false if the node is on the path of any game info node.
     */
    public boolean canInsertGameinfo(Node node)
    {
        for (Node infoNode : getGameinfoNodes())
        {
            if (getLinearSequence(infoNode).contains(node))
                return false;
        }
        return true;
    }

    /**
     * Applies the character set and read options of the settings to this game.
     */
    public void configureConfig(SGFSettings settings)
    {
        getConfig().setCharacterSet(settings.getCharacterSet());
        getReadConfig().setIgnoreCGobanCircle(settings.getIgnoreCGobanCircle());
        getConfig().updateGame(this);
    }

    /**
     * Applies the changes of a batch edit to the game.
     */
    public void editBatch(BatchEdit batch, Location undoLocation)
    {
        GameEditor batchEditor = getGameEditor(undoLocation);
        changeEvent.setBoardChanged(true);
        try
        {
            ArrayList<Location> addOrder = batch.getAddOrder();
            for (Location added : addOrder)
            {
                if (added instanceof Node)
                {
                    // A node anchored on a Node goes right after it. Any other anchor receives it
                    // as its first child. Variations follow the same rule.
                    Location previous = batch.getPreviousToNode((Node) added);
                    if (previous instanceof Node)
                    {
                        Location parent = previous.getParent();
                        insertNodeUndoable(parent, added, parent.getIndex(previous) + 1, parent);
                        continue;
                    }
                    insertNodeUndoable(previous, added, 0, previous);
                    continue;
                }
                Location previous = batch.getPreviousToVariation((Variation) added);
                if (previous instanceof Variation)
                {
                    Location parent = previous.getParent();
                    insertNodeUndoable(parent, added, parent.getIndex(previous) + 1, parent);
                    continue;
                }
                insertNodeUndoable(previous, added, 0, previous);
            }
            Set deleteTrees = batch.getDeleteLocationTrees();
            for (Location deleted : (Set<Location>) deleteTrees)
            {
                // The root node is never deleted through a batch.
                if (deleted != getRootNode())
                {
                    deleteLocation(deleted);
                }
            }
            for (Node node : batch.getEditNodes())
            {
                markNodeModified(node);
                for (Map.Entry<FamilyDef, FamilyValue> entry : batch.getEditNodeProperty(node).entrySet())
                {
                    batchEditor.editProperty(node, entry.getKey(), entry.getValue());
                }
            }
        }
        finally
        {
            batchEditor.commit();
        }
    }

    /**
     * Redoes the last undone operation.
     *
     * @return Location recorded by the last redone record.
     */
    public Location editRedo()
    {
        // Assumes canRedo() is true. An empty redo stack gives index -1 here.
        ArrayList<ArrayList<UndoRecord>> redo = getRedoStack();
        int last = redo.size() - 1;
        ArrayList<UndoRecord> records = redoStack.get(last);
        redo.remove(last);
        getUndoStack().add(records);
        ensureChangeEvent();
        Location location = null;
        // Redo replays records in recording order, the opposite of editUndo. The location returned
        // is the one from the last record.
        for (int i = 0; i < records.size(); ++i)
        {
            location = records.get(i).redoIt(this);
        }
        finishEdit();
        fireUndoChanged();
        return location;
    }

    /**
     * Undoes the last recorded operation.
     *
     * @return Location to show after undo, or null if nothing was undone.
     */
    public Location editUndo(Location current)
    {
        int last = getUndoStack().size() - 1;
        Location result = null;
        if (last < 0)
            return null;
        ArrayList<UndoRecord> records = undoStack.remove(last);
        getRedoStack().add(records);
        ensureChangeEvent();
        // Records are undone in reverse order of recording. result ends up as the non-null
        // location of the earliest record, which is the one commitEdit gave the default undo
        // location.
        for (int i = records.size() - 1; i >= 0; --i)
        {
            Location location = records.get(i).undoIt(this, current);
            if (location != null)
                result = location;
        }
        finishEdit();
        fireUndoChanged();
        return result;
    }

    /**
     * Returns the last node before the next figure start on the path of the given node.
     */
    public Node findFigureEnd(Node node)
    {
        List<Node> sequence = getLinearSequence(node, null);
        // Returns the node just before the next figure start. With a start at index 5 after node
        // 2, it returns node 4.
        int i = sequence.indexOf(node) + 1;
        while (i < sequence.size())
        {
            Node next = sequence.get(i);
            ValueFigure figure = next.getValueFigure();
            if (figure != null && figure.isStartFigure())
                return node;
            ++i;
            node = next;
        }
        return node;
    }
    
    /**
     * Determine whether redo operation is available.
     *
     * @return true if redo operation is possible.
     *
     * @see Game#editRedo()
     */
    public boolean canRedo()
    {
        return getRedoStack().size() > 0;
    }
    
    /**
     * Determine whether undo operation is available.
     *
     * @return true if undo operation is possible.
     *
     * @see Game#editUndo(Location)
     */
    public boolean canUndo()
    {
        return getUndoStack().size() > 0;
    }

    /**
     * Clear pending error list.
     */
    public void clearErrors()
    {
        // getErrors returns null after this until a new error is added.
        errors = null;
    }

    /**
     * Fires a StopEditEvent to signal that changes are finished.
     */
    public void commitChanges()
    {
        fireStopEditEvent();
    }

    /**
     * Finds node from game with given id. If no such node exists, null is returned.
     *
     * @param id  Id to match.
     *
     * @return Node in game with given id, or null if none.
     */
    public Node findNodeById(final String id)
    {
        return findNode(node -> matchesNodeId(id, node));
    }

    /**
     * Return an editor with no undo location.
     */
    public synchronized GameEditor getBackgroundEditor()
    {
        return getGameEditor(null);
    }
    
    /**
     * IO configuration used for game. Never null.
     *
     * @return Value of property config.
     */
    public GameIOConfig getConfig()
    {
        return config;
    }

    /**
     * DiagramFileCounters for this game from the attached SGF file.
     *
     * @return DiagramFileCounters for this game.
     */
    public DiagramFileCounters getDiagramCounter()
    {
        // Requires an attached SGF file. The field is transient, so a clone or deserialized game
        // has none until setSGFFile.
        SGFFile file = sgfFile;
        return file.getDiagramCounter(file.getGameIndex(this));
    }

    /**
     * Return figure start nodes on the main line of the game.
     *
     * @return SortedSet of nodes.
     */
    public SortedSet<Node> getDiagramMainNodes()
    {
        return diagramList.getMainNodes();
    }

    /**
     * Return sorted set of all figure start nodes, in reading order.
     *
     * @return Sorted set of nodes.
     */
    public SortedSet<Node> getDiagramNodes()
    {
        return diagramList.getView();
    }

    /**
     * Return figure start nodes that also contain setup.
     *
     * @return SortedSet of nodes.
     */
    public SortedSet<Node> getDiagramSetupNodes()
    {
        return diagramList.getSetupNodes();
    }

    /**
     * Return figure start nodes which are inside a variation.
     *
     * @return SortedSet of nodes.
     */
    public SortedSet<Node> getDiagramVarNodes()
    {
        return diagramList.getVarNodes();
    }

    /**
     * Return a dynamic list of nodes for the given variation.
     * 
     * @param variation Variation whose game sequence is returned.
     * @return Dynamic list of game nodes.
     */
    public List<Node> getDynamicSequence(Variation variation)
    {
        return new VariationNodeList(variation, this);
    }

    /**
     * List of pending errors for this game. May be null after clearErrors().
     *
     * @return ArrayList of SGFReadErrors.
     */
    public ArrayList<SGFReadError> getErrors()
    {
        return errors;
    }

    /**
     * Return sorted set of all game info nodes, in reading order.
     *
     * @return Sorted set of nodes.
     */
    public SortedSet<Node> getGameinfoNodes()
    {
        return gameinfoList.getView();
    }

    /**
     * Returns all board objects of the game in reading order.
     */
    public ArrayList<BoardObject> getAllBoardObjects()
    {
        ArrayList<BoardObject> objects = new ArrayList<BoardObject>();
        Iterator<Location> iter = getReadingOrderIterator();
        while (iter.hasNext())
        {
            Location location = iter.next();
            if (location instanceof Node)
            {
                ((Node) location).getAllBoardObjects(this, objects);
            }
        }
        return objects;
    }

    /**
     * Returns all nodes of the game in reading order.
     */
    public ArrayList<Node> getAllNodes()
    {
        ArrayList<Node> nodes = new ArrayList<Node>();
        Iterator<Location> iter = getReadingOrderIterator();
        while (iter.hasNext())
        {
            Location location = iter.next();
            if (location instanceof Node)
            {
                nodes.add((Node) location);
            }
        }
        return nodes;
    }

    /**
     * Returns the next node and the first nodes of all variations of the node, with their move positions.
     */
    public LinkedHashMap<Node, BoardPosition> getContinuations(Node node, int refIdx)
    {
        if (node == null)
            return null;
        LinkedHashMap<Node, BoardPosition> nodeToMove = new LinkedHashMap<Node, BoardPosition>();
        Node next = node.getNext();
        // The main continuation comes first, then the first node of each variation in index order.
        // A missing next node gives a null key, whose position is null.
        nodeToMove.put(next, findReference(next, refIdx));
        for (int i = 0; i < node.getChildCount(); ++i)
        {
            Node first = node.getVariationAt(i).getNodeAt(0);
            nodeToMove.put(first, findReference(first, refIdx));
        }
        return nodeToMove;
    }

    /**
     * Returns the result of the first game info, or null if none.
     */
    public GameResult getFirstGameResult()
    {
        ValueInfo info = getFirstGameinfo();
        if (info == null)
            return null;
        return info.getResult();
    }

    /**
     * Returns the first game info, or null if none.
     */
    public ValueInfo getFirstGameinfo()
    {
        Node infoNode = getFirstGameinfoNode();
        if (infoNode == null)
            return null;
        return (ValueInfo) infoNode.getFamilyValue(FamilyInfo.getFamilyInfo());
    }

    /**
     * Returns the first game info node, or null if none.
     */
    public Node getFirstGameinfoNode()
    {
        SortedSet<Node> infoNodes = getGameinfoNodes();
        if (infoNodes != null && !infoNodes.isEmpty())
            return infoNodes.first();
        return null;
    }

    public synchronized GameEditor getGameEditor(Location undoLocation)
    {
        return getGameEditor(undoLocation, false);
    }

    public Location getIntToLocation(int[] index)
    {
        return getIntToLocation(getRoot(), index);
    }

    /**
     * Returns the siblings from first to last, inclusive, in either order. If last is null, only first is returned.
     */
    public ArrayList<Location> getNodeRange(Location first, Location last)
    {
        Location parent = first.getParent();
        int firstIndex = parent.getIndex(first);
        int lastIndex;
        if (last != null)
            lastIndex = parent.getIndex(last);
        else
            lastIndex = firstIndex;
        if (lastIndex < firstIndex)
        {
            int tmp = lastIndex;
            lastIndex = firstIndex;
            firstIndex = tmp;
        }
        // The range is inclusive, and either order is accepted. Both locations must share a
        // parent.
        return parent.getNodeRange(firstIndex, lastIndex + 1);
    }

    public Iterable<Location> getReadingOrderIter(Location from)
    {
        return new Iterable<Location>()
        {
            @Override
            public Iterator<Location> iterator()
            {
                return new ReadingOrderIterator(from, true, true);
            }
        };
    }

    public Iterable<Location> getReadingOrderIter()
    {
        return getReadingOrderIter(getRoot());
    }

    public Iterator<Location> getReadingOrderIterator()
    {
        return new ReadingOrderIterator(getRoot(), true, true);
    }

    public Iterator<Location> getReadingOrderIterator(Node from)
    {
        return new ReadingOrderIterator(from, true, true);
    }

    /**
     * Iterate nodes in reading order (backwards), starting from the given node.
     *
     * @return Iterator for nodes in the game.
     */
    public Iterator<Location> getReadingOrderBackIterator(Node from)
    {
        return new ReadingOrderIterator(from, true, false);
    }

    /**
     * Return Variation used as the root of game tree.
     *
     * @return Variation root.
     */
    public Variation getRoot()
    {
        return root;
    }

    /**
     * Gets the root node of the game. Same as getRoot().getNodeAt(0).
     *
     * @return Root node.
     */
    public Node getRootNode()
    {
        return root.getNodeAt(0);
    }

    /**
     * SGF file associated with this Game. May be null.
     *
     * @return Property sgfFile.
     */
    public SGFFile getSGFFile()
    {
        return sgfFile;
    }

    /**
     * Return SGF for a linear game sequence. The first node is written as root node.
     *
     * @param nodes
     *            SGF sequence with no variations.
     * @return SGF text.
     */
    public String getSGF(List<Node> nodes)
    {
        return writeToString(writeNodeList(nodes), new GameIOConfig(true));
    }
    
    /**
     * Gets SGF for this game.
     *
     * @return String containing SGF for this game.
     */
    public String getSGF()
    {
        return writeToString(writeGame(), new GameIOConfig(true));
    }

    /**
     * Return part of game as SGF, as written by writeFragment(start, limit).
     * @param start First node of the sequence.
     * @param limit Last node of the sequence, inclusive. May be null.
     * @return String of SGF that can be parsed.
     */
    public String getSGFFragment(Location start, Location limit)
    {
        return writeToString(writeFragment(start, limit), new GameIOConfig(true));
    }

    /**
     * Returns true unless the variation style includes STYLE_HIDE_LABEL.
     */
    public boolean getShowVariationLabel()
    {
        return (variationStyle & STYLE_HIDE_LABEL) == 0;
    }

    /**
     * Returns the order of variations.
     * @return STYLE_DEFAULT or STYLE_SIBLING.
     */
    public int getVariationOrder()
    {
        // Masks off STYLE_HIDE_LABEL, so this is 0 or 1.
        return variationStyle & STYLE_SIBLING;
    }

    /**
     * Get the style for variations in this game. Style is a bitmask
     * of STYLE_SIBLING and STYLE_HIDE_LABEL, which are suggestions of how
     * variations might be displayed in a textual fashion. These values do not
     * alter the underlying game structure. Default value is 0 (STYLE_DEFAULT).
     *
     * @return one of the style constants.
     */
    public int getVariationStyle()
    {
        return variationStyle;
    }
    
    /**
     * Set the SGF file associated with this game.
     *
     * @param file SGFFile to set.
     */
    public void setSGFFile(SGFFile file)
    {
        sgfFile = file;
    }

    void recomputeAllLists()
    {
        recomputeLists(getRoot());
    }

    /**
     * Convert game to node data chain.
     *
     * @return head of a chain of NodeDataContainers
     */
    public NodeDataContainer writeGame()
    {
        NodeDataContainer nodeData;
        nodeData = generateVariationData(getRoot(), true, null, null);
        return nodeData;
    }

    class ReadingOrderIterator implements Iterator<Location>
    {
        /**
         * The order is captured when the iterator is created, so later style changes do not affect
         * it.
         */
        final int variationOrder = getVariationOrder();
        Location current;
        final boolean includeVariations;
        final boolean forward;

        ReadingOrderIterator(Location from, boolean includeVariations,
            boolean forward)
        {
            current = from;
            this.includeVariations = includeVariations;
            this.forward = forward;
        }

        @Override
        public Location next()
        {
            // next() and hasNext() each step from current. The start location itself is never
            // returned.
            if (forward)
            {
                current = stepNext(variationOrder, current, includeVariations);
            }
            else
            {
                current = stepBack(variationOrder, current, includeVariations);
            }
            return current;
        }

        @Override
        public boolean hasNext()
        {
            if (forward)
            {
                return stepNext(variationOrder, current, includeVariations) != null;
            }
            else
            {
                return stepBack(variationOrder, current, includeVariations) != null;
            }
        }

        @Override
        public void remove()
        {
            // does nothing
        }
    }

    class DiagramNodeList extends SortedNodeList
    {
        private final TreeSet<Node> variationNodes;
        private final SortedSet<Node> variationNodesView;
        private final TreeSet<Node> otherNodes;
        private final SortedSet<Node> otherNodesView;
        private final TreeSet<Node> setupNodes;
        private final SortedSet<Node> setupNodesView;

        DiagramNodeList(Comparator<Location> pathComparator)
        {
            super(pathComparator);

            variationNodes = new TreeSet<Node>(pathComparator);
            variationNodesView = Collections.unmodifiableSortedSet(variationNodes);

            otherNodes = new TreeSet<Node>(pathComparator);
            otherNodesView = Collections.unmodifiableSortedSet(otherNodes);

            setupNodes = new TreeSet<Node>(pathComparator);
            setupNodesView = Collections.unmodifiableSortedSet(setupNodes);
        }

        /**
         * A TreeSet keeps the order its elements had when they were inserted. When the variation
         * style changes, the comparator starts disagreeing with the stored order, and lookups and
         * removals can miss. Copying the elements into a HashSet and adding them back rebuilds the
         * tree under the comparator's current ordering.
         */
        private void rehashSet(TreeSet<Node> nodeSet)
        {
            HashSet<Node> hashSet = new HashSet<Node>(nodeSet);
            nodeSet.clear();
            nodeSet.addAll(hashSet);
        }

        @Override
        void onAdded(Node node)
        {
            // Nodes directly in the top-level variation go to the main set, and all others to the
            // variation set. onUpdate never moves a node between these two.
            if (node.getParent() == root)
            {
                variationNodes.add(node);
            }
            else
            {
                otherNodes.add(node);
            }

            if (node.getValueSetup() != null)
            {
                setupNodes.add(node);
            }

            // Diagram changes are reported only while an edit has a change event open.
            if (changeEvent != null)
            {
                changeEvent.addModifiedDiagram(node);
            }
        }

        @Override
        void onRemoved(Node node)
        {
            if (node.getParent() == root)
            {
                variationNodes.remove(node);
            }
            else
            {
                otherNodes.remove(node);
            }

            setupNodes.remove(node);

            if (changeEvent != null)
            {
                changeEvent.addModifiedDiagram(node);
            }
        }

        @Override
        void onUpdate(Node node)
        {
            boolean nodeIsSetupNode = setupNodes.contains(node);
            if (node.getValueSetup() != null)
            {
                if (!nodeIsSetupNode)
                {
                    setupNodes.add(node);
                }
            }
            else
            {
                if (nodeIsSetupNode)
                {
                    setupNodes.remove(node);
                }
            }
        }

        @Override
        void resort()
        {
            super.resort();
            rehashSet(variationNodes);
            rehashSet(otherNodes);
            rehashSet(setupNodes);
        }

        SortedSet<Node> getMainNodes()
        {
            return variationNodesView;
        }

        SortedSet<Node> getSetupNodes()
        {
            return setupNodesView;
        }

        SortedSet<Node> getVarNodes()
        {
            return otherNodesView;
        }
    }

    /**
     * Reads the game's variation order at each call rather than capturing it, so any set sorted by
     * this comparator has to be resorted after setVariationStyle.
     */
    class LocationPathComparator implements Comparator<Location>, Serializable
    {
        /**
         * Compares two locations in a game by reading order.
         *
         * @return negative value if o1 comes before o2 in game sequence, 0 if they're same, and positive value otherwise
         */
        @Override
        public int compare(Location o1, Location o2)
        {
            return comparePath(getVariationOrder(), o1, o2);
        }
    }

    /**
     * Return the sequence of nodes on the path of a node, as it would be after the given batch edit.
     * @param node Node whose path is used.
     * @param stopNode If not null, stop at this node (inclusive).
     * @param variant Batch edit to apply to the sequence.
     * @return List of nodes in reading order starting from root node.
     */
    public List<Node> getLinearSequence(Node node, Node stopNode, BatchEdit variant)
    {
        Location[] path = getPath(node);
        ArrayList<Node> sequence = new ArrayList<Node>(64);
        for (int i = 0; i < path.length; i += 2)
        {
            Variation parent = (Variation)path[i];
            if (variant.getDeleteLocationTrees().contains(parent))
            {
                break;
            }
            // add nodes inserted before this variation node
            Node var = variant.getAddedNode(parent);
            while (var != null)
            {
                sequence.add(var);
                var = variant.getAddedNode(var);
            }

            for (int j = 0; j < parent.getChildCount(); ++j)
            {
                Node child = parent.getNodeAt(j);
                
                if (!variant.getDeleteLocationTrees().contains(child))
                {
                    sequence.add(child);
                }

                // stopNode ends the sequence even when the batch deletes it. It is then left out
                // of the list.
                if (child == stopNode)
                {
                    return sequence;
                }
                // The walk leaves this variation at its node on the path, except in the deepest
                // variation, which is read to its end.
                if (child == path[i+1] && i < (path.length-2))
                {
                    break;
                }

                var = variant.getAddedNode(child);
                while (var != null)
                {
                    sequence.add(var);
                    var = variant.getAddedNode(var);
                }
            }
        }
        
        Set<Node> editNodes = variant.getEditNodes();
        for (int i = 0; i < sequence.size(); ++i)
        {
            Node node2 = sequence.get(i);
            if (!editNodes.contains(node2))
                continue;
            // Edited nodes are replaced in the list by data clones that carry the batch's property
            // values.
            Map<FamilyDef, FamilyValue> properties = variant.getEditNodeProperty(node2);
            node2 = new Node(node2.getDataClone());
            for (Map.Entry<FamilyDef, FamilyValue> e : properties.entrySet())
            {
                setNodeProperty(node2, e.getKey(), e.getValue());
            }
            sequence.set(i, node2);
        }
        return sequence;
    }
    
    /**
     * Return BoardArea of the area used by nodes in the list. The area may be empty (null) if no board objects
     * that require screen area are active. 
     * @param nodes The list of nodes to check.
     * @return BoardArea, or null if none of the nodes are active.  
     */
    public BoardArea findUsedArea(List<Node> nodes)
    {
        HashSet<BoardObject> objects = new HashSet<BoardObject>();
        for (Node node : nodes)
        {
            collectBoardObjects(node, false, objects);
        }
        
        return computeUsedArea(objects);
    }
    
    /**
     * Find the nearest figure start node on the path up to the given node.
     *
     * @param node  Node to search from.
     * @return node that includes the figure, or null if none found.
     */
    public Node findFigureStart(Node node)
    {
        // The sequence ends at node, so node itself can be the result.
        return findFigureStart(getLinearSequence(node, node));
    }

    /**
     * Find the last figure start node in the sequence.
     */
    public Node findFigureStart(List<Node> nodes)
    {
        return findFigureStart(nodes, null);
    }
    
    /**
     * Returns the handicap stones for this game's board size.
     *
     * @param howMany  Board size from which corner stones are placed on the fourth line instead of the third.
     * @param index    Number of handicap stones.
     * @return Handicap stones.
     */
    public BoardObjectArray<BoardSetup> handicapStones(int howMany, int index)
    {
        return handicapStones(this, howMany, index);
    }
    
    /**
     * Returns a new list of start position BoardSetups for atari-go.
     * @param gameConf Game configuration object identifying board size.
     *
     * @return BoardObjectArray of atari-go start positions.
     */
    public static BoardObjectArray<BoardSetup> atarigoStartSetup(GameConf gameConf)
    {
        BoardObjectArray<BoardSetup> setup = new BoardObjectArray<BoardSetup>();
        for (int i = 0; i < 4; ++i)
        {
            BoardSetup boardSetup = new BoardSetup();            
            // Even indices get color 1 and odd indices color 2, so each color takes a diagonal
            // pair.
            boardSetup.setColor((i & 1) == 0 ? 1 : 2);
            boardSetup.setPosition(atarigoStartSetup(gameConf, i));
            setup.add(boardSetup);
        }
        return setup;
    }
    
    /**
     * Returns a new list of start position BoardSetups for atari-go.
     *
     * @return BoardObjectArray of atari-go start positions.
     */
    public BoardObjectArray<BoardSetup> atarigoStartSetup()
    {
        return atarigoStartSetup(this);
    }
    
    /**
     * Fill a list of Board objects that exist in given area. All nodes on the path of the node
     * are scanned, and objects selected by the area are added to the given collection.
     *
     * @param node  Node whose path is scanned.
     * @param area  Area to search.
     * @param objects Collected objects.
     */
    public void findObjectsInArea(Node node, BoardArea area, Collection<BoardObject> objects)
    {
        List<Node> nodes = getLinearSequence(node, node);
        ArrayList<BoardObject> collectObjects = new ArrayList<BoardObject>();
        for (int i = 0; i < nodes.size(); ++i)
        {
            Node node2 = nodes.get(i);
            node2.getBoardObjects(this, collectObjects, null);
        }
        for (int i = 0; i < collectObjects.size(); ++i)
        {
            BoardObject obj = collectObjects.get(i);
            if (obj.isSelectedWith(area))
            {
                objects.add(obj);
            }
        }
    }

    /**
     * Deep copies the game using serialization. Returns null if copying fails.
     */
    @Override
    public Game clone()
    {
        try
        {
            ByteArrayOutputStream mem = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(mem);
            oos.writeObject(this);
            oos.flush();
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(mem
                .toByteArray()));
            Game game = (Game) ois.readObject();
            return game;
        }
        catch (ClassNotFoundException ex)
        {
            SGFUtil.printLog("game copy ", ex);
        }
        catch (IOException ex)
        {
            SGFUtil.printLog("game image ", ex);
        }

        return null;
    }
    
    /**
     * Find previous figure start node in sequence. If no figure start node is found, null is returned.
     *
     * @param nodes A list of sequential nodes, as returned by Game.getLinearSequence().
     * @param node If found in the list, only nodes before it are searched. If null, or not in list, the whole list is searched.
     * @return Last figure start node found.
     */
    public Node findFigureStart(List<Node> nodes, Node node)
    {
        int start = nodes.size();
        
        if (node != null)
        {
            for (int i = start - 1; i >= 0; --i)
            {
                if (nodes.get(i) == node)
                {
                    start = i;
                    break;
                }
            }
        }
        // node itself is excluded, and the last match is found first.
        for (int i = start - 1; i >= 0; --i)
        {
            Node figureNode = nodes.get(i);
            if (isFigureStart(figureNode))
                return figureNode;
        }
        return null;
    }

    /**
     * Finds node from game that matches the predicate. If no such node exists, null is 
     * returned.
     *
     * @param condition The matching condition.
     *
     * @return Node in game matching the condition, or null if none.
     */
    public Node findNode(Predicate<Node> condition)
    {
        return findNodeFrom(getRoot(), 0, condition);
    }
    
    /**
     * Finds node that matches the predicate within the given variation and its subtrees. If no 
     * such node exists, null is returned.
     *
     * @param condition The matching condition.
     *
     * @return Node in game matching the condition, or null if none.
     */
    public Node findNode(Predicate<Node> condition, Variation from)
    {
        return findNodeFrom(from, 0, condition);
    }

    /**
     * Finds node that matches the predicate, starting from the given node in its variation,
     * then searching the subtrees of that variation. If no such node exists, null is returned.
     *
     * @param condition The matching condition.
     *
     * @return Node in game matching the condition, or null if none.
     */
    public Node findNode(Predicate<Node> condition, Node after)
    {
        Variation variation = after.getParentVariation();
        return findNodeFrom(variation, variation.getIndex(after), condition);
    }

    /**
     * Return the board position of the move in the node, if any.
     *
     * @param node Node from which to find reference.
     * @return Move position of the node, or null.
     */
    public BoardPosition findNodeReference(Node node)
    {
        ValueMove move = (ValueMove) node.getFamilyValue(FamilyMove.getFamilyMove());
        if (move != null)
        {
            BoardBase obj = move.getMove();
            // Only moves on the board count.
            if (obj != null && obj.getPosition().isBoard())
            {
                BoardPosition pos = obj.getPosition();

                if (pos.isBoard())
                {
                    return pos;
                }
            }
        }
        return null;
    }    
    
    /**
     * Fill a list of Board objects that exist in given area. Objects are collected from the
     * nodes after the given node on the path, and objects selected by the area are added.
     *
     * @param from  Node whose path is scanned.
     * @param to    Node after which objects are collected. If null, all nodes are used.
     * @param area  Area to search.
     * @param includeVariations Include objects from the first nodes of variations.
     * @param objects Collected objects.
     */
    public void findObjectsInArea(Node from, Node to, BoardArea area, boolean includeVariations, Collection<BoardObject> objects)
    {
        List<Node> nodes = getLinearSequence(from, null);
        ArrayList<BoardObject> collectObjects = new ArrayList<BoardObject>();
        boolean enable = to == null;
        for (int i = 0; i < nodes.size(); ++i)
        {
            Node node2 = nodes.get(i);
            // Collection starts with the node after to. The first nodes of to's own variations are
            // still included, because enable is set before the variation check.
            if (enable)
            {
                node2.getBoardObjects(this, collectObjects, null);
            }
            if (!enable && to == node2)
            {
                enable = true;
            }
            if (enable && includeVariations)
            {
                for (int j = 0; j < node2.getChildCount(); ++j)
                {
                    Variation var = node2.getVariationAt(j);
                    Node node3 = var.getNodeAt(0);
                    node3.getBoardObjects(this, collectObjects, null);
                }
            }
        }
        for (int i = 0; i < collectObjects.size(); ++i)
        {
            BoardObject object = collectObjects.get(i);
            if (object.isSelectedWith(area))
            {
                objects.add(object);
            }
        }
    }
    
    /**
     * Returns the first move position within positionIdx nodes starting from the given node in its variation.
     * If a setup node without a move is found first, null is returned.
     * 
     * @param node First node to scan.
     * @param positionIdx Number of nodes to scan.
     * @return Move position, or null.
     */
    public BoardPosition findReference(Node node, int positionIdx)
    {
        if (node == null)
            return null;
        
        Variation parent = node.getParentVariation();
        int following = parent.getIndex(node);
        
        // Scans at most positionIdx nodes of this variation, stopping at its end or at a setup
        // node without a move. positionIdx 0 always gives null.
        for (int i = 0; i < positionIdx; ++i)
        {
            int refIdx = i + following;
            if (refIdx >= parent.getChildCount())
                return null;
            Node refNode = parent.getNodeAt(refIdx);
            BoardPosition move = findNodeReference(refNode);
            if (move != null)
                return move;

            if (refNode.getValueSetup() != null)
            {
                return null;
            }
        }
        
        return null;
    }
    
    /**
     * Find used BoardArea in variation sequence in given range. Area is found by iterating over the
     * area of the board object in each node, and recording minimum and maximum coordinates.
     * 
     * @param root Variation for which used board area is computed.
     * @param from First node from which area is computed (inclusive).
     * @param to Last node from which area is computed (exclusive).
     * @param includeVariations include nodes from variations.
     * 
     * @return BoardArea, or null if no positions are used.
     */
    public BoardArea findUsedArea(Variation root, int from, int to, boolean includeVariations)
    {
        HashSet<BoardObject> objects = new HashSet<BoardObject>();
        for (int i = from; i < to; ++i)
        {
            Node node = root.getNodeAt(i);
            collectBoardObjects(node, includeVariations, objects);
        }
        
        return computeUsedArea(objects);
    }

    /**
     * Find BoardArea used by all nodes of the variation.
     *
     * @param variation Variation for which used board area is computed.
     * @param includeVariations include nodes from variations.
     *
     * @return area bounding box of used area, or null if no objects are used.
     */
    public BoardArea findUsedArea(Variation variation, boolean includeVariations)
    {
        return findUsedArea(variation, 0, variation.getChildCount(), includeVariations);
    }

    /**
     * Prepares the diagram state for the figure and fills the diagram with the nodes.
     */
    public void generateDiagram(Diagram diagram, List<Node> nodes, Node focusNode, ValueFigure figure,
        boolean useFigureElements, BoardArea area)
    {
        diagram.clearContent();
        if (diagram.getGameConf() != this)
            diagram.setGameConf(this);
        State state = diagram.getState();
        state.clear();
        if (focusNode != null)
        {
            state.setFigure(figure);
            if (useFigureElements && figure != null)
            {
                DiagramElements elements = figure.getElements();
                if (elements != null)
                {
                    diagram.setElements(elements);
                }
            }
        }
        if (focusNode == null)
        {
            // Without a focus node, focus falls on the first of the last getShowLastNumbers nodes.
            // With 50 nodes and 10 shown, that is index 40. Showing 0 leaves no focus, and showing
            // more than there are picks index 0.
            int first = nodes.size() - diagram.getGeneration().getShowLastNumbers();
            if (first < nodes.size() && !nodes.isEmpty())
            {
                focusNode = nodes.get(first <= 0 ? 0 : first);
            }
        }
        Node numbersNode;
        if (focusNode != null && figure != null)
        {
            // Numbering starts at the figure start before the focus, or at the first node when
            // there is none.
            if (figure.isIncludePastToDiagram())
            {
                Node figureStart = findFigureStart(nodes, focusNode);
                numbersNode = figureStart == null ? nodes.get(0) : figureStart;
            }
            else if (figure.getIncludePastMoves() != null)
            {
                int pastMoves = figure.getIncludePastMoves();
                numbersNode = focusNode;
                // Numbering steps back from the focus until pastMoves move nodes are passed. With
                // 2, the focus at 10, a move at 9, none at 8 and a move at 7, it starts at node 7.
                for (int i = nodes.size() - 1; i >= 0; --i)
                {
                    if (nodes.get(i) == focusNode)
                    {
                        while (pastMoves > 0 && i > 0)
                        {
                            --i;
                            numbersNode = nodes.get(i);
                            if (numbersNode.getFamilyValue(FamilyMove.getFamilyMove()) != null)
                            {
                                --pastMoves;
                            }
                        }
                    }
                }
            }
            else
            {
                numbersNode = focusNode;
            }
        }
        else
        {
            numbersNode = focusNode;
        }
        buildDiagram(diagram, nodes, focusNode, figure, numbersNode, useFigureElements, area);
    }
    
    /**
     * Restore node data to the copied state in given Nodes set
     * @param nodes
     * @param restoreNodeDatas
     */
    void restoreNodeData(Location[] nodes, Node.NodeDataCopy[] restoreNodeDatas)
    {
        // Entries that are not nodes are skipped. Both arrays are parallel, and changeEvent must
        // exist.
        if (nodes.length == 0)
            return;
        for (int i = 0; i < nodes.length; ++i)
        {
            if (!(nodes[i] instanceof Node))
                continue;
            Node replay = (Node) nodes[i];
            replay.setData(restoreNodeDatas[i]);
            changeEvent.addModifiedLocation(replay);
            changeEvent.setTreeDataChanged(true);
        }
        changeEvent.setBoardChanged(true);
    }
    
    void clearNode(Node node)
    {
        // The modification record is made before the values are reset.
        markNodeModified(node);
        changeEvent.setBoardChanged(true);
        // Tree data is flagged only when the node held a move or a figure.
        if (node.getValueMove() != null || node.getValueFigure() != null)
        {
            changeEvent.setTreeDataChanged(true);
        }
        removeFromLists(node);
        node.removeAllValues();
    }
    
    void recomputeLists(Variation root)
    {
        for (int i = 0; i < root.getChildCount(); ++i)
        {
            Node node = root.getNodeAt(i);
            refreshNodeLists(node);
            for (int k = 0; k < node.getChildCount(); ++k)
            {
                recomputeLists(node.getVariationAt(k));
            }
        }
    }
    
    void setNodeProperty(Node to, GenericPropertyFamily key, FamilyValue value)
    {
        to.addFamilyValue(key, value);
        if (key.treeDataChanges())
        {
            changeEvent.setTreeDataChanged(true);
        }
        // Runs after the value is stored, because list membership depends on figure and info
        // values.
        refreshNodeLists(to);
    }
    
    /**
     * Find location using int array index. This is reverse of getLocationToInt.
     * Returns null if an index is out of range.
     */
    public static Location getIntToLocation(Location start, int[] index)
    {
        Location location = start;
        for (int i = 0; i < index.length; ++i)
        {
            int childIndex = index[i];
            // An index past the child count gives null.
            if (childIndex >= location.getChildCount())
                return null;
            location = location.getChildAt(childIndex);
        }
        return location;
    }
    
    /**
     * Return the sequence of nodes on the path of the first node of the variation.
     */
    public static List<Node> getLinearSequence(Variation variation)
    {
        Node start = variation.getNodeAt(0);
        Location[] path = getPath(start);
        return new VariationNodeList2(path, null);
    }

    /**
     * Returns the node from which variations branch for the given node, depending on the variation order.
     *
     * @param node Node for which current branch node is searched.
     * @return Node which is considered the current branch-node.
     */
    public Node getVariationRoot(Node node)
    {
        // In sibling order, variations belong to the node before the given one.
        if (getVariationOrder() == Game.STYLE_SIBLING)
        {
            return (Node) node.getPreviousInPath();
        }
        else
        {
            return node;
        }
    }

    /**
     * Returns the continuations of the variation root of the node with their move positions.
     *
     * @param start  Node for which next variation branch site is searched. 
     * @param refIdx Number of nodes scanned for a move position.
     * @return Map of next branches and their move positions (null if no next branch).
     */
    public LinkedHashMap<Node, BoardPosition> getVariationPositions(Node start, int refIdx)
    {
        LinkedHashMap<Node, BoardPosition> nodeToMove = new LinkedHashMap<Node, BoardPosition>();
        Node refNode = getVariationRoot(start);

        // Null when the branch node is missing or has no variations.
        if (refNode == null || refNode.getChildCount() == 0)
            return null;

        Node mainNode = refNode.getNext();

        nodeToMove.put(mainNode, findReference(mainNode, refIdx));

        for (int i = 0; i < refNode.getChildCount(); ++i)
        {
            mainNode = refNode.getVariationAt(i).getNodeAt(0);
            nodeToMove.put(mainNode, findReference(mainNode, refIdx));
        }

        return nodeToMove;
    }

    /**
     * Returns true if there is possibility of a variation branching from this node. 
     * In style 0, visibility depends on the node itself containing variations. In style 1, 
     * visibility depends on the previous node on the path from which the variations branch.
     *
     * @param node The node to query.
     * @return true if there are variations on the node, according to variation style.
     */
    public boolean hasVariationPositions(Node node)
    {
        if (getVariationOrder() == STYLE_SIBLING)
        {
            // A first node in sibling order looks at its variation's branch node. The root node
            // has none, so the result is false.
            Node next = (Node) node.getPrevious();
            if (next == null)
            {
                node = node.getParentVariation().getParentNode();
            }
            else
            {
                node = next;
            }
        }
        if (node != null)
        {
            return node.getChildCount() > 0;
        }
        else
        {
            return false;
        }
    }    

    
    /**
     * Returns true if this node is a start node for a figure.
     *
     * @param node Node to check.
     * @return true if node contains a ValueFigure that starts a figure.
     */
    public boolean isFigureStart(Node node)
    {
        FamilyValue figure = node.getFamilyValue(FamilyFigure.getFamilyFigure());
        if (figure != null)
        {
            return ((ValueFigure)figure).isStartFigure();
        }
        return false;
    }

    public boolean isInFigure(Node node)
    {
        Node start = findFigureStart(getLinearSequence(node, node));
        if (start != null && isFigureStart(start))
        {
            return getLinearSequence(start, null).contains(node);
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Only a node's first change in a transaction creates a record. editedNodes is cleared at
     * commit.
     */
    void markNodeModified(Node node)
    {
        changeEvent.addModifiedLocation(node);
        if (!editedNodes.contains(node))
        {
            // record type 3: modification
            undoRecords.add(new UndoRecord(this, 3, node, null));
            editedNodes.add(node);
        }
    }

    void insertNodeUndoable(Location parent, Location child, int childIndex, Location cursorNode)
    {
        insertNode(parent, child, childIndex);
        // record type 1: insertion
        undoRecords.add(new UndoRecord(this, 1, child, cursorNode));
    }
    
    void insertLocationsUndoable(Location parent, Location[] children, int atIndex,
        Location cursor)
    {
        if (children.length == 0)
            return;

        // Consecutive positions: atIndex 2 with three children gives 2, 3 and 4.
        int[] location = new int[children.length];
        for (int i = 0; i < children.length; ++i)
            location[i] = i + atIndex;
        insertLocationsAt(parent, children, location);
        // record type 1: insertion
        undoRecords.add(new UndoRecord(this, 1, parent, children, cursor, location));
    }
    
    /**
     * Commit an edit operation. Similar to {@link GameEditor#commit} and
     * used internally by it.
     */
    void commitEdit(Location undoLocation)
    {
        // The flush runs first so that empty nodes it appends become part of this transaction's
        // undo records.
        flushModifiedLocations();

        boolean anyChanges = undoRecords.size() > 0;

        if (anyChanges)
        {
            // set default undo node if one omitted
            if (undoRecords.get(0).getUndoLocation() == null)
                undoRecords.get(0).setUndoLocation(undoLocation);

            getUndoStack().add(undoRecords);
            // Keeps at most UNDO_HISTORY transactions, dropping the oldest first. With 40 stored,
            // the 41st commit removes the entry at index 0.
            while (undoStack.size() > UNDO_HISTORY)
            {
                undoStack.remove(0);
            }
            undoRecords = new ArrayList<UndoRecord>();
        }
        editedNodes.clear();
        // Any commit, even one with no records, clears the redo stack.
        getRedoStack().clear();
        finishEdit();
        if (anyChanges)
        {
            fireUndoChanged();
        }
    }
    
    void beginEdit()
    {
        getRedoStack().clear();
        ensureChangeEvent();
    }

    /**
     * Set the style for variations in this game, and re-sort the node lists accordingly.
     *
     * @param style Bitmask of STYLE_SIBLING and STYLE_HIDE_LABEL.
     */
    public void setVariationStyle(int style)
    {
        this.variationStyle = style;
        // Both node lists sort through LocationPathComparator, which reads the variation order on
        // every compare. They must be resorted whenever the style changes, or their order no
        // longer matches the comparator.
        gameinfoList.resort();
        diagramList.resort();
        fireStyleChange();
    }
    
    /**
     * Returns the previous location from given location in reading order. If includeVariations is false, 
     * the previous location is searched without entering variations.
     *
     * @param treeIdx   Variation order used for reading order.
     * @param node      Location to step back from.
     * @param includeVariations Include variations to game sequence.
     *
     * @return previous location in game. If none can be found, return null.
     */
    public Location stepBack(int treeIdx, Location node, boolean includeVariations)
    {
        // Order 0 reads variations in child order. Any other value uses sibling order, where a
        // node's variations are read after the following node.
        if (treeIdx == 0)
        {
            return stepBackChild(node, includeVariations);
        }
        else
        {
            return stepBackWithVariations(node, includeVariations);
        }
    }

    public Location stepBack(Location node, boolean includeVariations)
    {
        return stepBack(getVariationOrder(), node, includeVariations);
    }


    public Location stepBackChild(Location node, boolean includeVariations)
    {
        if (!includeVariations)
        {
            return stepBackNoVariation(node);
        }
        
        // Reverse pre-order. The previous sibling's deepest last descendant comes before a
        // location, and a first child is preceded by its parent. Nothing comes before the
        // top-level variation.
        Location parent = node.getParent();
        if (parent == null)
            return null;
        
        int index = parent.getIndex(node);
        if (index > 0)
        {
            parent = parent.getChildAt(--index);
            index = -1;
        }
        else
        {
            index = parent.getIndex(node);
        }
        if (index == 0)
        {
            // stay on the current branch node
            if (parent == root)
                return null;
            return parent;
        }
        else
        {
            // navigate to last child node
            for (;;)
            {
                if (parent.getChildCount() > 0)
                {
                    if (index == -1)
                    {
                        node = parent.getChildAt(parent.getChildCount() - 1);
                    }
                    else
                    {
                        node = parent.getChildAt(--index);
                    }
                    parent = node;
                    index = -1;
                    continue;
                }

                if (parent == root)
                    return null;
                node = parent;
                return node;
            }
        }
    }

    public Location stepBackNoVariation(Location node)
    {
        Location parent = node.getParent();
        if (parent == null)
            return null;
        Location previous = parent.getPreviousChild(node);
        if (previous != null)
            return previous;
        // In sibling order, the first variation is reached from the node that follows the branch
        // node.
        if (node instanceof Variation && getVariationOrder() == STYLE_SIBLING)
            return parent.getNext();
        return parent;
    }
    
    /**
     * Returns the next location from given location in reading order. If includeVariations is false, 
     * the next location is searched without entering variations.
     *
     * @param treeIdx   Variation order used for reading order.
     * @param node      Location to step from.
     * @param includeVariations Include variations to game sequence.
     *
     * @return next location in game. If none can be found, return null.
     */
    public Location stepNext(int treeIdx, Location node, boolean includeVariations)
    {
        if (treeIdx == 0)
        {
            return stepNextWithVariations(node, includeVariations);
        }
        else
        {
            return stepNextSibling(node, includeVariations);
        }
    }

    public Location stepNext(Location node, boolean includeVariations)
    {
        return stepNext(getVariationOrder(), node, includeVariations);
    }
    
    public Location stepNextNoVariation(Location node)
    {
        // Never descends into children. It climbs until some ancestor has a next sibling.
        for (;;)
        {
            Location parentNode = node.getParent();
            if (parentNode == null)
                return null;
            Location next = parentNode.getNextChild(node);
            if (next != null)
                return next;
            node = parentNode;
        }
    }
    
    public Location stepNextSibling(Location node, boolean includeVariations)
    {
        if (!includeVariations)
        {
            return stepNextNoVariation(node);
        }
        
        // next
        if (node instanceof Variation)
        {
            return node.getChildAt(0);
        }
        else // node is Node
        {
            Location parentNode = node.getParent();
            if (parentNode == null)
                return null;
            // In sibling order, a node is followed by the first variation of the node before it,
            // if there is one.
            Location variations = parentNode.getPreviousChild(node);
            if (variations != null && variations.getChildCount() > 0)
            {
                return variations.getChildAt(0);
            }

            for (;;)
            {
                parentNode = node.getParent();
                Location nextSibling = parentNode.getNextChild(node);
                if (nextSibling != null)
                {
                    return nextSibling;
                }
                Location grandParent = parentNode.getParent();
                if (grandParent == null)
                    return null;
                // At the end of a variation, reading goes on with the branch node's next
                // variation.
                node = grandParent.getNextChild(parentNode);
                if (node != null)
                {
                    if (node instanceof Variation)
                    {
                        return node;
                    }
                }
                else
                {
                    node = parentNode;
                }
            }
        }
    }
    
    /**
     * All games share one static diagram, so filling it is serialized on that object.
     */
    void updateDiagram(Variation variation)
    {
        Diagram d = sharedDiagram;
        
        synchronized (d)
        {
            fillDiagram(d, getLinearSequence(variation));
        }
    }
    
    Location addNode(Node node, Node addNode, boolean after)
    {
        Variation variation = node.getParentVariation();
        // Inserted after node when after is true, otherwise before it. node is the undo cursor.
        insertNodeUndoable(variation, addNode, variation.getIndex(node) + (after ? 1 : 0), node);
        return addNode;
    }

    /**
     * Convert a range of variations or nodes to node data chain, with root node data
     * generated from the game's root node.
     *
     * @param from First selected element.
     * @param to Last selected element.
     *
     * @return head of a chain of NodeDataContainers
     */
    public NodeDataContainer writeFragment(Location from, Location to)
    {
        boolean markAsRoot = from == getRootNode();
        NodeDataContainer nodeData;
        if (from instanceof Variation)
        {
            nodeData = new NodeDataContainer(0);
            getRootNode().generateRootRawData(this, nodeData);
            ArrayList<Location> nodes = getNodeRange(from, to);
            NodeDataContainer lastSibling = null;
            for (int i = 0; i < nodes.size(); ++i)
            {
                Variation var = (Variation) nodes.get(i);
                NodeDataContainer varData = generateVariationData(var, false, null,
                    null);
                if (i == 0)
                {
                    nodeData.setFirstChild(varData);
                }
                else
                {
                    lastSibling.setSibling(varData);
                }
                lastSibling = varData;
            }
        }
        else
        {
            Node node = (Node) from;
            nodeData = generateVariationData(node.getParentVariation(), markAsRoot, node, (Node)to);
            // A fragment that does not start at the root node gets the root data merged into its
            // first container.
            if (!markAsRoot)
            {
                getRootNode().generateRootRawData(this, nodeData);
            }
        }
        return nodeData;
    }

    /**
     * Convert node list without variations to node data chain.
     *
     * @param nodes
     *            Sequential list of nodes. First node is marked as root node in
     *            data chain.
     * @return head of a chain of NodeDataContainers, or null for an empty list.
     */    
    public NodeDataContainer writeNodeList(List<Node> nodes)
    {
        // Each node is written without its variations. An empty list returns null.
        NodeDataContainer first = null;
        NodeDataContainer last = null;
        
        for (int i = 0; i < nodes.size(); ++i)
        {
            Node node = nodes.get(i);
            NodeDataContainer data = generateNodeData(node, i == 0, false);
            if (first == null)
            {
                first = data;
            }
            else
            {
                last.setNextContainer(data);
            }
            last = data;
        }
        return first;
    }

    /**
     * Each call installs a new editor in place of the current one. commit clears it.
     */
    public synchronized GameEditor getGameEditor(final Location undoLocation, boolean editorFlag)
    {
        return editor = new GameEditor(editorFlag)
        {
            @Override
            public void commit()
            {
                Game.this.commitEdit(undoLocation);
                Game.this.clearEditor();
                editDepth = 2;
            }

            @Override
            public void continueLastEdit()
            {
                Game.this.beginEdit();
                int last = Game.this.getUndoStack().size() - 1;
                if (last >= 0)
                {
                    // Reopens the last undo transaction, so further edits join it instead of
                    // forming a new one.
                    Game.this.undoRecords = new ArrayList<UndoRecord>(Game.this.undoStack.remove(last));
                    for (UndoRecord record : Game.this.undoRecords)
                    {
                        // record type 3: modification
                        if (record.getType() == 3)
                        {
                            // Nodes already modified in that transaction are registered again, so
                            // they do not get a second modification record.
                            Game.this.editedNodes.add((Node) record.getTarget()[0]);
                        }
                    }
                }
                editDepth = 1;
            }

            @Override
            public Location editAddBoardObject(Node node, Collection<? extends BoardObject> objects, boolean after)
            {
                verifyEditingOngoing();
                Game.this.changeEvent.setBoardChanged(true);
                Set<GenericPropertyFamily> families = new HashSet<GenericPropertyFamily>();
                Set<GenericPropertyFamily> notAllowed = new HashSet<GenericPropertyFamily>();
                for (BoardObject object : objects)
                {
                    GenericPropertyFamily family = object.getFamily();
                    if (family.treeDataChanges())
                    {
                        Game.this.changeEvent.setTreeDataChanged(true);
                    }
                    families.add(family);
                }
                for (GenericPropertyFamily family : families)
                {
                    BoardObjectSource source = (BoardObjectSource) family;
                    if (node.isAddFamilyAllowed(family))
                    {
                        Game.this.markNodeModified(node);
                        source.addBoardObject(this, node, objects);
                        continue;
                    }
                    notAllowed.add(family);
                }
                // If any family is refused, a new node is inserted next to node and the refused
                // families' objects are added to it. The new node is returned instead of
                // node.
                if (!notAllowed.isEmpty())
                {
                    Node newNode = new Node();
                    Game.this.addNode(node, newNode, after);
                    for (GenericPropertyFamily family : notAllowed)
                    {
                        ((BoardObjectSource) family).addBoardObject(this, newNode, objects);
                    }
                    node = newNode;
                }
                return node;
            }

            @Override
            public Node editAddNode(Node node, Node addNode, boolean after)
            {
                verifyEditingOngoing();
                Game.this.addNode(node, addNode, after);
                return addNode;
            }

            @Override
            public Node editAddNodeBefore(Node node, Node addNode)
            {
                verifyEditingOngoing();
                Game.this.addNode(node, addNode, false);
                return addNode;
            }

            @Override
            public Node editAddVariation(Node node, Location after, boolean withFigure)
            {
                verifyEditingOngoing();
                int insertIndex = node.getChildCount();
                if (after != null)
                {
                    // A missing or null anchor appends the new variation after the existing ones.
                    int index = node.getIndex(after);
                    insertIndex = index >= 0 ? index + 1 : node.getChildCount();
                }
                Variation variation = new Variation(Game.this);
                Game.this.insertNodeUndoable(node, variation, insertIndex, node);
                Node first;
                if (withFigure)
                {
                    ValueFigure defaultFigure = SGFSettings.getSGFSettings().getDefaultFigureCopy();
                    first = new Node(defaultFigure);
                }
                else
                {
                    first = new Node();
                }
                Game.this.insertNodeUndoable(variation, first, 0, node);
                return first;
            }

            @Override
            public Node editAddVariationSeq(Node node, List<? extends BoardSetup> moves, List<Node> addedNodes,
                Predicate<Node> condition, boolean continueMain)
            {
                Node variationStart = null;
                boolean branched = false;
                for (BoardSetup setup : moves)
                {
                    Node existing = node.findContinuationNode(setup.getColor(), setup.getPosition(), condition);
                    if (existing != null)
                    {
                        node = existing;
                    }
                    else
                    {
                        ValueMove move = new ValueMove(new BoardMove(setup.getColor(), setup.getPosition()));
                        // Only the first new move opens a variation. It is appended to the line
                        // instead when continueMain is set and node has no next node. Later moves
                        // always go through editAddMove.
                        if (!branched && (!continueMain || node.getNext() != null))
                        {
                            variationStart = editAddVariation(node, null, false);
                            editProperty(variationStart, move);
                            branched = true;
                            node = variationStart;
                        }
                        else
                        {
                            node = editAddMove(node, move);
                        }
                    }
                    if (addedNodes != null)
                    {
                        addedNodes.add(node);
                    }
                }
                // Null when every move already existed or all were appended to the line.
                return variationStart;
            }

            @Override
            public Location editClearContent(Node node)
            {
                verifyEditingOngoing();
                Game.this.clearNode(node);
                return node;
            }

            @Override
            public ValueComment editCreateComment(Node node)
            {
                verifyEditingOngoing();
                Game.this.markNodeModified(node);
                return node.getOrCreateValueComment();
            }

            @Override
            public ValueFigure editCreateFigure(Node node)
            {
                verifyEditingOngoing();
                Game.this.markNodeModified(node);
                return node.getOrCreateValueFigure();
            }

            @Override
            public ValueInfo editCreateInfo(Node node)
            {
                verifyEditingOngoing();
                Game.this.markNodeModified(node);
                return node.getOrCreateValueInfo();
            }

            @Override
            public ValueMark editCreateMark(Node node)
            {
                verifyEditingOngoing();
                Game.this.markNodeModified(node);
                return node.getOrCreateValueMark();
            }

            @Override
            public ValueMove editCreateMove(Node node)
            {
                verifyEditingOngoing();
                Game.this.markNodeModified(node);
                return node.getOrCreateValueMove();
            }

            @Override
            public ValueSetup editCreateSetup(Node node)
            {
                verifyEditingOngoing();
                Game.this.markNodeModified(node);
                return node.getOrCreateValueSetup();
            }

            @Override
            public ValueTerritory editCreateTerritory(Node node)
            {
                verifyEditingOngoing();
                Game.this.markNodeModified(node);
                return node.getOrCreateValueTerritory();
            }

            @Override
            public Map<Node, Location> editDeleteBoardObject(Collection<? extends BoardObject> objects)
            {
                verifyEditingOngoing();
                Game.this.changeEvent.setBoardChanged(true);
                ArrayList<BoardObject> single = new ArrayList<BoardObject>();
                HashSet<Node> modified = new HashSet<Node>();
                ArrayList<Node> modifiedOrder = new ArrayList<Node>();
                for (BoardObject object : objects)
                {
                    GenericPropertyFamily family = object.getFamily();
                    if (family.treeDataChanges())
                    {
                        Game.this.changeEvent.setTreeDataChanged(true);
                    }
                    Node node = object.getNode();
                    if (node == null)
                    {
                        continue;
                    }
                    if (!modified.contains(node))
                    {
                        Game.this.markNodeModified(node);
                        modified.add(node);
                        modifiedOrder.add(node);
                    }
                    BoardObjectSource source = (BoardObjectSource) family;
                    single.add(object);
                    // Objects are deleted one at a time through a one-element list. Each node is
                    // marked modified before its first deletion.
                    source.deleteBoardObject(this, node, single);
                    single.clear();
                }
                LinkedHashMap<Node, Location> replaced = new LinkedHashMap<Node, Location>();
                for (Node node : modifiedOrder)
                {
                    if (node.isEmpty())
                    {
                        // Nodes left empty are deleted, and the map records where the cursor went
                        // for each node that was actually removed.
                        Location location = Game.this.deleteNode(node);
                        if (node != location)
                        {
                            replaced.put(node, location);
                        }
                    }
                }
                Collections.reverse(new ArrayList<Node>(replaced.keySet()));
                // follow chains of deleted nodes to the final replacement
                for (Node node : new ArrayList<Node>(replaced.keySet()))
                {
                    Location location = replaced.get(node);
                    if (location instanceof Node && replaced.containsKey(location))
                    {
                        while (true)
                        {
                            Location next;
                            if (location instanceof Node)
                            {
                                next = replaced.get(location);
                            }
                            else
                            {
                                next = null;
                            }
                            if (next == null)
                            {
                                replaced.put(node, location);
                                break;
                            }
                            location = next;
                        }
                    }
                }
                return replaced;
            }

            @Override
            public Location editDeleteNode(Node node)
            {
                verifyEditingOngoing();
                return Game.this.deleteNode(node);
            }

            @Override
            public Location editDeleteProperty(Node node, GenericPropertyFamily family)
            {
                verifyEditingOngoing();
                Game.this.changeEvent.setBoardChanged(true);
                Game.this.markNodeModified(node);
                editProperty(node, family, null);
                // Removing the last property deletes the node, and the location that replaced it
                // is returned.
                return node.isEmpty() ? Game.this.deleteNode(node) : node;
            }

            @Override
            public Location editDeleteTree(Location parent, int firstChild, int afterLastChild)
            {
                // && binds tighter than ||, so an empty range (afterLastChild 0) is refused on any
                // parent. A range starting at the root node is refused only in the top-level
                // variation.
                if (parent == Game.this.getRoot() && firstChild == 0 || afterLastChild == 0)
                {
                    return null;
                }
                verifyEditingOngoing();
                Game.this.changeEvent.setBoardChanged(true);
                Game.this.changeEvent.setTreeDataChanged(true);
                Game.this.deleteRange(parent, firstChild, afterLastChild, true);
                return null;
            }

            @Override
            public void editGenerateNodeId(Node node)
            {
                if (node.getNodeId() == null)
                {
                    // The id is a random 64-bit value in hex, up to 16 digits. It is stored
                    // through the comment value and only when the node has none.
                    editCreateComment(node).setNodeId(Long.toHexString(Game.random.nextLong()));
                }
            }

            @Override
            public Location[] editMainVariation(Node node, int moveNode, int gameInfoNode)
            {
                HashMap<Object, Location[]> restoreData = new HashMap<Object, Location[]>();
                verifyEditingOngoing();
                return Game.this.rearrangeVariation(node, moveNode, gameInfoNode, restoreData);
            }

            @Override
            public Location editModifyProperty(Node node, FamilyValue value)
            {
                verifyEditingOngoing();
                Game.this.changeEvent.setBoardChanged(true);
                Game.this.markNodeModified(node);
                editProperty(node, value.getFamily(), value);
                return node.isEmpty() ? Game.this.deleteNode(node) : node;
            }

            @Override
            public void editMoveBoardObject(Collection<? extends BoardObject> objects, BoardTransform transform)
            {
                verifyEditingOngoing();
                Game.this.changeEvent.setBoardChanged(true);
                Game.this.changeEvent.setTreeDataChanged(true);
                Set<Node> modified = new HashSet<Node>();
                for (BoardObject object : objects)
                {
                    // Objects that cannot be transformed are skipped. A node is marked modified
                    // only before its first change.
                    if (object.canTransform(transform, Game.this))
                    {
                        Node node = object.getNode();
                        if (modified.add(node))
                        {
                            Game.this.markNodeModified(node);
                        }
                        object.transform(transform, Game.this);
                    }
                }
            }

            @Override
            public void editMoveGame(BoardTransform transform)
            {
                verifyEditingOngoing();
                Game.this.changeEvent.setBoardChanged(true);
                Game.this.changeEvent.setTreeDataChanged(true);
                editMoveBoardObject(Game.this.getAllBoardObjects(), transform);
                Set<Node> modified = new HashSet<Node>();
                for (Node node : Game.this.getAllNodes())
                {
                    FamilyValue[] values = node.getValues();
                    if (values != null)
                    {
                        for (FamilyValue value : values)
                        {
                            if (value.isTransformExtra())
                            {
                                if (modified.add(node))
                                {
                                    Game.this.markNodeModified(node);
                                }
                                value.transformExtra(Game.this, transform);
                            }
                        }
                    }
                }
            }

            @Override
            public Location[] editMoveToGame(Node node)
            {
                HashMap<Object, Location[]> restoreData = new HashMap<Object, Location[]>();
                Variation variation = node.getParentVariation();
                verifyEditingOngoing();
                Location[] result = null;
                Node parentNode;
                // Walks outward from the node's variation. Each pass promotes the enclosing
                // variation into its parent line, and the loop stops at the top-level variation,
                // which has no parent node. result stays null for a node already on the top-level
                // line.
                for (; variation != null; variation = parentNode.getParentVariation())
                {
                    parentNode = variation.getParentNode();
                    if (parentNode == null)
                    {
                        break;
                    }
                    result = Game.this.rearrangeVariation(parentNode, 0, parentNode.getIndex(variation), restoreData);
                }
                return result;
            }

            @Override
            public Location[] editMoveTree(Location source, int firstChild, int afterLastChild, Location target,
                int targetIndex, boolean delete)
            {
                Location targetChild;
                // The child currently at targetIndex is remembered so the insertion point follows
                // that child. Deleting from the same parent can shift its index.
                if (targetIndex < target.getChildCount())
                {
                    targetChild = target.getChildAt(targetIndex);
                }
                else
                {
                    targetChild = null;
                }
                // Refuses to move the root node or to insert in front of it.
                if (source == Game.this.getRoot() && firstChild == 0)
                {
                    return null;
                }
                if (target == Game.this.getRoot() && targetIndex == 0)
                {
                    return null;
                }
                verifyEditingOngoing();
                HashMap<Object, Location[]> restoreData = new HashMap<Object, Location[]>();
                // The range is saved before deletion because deleteRange clears subtrees.
                Object restoreKey = Game.this.saveRange(source, firstChild, afterLastChild, restoreData);
                if (delete)
                {
                    Game.this.deleteRange(source, firstChild, afterLastChild, true);
                }
                int insertIndex = target.getChildCount();
                if (targetChild != null)
                {
                    insertIndex = target.getIndex(targetChild);
                }
                Game.this.restoreSaved(target, insertIndex, restoreKey, restoreData);
                // Returns the first and last moved locations. Moving children 1 to 2
                // (afterLastChild 3) returns the children at insertIndex and insertIndex + 1.
                return new Location[] {target.getChildAt(insertIndex),
                    target.getChildAt(insertIndex + (afterLastChild - firstChild - 1))};
            }

            @Override
            public Location editPasteSGF(Variation variation, int index, Reader reader, boolean removeEmpty)
            {
                SGFTokenizer tokenizer = new SGFTokenizer(reader);
                SGFParser parser = new SGFParser(tokenizer);
                NodeDataContainer data = null;
                try
                {
                    parser.parseFile();
                    data = parser.next();
                    if (tokenizer.getWarnings() != null)
                    {
                        if (Game.this.errors == null)
                        {
                            Game.this.errors = new ArrayList<SGFReadError>();
                        }
                        Game.this.getErrors().addAll(tokenizer.getWarnings());
                    }
                }
                catch (SGFReadError | IOException ex)
                {
                    // unreadable input pastes nothing
                }
                // Unreadable or empty input returns null before any change is flagged.
                if (data == null)
                {
                    return null;
                }
                verifyEditingOngoing();
                Game.this.changeEvent.setBoardChanged(true);
                Game.this.changeEvent.setTreeDataChanged(true);
                // Switching deferred events on makes the parse below produce tree events. The
                // matching undo records are added once the cursor node is known.
                Game.this.deferredEvents = new ArrayList<Object[]>();
                SGFConfig pasteConfig = FamilyRoot.getFamilyRoot().getSGFConfig(data);
                SGFConfig readConfig = Game.this.getReadConfig();
                try
                {
                    // The pasted text is read with its own configuration. The game's read
                    // configuration comes back in finally, even if parsing throws.
                    Game.this.setReadConfig(pasteConfig);
                    Game.this.parseContainer(variation, index, data, false);
                }
                finally
                {
                    Game.this.setReadConfig(readConfig);
                }
                Node parentNode = variation.getParentNode();
                // The undo cursor is the branch node, or the first node when pasting into the
                // top-level variation.
                Node undoNode = parentNode == null ? variation.getNodeAt(0) : parentNode;
                Game.this.flushDeferredEvents(undoNode);
                Node pasted = variation.getNodeAt(index);
                // With removeEmpty, an empty node just before the pasted nodes is deleted, and the
                // location that replaced it is returned.
                if (removeEmpty && index > 0)
                {
                    Node previous = variation.getNodeAt(index - 1);
                    if (previous.isEmpty())
                    {
                        return editDeleteNode(previous);
                    }
                }
                return pasted;
            }

            @Override
            public void editProperty(Node node, GenericPropertyFamily family, FamilyValue value)
            {
                verifyEditingOngoing();
                Game.this.markNodeModified(node);
                Game.this.changeEvent.setBoardChanged(true);
                Game.this.setNodeProperty(node, family, value);
            }

            @Override
            public Location editPropertyChange(Node node, FamilyValue value)
            {
                verifyEditingOngoing();
                editProperty(node, value);
                return node.isEmpty() ? Game.this.deleteNode(node) : node;
            }

            @Override
            public void editPropertyEditStart(Node node)
            {
                verifyEditingOngoing();
                Game.this.markNodeModified(node);
            }

            @Override
            public void startEdit()
            {
                Game.this.beginEdit();
                editDepth = 1;
            }

            @Override
            public Node editAddNode(Node node, Node addNode)
            {
                verifyEditingOngoing();
                Game.this.addNode(node, addNode, true);
                return addNode;
            }

            @Override
            public void editProperty(Node node, FamilyValue value)
            {
                verifyEditingOngoing();
                Game.this.markNodeModified(node);
                Game.this.changeEvent.setBoardChanged(true);
                // A null value only marks the node modified.
                if (value == null)
                {
                    return;
                }
                Game.this.setNodeProperty(node, value.getFamily(), value);
            }

            @Override
            public Game getGame()
            {
                return Game.this;
            }

            @Override
            public void verifyEditingOngoing()
            {
            }
        };
    }
}
