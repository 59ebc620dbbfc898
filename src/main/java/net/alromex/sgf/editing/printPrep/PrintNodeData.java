package net.alromex.sgf.editing.printPrep;

/**
 * Per-node data for one variation, indexed like the variation's nodes. counters stays null when
 * the node has no sub-variations.
 */
public class PrintNodeData {
	/**
	 * Summary content for node recursively
	 */
	PrintContentCounters counters;
	
	/**
	 * This node already has a diagram
	 */
	boolean startFigure;
	
	/**
	 * Add diagram here
	 */
	boolean diagramHere;
	
	/**
	 * Node has a comment
	 */
	boolean hasComment;
	
	/**
	 * Node has a move
	 */
	boolean hasMove;

	/**
	 * Node has setup stones that require an extra diagram display
	 */
	boolean hasSetupStones;

	/****
	 * This node has an old diagram that is going to be removed
	 */
	boolean removable;
}
