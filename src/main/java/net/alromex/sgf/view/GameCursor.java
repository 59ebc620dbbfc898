package net.alromex.sgf.view;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import go.board.GoBoard2;

import net.alromex.sgf.BoardArea;
import net.alromex.sgf.BoardItem;
import net.alromex.sgf.BoardObject;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Game;
import net.alromex.sgf.GameChangeEvent;
import net.alromex.sgf.GameChangeListener;
import net.alromex.sgf.GameEditor;
import net.alromex.sgf.GamePreChangeEvent;
import net.alromex.sgf.GamePreChangeListener;
import net.alromex.sgf.Location;
import net.alromex.sgf.Node;
import net.alromex.sgf.StopEditEvent;
import net.alromex.sgf.StopEditListener;
import net.alromex.sgf.Variation;
import net.alromex.sgf.property.MoveEvaluation;
import net.alromex.sgf.property.MoveEvaluation.MoveSeq;
import net.alromex.sgf.property.ValueFigure;
import net.alromex.sgf.property.ValueMark;
import net.alromex.sgf.property.ValueSetup;
import net.alromex.sgf.selection.UserSelection;
import net.alromex.sgf.text.SgfTextUtil;
import net.alromex.util.EventMulticaster;

public class GameCursor implements GamePreChangeListener, GameChangeListener, StopEditListener {

	public static GameCursor neutral = new GameCursor();

	public static final String PROPERTY_GAME = "game";

	protected Game currentGame;

	protected Location currentLocation;

	protected Node currentNode;

	/**
	 * Used for back/forward navigation between the moves of the current
	 * branch
	 */
	private List<Node> currentPath;

	/**
	 * Game version when the current diagram was generated last time.
	 */
	private int gameVersion = -1;

	/** User selection state */
	private final UserSelection selection = new UserSelection();

	/**
	 * Flag: if true the current diagram must be regenerated.
	 */
	private boolean diagramDirty = true;

	protected int nextMoveColor;

	/* View configuration for the current diagram */

	protected DiagramGeneration generation = new DiagramGeneration(0);

	protected DiagramElements elements = new DiagramElements(0);

	/**
	 * Configuration for snapshot diagram generation.
	 */
	private final DiagramGeneration snapshotGeneration = new DiagramGeneration(0);

	/*
	 * Editing usability properties
	 */

	private String editLabelNext = "A";

	private boolean editLabelAutoinc = true;

	private BoardCharSequence editLabelSequence = null;

	/**
	 * Current diagram, regenerated on demand by {@link #getCurrentDiagram()}.
	 */
	protected Diagram currentDiagram;

	/* Listeners */

	private final transient EventMulticaster stopEditMulticaster = new EventMulticaster();

	private transient List<GameCursorListener> changeListeners = new ArrayList<>();

	public GameCursor() {
		currentDiagram  = createEmptyDiagram();
	}

	/**
	 * Clears stone numbers and evaluations from every point that shows them, then puts numbered
	 * stones for the sequence on the extra layer. A point already used by the sequence is not
	 * numbered again but counted. The list returned stops at, and includes, the second such
	 * repeat. A null sequence returns null and leaves the diagram untouched.
	 */
	public static List<MoveSeq> addAnalysisSeq(Diagram diagram,
			BoardExtra extra, List<MoveSeq> seq) {
		if (seq == null) {
			return null;
		}
		int numSeq = 0;
		for (int i = 0; i < diagram.getXSize(); i++) {
			for (int j = 0; j < diagram.getYSize(); j++) {
				BoardPosition pos = BoardPosition.getPosition(i, j);
				BoardItem item = diagram.getBoardItem(pos);
				if (item.isViewStoneNumber() || item.getEvaluation() != null) {
					item = extra.createItem(diagram, pos);
					item.setViewStoneNumber(false);
					item.setEvaluation(null);
				}
			}
		}
		Set<BoardPosition> seqMarks = new HashSet<BoardPosition>();
		List<MoveSeq> newSeq = new ArrayList<MoveSeq>();
		for (MoveSeq move : seq) {
			BoardPosition pos = move.getPosition();
			newSeq.add(move);
			// Only the first move at a point is drawn, so a later repeat cannot hide the earlier
			// number.
			if (seqMarks.add(pos)) {
				BoardItem item = extra.createItem(diagram, pos);
				item.setStone(move.getBoardMove());
				item.setViewStoneNumber(true);
				item.setAbsStoneNumber(true);
			} else {
				numSeq++;
			}
			if (numSeq > 1) {
				break;
			}
		}
		return newSeq;
	}

	/**
	 * Generate a diagram from the given sequence, attaching the game
	 * configuration to the diagram when it differs.
	 */
	protected static void fillDiagram(Diagram diagram, Game game,
			List<Node> sequence, Node baseNode, ValueFigure baseFigure,
			boolean overrideFigureMove, BoardArea croppedArea) {
		if (diagram.getGameConf() != game) {
			diagram.setGameConf(game);
		}
		game.generateDiagram(diagram, sequence, baseNode, baseFigure,
				overrideFigureMove, croppedArea);
	}

	private void updateCurrentPath(Node node) {
		List<Node> oldPath = currentPath;
		currentPath = getGame().getDynamicSequence(node.getParentVariation());
		for (GameCursorListener listener : changeListeners)
			listener.currentPathChanged(oldPath, currentPath);
	}

	/**
	 * Generate the diagram for the sequence range between two nodes.
	 * 
	 * @param defaultFigureAttrs
	 *            optional figure attributes; if {@code null}, the figure of
	 *            the first node is used
	 * @param croppedArea
	 *            optional cropped area
	 */
	public static Diagram createDiagramRange(Diagram diagram, Game game, BoardArea croppedArea,
			ValueFigure defaultFigureAttrs, Node firstNode, Node lastNode) {
		List<Node> nodes = Game.getLinearSequence(firstNode, lastNode);
		// Without explicit figure attributes, the figure of the first node is used.
		ValueFigure fig = (defaultFigureAttrs == null && firstNode != null) ? firstNode.getValueFigure() : defaultFigureAttrs;
		fillDiagram(diagram, game, nodes, firstNode, fig, true /* overridePreviousFigure */, croppedArea);
		return diagram;
	}

	/**
	 * Collect the analysis sequence evaluated for {@code tryPosition} at the
	 * node.
	 * 
	 * @return the sequence (or {@code null} if there is none or it is too
	 *         short to show)
	 */
	public static List<MoveSeq> findAnalysisSeq(Node currentNode, BoardPosition tryPosition) {
		ValueMark cv = currentNode.getValueMark();
		if (cv == null) return null;
		LinkedHashMap<BoardPosition, MoveEvaluation> eval = cv.getEvaluation();
		if (eval == null) return null;
		MoveEvaluation ev = eval.get(tryPosition);
		if (ev == null) return null;
		List<MoveSeq> seq = ev.getSequence();
		if (seq == null || seq.size() < 2) return null;
		int numSeq = 0;
		List<MoveSeq> newSeq = new ArrayList<MoveSeq>();
		for (MoveSeq move : seq) {
			// The line ends at the first move that is not on the board.
			if (!move.getPosition().isBoard()) {
				break;
			}
			if (numSeq >= 5 && move.getVisits() < 10) {
				break;
			}
			if (numSeq >= 9 && move.getVisits() < 50) {
				break;
			}
			newSeq.add(move);
			numSeq++;
		}
		// A single remaining move is not worth showing, so fewer than two gives null, as does a
		// missing mark, evaluation or sequence.
		return newSeq.size() > 1 ? newSeq : null;
	}

	protected void fireNextColorChanged() {
		for (GameCursorListener listener: changeListeners) {
			listener.nextColorChanged(nextMoveColor);
		}
	}

	public synchronized void addChangeListener(GameCursorListener listener) {
		changeListeners.add(listener);
	}

	/**
	 * Nodes without a move, or whose analysis fails, are left out. The map keeps the order of the
	 * input list.
	 */
	public Map<Node, GoBoard2> collectGameAnalysis(List<Node> nodes, int localNumSeq){
		Map<Node, GoBoard2> analysis = new LinkedHashMap<Node, GoBoard2>();
		for (Node node: nodes) {
			if (node.getBoardMove() == null) continue;
			GoBoard2 b2 = this.createAnalysisBoard(node, localNumSeq, null, 0);
			if (b2 != null)
				analysis.put(node, b2);
		}
		return analysis;
	}

	public void configureDiagram(Diagram diagram) {
		configureDefault(diagram);
		diagram.setGeneration(getGeneration());
		diagram.setElements(elements);
	}

	public void configurePreviewDefault(Diagram diagram) {
		configureDefault(diagram);
		diagram.setGeneration(new DiagramGeneration(1));
		diagram.setElements(new DiagramElements(1));
	}

	public void configurePrintDefault(Diagram diagram) {
		configureDefault(diagram);
		diagram.setGeneration(new DiagramGeneration(2));
		diagram.setElements(new DiagramElements(1));
	}

	/**
	 * Returns null when a value mark exists but its analysis cannot be redone. Without a mark it
	 * returns the board of a newly generated diagram unchanged.
	 */
	public GoBoard2 createAnalysisBoard(Node node, int localNumSeq, Set<BoardPosition> exclude, int treePolicy) {
		ValueMark cv = node.getValueMark();
		Diagram d = this.getCurrentDiagramFor(node);
		GoBoard2 b2 = d.getGameBoard();
		if (cv != null) {
			if (!cv.redoAnalysis(b2, localNumSeq, exclude, treePolicy)) return null;
		}
		return b2;
	}

	/** Return new diagram configured for the main view */
	public Diagram createEmptyDiagram() {
		Diagram diag = new Diagram();
		configureDiagram(diag);
		return diag;
	}


	/**
	 * Get a new diagram configured for a print preview.
	 */
	public Diagram createPreviewDiagram() {
		Diagram diag = new Diagram();
		configurePreviewDefault(diag);
		return diag;
	}


	/**
	 * Return a new diagram configured for printing.
	 */
	public Diagram createPrintDiagram() {
		Diagram diag = new Diagram();
		configurePrintDefault(diag);
		return diag;
	}

	/**
	 * Any generation change forces the current diagram to be rebuilt on its next request.
	 */
	protected void fireGenerationChanged(DiagramGeneration oldGeneration) {
		diagramDirty = true;
		for (GameCursorListener listener : changeListeners) {
			listener.generationChanged(generation);
		}
	}

	public void decrementEditLabel() {
		String newLabel = BoardCharSequence.characterSequencePrevious(getEditLabelNext());
		// An empty or null result leaves the label unchanged, so stepping past the start of the
		// sequence has no effect.
		if (newLabel != null && newLabel.length() > 0) {
			setEditLabelNext(newLabel);
		}
	}

	/**
	 * When no free label follows the current one, the sequence restarts from its first label.
	 */
	public void findFreeEditLabel() {
		String newLabel = CharacterSequence.nextFreeNodeLabel(getCurrentNode(), getEditLabelNext());
		if (newLabel != null) {
			setEditLabelNext(newLabel);
		} else {
			restartEditLabel();
		}
	}

	/**
	 * Add variation labels, if enabled (in the current game).
	 */
	public void findVariationMarkers(Diagram diagram,
			BoardExtra extra) {
		Game game = currentGame;
		if (game == null || !game.getShowVariationLabel()) return;
		findVariationMarkers(diagram, extra, game.getVariationPositions(getCurrentNode(), 2 /* level */));
	}

	public void fireStopEditEvent() {
		if (stopEditMulticaster.getListenerCount() == 0) {
			return;
		}
		StopEditEvent e = new StopEditEvent(this);
		// Stop-edit listeners are called from the last added to the first.
		for (int i = stopEditMulticaster.getListenerCount() - 1; i >= 0; i--) {
			StopEditListener listener = stopEditMulticaster.getIfType(i, StopEditListener.class);
			if (listener != null) listener.editingStopped(e);
		}
		for (GameCursorListener listener : changeListeners) {
			listener.stopEdit();
		}
	}

	@Override
	public void gameModified(GameChangeEvent e) {
		selection.deleteDeletedBoardObjects();
		fireNextColorChanged();
	}

	@Override
	public void gamePreModification(GamePreChangeEvent e) {
		if (e.getDeletedLocations().isEmpty()) {
			return;
		}

		// Runs before deletions are applied. The cursor moves to the replacement, or else stays on
		// the current node, before the selection drops the deleted nodes.
		Location newFocus = e.getReplacementRecursive(currentNode);
		// First, set the replacement as the new cursor position
		if (newFocus != null) {
			setCurrentLocation(newFocus);
		} else {
			setCurrentLocation(currentNode);
		}
		// Second, delete selected nodes
		selection.deleteNodes(e.getDeletedLocations());
	}

	/**
	 * @param diagram
	 *            target
	 * @param node
	 *            node used to collect the diagram elements at the current game
	 *            state
	 * @param croppedRegion
	 *            optional cropped area for the diagram
	 */
	public void generateCurrentDiagram(Diagram diagram, Node node, BoardArea croppedRegion) {
		Node figStart;
		configureDiagram(diagram);
		List<Node> nodes = Game.getLinearSequence(node, node);
		// Print generation widens the sequence back to the figure start, but only when that start
		// shares the node's parent. Otherwise the diagram holds just the node itself.
		if (diagram.getGeneration().isPrintGeneration()) {
			figStart = getGame().findFigureStart(nodes);
			if (figStart != null && figStart.getParent() == node.getParent()) {
				nodes = Game.getLinearSequence(figStart, node);
			}
		} else {
			figStart = null;
		}
		fillDiagram(diagram, getGame(), nodes, figStart, null, false, croppedRegion);
	}

	/**
	 * Returns the diagram for the current node.
	 * <p>
	 * The diagram is regenerated only when the game version changed or the
	 * diagram is marked dirty.
	 */
	public Diagram getCurrentDiagram() {
		// The cached diagram is rebuilt only when the game version moved or something set the
		// dirty flag. The flag is cleared before rebuilding, so a change made during generation
		// marks it dirty again rather than being lost.
		if (getGame() != null) {
			if (currentGame.getVersion() != gameVersion || diagramDirty) {
				diagramDirty = false;
				gameVersion = currentGame.getVersion();
				getCurrentDiagramFor(currentDiagram, getCurrentNode());
			}
		}
		return currentDiagram;
	}

	/**
	 * Initialize passed diagram by setting it to the state at the passed node,
	 * using the current generation and elements configuration.
	 * 
	 * @see #getCurrentDiagram()
	 */
	public void getCurrentDiagramFor(Diagram diagram, Node node) {
		if (getGame() != null) {
			diagram.setGeneration(getGeneration());
			diagram.setElements(elements);
			generateCurrentDiagram(diagram, node, null);
		}
	}

	/**
	 * Get current branch marker for the child of the current node.
	 * 
	 * @param child
	 * @return -1 - no marker, 0 - current branch, otherwise branch index + 1
	 */
	public int getCurrentNodeChildMarker(Node child) {
		if (child.getChildCount() > 0) {
			List<Node> seq = getCurrentPath();
			int i = seq.indexOf(child);
			if (i < seq.size() - 1) {
				Node nextNode = seq.get(i + 1);
				// Distinguish positions in the current or alternative branch
				if (nextNode.getParent() != child.getParent()) {
					return child.getIndex(nextNode.getParent()) + 1;
				}
				return 0;
			}
		}
		return -1;
	}

	/**
	 * Get current branch marker for the sibling of the cursor.
	 * 
	 * @param sibling
	 * @return -1 - no marker, 0 - previous node has children, otherwise
	 *         branch index + 1
	 */
	public int getCurrentNodeSiblingMarker(Node sibling) {
		Node prev = (Node) sibling.getPrevious();
		if (prev == null) {
			Location grand = sibling.getGrandParentNode();
			if (grand != null) {
				// Reflect existence of other branches outside the current node
				return grand.getIndex(sibling.getParentVariation()) + 1;
			}
		} else if (prev.getChildCount() > 0) {
			return 0;
		}
		return -1;
	}

	/**
	 * Built lazily from the next label and dropped whenever that label changes.
	 */
	public BoardCharSequence getEditLabelSequence() {
		if (editLabelSequence == null) {
			editLabelSequence = BoardCharSequence.characterSequence(getEditLabelNext());
		}
		return editLabelSequence;
	}

	public int getNextMoveColor() {
		return getNextMoveColor(1);
	}

	/**
	 * Generate a preview diagram.
	 * 
	 * @param base
	 *            base node for the diagram generation
	 * @param last
	 *            last node of the sequence
	 */
	public Diagram getPreviewDiagram(Game game, ValueFigure baseFigure, boolean overrideFigureMove, Node base, Node last) {
		if (game == null) return null;
		List<Node> nodes = Game.getLinearSequence(last, last);
		Diagram diagram = createPreviewDiagram();
		fillDiagram(diagram, game, nodes, base, baseFigure, overrideFigureMove, null);
		return diagram;
	}

	public void getSnapshotDiagramFor(Diagram diagram, Node node) {
		if (getGame() != null) {
			diagram.setGeneration(snapshotGeneration);
			diagram.setElements(elements);
			generateCurrentDiagram(diagram, node, null);
		}
	}

	/**
	 * Steps back along the current path. If the current node is off the path, the path is rebuilt
	 * and the rebuild counts as one step. At the first node it returns null even when forced.
	 * Index 3 with direction 5 gives -2: forced returns the first node, unforced returns null.
	 */
	public Node gotoBackCurrentNode(int direction, boolean force) {
		List<Node> seq = getCurrentPath();
		int index = seq.indexOf(getCurrentNode());
		if (index < 0) {
			resetCurrentPath();
			seq = getCurrentPath();
			index = seq.indexOf(getCurrentNode());
			direction--;
		}

		if (index == 0) {
			return null;
		}

		index -= direction;
		if (index >= 0) {
			return seq.get(index);
		}
		if (force) {
			return seq.get(0);
		}
		return null;
	}

	public Location gotoChangeVariationNext() {
		boolean order = currentGame.getVariationOrder() == 1;
		Node node = getCurrentNode();
		Location location = getCurrentLocation();
		if (location instanceof Variation) {
			Variation variation = (Variation) location;
			Location next = variation.getNext();
			if (next == null) {
				Node newCurrent = variation.getParentNode(order);
				if (newCurrent != null) {
					Location next0 = newCurrent.getNext();
					if (next0 != null) {
						return next0;
					}
				}
			}
			return next;
		}
		if (node.getChildCount(order) > 0) return node.getChildAt(order, 0);
		return gotoNextCurrentNode(1, true);
	}

	public Location gotoChangeVariationPrev()
	{
		boolean order = currentGame.getVariationOrder() == 1;
		Location node = getCurrentNode();
		Location loc = getCurrentLocation();
		if (loc instanceof Variation) {
			Location previous = loc.getPrevious();
			return previous == null ? loc.getParent() : previous;
		}
		Node prev = (Node)node.getPrevious();
		if (prev != null && prev.getChildCount(order) > 0) return prev.getChildAt(order, prev.getChildCount(order) - 1);
		return gotoBackCurrentNode(1, true);
	}

	/**
	 * Mirror of gotoBackCurrentNode. At the last node it returns null. When forced, overshooting
	 * returns the last node.
	 */
	public Node gotoNextCurrentNode(int direction, boolean force) {
		List<Node> seq = getCurrentPath();
		int index = seq.indexOf(getCurrentNode());
		if (index < 0) {
			resetCurrentPath();
			seq = getCurrentPath();
			index = seq.indexOf(getCurrentNode());
			direction--;
		}

		if (index == seq.size() - 1) {
			return null;
		}

		index += direction;
		if (index < seq.size()) {
			return seq.get(index);
		}
		if (force) {
			return seq.get(seq.size() - 1);
		}
		return null;
	}

	/**
	 * Increment current edit label.
	 */
	public void incrementEditLabel() {
		String newLabel = BoardCharSequence.characterSequenceNext(getEditLabelNext());
		if (newLabel != null && newLabel.length() > 0) {
			setEditLabelNext(newLabel);
		}
	}

	public synchronized void removeChangeListener(GameCursorListener listener) {
		changeListeners.remove(listener);
	}

	/**
	 * Restart the sequence of edit labels from its first label
	 */
	public void restartEditLabel() {
		String newLabel = BoardCharSequence.characterSequenceFirst(getEditLabelNext());
		if (newLabel != null && newLabel.length() > 0) {
			setEditLabelNext(newLabel);
		}
	}

	public void setCurrentLocation(Location newCurrent) {
		if (newCurrent == null) {
			return;
		}
		// A variation stands for its first child node, which becomes the current node.
		setNodeLocation(
				newCurrent,
				newCurrent instanceof Node ? (Node) newCurrent : (Node) newCurrent.getChildAt(0));
	}

	/**
	 * Set the current node and selection range. Used by
	 * {@link #setCurrentLocation(Location)}.
	 * 
	 * @param loc
	 *            current node
	 * @param selectionStart
	 *            start of the selection range
	 * @param selectionEnd
	 *            end of the selection range
	 */
	public void setCurrentLocationRange(Node loc, Location selectionStart, Location selectionEnd)
	{
		// The node must belong to the cursor's game. Any other game throws.
		if (loc.getParentVariation().getGame() != getGame()) {
			throw new RuntimeException("Attempt to set location using different game");
		}

		// Pending edits are ended before the cursor moves, so they apply to the node they were
		// started on.
		fireStopEditEvent();
		if (selectionStart == getGame().getRoot()) {
			// Root selected: select the node itself
			selectionStart = selectionEnd = loc;
		}
		Node oldCurrent = currentNode;
		diagramDirty = true;
		// Zero means no explicit colour, so getNextMoveColor derives it again from the new
		// position.
		nextMoveColor = 0;

		currentNode = loc;
		currentLocation = selectionStart;
		// The path is kept while the node stays on it, so moving back and forth along a branch
		// keeps the forward part available.
		if (currentPath == null || !currentPath.contains(loc)) {
			resetCurrentPath();
		}

		// The free edit label is searched again only when the node really changed.
		if (oldCurrent != loc) {
			resetNodeEditing();
		}

		userSelected(selectionStart, selectionEnd);
		// Listeners run after all fields and the selection are updated, so they see a consistent
		// state.
		for (GameCursorListener listener : changeListeners) {
			listener.currentNodeChanged(oldCurrent, currentNode);
		}
		fireNextColorChanged();
	}

	/** Set range selection from a two-element array */
	public void setCurrentRange(Location[] range) {
		if (range == null) return;
		setCurrentRange(range[0], range[1]);
	}

	public void setEditLabelAutoinc(boolean editLabelAutoinc) {
		if (editLabelAutoinc == this.editLabelAutoinc) return;
		this.editLabelAutoinc = editLabelAutoinc;
		for (GameCursorListener listener : changeListeners) {
			listener.editLabelAutoincChanged(editLabelAutoinc);
		}
	}

	public void setEditLabelNext(String editLabelNext) {
		// Compares references first, then contents when both are non-null, so equal labels send no
		// event and null is a valid value. The cached label sequence is dropped so that it is
		// built again from the new label.
		if (editLabelNext != this.editLabelNext) {
			if (!(editLabelNext == null || this.editLabelNext == null)) {
				if (editLabelNext.equals(this.editLabelNext)) {
					return;
				}
			}

			this.editLabelNext = editLabelNext;
			editLabelSequence = null;
			for (GameCursorListener listener : changeListeners) {
				listener.editLabelNextChanged(editLabelNext);
			}
		}
	}

	/**
	 * Ends editing and detaches from the old game before switching, so no late events arrive from
	 * it. The current node is cleared first, so currentNodeChanged reports a null old node. The
	 * new game's listeners are added only after the root is set.
	 */
	public void setGame(Game newGame) {
		fireStopEditEvent();
		if (currentGame != null) {
			currentGame.removeGamePreChangeListener(this);
			currentGame.removeGameChangeListener(this);
			currentGame.removeStopEditListener(this);
		}

		currentGame = newGame;
		diagramDirty = true;
		currentNode = null;
		currentLocation = null;
		if (currentGame != null) {
			currentDiagram.setGameConf(currentGame);
			setCurrentLocation(currentGame.getRootNode());
			currentGame.addGamePreChangeListener(this);
			currentGame.addGameChangeListener(this);
			currentGame.addStopEditListener(this);
		}

		for (GameCursorListener listener : changeListeners) {
			listener.gameChanged(currentGame);
		}
	}

	public void setGeneration(DiagramGeneration generation) {
		DiagramGeneration oldGeneration = this.generation;
		this.generation = generation;
		fireGenerationChanged(oldGeneration);
	}

	/**
	 * Simple version without any check.
	 */
	public void setNextMoveColor(int nextMoveColor) {
		this.nextMoveColor = nextMoveColor;
		for (GameCursorListener listener : changeListeners) {
			listener.nextColorChanged(this.nextMoveColor);
		}
	}

	/**
	 * Select the range between {@code beginSelection} and {@code endSelection}
	 * and collect their board objects.
	 */
	public void userSelected(Location beginSelection, Location endSelection) {
		getSelection().clearSelection(getCurrentLocation());

		// Begin and end must share a parent, since both indexes are taken from begin's parent.
		// Board objects are gathered from each selected node, with a variation giving its first
		// child.
		Location parent = beginSelection.getParent();
		getSelection().setLocationSelection(parent, parent.getIndex(beginSelection), parent.getIndex(endSelection));
		ArrayList<Location> range = getSelection().getLocations();
		ArrayList<BoardObject> objs = new ArrayList<>();
		ArrayList<BoardObject> lines = new ArrayList<>();
		for (Location loc : range) {
			// Variations contribute the objects of their first node.
			Node node = loc instanceof Node ? (Node) loc : (Node) loc.getChildAt(0);
			node.getBoardObjects(currentGame, objs, lines);
		}
		getSelection().setObjects(objs);
		getSelection().fireUserSelectionModified();
	}

	/**
	 * Priority order: an explicit colour, then the cached colour of the last setup node, then the
	 * diagram's colour, then playerBW. Zero means unknown at each step.
	 */
	public int getNextMoveColor(int playerBW) {
		if (nextMoveColor != 0) return nextMoveColor;

		Diagram diag = getCurrentDiagram();
		Node n = diag.getLastSetup();
		if (n != null) {
			ValueSetup ps = n.getValueSetup();
			if (ps != null) {
				int psnc = ps.getCachedNextColor();
				if (psnc != 0) {
					return psnc;
				}
			}
		}
		int nextColor = diag.getNextMoveColor();
		if (nextColor != 0) return nextColor;
		return playerBW;
	}

	/** Call {@link #setCurrentLocationRange(Node, Location, Location)} */
	public void setCurrentRange(Location start, Location end) {
		setCurrentLocationRange(
				start instanceof Node ? (Node) start : (Node) start.getChildAt(0),
				start,
				end);
	}

	/**
	 * The label index advances for every entry, including null or repeated points. A variation
	 * therefore keeps the letter of its position in the map. The first entry at a point wins.
	 */
	public static void findVariationMarkers(Diagram diagram, BoardExtra extra,
			LinkedHashMap<Node, BoardPosition> markPositions) {
		int varNum = 0;
		if (markPositions == null || markPositions.isEmpty()) {
			return;
		}
		Set<BoardPosition> positions = new HashSet<BoardPosition>();
		for (Map.Entry<Node, BoardPosition> en: markPositions.entrySet()) {
			BoardPosition pos = en.getValue();
			if (pos != null && !positions.contains(pos)) {
				positions.add(pos);
				String mark;
				mark = SgfTextUtil.variation2Char(varNum);
				if (mark != null) {
					BoardItem item = extra.createItem(diagram, pos);
					item.setNavigationLabel(mark);
				}
			}
			varNum++;
		}
	}


	/**
	 * @param firstNode first node of the printed figure
	 * @param lastNode last node of the printed figure
	 */
	public Diagram createPrintDiagram(Game game, Node firstNode, Node lastNode) {
		Diagram diagram = createPrintDiagram();
		configurePrintDefault(diagram);
		createDiagramRange(diagram, game, null, null, firstNode, lastNode);
		return diagram;
	}

	public Diagram getCurrentDiagramFor(Node node) {
		Diagram diag = createEmptyDiagram();
		getCurrentDiagramFor(diag, node);
		return diag;
	}

	/**
	 * Generate the print diagram for the whole figure the <code>node</code> is
	 * part of.
	 *
	 * @param node one of the nodes of the figure
	 */
	public Diagram createPrintDiagram(Game game, Node node) {
		// Finds the figure end, takes the figure start from the sequence up to it, then finds the
		// end again from that start. The printed range therefore always starts at a figure start.
		Node lastNode = game.findFigureEnd(node);
		List<Node> nodes = Game.getLinearSequence(lastNode, lastNode);
		Node firstNode = game.findFigureStart(nodes);
		lastNode = game.findFigureEnd(firstNode);
		return createPrintDiagram(game, firstNode, lastNode);
	}

	public void addStopEditListener(StopEditListener listener) {
		stopEditMulticaster.add(StopEditListener.class, listener);
	}

	public void configureDefault(Diagram diagram) {
		diagram.setLabelSequence(BoardCharSequence.characterSequenceFactory(1));
	}

	@Override
	public void editingStopped(StopEditEvent e) {
		fireStopEditEvent();
	}

	public Location getCurrentLocation() {
		return currentLocation;
	}

	public Node getCurrentNode() {
		return currentNode;
	}

	public List<Node> getCurrentPath() {
		return currentPath;
	}

	public String getEditLabelNext() {
		return editLabelNext;
	}

	public Game getGame() {
		return currentGame;
	}

	public GameEditor getGameEditor() {
		return currentGame.getGameEditor(getCurrentLocation());
	}

	public DiagramGeneration getGeneration() {
		return generation;
	}

	public UserSelection getSelection() {
		return selection;
	}

	public boolean isEditLabelAutoinc() {
		return editLabelAutoinc;
	}

	public boolean isInCurrentPath(Node node) {
		return currentPath.contains(node);
	}

	public void removeStopEditListener(StopEditListener listener) {
		stopEditMulticaster.remove(StopEditListener.class, listener);
	}

	/**
	 * Rebuilds the path from the variation that holds the current node and tells listeners, giving
	 * both the old and the new path.
	 */
	public void resetCurrentPath() {
		updateCurrentPath(currentNode);
	}

	public void resetNodeEditing() {
		findFreeEditLabel();
	}

	public void setCurrentNode(Node newNode) {
		if (newNode != null) {
			setNodeLocation(newNode, newNode);
		}
	}

	/**
	 * Set current location and node.
	 * 
	 * @param newCurrent
	 *            new location
	 * @param loc
	 *            node to be assigned as the current
	 */
	public void setNodeLocation(Location newCurrent, Node loc) {
		setCurrentLocationRange(loc, newCurrent, newCurrent);
	}
}
