package net.alromex.sgf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

import net.alromex.sgf.board.BoardMove;
import net.alromex.sgf.parser.GenericPropertyFamily;
import net.alromex.sgf.parser.NodeDataContainer;
import net.alromex.sgf.parser.PropertyValue;
import net.alromex.sgf.property.FamilyComment;
import net.alromex.sgf.property.FamilyFigure;
import net.alromex.sgf.property.FamilyInfo;
import net.alromex.sgf.property.FamilyMark;
import net.alromex.sgf.property.FamilyMove;
import net.alromex.sgf.property.FamilyRoot;
import net.alromex.sgf.property.FamilySetup;
import net.alromex.sgf.property.FamilyTerritory;
import net.alromex.sgf.property.FamilyUnknown;
import net.alromex.sgf.property.ValueComment;
import net.alromex.sgf.property.ValueFigure;
import net.alromex.sgf.property.ValueInfo;
import net.alromex.sgf.property.ValueMark;
import net.alromex.sgf.property.ValueMove;
import net.alromex.sgf.property.ValueSetup;
import net.alromex.sgf.property.ValueTerritory;
import net.alromex.sgf.property.ValueTime;
import net.alromex.sgf.property.ValueUnknown;
import net.alromex.sgf.view.Diagram;

/** This class holds a node of the game tree.
 * Each node points to a parent variation.
 * 
 */
public final class Node extends Location implements Iterable<Variation> {
	public static class NodeDataCopy {
		FamilyValue[] values;
	}
	
	/**
	 * Yields only the non-null values, in ascending priority order. It reads the live storage, so
	 * the node should not change while iterating.
	 */
	class NodeValueIterator implements Iterator<FamilyValue> {
		int index = 0;
		
		@Override
		public boolean hasNext() {
			// hasNext moves index past empty slots, so repeated calls are harmless and next always
			// lands on a filled slot.
			while (index < familyCount) {
				if (getFamilyValueAt(index) != null)
					return true;
				index++;
			}
			return false;
		}

		@Override
		public FamilyValue next() {
			if (!hasNext())
				throw new NoSuchElementException();
			FamilyValue val = getFamilyValueAt(index);
			index++;
			return val;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Remove not supported.");
		}
		
	}
	
	/** The number of property families. Must not be changed.
	 * */
	static int familyCount = PropertyFactory.getFamilyCount();
	
	/** Contains null, a FamilyValue or an array of FamilyValues.
	 * This will save a little space if zero or one FamilyValue is inside
	 * the node. Otherwise an array of all possible FamilyValues is used.
	 * The array is indexed by FamilyValue.getFamily().getPriority().
	 * The array can contain null values.
	 * Never place a null array into this variable. Use null instead.
	 * 
	 */
	private Object values = null;
	
	/** Creates an empty node for the game tree.
	 * An empty node has no setup, no moves and no other 
	 * annotations.
	 */
	public Node() {
		/* 
		 * Do nothing. Empty super constructor already called.
		 */
	}
	
	/** Creates a node holding the given value.
	 * 
	 * @param val The value to add, or null for an empty node.
	 */
	public Node(FamilyValue val) {
		if (val != null)
			addFamilyValue(val.getFamily(), val);
	}
	
	/** Creates a node holding the given values.
	 * 
	 * @param vals The values to add. Null entries are skipped.
	 */
	public Node(FamilyValue... vals) {
		// Each value goes through addFamilyValue, so a value whose family conflicts with one added
		// earlier is dropped. A later value of the same family replaces the earlier one.
		for (FamilyValue val : vals) {
			if (val != null)
				addFamilyValue(val.getFamily(), val);
		}
	}
	
	/** Creates a node holding clones of the given data.
	 * 
	 * @param data The data in cloned format to set.
	 */
	public Node(NodeDataCopy data) {
		// The values are cloned, so data stays independent of this node and can be reused.
		setData(data);
	}
	
	/** Generates the raw format data for the node.
	 * 
	 * @param game The game the node belongs to.
	 * @param writingRoot This parameter is true, if header information
	 * should also be included.
	 * @return The raw data generated for the node.
	 */
	private net.alromex.sgf.parser.NodeDataContainer buildRawData(Game game,
			boolean writingRoot) {
		net.alromex.sgf.parser.NodeDataContainer result = new net.alromex.sgf.parser.NodeDataContainer(0);
		// Root data goes into the container before the per-family data.
		if (writingRoot)
			generateRootRawData(game, result);
		// Families are written from the highest priority index down to 0.
		for (int i = familyCount - 1; i >= 0; i--) {
			FamilyValue val = getFamilyValueAt(i);
			if (val != null)
				val.getFamily().parseNode2SGF(game, this, result);
		}
		return result;
	}
	
	/** Generates the raw format data for the node.
	 * 
	 * @param game The game the node belongs to.
	 * @param writingRoot True if header information should also be included.
	 * @return The raw data generated for the node.
	 */
	public NodeDataContainer generateRawData(Game game, boolean writingRoot) {
		return buildRawData(game, writingRoot);
	}
	
	/** Adds the properties of the root family of this node into the given container.
	 * 
	 * @param game The game the node belongs to.
	 * @param data The container that receives the raw data.
	 */
	public void generateRootRawData(Game game, NodeDataContainer data) {
		FamilyRoot.getFamilyRoot().parseNode2SGF(game, this, data);
	}
	
	/** Walks the parent variation from this node on and collects the first move
	 * found on each line, following child variations until a move or a setup
	 * is reached.
	 */
	private void collectContinuationMoves(Map<Node, BoardMove> moves, Predicate<Node> edge) {
		// Needs a parent variation. The walk starts at this node's own index, so this node is
		// examined too.
		Variation v = getParentVariation();
		int nodePos = v.getIndex(this);
		while (nodePos < v.getChildCount()) {
			Node node = v.getNodeAt(nodePos);
			
			// A rejected node ends the walk on this line, including its later nodes and their
			// child variations.
			if (edge != null && !edge.test(node))
				return;
			
			BoardMove move = node.getBoardMove();
			if (move != null) {
				// Only the first move on a line is recorded. The child variations of that move's
				// node are not visited.
				moves.put(node, move);
				return;
			}

			ValueSetup setup = node.getValueSetup();
			// A setup whose move is non-empty ends the line without recording anything.
			if (setup != null && setup.getMove() != null &&
					!setup.getMove().isEmpty())
				return;
			
			// A node without a move branches into each of its child variations before the walk
			// advances. Alternatives are therefore collected below every run of neutral nodes.
			for (int k = 0; k < node.getChildCount(); k++) {
				Variation var = node.getVariationAt(k);
				Node varNode = var.getNodeAt(0);
				varNode.collectContinuationMoves(moves, edge);
			}
			nodePos++;
		}
	}
	
	/** Gets the value of the given family index.
	 * 
	 * @param pos The family index. Must not be negative and must be smaller than
	 * familyCount.
	 * @return The family value at the given position.
	 * 
	 */
	private FamilyValue getFamilyValueAt(int pos) {
		if (values == null)
			return null;
		FamilyValue val;
		// In the single-value form the value answers only for its own priority.
		if (values instanceof FamilyValue) {
			val = (FamilyValue) values;
			if (val.getFamily().getPriority() == pos)
				return val;
			else
				return null;
		}
		// In the array form the index is the priority, so pos must be below familyCount.
		val = ((FamilyValue[]) values)[pos];
		return val;
	}
	
	/** Sets the family value at the given position.
	 * @param pos The family index.
	 * @param val The value for this position to set.
	 */
	private void setFamilyValueAt(int pos, FamilyValue val) {
		FamilyValue oldVal = getFamilyValueAt(pos);
		if (oldVal == null && val == null)
			return;

		// Ownership moves here: the replaced value is detached before the new one is attached to
		// this node.
		if (oldVal != null)
			oldVal.setNode(null);
		if (val != null)
			val.setNode(this);
		
		if (values == null) {
			values = val;
		} else if (values instanceof FamilyValue) {
			// Replacing or removing the single value keeps the compact form. Setting null returns
			// the node to the empty form.
			if (oldVal != null)
				values = val;
			else if (val == null) {
				return;
			} else {
				// Both values are defined. Have to use an array.
				FamilyValue[] values2 = new FamilyValue[familyCount];
				FamilyValue oldVal2 =  (FamilyValue) values;
				values2[oldVal2.getFamily().getPriority()] = oldVal2;
				values2[pos] = val;
				values = values2;
			}
		} else {
			FamilyValue[] vals = (FamilyValue[]) values;
			vals[pos] = val;
			// After a removal the array collapses back to one value once only one remains. The
			// array form always holds at least two values, so one survives and nonNullValPos is
			// always set.
			if (val == null) {
				// cleaning up array to save memory
				int nonNullValPos = -1;
				for (int i = 0; i < vals.length; i++) {
					if (vals[i] != null) {
						if (nonNullValPos >= 0)
							return; // There are at least 2 values defined
						nonNullValPos = i;
					}
				}
				values = vals[nonNullValPos];
			}
		}
	}
	
	/** Clears all values of the node. The node will not hold data after this
	 * call.
	 * 
	 */
	private void clearAllValues() {
		// Goes through setFamilyValueAt so that each value is detached from the node.
		for (int i = 0; i < familyCount; i++)
			setFamilyValueAt(i, null);
	}
	
	/** Removes all values of the node.
	 * 
	 */
	void removeAllValues() {
		clearAllValues();
	}

	/** Adds a family value to the node if the families are compatible 
	 * and allowed.
	 * If a family value of this family class already exists then the given value 
	 * will replace the old family value. Otherwise, the adding of the given Value 
	 * is allowed when the family settings are fitting together. This will be 
	 * checked by the isAddFamilyAllowed method.
	 * If isAddFamilyAllowed returns false then the given value won't be added.
	 *
	 * @param fam The GenericPropertyFamily to which the value belongs to.
	 * @param val The value to add to the node. If val is set to null then
	 * the value of the given property family will removed from this node.
	 */
	void addFamilyValue(GenericPropertyFamily fam, FamilyValue val) {
		int priority = fam.getPriority();
		// Only a family not yet present is checked for compatibility. Replacing an existing value
		// of the same family skips the check. Passing null for an absent family changes nothing.
		if (getFamilyValueAt(priority) == null && 
				!isAddFamilyAllowed(fam))
			return;
		setFamilyValueAt(priority, val);
	}
	
	/** Gets all moves to continue this node.
	 * @param moves This map will be filled with all found moves.
	 * @param edge Decides which nodes may be passed during the walk.
	 */
	public void addContinuationMoves(Map<Node, BoardMove> moves, Predicate<Node> edge) {
		// The next node and the first node of each child variation are the alternatives that can
		// follow this node.
		Node next = getNext();
		if (next != null)
			next.collectContinuationMoves(moves, edge);
		for (int varNum = 0; varNum < getChildCount(); varNum++) {
			Variation var = getVariationAt(varNum);
			Node node = var.getNodeAt(0);
			node.collectContinuationMoves(moves, edge);
		}
	}
	
	/** Gets all moves to continue this node, stopping at nodes
	 * with setup information.
	 * @param moves This map will be filled with all found moves.
	 */
	public void addContinuationMoves(Map<Node, BoardMove> moves) {
		// Any node carrying a setup value stops the walk, even one with an empty move. This is
		// stricter than the setup check inside the walk.
		addContinuationMoves(moves, node -> hasNoSetupNode(node));
	}
	
	private static boolean hasNoSetupNode(Node node) {
		return node.getValueSetup() == null;
	}
	
	/** Applies all values to the diagrams associated with the node.
	 * Families are applied in the order of their priority.
	 * 
	 * @param game The game.
	 * @param affectedDiagram The diagram to which the node should be applied.
	 * @param temporaryValues These values will replace values of this node.
	 * @param isCurrentNode If this is true then the node is applied as the
	 * current node and not as the applied nodes of the node path of the game.
	 */
	public void applyNode(Game game, Diagram affectedDiagram,
			Map<GenericPropertyFamily, FamilyValue>
			temporaryValues, boolean isCurrentNode) {
		GenericPropertyFamily[] priorityTable = PropertyFactory.getFamilyPriority();
		for (int i = 0; i < familyCount; i++) {
			FamilyValue val = getFamilyValueAt(i);
			// A key mapped to null hides the node's own value for that family. Absent keys keep
			// the node's value. Index i matches priorityTable[i] because a family's priority is
			// its table position.
			if (temporaryValues != null && temporaryValues.containsKey(priorityTable[i]))
				val = temporaryValues.get(priorityTable[i]);
			if (val != null)
				val.applyValue(game, this, affectedDiagram, isCurrentNode);
		}
	}
	
	/** Asks the parent variation to update its cached data.
	 * 
	 */
	public void checkCache() {
		Variation var = getParentVariation();
		if (var == null)
			return;
		var.updateCached();
	}
	
	/** Clears all values in the given diagram.
	 *  
	 * @param game The game to which the diagram belongs.
	 * @param affectedDiagram The diagram to which the values should be applied.
	 */
	public void clearNode(Game game, Diagram affectedDiagram) {
		for (int i = 0; i < familyCount; i++) {
			FamilyValue val = getFamilyValueAt(i);
			if (val != null)
				val.clearValue(game, this, affectedDiagram);
		}
	}
	
	/** Creates a FamilyValue inside this Node. If there is already a family value
	 * of the given family inside then this is returned and no new FamilyValue
	 * is created. Otherwise a new family value of the given family is created,
	 * added and returned.
	 * @param fam The family of the value.
	 * @return The existing FamilyValue or the result of the createDataClass method
	 * of the GenericPropertyFamily.
	 * 
	 * @see #addFamilyValue(GenericPropertyFamily, FamilyValue)
	 * @see #isAddFamilyAllowed(GenericPropertyFamily)
	 */
	public FamilyValue createFamilyValue(GenericPropertyFamily fam) {
		FamilyValue existingFC = getFamilyValue(fam);
		if (existingFC != null)
			return existingFC;
		FamilyValue newFC = fam.createDataClass();
		addFamilyValue(fam, newFC);
		return newFC;
	}
	
	/** Creates a new node holding clones of this node's values.
	 * 
	 */
	@Override
	Location findRoot() {
		Node node = new Node();
		node.setData(getDataClone());
		return node;
	}
	
	/** Finds the next node for the given player at the given position.
	 * 
	 * @param player The player color.
	 * @param p The position.
	 * @param edge Specifies the edges during a node continuation walk.
	 * @return The found node or null.
	 */
	public Node findContinuationNode(int player, BoardPosition p, Predicate<Node> edge) {
		Map<Node, BoardMove> con = new HashMap<>();
		addContinuationMoves(con, edge);
		// HashMap iteration order is unspecified. If several continuations match, which one is
		// returned is not fixed.
		for (Map.Entry<Node, BoardMove> continuation: con.entrySet())
			if (continuation.getValue().getPosition().equals(p) &&
					continuation.getValue().getColor() == player)
				return continuation.getKey();
		return null;
	}
	
	/** Finds the next node for the given player at the given position.
	 * 
	 * @param player The player color.
	 * @param p The position.
	 * @return The found node or null.
	 */
	public Node findContinuationNode(int player, BoardPosition p) {
		return findContinuationNode(player, p, node -> hasNoSetupNodeForContinuation(node));
	}
	
	private static boolean hasNoSetupNodeForContinuation(Node node) {
		return node.getValueSetup() == null;
	}
	
	/** Adds all BoardObject that are defined by the node into the given
	 * collection.
	 * 
	 * @param game The game that belongs to the node.
	 * @param boardObjects The collection to which the BoardObject classes 
	 * should be added.
	 */
	public void getAllBoardObjects(Game game, 
			Collection<BoardObject> boardObjects) {
		for (int i = 0; i < familyCount; i++) {
			FamilyValue val = getFamilyValueAt(i);
			if (val != null)
				val.getFamily().getAllBoardObjects(game, this, boardObjects);
		}
	}
	
	public BoardMove getBoardMove() {
		ValueMove vm = getValueMove();
		if (vm == null) return null;
		return vm.getMove();
	}

	/** Adds the BoardObjects defined by this node into the given collections.
	 * 
	 * @param game The belonging game.
	 * @param boardObjects The collection to which the objects should added.
	 * @param userRows A further list handed to the families that are
	 * BoardObjectSource instances.
	 */
	public void getBoardObjects(Game game, Collection<BoardObject> boardObjects,
			ArrayList<BoardObject> userRows) {
		for (int i = 0; i < familyCount; i++) {
			FamilyValue val = getFamilyValueAt(i);
			if (val != null) {
				GenericPropertyFamily fam = val.getFamily();
				// Only families implementing BoardObjectSource contribute. Other values are
				// ignored.
				if (fam instanceof BoardObjectSource) {
					BoardObjectSource source = (BoardObjectSource) fam;
					source.getBoardObjects(game, this, boardObjects, userRows);
				}
			}
		}
	}
	
	/** Gets one of the children or sibling
	 * 
	 * @param sibling If this is true then a sibling is returned.
	 * @param index The index of the child to return.
	 * @return The sibling or child.
	 */
	public Variation getChildAt(boolean sibling, int index) {
		Variation result;
		if (sibling)
			result = getSiblingAt(index);
		else
			result = (Variation) getChildAt(index);
		return result;
	}

	/** Gets the (amount of) child variations of this node.
	 * 
	 * @param sibling true if children of the parent should be counted.
	 * @return The amount of children.
	 */
	public int getChildCount(boolean sibling) {
		int result;
		if (sibling)
			result = getSiblingCount();
		else
			result = getChildCount();
		return result;
	}
	
	/** Returns the comment value.
	 */
	public String getComment() {
		ValueComment node = getValueComment();
		String content = null;
		if (node != null)
			content = node.getComment();
		return content;
	}
	
	/** Generates the next moves and variations of the current
	 * continuation.
	 * @return The set of continuation nodes.
	 */
	public LinkedHashSet<Node> getContinuations() {
		// Insertion order is kept: the next node comes first, then the first node of each child
		// variation in index order. The capacity covers all of them.
		LinkedHashSet<Node> continuations =
				new LinkedHashSet<>(1 + getChildCount());
		Node next = getNext();
		if (next != null)
			continuations.add(next);
		for (int varNum = 0; varNum < getChildCount(); varNum++) {
			Variation var = getVariationAt(varNum);
			Node node = var.getNodeAt(0);
			continuations.add(node);
		}
		return continuations;
	}
	
	/** Returns a not shared clone of the node's values.
	 */
	public NodeDataCopy getDataClone() {
		NodeDataCopy copy = new NodeDataCopy();
		// Slots for absent families stay null, which matches the layout setData expects.
		copy.values = new FamilyValue[familyCount];
		for (int i = 0; i < familyCount; i++) {
			FamilyValue val = getFamilyValueAt(i);
			if (val != null)
				copy.values[i] = (FamilyValue) val.clone();
		}
		return copy;
	}
	
	/** Returns the parent node of the parent variation or null
	 * if there is none.
	 *
	 */
	public Node getGrandParentNode() {
		Variation parentVar = getParentVariation();
		if (parentVar == null)
			return null;
		return parentVar.getParentNode();
	}

	@Override
	public Node getNext() {
		return (Node) super.getNext();
	}
	
	/** Gets the next move in the current variation. Null is returned
	 * if there is no further move or if a setup node comes first.
	 * @return The next linear move or null.
	 */
	public Node getNextLinearMove() {
		// Needs a parent variation.
		Variation var = getParentVariation();
		int nodeIndex = var.getIndex(this);
		while (true) {
			nodeIndex++;
			if (nodeIndex >= var.getChildCount())
				return null;
			Node node = var.getNodeAt(nodeIndex);
			if (node.getBoardMove() != null)
				return node;
			// Any setup value stops the search, even one without moves. Nodes holding neither a
			// move nor a setup are skipped.
			ValueSetup setup = node.getValueSetup();
			if (setup != null)
				return null;
		}
	}
	
	/** Gets the node id if defined.
	 * 
	 * @return The node id or null.
	 */
	public String getNodeId() {
		ValueComment vc = getValueComment();
		if (vc == null)
			return null;
		return vc.getNodeId(); 
	}

	/** Gets the node name if defined.
	 * 
	 * @return The node name or null if not defined.
	 */
	public String getNodeName() {
		ValueComment vc = getValueComment();
		if (vc == null)
			return null;
		return vc.getNodeName();
	}

	/** Gets the parent node's variation with the given index.
	 * 
	 * @param subVariationNo The index of the parent node's variation.
	 * @return The variation or null.
	 */
	public Variation getSiblingAt(int subVariationNo) {
		Node parentNode = (Node) getPrevious();
		return (Variation) parentNode.getChildAt(subVariationNo);
	}
	
	/** Gets the sibling count. Returns the (child) variation count of the 
	 * parent node.
	 */
	public int getSiblingCount() {
		Node parentNode = (Node) getPrevious();
		if (parentNode == null)
			return 0;
		return parentNode.getChildCount();
	}

	/** Gets the tree text the should be displayed.
	 * 
	 * @return The tree text or an empty string if there is no tree text.
	 */
	public String getTreeText() {
		GenericPropertyFamily[] priorityTable = 
				PropertyFactory.getFamilyPriority();
		String treeText = "";
		int treeTextLevel = 0;
		for (int i = 0; i < priorityTable.length; i++) {
			FamilyValue val = getFamilyValueAt(i);
			if (val == null) continue;
			GenericPropertyFamily family = priorityTable[i];
			int currentTreeTextLevel = family.getTreeMessagePriority(val);
			// Only a strictly higher level replaces the text. On a tie the lower priority index
			// wins, and a level of 0 or less never shows.
			if (currentTreeTextLevel > treeTextLevel) {
				Object treeMessageObject = family.getTreeMessage(val);
				// A non-string message is ignored and leaves the level unchanged.
				if (treeMessageObject != null && 
						treeMessageObject instanceof String) {
					treeText = (String) treeMessageObject;
					treeTextLevel = currentTreeTextLevel;
				}
			}
		}
		return treeText;
	}
	
	/** Gets the amount of values contained in the node.
	 */
	public int getValueCount() {
		if (values == null)
			return 0;
		// The single-value form always means exactly one value. The array form is counted slot by
		// slot.
		if (values instanceof FamilyValue)
			return 1;
		int count = 0;
		for (int i = 0; i < familyCount; i++) {
			if (getFamilyValueAt(i) != null)
				count++;
		}
		return count;
	}
	
	public FamilyValue getFamilyValue(GenericPropertyFamily fam) {
		return getValueOf(fam);
	}
	
	/** Returns the variation this node belongs to. 
	 */
	public Variation getParentVariation() {
		return (Variation) getParent();
	}
	
	/** Returns all family values or null of none are defined.
	 */
	public FamilyValue[] getValues() {
		// Returns null rather than an empty array when the node holds nothing. Otherwise it
		// returns a new array in priority order, so changing it does not change the node.
		if (values == null)
			return null;
		if (values instanceof FamilyValue)
			return new FamilyValue[] { (FamilyValue) values };
		int valueCount = 0;
		for (int i = 0; i < familyCount; i++)
			if (getFamilyValueAt(i) != null)
				valueCount++;
		FamilyValue[] valueArray = new FamilyValue[valueCount];
		valueCount = 0;
		for (int i = 0; i < familyCount; i++) {
			FamilyValue val = getFamilyValueAt(i);
			if (val == null) continue;
			valueArray[valueCount] = val;
			valueCount++;
		}
		return valueArray;
	}
	
	/** This method checks if adding the given family class
	 * is allowed in this node.
	 * Families whose group has none of the bits 6 set can always be added.
	 * Otherwise, for each family that already has a value inside the node,
	 * the bits 6 and the bits 0xc of its group must either be empty
	 * or equal the bits 6 of the given family's group.
	 * 
	 * @param fam The family object checked for addability.
	 * @return True if the family class can be added and otherwise false. 
	 */
	public boolean isAddFamilyAllowed(GenericPropertyFamily fam) {
		// Example: a family of group 2 may join a node holding a group-2 family (category 2, style
		// 0). It may not join a node holding group 4 (category 4), group 6 (category 6) or group 8
		// (style 8). A group-4 family joins group 4, since both masks give 4.
		int group = fam.getGroup();
		group = group & 6;
		if (group == 0)
			return true;
		int totalFamilies = PropertyFactory.getFamilyCount();
		GenericPropertyFamily[] families = PropertyFactory.getFamilyPriority();
		for (int i = 0; i < totalFamilies; i++) {
			if (getFamilyValueAt(i) == null)
				continue; // no value defined for this position
			int otherGroup = families[i].getGroup();
			int otherCategory = otherGroup & 6;
			if (otherCategory != 0 && otherCategory != group)
				return false;
			int otherStyle = otherGroup & 0xc;
			if (otherStyle != 0 && otherStyle != group)
				return false;
		}
		return true;
	}

	/** Returns true if the node contains no properties and false
	 * if there is at least one property inside of it.
	 */
	public boolean isEmpty() {
		for (int i = 0; i < familyCount; i++)
			if (getFamilyValueAt(i) != null)
				return false;
		return true;
	}
	
	/** Checks if the node is neutral (no move or setup informations).
	 * @return True if the node holds no move and only neutral values.
	 */
	public boolean isNeutralContent() {
		for (int i = 0; i < familyCount; i++) {
			FamilyValue val = getFamilyValueAt(i);
			// Any move value, even one without a move, makes the node non-neutral.
			if (val instanceof ValueMove)
				return false;
			// Unknown and time values count as neutral whatever they hold.
			if (!(val instanceof ValueUnknown) &&
					!(val instanceof ValueTime) &&
					val != null && !val.neutralContent())
				return false;
		}
		return true;
	}
	
	@Override
	public boolean isTreeGroupable() {
		boolean allowsPass = true;
		for (int i = 0; i < familyCount; i++) {
			FamilyValue val = getFamilyValueAt(i);
			if (val instanceof ValueMove) {
				BoardMove move = ((ValueMove) val).getMove();
				// A pass makes the node not groupable, while any other move keeps it groupable.
				// Other non-neutral values still reject the node at once.
				if (move != null && move.getPosition().isPass()) {
					allowsPass = false;
				}
			} else if (!(val instanceof ValueUnknown) &&
					!(val instanceof ValueTime) &&
					val != null && !val.neutralContent()) {
				return false;
			}
		}
		return allowsPass;
	}
	
	/** Calling this method will add all family values of the given node
	 * into this object. The given node isn't changed.
	 * @param node The node to merge into this one.
	 */
	public void merge(Node node) {
		for (int i = 0; i < familyCount; i++) {
			FamilyValue fc = node.getFamilyValueAt(i);
			FamilyValue fc2 = getFamilyValueAt(i);
			// A value missing here is cloned, so the given node keeps its own objects. A value
			// present in both nodes is merged into this node's value. No compatibility check is
			// made.
			if (fc == null)
				continue;
			else if (fc2 == null)
				setFamilyValueAt(i, (FamilyValue) fc.clone());
			else
				fc2.merge(fc);
		}
	}
	
	/** Loads all property values of this node.
	 * 
	 * @param game The game to whom this node belongs.
	 * @param data The property key values in internal format
	 * are stored sorted family by family in this container.
	 * @param checkSGLX Not used.
	 * 
	 */
	public void parseRawData(Game game, net.alromex.sgf.parser.NodeDataContainer data, boolean checkSGLX) {
		FamilyDef[] pt = PropertyFactory.getFamilyPriority();
		// Old values are detached first, so nothing from earlier data survives.
		this.clearAllValues();
		HashMap<GenericPropertyFamily, HashMap<GenericProperty, ArrayList<PropertyValue>>> families = data.getFamilies();
		for (int i = familyCount - 1; i >= 0; i--) {
			HashMap<GenericProperty, ArrayList<PropertyValue>> keysValues = families.get(pt[i]);
			if (keysValues == null)
				continue;
			FamilyValue fc = pt[i].parseSGF2Node(game, this, keysValues);
			setFamilyValueAt(i, fc);
		}
		// Every family is parsed before any post-processing runs, so postReadProcess sees all
		// values of the node.
		for (int i = familyCount - 1; i >= 0; i--) {
			FamilyValue fc = this.getFamilyValueAt(i);
			if (fc == null) continue;
			fc.getFamily().postReadProcess(game, fc);
		}
		// Values left empty after post-processing are dropped last.
		for (int i = familyCount - 1; i >= 0; i--) {
			FamilyValue fc = this.getFamilyValueAt(i);
			if (fc == null) continue;
			if (fc.isEmpty()) {
				setFamilyValueAt(i, null);
			}
		}
	}
	
	/** This method sets the data of the node to the given data.
	 * 
	 * @param data The data in cloned format to set.
	 */
	public void setData(NodeDataCopy data) {
		// data.values needs at least familyCount entries. Every slot is overwritten, so values
		// absent from data are removed.
		for (int i = 0; i < familyCount; i++)
			if (data.values[i] != null)
				setFamilyValueAt(i, (FamilyValue) data.values[i].clone());
			else
				setFamilyValueAt(i, null);
	}
	
	/** Creates the string of this node.
	 * @return The string representation.
	 */
	@Override
	public String toString() {
		// Built with no game and without root data.
		return buildRawData(null, false).toString();
	}
	
	/** Method to check for warnings/errors after parsing/drawing process.
	 * 
	 * @return The combined warning types of all values of the node.
	 */
	public int warningLevel() {
		int warningLevel = 0;
		for (int i = 0; i < familyCount; i++) {
			FamilyValue fc = getFamilyValueAt(i);
			if (fc != null)
				warningLevel |= fc.getWarningType();
		}
		return warningLevel;
	}

	/** Only to be access by values class methods.
	 * 
	 */
	ValueComment getOrCreateValueComment() {
		return (ValueComment) createFamilyValue(FamilyComment.getFamilyComment());
	}

	/** Only to be access by values class methods.
	 * 
	 */
	ValueFigure getOrCreateValueFigure() {
		return (ValueFigure) createFamilyValue(FamilyFigure.getFamilyFigure());
	}

	/** Only to be access by values class methods.
	 * 
	 */
	ValueInfo getOrCreateValueInfo() {
		return (ValueInfo) createFamilyValue(FamilyInfo.getFamilyInfo());
	}

	/** Only to be access by values class methods.
	 * 
	 */
	ValueMark getOrCreateValueMark() {
		return (ValueMark) createFamilyValue(FamilyMark.getFamilyMark());
	}

	/** Only to be access by values class methods.
	 * 
	 */
	ValueMove getOrCreateValueMove() {
		return (ValueMove) createFamilyValue(FamilyMove.getFamilyMove());
	}

	/** Only to be access by values class methods.
	 * 
	 */
	ValueSetup getOrCreateValueSetup() {
		return (ValueSetup) createFamilyValue(FamilySetup.getFamilySetup());
	}

	/** Only to be access by values class methods.
	 * 
	 */
	ValueTerritory getOrCreateValueTerritory() {
		return (ValueTerritory) createFamilyValue(FamilyTerritory.getFamilyTerritory());
	}

	/** Returns the associated comment value or null.
	 * 
	 */
	public ValueComment getValueComment() {
		return (ValueComment) getValueOf(FamilyComment.getFamilyComment());
	}

	private FamilyValue getValueOf(GenericPropertyFamily fam) {
		return getFamilyValueAt(fam.getPriority());
	}

	/** Returns the associated value or null.
	 *  
	 */
	public ValueFigure getValueFigure() {
		return (ValueFigure) getValueOf(FamilyFigure.getFamilyFigure());
	}

	/** Returns the associated value or null.
	 *  
	 */
	public ValueInfo getValueInfo() {
		return (ValueInfo) getValueOf(FamilyInfo.getFamilyInfo());
	}

	/** Returns the associated value or null.
	 *  
	 */
	public ValueMark getValueMark() {
		return (ValueMark) getValueOf(FamilyMark.getFamilyMark());
	}

	/** Returns the associated value or null.
	 *  
	 */
	public ValueMove getValueMove() {
		return (ValueMove) getValueOf(FamilyMove.getFamilyMove());
	}
	
	/** Returns the associated value or null.
	 *  
	 */
	public ValueSetup getValueSetup() {
		return (ValueSetup) getValueOf(FamilySetup.getFamilySetup());
	}
	
	/** Returns the associated value or null.
	 *  
	 */
	public ValueTerritory getValueTerritory() {
		return (ValueTerritory) getValueOf(FamilyTerritory.getFamilyTerritory());
	}
	
	/** Returns the associated value or null.
	 *  
	 */
	public ValueUnknown getValueUnknown() {
		return (ValueUnknown) getValueOf(FamilyUnknown.getFamilyUnknown());
	}
	
	public Variation getVariationAt(int var) {
		return (Variation) getChildAt(var);
	}

	@Override
	public Iterator<Variation> iterator() {
		return new Iterator<Variation>() {
			int index = 0;

			@Override
			public Variation next() {
				// Reads the live child count and has no remove.
				return getVariationAt(index++);
			}

			@Override
			public boolean hasNext() {
				return index < getChildCount();
			}
		};
	}
	
	public Iterator<FamilyValue> valueIterator() {
		return new NodeValueIterator();
	}
	
	public Iterable<FamilyValue> values() {
		return new Iterable<FamilyValue>() {
			@Override
			public Iterator<FamilyValue> iterator() {
				return new NodeValueIterator();
			}
		};
	}
}
