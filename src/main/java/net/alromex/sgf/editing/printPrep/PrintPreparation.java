package net.alromex.sgf.editing.printPrep;

import java.util.AbstractList;

import net.alromex.sgf.BatchEdit;
import net.alromex.sgf.BoardArea;
import net.alromex.sgf.Constants;
import net.alromex.sgf.FamilyValue;
import net.alromex.sgf.Game;
import net.alromex.sgf.Node;
import net.alromex.sgf.SGFSettings;
import net.alromex.sgf.Variation;
import net.alromex.sgf.board.BoardMove;
import net.alromex.sgf.board.BoardSetup;
import net.alromex.sgf.property.FamilyComment;
import net.alromex.sgf.property.FamilyFigure;
import net.alromex.sgf.property.ValueFigure;
import net.alromex.sgf.property.ValueSetup;
import net.alromex.sgf.text.SgfTextUtil;
import net.alromex.sgf.view.DiagramCounters;

/**
 * Adds diagrams to a game, for printing.
 */
public class PrintPreparation {
	/**
	 * Current settings for print preparation
	 */
	protected PrintPrepSettings settings;

	public PrintPreparation(PrintPrepSettings settings) {
		this.settings = settings;
	}

	/**
	 * Find combined area for a node sequence and all sub-variations
	 * 
	 * @param game location mapping source
	 * @param variation mainline
	 * @return area or null
	 */
	private BoardArea findSubtreeArea(Game game, Variation variation) {
		// Union of this variation's used area and, recursively, of all its sub-variations. It is
		// null only when none of them uses the board. Example: (2,3)-(8,9) and (5,1)-(10,6)
		// combine to (2,1)-(10,9).
		BoardArea localArea = game.findUsedArea(variation, true);
		for (int i = 0; i < variation.getChildCount(); i++) {
			Node node = variation.getNodeAt(i);
			for (int j = 0; j < node.getChildCount(); j++) {
				Variation subVar = node.getVariationAt(j);
				BoardArea subArea = findSubtreeArea(game, subVar);
				if (subArea == null) {
					continue;
				}
				if (localArea == null) {
					localArea = subArea;
				} else {
					localArea = BoardArea.getArea(Math.min(
							localArea.getLowX(), subArea.getLowX()),
							Math.min(localArea.getLowY(), subArea.getLowY()),
							Math.max(localArea.getHighX(), subArea.getHighX()),
							Math.max(localArea.getHighY(), subArea.getHighY()));
				}
			}
		}
		return localArea;
	}

	/**
	 * Find used area for an interval
	 * 
	 * @param game
	 *            mapping source
	 * @param variation
	 *            mainline
	 * @param x
	 *            from position
	 * @param y
	 *            to position
	 * @return area or null if no moves in the node range
	 */
	private BoardArea findNodeRangeArea(Game game, Variation variation, int x,
			int y) {
		BoardArea area = game.findUsedArea(variation, x, y, true);
		if (area == null) {
			return null;
		}
		Node startNode = variation.getNodeAt(x);
		// The start node is measured on its own, without its variations. Adjust mode 3 is used
		// when it reaches outside the range area, otherwise mode 2.
		BoardArea areaNoVar = game.findUsedArea(Game.getLinearSequence(
				startNode, startNode));
		return adjustArea(
				game,
				area,
				areaNoVar != null
						&& (areaNoVar.getLowX() < area.getLowX() || areaNoVar
								.getLowY() < area.getLowY()
								|| areaNoVar.getHighX() > area.getHighX() || areaNoVar
								.getHighY() > area.getHighY()) ? 3 : 2);
	}

	/**
	 * Find used area for a variation
	 * 
	 * @param game
	 *            mapping source
	 * @param variation
	 *            mainline
	 * @return area or null if no moves in the node range
	 */
	private BoardArea findVariationArea(Game game, Variation variation) {
		BoardArea area = findSubtreeArea(game, variation);
		if (area == null) {
			return null;
		}
		// Check whether the first node reaches outside the combined area
		Node startNode = variation.getNodeAt(0);
		BoardArea firstAreaNoVar = game.findUsedArea(Game.getLinearSequence(
				startNode, startNode));
		return adjustArea(
				game,
				area,
				firstAreaNoVar != null
						&& (firstAreaNoVar.getLowX() < area.getLowX()
								|| firstAreaNoVar.getLowY() < area.getLowY()
								|| firstAreaNoVar.getHighX() > area.getHighX() || firstAreaNoVar
								.getHighY() > area.getHighY()) ? 3 : 2);
	}

	/**
	 * 
	 * @param state current state for a diagram generation
	 * @param variation parent variation
	 * @param nodeIndex node index in the variation
	 * @param endIndex end index of this node sequence after this point
	 * @param area diagram area setting
	 * @param fixedArea set fixed area, or null to adjust
	 * @param usePrevious allow adding the diagram to an empty previous node
	 */
	private void addDiagram(PrintGenerationState state, Variation variation,
			int nodeIndex, int endIndex, DiagramArea area,
			BoardArea fixedArea, boolean usePrevious) {
		ValueFigure figure = SGFSettings.getSGFSettings()
				.getDefaultFigureCopy();
		Node currentNode = variation.getNodeAt(nodeIndex);
		Node prevNode = (Node) currentNode.getPrevious();
		
		// The first node directly under the root always takes the figure itself, even if it holds
		// a move, because there is no earlier node to use.
		if (prevNode == null && currentNode.getParent() == state.game.getRoot()) {
			state.batch.addEditNode(currentNode, figure);
			state.figureByNode.put(currentNode, figure);
		} else {
			boolean createNode = true;
			// Try to add at current move
			if (currentNode.getValueMove() == null) {
				state.batch.addEditNode(currentNode, figure);
				state.figureByNode.put(currentNode, figure);
				createNode = false;
			} else if (usePrevious && prevNode != null
					&& prevNode.getValueMove() == null
					&& prevNode.getValueMark() == null
					&& prevNode.getValueSetup() == null) {
				// Use an empty node before the move
				state.batch.addEditNode(prevNode, figure);
				state.figureByNode.put(prevNode, figure);
				createNode = false;
			}
			if (createNode) {
				// Otherwise a new figure-only node is inserted, placed relative to prevNode, or to
				// the parent when the node starts its variation.
				Node newNode = new Node(figure);
				state.batch.insertNode(prevNode == null ? currentNode
						.getParent() : prevNode, newNode);
				state.figureByNode.put(newNode, figure);
			}
		}
		// The area is set only for GUESS or when an area is passed in. GUESS_SAME and FIXED arrive
		// with their area in fixedArea.
		if (area != DiagramArea.GUESS && fixedArea == null) {
			// Diagram area has been defined by values already
			return;
		}
		// Assign automatic area
		if (fixedArea != null) {
			figure.setVisibleArea(fixedArea);
			return;
		}
		// GUESS with no fixed area: the area is guessed from the nodes from nodeIndex up to
		// endIndex.
		fixedArea = findNodeRangeArea(state.batch.getGame(), variation,
				nodeIndex, endIndex);
		figure.setVisibleArea(fixedArea);
	}

	/**
	 * Check if there are many small setup stones so the change wouldn't be
	 * clear enough
	 * 
	 * @return true if a diagram should be added
	 */
	private boolean needsSetupDiagram(Node currentNode) {
		// Colors 1 and 2 are counted, and any other color forces a diagram at once. Example: 3
		// black stones alone need no diagram, but 1 black and 1 white do, and so do 10 black.
		ValueSetup setup = currentNode.getValueSetup();
		if (setup == null) {
			return false;
		}
		AbstractList<BoardSetup> setupList = setup.getMove();
		if (setupList == null) {
			return false;
		}
		int black = 0;
		int white = 0;
		for (BoardSetup setupStone : setupList) {
			if (setupStone.getColor() == Constants.COLOR_BLACK) {
				black++;
			} else if (setupStone.getColor() == Constants.COLOR_WHITE) {
				white++;
			} else {
				return true;
			}
		}
		return ((black >= 1 && white >= 1) || black > 9 || white > 9);
	}

	private void configureFigure(PrintGenerationState state, Node node,
			ValueFigure figure, int depth, boolean firstInSubTree) {
		// The title stays empty unless titles are enabled, and printing is switched on only for a
		// non-empty title.
		String title = "";
		boolean range;
		String exportTitle;
		if (depth == 0) {
			range = settings.isAddGameRange();
			if (settings.isAddGameTitle()) {
				title = settings.getGameTitle();
			}
			exportTitle = settings.getGameExportName();
		} else {
			range = settings.isAddVariationRange();
			if (settings.isAddVariationTitle()) {
				title = settings.getVariationTitle();
			}
			// Numbering restarts only in variations, and only on the first figure of the subtree.
			if (settings.isVariationFrom1() && firstInSubTree) {
				figure.setNewNumber(1);
			}
			exportTitle = settings.getVariationExportName();
		}
		if (settings.isReplaceVariables()) {
			title = SgfTextUtil.formatTitle(state.game, node, title,
					state.counters);
		}
		figure.setAddMoveRange(range);
		figure.setPrintTitle(title.length() > 0);
		figure.setDiagramTitle(title);
		figure.setExportName(exportTitle);
	}

	/**
	 * Count necessary print integrations within a sub-tree. Add properties and
	 * diagram nodes at the same time
	 * 
	 * @param state
	 *            current state for a diagram generation
	 * @param variation
	 *            variation to check
	 * @param depth
	 *            tree depth, 0 = root, 1 = first level variations etc
	 * @param fixedArea
	 *            visible board area from the parent variation, or null
	 * @return cumulative printed content information for the mainline and
	 *         sub-variations
	 */
	protected PrintContentCounters countPrintContent(
			PrintGenerationState state, Variation variation, int depth,
			BoardArea fixedArea) {
		// Works in three steps. First it collects node data, recursing into sub-variations so
		// their diagram counts are known. Then it decides where diagrams go. Finally it adds them
		// to the batch.
		PrintNodeData[] allNodeData;
		boolean removeOld = settings.getOldDiagramHandling() == OldDiagrams.REMOVE;
		boolean addDiagram;
		int moveLimit = settings.getMoveLimit();
		int diagramLimit = settings.getDiagramLimit();
		DiagramArea diagramAreaSetting;
		int[] rawDiagramStartNro;
		BoardArea visibleArea;
		PrintContentCounters globalCounts = new PrintContentCounters();
		if (depth == 0) {
			diagramAreaSetting = settings.getMainArea();
			addDiagram = settings.isAddGameDiagram();
			if (settings.isUseDiagramStartNro()) {
				rawDiagramStartNro = settings.getDiagramStartNro();
			} else {
				rawDiagramStartNro = null;
			}
			visibleArea = settings.rawFixedMainArea();
		} else {
			diagramAreaSetting = settings.getMainArea();
			if (diagramAreaSetting == DiagramArea.GUESS_SAME) {
				diagramAreaSetting = DiagramArea.GUESS_SAME;
			} else {
				diagramAreaSetting = settings.getVarArea();
			}
			addDiagram = settings.isAddVariationDiagram();
			visibleArea = settings.rawFixedVarArea();
			rawDiagramStartNro = null;
		}
		// For GUESS_SAME the area is computed once, for the outermost variation's whole subtree.
		// It is then passed down, so nested variations share it. FIXED keeps the configured area,
		// and other settings use none.
		if (diagramAreaSetting == DiagramArea.GUESS_SAME) {
			if (fixedArea == null) {
				visibleArea = findVariationArea(state.game, variation);
			} else {
				visibleArea = fixedArea;
			}
		} else if (diagramAreaSetting != DiagramArea.FIXED) {
			visibleArea = null;
		}
		allNodeData = new PrintNodeData[variation.getChildCount()];
		for (int i = 0; i < variation.getChildCount(); i++) {
			PrintNodeData nodeData = new PrintNodeData();
			allNodeData[i] = nodeData;
			Node currentNode = variation.getNodeAt(i);
			FamilyValue familyValue = currentNode
					.getFamilyValue(FamilyComment.getFamilyComment());
			nodeData.hasComment = familyValue != null && !familyValue.isEmpty();
			nodeData.hasMove = currentNode.getValueMove() != null;
			nodeData.hasSetupStones = needsSetupDiagram(currentNode);
			if (nodeData.hasComment) {
				globalCounts.commentCount++;
			}
			for (int j = 0; j < currentNode.getChildCount(); j++) {
				// Sub-variations are fully processed, including their batch edits, before this
				// node's decision is made.
				PrintContentCounters subCounts = countPrintContent(state,
						currentNode.getVariationAt(j), depth + 1, visibleArea);
				if (nodeData.counters == null) {
					nodeData.counters = new PrintContentCounters();
				}
				nodeData.counters.add(subCounts);
				globalCounts.add(subCounts);
			}
			ValueFigure nodeFigure = (ValueFigure) currentNode
					.getFamilyValue(FamilyFigure.getFamilyFigure());
			boolean startFigure = nodeFigure != null
					&& nodeFigure.isStartFigure();
			// With REMOVE, old start figures never block new placement. A node that holds only the
			// figure, has no children and is not first in its variation is deleted. Otherwise only
			// the figure property is cleared.
			if (removeOld) {
				if (!startFigure) {
					continue;
				}
				if (currentNode.getValueCount() <= 1
						&& currentNode.getChildCount() <= 0
						&& // Don't delete the first node of a variation
						currentNode.getParent().getIndex(currentNode) != 0) {
					nodeData.removable = true;
				} else {
					state.batch.addEditNode(currentNode,
							FamilyFigure.getFamilyFigure(), null);
				}
			} else {
				nodeData.startFigure = startFigure;
			}
		}
		if (addDiagram) {
			// Start-number mode. A new diagram begins at the first move numbered above threshold
			// k, and then k advances. A leading 0 puts a diagram on the first node. The array must
			// have at least one entry. Example: {0, 50, 100} places diagrams at the first node, at
			// move 51 and at move 101.
			if (rawDiagramStartNro != null) {
				int startNroIndex = 0;
				boolean pendingDiagram = false;
				for (int i = 0; i < variation.getChildCount(); i++) {
					PrintNodeData nodeData = allNodeData[i];
					Node currentNode = variation.getNodeAt(i);
					if (startNroIndex == 0 && rawDiagramStartNro[startNroIndex] == 0) {
						nodeData.diagramHere = true;
						// Setup stones on the first node also force a diagram on the next node
						// with content.
						pendingDiagram = nodeData.hasSetupStones;
						startNroIndex++;
						continue;
					}
					if (nodeData.hasMove || !currentNode.isEmpty()) {
						// Node with content: decide where the next diagram
						// starts.
						BoardMove move;
						boolean diagramNeeded = false;
						if (nodeData.hasMove
								&& (move = currentNode.getValueMove().getMove()) != null
								&& startNroIndex < rawDiagramStartNro.length
								&& move.getCachedNumber() > rawDiagramStartNro[startNroIndex]) {
							diagramNeeded = true;
						}
						if (pendingDiagram || diagramNeeded) {
							nodeData.diagramHere = true;
							if (diagramNeeded) {
								startNroIndex++;
							}
							pendingDiagram = false;
						}
					} else if (nodeData.hasSetupStones) {
						nodeData.diagramHere = true;
						pendingDiagram = true;
					}
				}
			} else {
				// Both start values force a diagram on the first node.
				int localMoves = 9999; // first move should have a diagram
				boolean tooManyDiagrams = true;
				boolean setups = false;
				boolean prevHadDiagrams = false;
				PrintContentCounters sinceCounts = new PrintContentCounters();
				for (int i = 0; i < variation.getChildCount(); i++) {
					PrintNodeData nodeData = allNodeData[i];
					PrintContentCounters subCounts = nodeData.counters;
					boolean hasDiagrams = subCounts != null && subCounts.diagramCount > 0;
					Node currentNode = variation.getNodeAt(i);
					if (!nodeData.startFigure) {
						// Stays set until the next diagram once a node's subtree holds more than
						// diagramLimit diagrams.
						tooManyDiagrams |= hasDiagrams
								&& nodeData.counters.diagramCount > diagramLimit;
						if ((nodeData.hasMove || !currentNode.isEmpty()) && setups) {
							// Content after setup stones starts a new diagram
							nodeData.diagramHere = true;
						} else if (localMoves < moveLimit
								&& (!tooManyDiagrams || prevHadDiagrams || currentNode
										.getChildCount() != 0)) {
							// Setup stones in the middle of a diagram start a new one if moves or
							// setups are already in it.
							if (nodeData.hasSetupStones && (localMoves > 0 || setups)) {
								nodeData.diagramHere = true;
							}
						} else {
							// Move or diagram limit reached
							nodeData.diagramHere = true;
						}
					}
					// Update to include the current node
					if (nodeData.startFigure || nodeData.diagramHere) {
						sinceCounts.reset();
						localMoves = 0;
						tooManyDiagrams = false;
						setups = false;
					}
					setups |= nodeData.hasSetupStones;
					if (nodeData.hasMove) {
						localMoves++;
					}
					sinceCounts.add(nodeData.counters);
					prevHadDiagrams = hasDiagrams;
				}
			}
		}
		for (int nodeIndex = 0; nodeIndex < variation.getChildCount(); nodeIndex++) {
			PrintNodeData nodeData = allNodeData[nodeIndex];
			// A removable node is deleted only when no diagram is placed on it.
			if (!nodeData.diagramHere && !nodeData.startFigure) {
				if (nodeData.removable) {
					state.batch.addDeleteLocationTree(variation
							.getNodeAt(nodeIndex));
				}
				continue;
			}
			// Kept old start figures count toward diagramCount but get no new figure.
			globalCounts.diagramCount++;
			boolean usePrevious;
			if (!nodeData.diagramHere) {
				continue;
			}
			// endIndex is exclusive. It is the next node with a diagram or a kept start figure, or
			// the end of the variation.
			int endIndex = nodeIndex + 1;
			while (endIndex < variation.getChildCount()) {
				PrintNodeData nextData = allNodeData[endIndex];
				if (nextData.diagramHere || nextData.startFigure) {
					break;
				}
				endIndex++;
			}
			if (nodeIndex > 0) {
				PrintNodeData lastData = allNodeData[nodeIndex - 1];
				// The previous node cannot take the figure if it already has a diagram or is about
				// to be removed.
				usePrevious = !lastData.diagramHere && !lastData.startFigure
						&& !lastData.removable;
			} else {
				usePrevious = false;
			}
			addDiagram(state, variation, nodeIndex, endIndex, diagramAreaSetting,
					visibleArea, usePrevious);
		}
		return globalCounts;
	}

	/**
	 * Runs after the first batch is applied, so nodes inserted for diagrams are in the tree and
	 * are found through figureByNode.
	 */
	protected void assignFigures(PrintGenerationState state, Variation variation, int depth,
			boolean firstInSubTree) {
		// Configure new figures and, if requested, update old ones
		for (int i = 0; i < variation.getChildCount(); i++) {
			Node currentNode = variation.getNodeAt(i);
			ValueFigure nodeFigure = state.figureByNode.get(currentNode);
			if (nodeFigure != null) {
				if (nodeFigure.isStartFigure()) {
					// Configure the figure
					configureFigure(state, currentNode, nodeFigure, depth, firstInSubTree);
					firstInSubTree = false;
				}
			} else {
				nodeFigure = currentNode.getValueFigure();
				if (nodeFigure != null && nodeFigure.isStartFigure()) {
					if (settings.getOldDiagramHandling() == OldDiagrams.UPDATE) {
						nodeFigure = (ValueFigure) nodeFigure.clone();
						// If something else has changed, like print title, the
						// property will be replaced by an updated one.
						configureFigure(state, currentNode, nodeFigure, depth, firstInSubTree);
						state.batch.addEditNode(currentNode, nodeFigure);
					}
					firstInSubTree = false;
				}
			}
			for (int j = 0; j < currentNode.getChildCount(); j++) {
				assignFigures(state, currentNode
						.getVariationAt(j), depth + 1,
						firstInSubTree || depth == 0);
			}
		}
	}

	/**
	 * Two batches are used. Placement is applied first, so figure configuration sees the game with
	 * its final diagram nodes.
	 */
	public void doBatchEdit(Game game, DiagramCounters counters) {
		PrintGenerationState state = new PrintGenerationState();
		state.counters = counters;
		state.game = game;
		state.batch = new BatchEdit(game);
		Variation variation = game.getRoot();
		state.variationOrder = game.getVariationOrder();
		countPrintContent(state, variation, 0, null);
		game.editBatch(state.batch, null);
		state.batch = new BatchEdit(game);
		assignFigures(state, variation, 0, false);
		game.editBatch(state.batch, null);
	}

	private BoardArea adjustArea(Game game, BoardArea area, int adjustMode) {
		return game.adjustArea(area, 3, adjustMode, 3, 0.2F);
	}
}
