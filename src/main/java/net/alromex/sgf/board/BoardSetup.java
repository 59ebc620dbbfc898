package net.alromex.sgf.board;

import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.parser.GenericPropertyFamily;
import net.alromex.sgf.property.FamilySetup;

/**
 * AE, AB, or AW property implementation.
 */
public class BoardSetup extends BoardBase implements ColoredBoardItem {

   /**
    * Static and shared by every setup item. BoardMove substitutes its own family.
    */
   private static GenericPropertyFamily family = FamilySetup.getFamilySetup();

   public BoardSetup() {
      super();
   }

   public BoardSetup(final int color, final BoardPosition p) {
      super();
      setColor(color);
      // p must not be null. The color is set first; setPosition keeps the color bits.
      setPosition(p);
   }

   public BoardSetup clone() {
     return (BoardSetup)super.clone();
   }

   /**
    * Gets the move-order number associated with the board point.
    *
    * @return always 0 for setup properties.
    */
   public int getCachedNumber() {
      // Setup stones carry no move number. BoardMove overrides this.
      return 0;
   }

   /**
    * Gets the setup color.
    *
    * @return the color of this property.
    */
   public int getColor() {
     // The color lives in the packed extra bits, so it survives setPosition and is remapped by
     // transform.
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
      return "Setup";
   }

   public String getTypeCode() {
      // Color 0 means an empty point (AE). Colors other than 0, 1 and 2 give an empty code.
      int c = getColor();
      if (c == 1) {
        return "AB";
      } else if (c == 2) {
        return "AW";
      } else if (c == 0) {
        return "AE";
      } else {
        return "";
      }
   }

   /**
    * Sets the setup color.
    *
    */
   public void setColor(final int color) {
     super.setExtra(color);
   }

}
