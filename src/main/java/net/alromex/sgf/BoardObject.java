/*
 * Contract for anything a node places on the board, with its position, optional end position,
 * owning node and the property family value it came from. The string constants name object types;
 * the FILTER arrays group them for isOneOfTypes, and transform or canTransform applies a board
 * rotation.
 */
package net.alromex.sgf;

import java.io.Serializable;

import net.alromex.sgf.parser.GenericPropertyFamily;
import net.alromex.sgf.view.BoardTransform;

/**
 * Anything placed on the board in a node, like a stone, markup or label.
 */
public interface BoardObject extends Cloneable, Serializable {

    public static final String SETUP = "Setup";
    public static final String MOVE = "Move";
    public static final String MARKUP = "Markup";
    public static final String LABEL = "Label";
    public static final String ARROW = "Arraw";
    public static final String VIEW = "View";
    public static final String DIMMING = "Dimming";
    public static final String TERRITORY = "Territory";
    public static final String[] FILTER_MOVE = {MOVE};
    public static final String[] FILTER_SETUP = {SETUP};
    /**
     * Markup and labels together form the annotation layer.
     */
    public static final String[] FILTER_MARK = {MARKUP, LABEL};
    public static final String[] FILTER_TERRITORY = {TERRITORY};
    /**
     * Objects tied to single points, as opposed to the region-based kinds in FILTER_AREA.
     */
    public static final String[] FILTER_NONAREA = {MOVE, SETUP, MARKUP, LABEL};
    public static final String[] FILTER_AREA = {TERRITORY, DIMMING, VIEW};
    /**
     * Every type except View and Arrow.
     */
    public static final String[] FILTER_SHOWCRIT = {MOVE, SETUP, MARKUP, LABEL, TERRITORY, DIMMING};

    public boolean canTransform(BoardTransform transform, GameConf gameConf);

    public Object clone();

    public BoardPosition getEndPosition();

    public GenericPropertyFamily getFamily();

    public FamilyValue getFamilyValue();

    public Node getNode();

    public BoardPosition getPosition();

    public String getType();

    public String getTypeCode();

    public boolean includeThis(String code);

    public boolean isOneOfTypes(String[] typeList);

    /**
     * Takes coordinates as doubles, unlike the BoardArea overload that selects by cells.
     */
    public boolean isSelectedWith(double x1, double y1, double x2, double y2);

    public boolean isSelectedWith(BoardArea selectArea);

    public void setEndPosition(BoardPosition point);

    public void setFamilyValue(FamilyValue familyValue);

    public void setPosition(BoardPosition point);

    public void transform(BoardTransform boardTransform, GameConf gameConf);
}
