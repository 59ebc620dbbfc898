package net.alromex.sgf.view;

import net.alromex.sgf.BoardItem;
import net.alromex.sgf.BoardObject;
import net.alromex.sgf.board.BoardDimming;
import net.alromex.sgf.board.BoardLabel;
import net.alromex.sgf.board.BoardMarkup;
import net.alromex.sgf.board.BoardSetup;
import net.alromex.sgf.board.BoardTerritory;

/**
 * Single intersection's UI attributes and objects to view.
 *
 */
public final class BoardItemImpl implements BoardItem, Cloneable {
    /**
     * Object this intersection has on (e.g. black/white stone).
     */
    private BoardSetup stone;
    /**
     * Label this intersection has on.
     */
    private BoardLabel label;
    /**
     * Symbol this intersection has on.
     */
    private BoardMarkup symbol;
    private BoardDimming dimming;
    private BoardTerritory territory;
    /**
     * View modes (bit 1: dimmed, bit 2: viewed).
     */
    private short attributes = 2;
    /**
     * True == view the stone number instead of letter.
     */
    private boolean viewStoneNumber = false;
    /**
     * Automatically assigned label.
     */
    private String autoLabel = null;

    /**
     * Add BoardObject to this intersection.
     */
    @Override
    public void addBoardObject(BoardObject bo) {
        // An object of the same kind replaces the earlier one. Objects of any other type are
        // ignored.
        if (bo instanceof BoardSetup) {
            stone = (BoardSetup) bo;
            // Stone numbers are shown only when the stone has a positive cached number. setStone
            // does not update this flag.
            viewStoneNumber = stone.getCachedNumber() > 0;
        } else if (bo instanceof BoardLabel) {
            label = (BoardLabel) bo;
        } else if (bo instanceof BoardMarkup) {
            symbol = (BoardMarkup) bo;
        } else if (bo instanceof BoardDimming) {
            dimming = (BoardDimming) bo;
        } else if (bo instanceof BoardTerritory) {
            territory = (BoardTerritory) bo;
        }
    }

    /**
     * Clear this intersection, make it empty again.
     */
    @Override
    public void clearItem() {
        attributes = 2; // viewed
        viewStoneNumber = false;
        stone = null;
        label = null;
        symbol = null;
        dimming = null;
        territory = null;
        autoLabel = null;
    }

    /**
     * Clone this intersection.
     */
    @Override
    public Object clone() {
        try {
            // This is a shallow copy: the clone shares the stone, label, symbol, dimming and
            // territory objects. The exception cannot occur because the class implements
            // Cloneable.
            return (super.clone());
        } catch (CloneNotSupportedException e) {
            return (null);
        }
    }

    /**
     * Returns currently set attribute bits.
     */
    @Override
    public short getAttributes() {
        return (attributes);
    }

    /**
     * Automatically assigned label.
     */
    @Override
    public String getAutoLabel() {
        return (autoLabel);
    }

    /**
     * Dimming attribute.
     */
    @Override
    public BoardDimming getDimming() {
        return (dimming);
    }

    /**
     * Origin attribute (SGF label).
     */
    @Override
    public BoardLabel getLabel() {
        return (label);
    }

    /**
     * Label attribute.
     * <p>
     * Typed-in label takes priority; a single-character auto label that maps to a symbol is not returned as text.
     */
    @Override
    public String getLabelString() {
        String lx = null;
        if (label != null)
            lx = label.getLabel();
        // An empty typed-in label falls through to the auto label.
        if (lx != null && lx.length() > 0)
            return (lx);
        // A one-character auto label that maps to a symbol is painted by getSymbolNro instead, so
        // it is not returned as text. Longer auto labels are always returned.
        if (autoLabel != null && autoLabel.length() == 1)
            if (BoardCharSequence.autoText2Symbol(autoLabel) > 0)
                return (null);
        return (autoLabel);
    }

    /**
     * Returns the object the item's text refers to (numbered stone, label or auto label).
     */
    @Override
    public Object getReferenceObject() {
        // The order is a numbered stone, then a label with non-null text, then the auto label.
        if (getStone() != null && isViewStoneNumber())
            return (getStone());
        else if (getLabel() != null && getLabel().getLabel() != null)
            return (getLabel());
        else if (getAutoLabel() != null)
            return (getAutoLabel());
        return (null); // None found
    }

    /**
     * Stone attribute (SGF AB/AW).
     */
    @Override
    public BoardSetup getStone() {
        return (stone);
    }

    /**
     * Color of the stone, 0 when there is none.
     */
    @Override
    public int getStoneColor() {
        if (stone == null)
            return (0);
        return (stone.getColor());
    }

    /**
     * SGF attribute.
     */
    @Override
    public BoardMarkup getSymbol() {
        return (symbol);
    }

    /**
     * Symbol to paint.
     */
    @Override
    public int getSymbolNro() {
        // An explicit symbol takes precedence over one derived from the auto label.
        if (symbol != null)
            return (symbol.getSymbol());
        String lx = getAutoLabel();
        if (lx != null)
            return (BoardCharSequence.autoText2Symbol(lx));
        return (0);
    }

    /**
     * SGF attribute.
     */
    @Override
    public BoardTerritory getTerritory() {
        return (territory);
    }

    /**
     * Checks whether this item contains specified objected.
     *
     * @param bo BoardObject to be checked.
     * @return True if this item has specified object on.
     */
    @Override
    public boolean hasBoardObject(BoardObject bo) {
        // This compares by identity, not equals.
        return (stone == bo || label == bo || symbol == bo || dimming == bo || territory == bo);
    }

    /**
     * Whether item has any content, regardless of view attributes.
     */
    @Override
    public boolean hasContent() {
        // Dimming, territory and the auto label do not count as content.
        return (stone != null || label != null || symbol != null);
    }

    /**
     * Has content which should be seen?
     */
    @Override
    public boolean hasText() {
        // A label or symbol counts as text even when its label string is null or empty.
        return ((stone != null && viewStoneNumber) || label != null || symbol != null || autoLabel != null);
    }

    /**
     * Is this item "dimmed"?
     */
    @Override
    public boolean isDimmed() {
        return ((attributes & 1) != 0);
    }

    /**
     * Should this item present the stone number?
     */
    @Override
    public boolean isViewStoneNumber() {
        return (viewStoneNumber);
    }

    /**
     * Is this item viewed by user?
     */
    @Override
    public boolean isViewed() {
        return ((attributes & 2) != 0);
    }

    /**
     * Sets attributes (how this intersection is being viewed).
     */
    @Override
    public void setAttributes(short attr) {
        // This replaces every bit, so callers must keep the viewed bit (2) themselves.
        this.attributes = attr;
    }

    /**
     * Sets the automatically assigned label.
     *
     * @param labelText String to set.
     */
    @Override
    public void setAutoLabel(String labelText) {
        autoLabel = labelText;
    }

    /**
     * Dimming attribute.
     */
    @Override
    public void setDimming(BoardDimming dim) {
        this.dimming = dim;
    }

    /**
     * Label attribute, not its visible string.
     */
    @Override
    public void setLabel(BoardLabel label) {
        this.label = label;
    }

    /**
     * Sets whether to present stone number.
     */
    @Override
    public void setViewStoneNumber(boolean view) {
        viewStoneNumber = view;
    }

    /**
     * Stone attribute.
     */
    @Override
    public void setStone(BoardSetup stone) {
        this.stone = stone;
    }

    /**
     * Symbol attribute.
     */
    @Override
    public void setSymbol(BoardMarkup symbol) {
        this.symbol = symbol;
    }

    @Override
    public void setTerritory(BoardTerritory territory) {
        this.territory = territory;
    }
}
