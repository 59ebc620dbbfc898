package net.alromex.sgf.board;

import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Constants;
import net.alromex.sgf.parser.GenericPropertyFamily;
import net.alromex.sgf.property.FamilyTerritory;

/**
 * Territory property implementation.
 */
public class BoardTerritory extends BoardBase implements ColoredBoardItem {

  /**
   * Static, so all territory items share one family instance.
   */
  private static GenericPropertyFamily family = FamilyTerritory.getFamilyTerritory();

  public BoardTerritory() {
    super();
  }
   /**
    * Gets the proper type code for a black territory (TB) or white (TW).
    *
    * @return type code proper for the territory color.
    */
   public String getTypeCode() {
      // Unlike setup, color 0 has no territory code and gives an empty string.
      if (getColor() == Constants.COLOR_WHITE) {
        return "TW";
      } else if (getColor() == Constants.COLOR_BLACK) {
        return "TB";
      } else {
        return "";
      }
   }
   public BoardTerritory(final int color, final BoardPosition p) {
     super();
     setColor(color);
     // p must not be null. The color bits set just before are kept by setPosition.
     setPosition(p);
   }
   public BoardTerritory clone() {
     return (BoardTerritory)super.clone();
   }

  /**
   * Gets the territory color.
   *
   * @return the color of this territory property.
   */
  public int getColor() {
    // Stored in the packed extra bits, so it is kept by setPosition and remapped by transform.
    return super.getExtra();
  }

  /**
   * Gets the family of graphical interface properties.
   *
   * @return the family to which this annotation belongs.
   */
  public GenericPropertyFamily getFamily() {
    return family;
  }
  public String getType() {
    return "Territory";
  }

  /**
   * Sets the territory color.
   *
   */
  public void setColor(final int color) {
    super.setExtra(color);
  }

 }
