/*
 * Property definition used for an id with no known definition. It accepts anything: repetition,
 * text processing, newlines and spaces in every value, zero or one value, and type mask 4 whatever
 * the arguments. Group, family and default are fixed, so every unknown id behaves the same.
 */
package net.alromex.sgf.property;

import net.alromex.sgf.FamilyDef;
import net.alromex.sgf.GenericProperty;

public class Unknown implements GenericProperty {
    String sgfId;

    public Unknown(String sgfId) {
        this.sgfId = sgfId;
    }

    @Override
    public boolean isRepetitionAllowed() {
        return true;
    }

    @Override
    public String getSGFId() {
        return sgfId;
    }

    @Override
    public FamilyDef getPropertyFamily() {
        // All unknown ids share the family object returned by FamilyUnknown.
        return FamilyUnknown.getFamilyUnknown();
    }

    public int getGroup() {
        return 1;
    }

    @Override
    public boolean isTextPrecessing() {
        return true;
    }

    @Override
    public boolean allowNewLine(int valueNr) {
        return true;
    }

    @Override
    public boolean allowSpace(int valueNr) {
        return true;
    }

    @Override
    public int getMinValueCount() {
        return 0;
    }

    @Override
    public int getMaxValueCount() {
        return 1;
    }

    @Override
    public int getAllowedTypes(int valueNr, int i) {
        // Same mask for every value index and every i, unlike PropDef, which returns 0 for i above
        // 1.
        return 4;
    }

    @Override
    public String getDefaultValue() {
        // Empty rather than null, so callers get a usable string.
        return "";
    }
}
