package net.alromex.sgf.editing.printPrep;

import net.alromex.sgf.BoardArea;

/**
 * Print preparation settings
 */
public interface PrintPrepSettings {
	/**
	 * Diagram area for the main line.
	 */
	DiagramArea getMainArea();

	/**
	 * Area for sub-variations. Not used when the main area is
	 * {@link DiagramArea#GUESS_SAME}.
	 */
	DiagramArea getVarArea();

	/**
	 * Move count limit when a new diagram is required
	 */
	int getMoveLimit();

	/**
	 * Diagram count limit when a new diagram is required and a diagram is
	 * possible.
	 */
	int getDiagramLimit();

	/**
	 * Old diagram handling method
	 */
	OldDiagrams getOldDiagramHandling();

	/**
	 * Use special requirements for number of first diagrams
	 */
	boolean isUseDiagramStartNro();

	/**
	 * Special requirements for number of first diagrams
	 */
	int[] getDiagramStartNro();

	boolean isAddSetupDiagram();

	/**
	 * When false, no new diagrams are placed on the main line, but existing start figures still
	 * count.
	 */
	boolean isAddGameDiagram();

	boolean isAddGameRange();

	/**
	 * When false, no new diagrams are placed in variations.
	 */
	boolean isAddVariationDiagram();

	boolean isAddVariationRange();

	/**
	 * When true, titles are passed through variable formatting together with the diagram counters.
	 */
	boolean isReplaceVariables();

	boolean isRecurseVariations();

	/**
	 * Restarts move numbering at 1 on the first figure of each variation subtree.
	 */
	boolean isVariationFrom1();

	/**
	 * @return use title if available
	 */
	boolean isAddGameTitle();

	/**
	 * @return use title if available
	 */
	boolean isAddVariationTitle();

	/**
	 * Must not be null when game titles are enabled. An empty result turns title printing off.
	 */
	String getGameTitle();

	/**
	 * Must not be null when variation titles are enabled. An empty result turns title printing
	 * off.
	 */
	String getVariationTitle();

	GameType getGameType();

	String getGameExportName();

	String getVariationExportName();
	
	/**
	 * Fixed area for the main line
	 */
	BoardArea rawFixedMainArea();
	
	/**
	 * Fixed area for sub-variations
	 */
	BoardArea rawFixedVarArea();
}
