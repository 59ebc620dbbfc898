/*
 * Describes the syntax of one SGF property: value counts, repetition, per-value allowed types,
 * whitespace rules, default value, family and identifier.
 */
package net.alromex.sgf;

import net.alromex.sgf.parser.PropertyConstants;

public interface GenericProperty extends PropertyConstants
{
    boolean isTextPrecessing();
    int getMinValueCount();
    int getMaxValueCount();
    boolean isRepetitionAllowed();
    String getDefaultValue();
    int getAllowedTypes(int number,int occurrence);
    FamilyDef  getPropertyFamily();
    boolean allowNewLine(int number);
    boolean allowSpace(int number);
    String getSGFId();
}
