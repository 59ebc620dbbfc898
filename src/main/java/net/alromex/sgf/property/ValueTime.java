/*
 * Holds the time left and the period counts for black and for white, each nullable so that an
 * unset value stays apart from zero. Applying or clearing it changes no diagram, and swapColors
 * exchanges every black field with its white one.
 */
package net.alromex.sgf.property;

import net.alromex.sgf.FamilyDef;
import net.alromex.sgf.FamilyValue;
import net.alromex.sgf.Game;
import net.alromex.sgf.Node;
import net.alromex.sgf.view.Diagram;

/** 
 * Contains information about remaining time.
 */

public class ValueTime extends FamilyValue  {

    /**
     * Null means no time was given for that color; the getters return it as is.
     */
    private Double blackLeft = null;
    private Double whiteLeft = null;
    private Integer blackPeriod = null;
    private Integer whitePeriod = null;


//---- methods ----

    /**
     * Does nothing.
     */
    @Override
    public void applyValue(Game g, Node node, Diagram diagram, boolean temporary)    {
    }

    /**
     * Does nothing.
     */
    @Override
    public void clearValue(Game g, Node node, Diagram diagram) {
    }

    /**
     * Clones this value object.
     */
    @Override
    public Object clone()    {
        // A shallow copy is enough because Double and Integer are immutable, so the clone can
        // share them.
        return (ValueTime)super.clone();
    }


//---- combined getters/setters ----

    @Override
    public void swapColors() {
        // Both the time and the period move together, so a swap never leaves one color's period
        // paired with the other color's time.
        Double ll = blackLeft;
        blackLeft = whiteLeft;
       whiteLeft = ll;
        Integer lp = blackPeriod;
        blackPeriod = whitePeriod;
        whitePeriod = lp;
    }

    public ValueTime() {
        super();
    }

    public Double getBlackLeft() {
        return this.blackLeft;
    }

    public Integer getBlackPeriod() {
        return this.blackPeriod;
    }

    @Override
    public FamilyDef getFamily() {
        return FamilyTime.getFamilyTime();
    }

    public Double getWhiteLeft() {
        return this.whiteLeft;
    }

    public Integer getWhitePeriod() {
        return this.whitePeriod;
    }

    /**
     * Reports true whatever the field values are.
     */
    @Override
    public boolean isTransformExtra() {
        return true;
    }

    public void setBlackLeft(Double blackLeft) {
        this.blackLeft = blackLeft;
    }

    public void setBlackPeriod(Integer blackPeriod) {
        this.blackPeriod = blackPeriod;
    }

    public void setWhiteLeft(Double whiteLeft) {
        this.whiteLeft = whiteLeft;
    }

    public void setWhitePeriod(Integer whitePeriod) {
        this.whitePeriod = whitePeriod;
    }

    @Override
    public String toString() {
        return "ValueTime(fieldBlackLeft=" + blackLeft + ", fieldWhiteLeft=" + whiteLeft + ", fieldBlackPeriod=" + blackPeriod + ", fieldWhitePeriod=" + whitePeriod + ")";
    }
}
