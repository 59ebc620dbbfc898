/*
 * Describes one SGF property type: its id, family, text-processing and repetition flags, minimum
 * and maximum value counts, type bit masks for the first and for later values, and an optional
 * default. Each constructor first parses the id string, taking the flags from characters after the
 * id. Constructors that take an order register it with TextSorter's static map, so the sort order
 * seen by TextSorter depends on which definitions have been built. Without a separate mask, later
 * values use the same mask as the first.
 */
package net.alromex.sgf.property;

import net.alromex.sgf.FamilyDef;
import net.alromex.sgf.GenericProperty;

public class PropDef implements GenericProperty {
    private String sgfId;
    private FamilyDef family;
    private boolean repetitionAllowed = false;
    private boolean textProcessing = false;
    /**
     * Bounds on how many values the property takes, returned as given with no check that min is
     * not above max.
     */
    private int minValueCount, maxValueCount;
    private int allowedTypes; // first value
    private int allowedTypesAlt; //the following values - for list
    private String defaultValue;

    public PropDef(String sgfId, FamilyDef family, int minValues, int maxValues, int allowedTypes) {
        parseId(sgfId);
        this.family = family;
        minValueCount = minValues;
        maxValueCount = maxValues;
        this.allowedTypes = allowedTypes;
        this.allowedTypesAlt = allowedTypes;
    }

    public PropDef(String sgfId, String order, FamilyDef family, int minValues, int maxValues, int allowedTypes) {
        parseId(sgfId);
        this.family = family;
        minValueCount = minValues;
        maxValueCount = maxValues;
        this.allowedTypes = allowedTypes;
        this.allowedTypesAlt = allowedTypes;
        // Uses this.sgfId as set by parseId, so flag characters like '+' are not part of the key;
        // this call must come after parseId.
        TextSorter.addOrder(this.sgfId, order);
    }

    public PropDef(String sgfId, FamilyDef family, int minValues, int maxValues, int allowedTypes, String defaultValue) {
        parseId(sgfId);
        this.family = family;
        minValueCount = minValues;
        maxValueCount = maxValues;
        this.allowedTypes = allowedTypes;
        this.allowedTypesAlt = allowedTypes;
        this.defaultValue = defaultValue;
    }

    public PropDef(String sgfId, String order, FamilyDef family, int minValues, int maxValues, int allowedTypes, String defaultValue) {
        parseId(sgfId);
        this.family = family;
        minValueCount = minValues;
        maxValueCount = maxValues;
        this.allowedTypes = allowedTypes;
        this.allowedTypesAlt = allowedTypes;
        TextSorter.addOrder(this.sgfId, order);
        this.defaultValue = defaultValue;
    }

    public PropDef(String sgfId, FamilyDef family, int minValues, int maxValues, int allowedTypes, int allowedTypesAlt) {
        parseId(sgfId);
        this.family = family;
        minValueCount = minValues;
        maxValueCount = maxValues;
        this.allowedTypes = allowedTypes;
        this.allowedTypesAlt = allowedTypesAlt;
    }

    public PropDef(String sgfId, String order, FamilyDef family, int minValues, int maxValues, int allowedTypes, int allowedTypesAlt) {
        parseId(sgfId);
        this.family = family;
        minValueCount = minValues;
        maxValueCount = maxValues;
        this.allowedTypes = allowedTypes;
        this.allowedTypesAlt = allowedTypesAlt;
        TextSorter.addOrder(this.sgfId, order);
    }

    private int allowedTypesFor(int valueNr) {
        // Value 0 uses the first mask, every other index the second; e.g. valueNr 2 gives
        // allowedTypesAlt.
        return valueNr == 0 ? allowedTypes : allowedTypesAlt;
    }

    /**
     * The id is the leading run of upper-case letters. '*' turns on text processing and '+' allows
     * repetition. Flags are read from the characters after the id, e.g. "AB+" gives id "AB" with
     * repetition allowed.
     */
    private void parseId(String sgfId) {
        // Starts at the full length so an id made only of capitals is kept whole; an id starting
        // with a non-capital becomes empty.
        int uppers = sgfId.length();
        for (int i = 0; i < sgfId.length(); i++) {
            if (!Character.isUpperCase(sgfId.charAt(i))) {
                uppers = i;
                break;
            }
        }
        this.sgfId = sgfId.substring(0, uppers);
        for (int i = uppers; i < sgfId.length(); i++) {
            char c = sgfId.charAt(i);
            // Any character other than '*' or '+' after the id is skipped, including lower-case
            // letters.
            if (c == '*')
                textProcessing = true;
            else if (c == '+')
                repetitionAllowed = true;
        }
    }

    @Override
    public boolean isRepetitionAllowed() {
        return repetitionAllowed;
    }

    @Override
    public String getSGFId() {
        return sgfId;
    }

    @Override
    public FamilyDef getPropertyFamily() {
        return family;
    }

    public int getGroup() {
        // Delegates to the family, so the group is shared by all properties of that family.
        return getPropertyFamily().getGroup();
    }

    @Override
    public boolean isTextPrecessing() {
        return textProcessing;
    }

    @Override
    public boolean allowNewLine(int valueNr) {
        // True when the mask shares a bit with 0x1008; allowSpace tests 0x100c, a superset, so any
        // type allowing newlines also allows spaces.
        return (allowedTypesFor(valueNr) & 0x1008) != 0;
    }

    @Override
    public boolean allowSpace(int valueNr) {
        return (allowedTypesFor(valueNr) & 0x100c) != 0;
    }

    @Override
    public int getMinValueCount() {
        return minValueCount;
    }

    @Override
    public int getMaxValueCount() {
        return maxValueCount;
    }

    @Override
    public int getAllowedTypes(int valueNr, int i) {
        // Ignores valueNr and selects by i: 0 gives the first-value mask, 1 the later-value mask,
        // anything else 0.
        switch (i) {
            case 0:
                return allowedTypes;
            case 1:
                return allowedTypesAlt;
            default:
                return 0;
        }
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

}
