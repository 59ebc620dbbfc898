/*
 * Represents a dimmed board point as a board item with type code DD in the mark family, reusing
 * BoardBase for packed position storage, transforms and cloning.
 */
package net.alromex.sgf.board;

import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.parser.GenericPropertyFamily;
import net.alromex.sgf.property.FamilyMark;

/**
 * Dimming property implementation.
 */
public class BoardDimming extends BoardBase {

  private static GenericPropertyFamily family = FamilyMark.getFamilyMark();

  public BoardDimming() {
    super();
  }

  public BoardDimming(final BoardPosition p) {
    super();
    setPosition(p);
  }

  /**
   * The copy keeps the position but has no family value, because BoardBase.clone clears it.
   */
  public BoardDimming clone() {
    return (BoardDimming)super.clone();
  }


  public GenericPropertyFamily getFamily() {
    return family;
  }

  public String getType() {
    return "Dimming";
  }

  public String getTypeCode() {
    return "DD";
  }


}
