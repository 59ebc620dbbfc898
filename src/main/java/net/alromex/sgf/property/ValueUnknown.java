package net.alromex.sgf.property;

import net.alromex.sgf.FamilyDef;
import net.alromex.sgf.Game;
import net.alromex.sgf.Node;
import net.alromex.sgf.view.Diagram;

/** 
 * Contains titled text fields that are not supported in current SGF spec.
 */

public class ValueUnknown extends ValueTextBase {

    public ValueUnknown()   {
        // This class has no long text map, so getLongValues() returns null and setLongValue cannot
        // store anything.
        super(false);
    }

    /**
     * Does nothing.
     */
    @Override
    public void applyValue(Game g, Node n, Diagram diagram, boolean tmp)    {
    }

    /**
     * Does nothing.
     */
    @Override
    public void clearValue(Game g, Node n, Diagram diagram) {
    }


//---- combined getters/setters ----

    @Override
    public FamilyDef getFamily() {
        return FamilyUnknown.getFamilyUnknown();
    }

    @Override
    public String toString() {
        // The text fields are left out of this string.
        return "ValueUnknown()";
    }
}
