package net.alromex.sgf.editing.printPrep;

/**
 * How the visible area of a new print diagram is chosen.
 */
public enum DiagramArea {
	/** No area: the whole board is shown. */
	NONE,
	/** Area guessed from the nodes of each diagram. */
	GUESS,
	/** One guessed area shared by a variation and all its sub-variations. */
	GUESS_SAME,
	/** The configured fixed area. */
	FIXED
}
