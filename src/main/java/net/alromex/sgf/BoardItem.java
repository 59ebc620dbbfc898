/*
 * Holds what one board point shows, gathered from board objects through addBoardObject or the
 * setters and cleared by clearItem so an instance can be reused. Text resolves in layers: an
 * explicit label wins, then an auto label unless it maps to a symbol, then the navigation label.
 * Symbol numbers likewise prefer explicit markup over an auto label. attributes starts at 2,
 * meaning viewed but not dimmed, and clearItem restores that.
 */
package net.alromex.sgf;

import net.alromex.sgf.board.BoardDimming;
import net.alromex.sgf.board.BoardLabel;
import net.alromex.sgf.board.BoardMarkup;
import net.alromex.sgf.board.BoardSetup;
import net.alromex.sgf.board.BoardTerritory;
import net.alromex.sgf.view.BoardCharSequence;
import net.alromex.sgf.view.PositionEvaluation;

/**
 * Content of a single board point to be drawn: stone, label, markup,
 * dimming, territory, evaluation and automatic or navigation labels.
 */
public class BoardItem implements Cloneable {

    private BoardSetup stone;
    private BoardLabel label;
    private BoardMarkup symbol;
    private BoardDimming dimming;
    private BoardTerritory territory;

    private PositionEvaluation evaluation;

    // bit 1: dimmed, bit 2: viewed
    private short attributes = 2;

    private boolean viewStoneNumber = false;
    private boolean absStoneNumber = false;
    private String autoLabel = null;
    private String navigationLabel = null;
    /**
     * 0 means no navigation symbol.
     */
    private int navigationSymbol = 0;

    /**
     * A later object of the same kind replaces the earlier one; a kind not listed here is ignored.
     * A stone turns on move numbering only when its cached number is positive.
     */
    public void addBoardObject(BoardObject item) {
        if (item instanceof BoardSetup) {
            this.stone = (BoardSetup) item;
            viewStoneNumber = stone.getCachedNumber() > 0;
        } else if (item instanceof BoardLabel) {
            this.label = (BoardLabel) item;
        } else if (item instanceof BoardMarkup) {
            this.symbol = (BoardMarkup) item;
        } else if (item instanceof BoardDimming) {
            this.dimming = (BoardDimming) item;
        } else if (item instanceof BoardTerritory) {
            this.territory = (BoardTerritory) item;
        }
    }

    /**
     * Restores every field to its declared initial value, including attributes 2.
     */
    public void clearItem() {
        attributes = 2;

        viewStoneNumber = false;
        absStoneNumber = false;

        stone = null;
        label = null;
        symbol = null;
        dimming = null;
        territory = null;

        evaluation = null;
        autoLabel = null;
        navigationLabel = null;
        navigationSymbol = 0;
    }

    public String getLabelNaviString() {
        String result = getLabelString();
        if (result != null) {
            return result;
        } else {
            return getNavigationLabel();
        }
    }

    /**
     * A single-character auto label that autoText2Symbol maps to a positive symbol is drawn as
     * that symbol through getSymbolNro, so it yields null here rather than text.
     */
    public String getLabelString() {
        String labelText = label != null ? label.getLabel() : null;

        if (labelText == null || labelText.length() <= 0) {
            if (autoLabel == null || autoLabel.length() != 1
                    || BoardCharSequence.autoText2Symbol(autoLabel) <= 0) {
                return autoLabel;
            } else {
                return null;
            }
        } else {
            return labelText;
        }
    }

    /**
     * With cached number 57 and adjustment 50, a relative item returns 7 and an absolute one
     * returns 57; 0 means the point has no numbered stone.
     */
    public int getMoveNumber(int absNumberAdjustment) {
        if (stone == null || stone.getCachedNumber() == 0) {
            return (0);
        } else {
            return (stone.getCachedNumber() - (isAbsStoneNumber() ? 0 : absNumberAdjustment));
        }
    }

    /**
     * Precedence: numbered stone, then a label with text, then the auto label.
     */
    public Object getReferenceObject() {
        if (getStone() != null && isViewStoneNumber()) {
            return getStone();
        }

        if (getLabel() != null && getLabel().getLabel() != null) {
            return getLabel();
        }

        if (getAutoLabel() != null) {
            return getAutoLabel();
        }

        return null;
    }

    public int getStoneColor() {
        if (stone == null) {
            return 0;
        } else {
            return stone.getColor();
        }
    }

    /**
     * Without markup, the auto label's mapped value is returned as is, which may be 0 or less for
     * plain text.
     */
    public int getSymbolNro() {
        if (symbol != null) {
            return symbol.getSymbol();
        } else {
            String autoLabel = getAutoLabel();
            if (autoLabel != null) {
                return BoardCharSequence.autoText2Symbol(autoLabel);
            }
        }
        return 0;
    }

    /**
     * Shallow copy sharing the board objects and evaluation; as the class is Cloneable, the catch
     * never runs.
     */
    @Override
    public BoardItem clone() {
        try {
            return (BoardItem) super.clone();
        } catch (CloneNotSupportedException ex) {
            return null;
        }
    }

    public short getAttributes() {
        return attributes;
    }

    public String getAutoLabel() {
        return autoLabel;
    }

    public BoardDimming getDimming() {
        return dimming;
    }

    public PositionEvaluation getEvaluation() {
        return evaluation;
    }

    public BoardLabel getLabel() {
        return label;
    }

    public String getNavigationLabel() {
        return navigationLabel;
    }

    public int getNavigationSymbol() {
        return navigationSymbol;
    }

    public BoardSetup getStone() {
        return stone;
    }

    public BoardMarkup getSymbol() {
        return symbol;
    }

    public BoardTerritory getTerritory() {
        return territory;
    }

    /**
     * Matches by identity, not equals.
     */
    public boolean hasBoardObject(BoardObject item) {
        return stone == item || label == item || symbol == item || dimming == item || territory == item;
    }

    /**
     * Only stone, label and markup count; isEmpty also looks at dimming, territory, evaluation and
     * auto label, so an item can be neither empty nor have content.
     */
    public boolean hasContent() {
        return stone != null || label != null || symbol != null;
    }

    public boolean hasEvaluation() {
        return evaluation != null && (evaluation.getMoveEval() != null || evaluation.getPolicyEval() != null);
    }

    /**
     * A stone adds text only while its number is shown.
     */
    public boolean hasText() {
        return (stone != null && viewStoneNumber)
                || label != null
                || symbol != null
                || autoLabel != null
                || navigationLabel != null;
    }

    public boolean isAbsStoneNumber() {
        return absStoneNumber;
    }

    public boolean isDimmed() {
        return (attributes & 1) != 0;
    }

    public boolean isEmpty() {
        return stone == null && label == null && symbol == null && dimming == null && territory == null && evaluation == null && autoLabel == null;
    }

    public boolean isViewStoneNumber() {
        return viewStoneNumber;
    }

    public boolean isViewed() {
        return (attributes & 2) != 0;
    }

    public void setAbsStoneNumber(boolean absStoneNumber) {
        this.absStoneNumber = absStoneNumber;
    }

    public void setAttributes(short attributes) {
        this.attributes = attributes;
    }

    public void setAutoLabel(String autoLabel) {
        this.autoLabel = autoLabel;
    }

    public void setDimming(BoardDimming dimming) {
        this.dimming = dimming;
    }

    public void setEvaluation(PositionEvaluation evaluation) {
        this.evaluation = evaluation;
    }

    public void setLabel(BoardLabel label) {
        this.label = label;
    }

    public void setNavigationLabel(String navigationLabel) {
        this.navigationLabel = navigationLabel;
    }

    public void setNavigationSymbol(int navigationSymbol) {
        this.navigationSymbol = navigationSymbol;
    }

    public void setStone(BoardSetup stone) {
        this.stone = stone;
    }

    public void setSymbol(BoardMarkup symbol) {
        this.symbol = symbol;
    }

    public void setTerritory(BoardTerritory territory) {
        this.territory = territory;
    }

    public void setViewStoneNumber(boolean viewStoneNumber) {
        this.viewStoneNumber = viewStoneNumber;
    }
}
