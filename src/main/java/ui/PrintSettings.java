/*
 * Holds fixed default values that a print preparation reads through the PrintPrepSettings getters.
 * Nothing in this class changes them after construction, but the fields are protected, so a
 * subclass can. Every getter returns its field unchanged: the diagramStartNro array is handed out
 * by reference, and the two fixed areas stay null unless assigned elsewhere.
 */
package ui;

import net.alromex.sgf.BoardArea;
import net.alromex.sgf.editing.printPrep.DiagramArea;
import net.alromex.sgf.editing.printPrep.GameType;
import net.alromex.sgf.editing.printPrep.OldDiagrams;
import net.alromex.sgf.editing.printPrep.PrintPrepSettings;

/**
 * Settings with which the book view places diagrams in a game that has fewer than two: a diagram
 * on the first move and again after moveLimit moves or after a branch with many diagrams, in the
 * main line and in variations, each titled and with its move range, the titles of existing diagrams brought in line.
 */
public class PrintSettings implements PrintPrepSettings {

    /**
     * Both areas start as GUESS; the fixed areas below are reported beside them through the raw
     * getters.
     */
    protected DiagramArea mainArea = DiagramArea.GUESS;
    protected DiagramArea varArea = DiagramArea.GUESS;
    /**
     * With these defaults, DiagramPrinterTest prepares a 60-move game and gets three diagrams: the
     * first node, its variation, and the main line again after 50 moves.
     */
    protected int moveLimit = 50;
    protected int diagramLimit = 2;
    protected OldDiagrams oldDiagramHandling = OldDiagrams.UPDATE;
    protected boolean useDiagramStartNro = false;
    /**
     * An array rather than an int, so whoever holds the reference returned by getDiagramStartNro
     * can change the value in place.
     */
    protected int[] diagramStartNro = {0};
    /**
     * Every addition starts switched on, so prepared diagrams get titles and move ranges in the
     * main line and in variations; DiagramPrinterTest checks isAddMoveRange on a variation.
     */
    protected boolean addSetupDiagram = true;
    protected boolean addGameDiagram = true;
    protected boolean addGameRange = true;
    protected boolean addVariationDiagram = true;
    protected boolean addVariationRange = true;
    protected boolean replaceVariables = true;
    protected boolean recurseVariations = true;
    protected boolean variationFrom1 = true;
    protected boolean addGameTitle = true;
    protected boolean addVariationTitle = true;
    /** '#' is replaced by the diagram's number (SgfTextUtil.formatTitle). */
    protected String gameTitle = "Diagram #";
    /**
     * Same '#' rule as gameTitle: with the defaults, the first variation diagram is titled
     * "Variation 1".
     */
    protected String variationTitle = "Variation #";
    protected GameType gameType = GameType.GAME;
    protected String gameExportName = "";
    protected String variationExportName = "";
    /**
     * No initialiser, so null by default; rawFixedMainArea and rawFixedVarArea pass it on without
     * a check.
     */
    protected BoardArea fixedMainArea;
    protected BoardArea fixedVarArea;

    @Override
    public DiagramArea getMainArea() {
        return mainArea;
    }

    @Override
    public DiagramArea getVarArea() {
        return varArea;
    }

    @Override
    public int getMoveLimit() {
        return moveLimit;
    }

    @Override
    public int getDiagramLimit() {
        return diagramLimit;
    }

    @Override
    public OldDiagrams getOldDiagramHandling() {
        return oldDiagramHandling;
    }

    @Override
    public boolean isUseDiagramStartNro() {
        return useDiagramStartNro;
    }

    /**
     * Returns the field itself, not a copy.
     */
    @Override
    public int[] getDiagramStartNro() {
        return diagramStartNro;
    }

    @Override
    public boolean isAddSetupDiagram() {
        return addSetupDiagram;
    }

    @Override
    public boolean isAddGameDiagram() {
        return addGameDiagram;
    }

    @Override
    public boolean isAddGameRange() {
        return addGameRange;
    }

    @Override
    public boolean isAddVariationDiagram() {
        return addVariationDiagram;
    }

    @Override
    public boolean isAddVariationRange() {
        return addVariationRange;
    }

    @Override
    public boolean isReplaceVariables() {
        return replaceVariables;
    }

    @Override
    public boolean isRecurseVariations() {
        return recurseVariations;
    }

    @Override
    public boolean isVariationFrom1() {
        return variationFrom1;
    }

    @Override
    public boolean isAddGameTitle() {
        return addGameTitle;
    }

    @Override
    public boolean isAddVariationTitle() {
        return addVariationTitle;
    }

    @Override
    public String getGameTitle() {
        return gameTitle;
    }

    @Override
    public String getVariationTitle() {
        return variationTitle;
    }

    @Override
    public GameType getGameType() {
        return gameType;
    }

    @Override
    public String getGameExportName() {
        return gameExportName;
    }

    @Override
    public String getVariationExportName() {
        return variationExportName;
    }

    @Override
    public BoardArea rawFixedMainArea() {
        return fixedMainArea;
    }

    @Override
    public BoardArea rawFixedVarArea() {
        return fixedVarArea;
    }
}
