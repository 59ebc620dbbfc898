package net.alromex.sgf.editing.printPrep;

import java.util.HashMap;

import net.alromex.sgf.BatchEdit;
import net.alromex.sgf.Game;
import net.alromex.sgf.Node;
import net.alromex.sgf.property.ValueFigure;
import net.alromex.sgf.view.DiagramCounters;

/**
 * Shared by both passes of one doBatchEdit run. figureByNode is filled while diagrams are placed
 * and is read back when the figures are configured.
 */
public class PrintGenerationState {
	/**
	 * Current batch edit to be executed. New diagrams are added here, other
	 * diagrams are deleted and new diagram-related properties are assigned.
	 */
	BatchEdit batch;

	/**
	 * Game to be modified
	 */
	Game game;
	
	/**
	 * Diagram counter state
	 */
	DiagramCounters counters;

	/**
	 * Variation order of the game
	 */
	int variationOrder;

	/**
	 * Figure properties assigned to nodes
	 */
	HashMap<Node, ValueFigure> figureByNode = new HashMap<>();
}
