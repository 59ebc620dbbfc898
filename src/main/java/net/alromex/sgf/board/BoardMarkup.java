package net.alromex.sgf.board;

import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.parser.GenericPropertyFamily;
import net.alromex.sgf.property.FamilyMark;

/**
 * The board markups (symbols).
 */
public class BoardMarkup extends BoardBase {

   private static GenericPropertyFamily family = FamilyMark.getFamilyMark();
   private int symbol = 0;

   public BoardMarkup() {
      super();
   }

   public BoardMarkup(final BoardPosition p, final int symbol) {
      super();
      // A null position is skipped, leaving the packed position at 0. That is the same value
      // setKoInPos stores for no position.
      if (p != null) {
        setPosition(p);
      }
      setSymbol(symbol);
   }

   public BoardMarkup clone() {
     return (BoardMarkup)super.clone();
   }

   /**
    * Gets the family of graphical interface properties.
    *
    * @return the family to which this annotation belongs.
    */
   public GenericPropertyFamily getFamily() {
      return family;
   }

   /**
    * Gets the markup symbol.
    *
    * @return the markup symbol value.
    */
   public int getSymbol() {
      return symbol;
   }

   public String getType() {
      return "Markup";
   }

   public String getTypeCode() {
      // Symbol 0 and unknown symbols have no type code and produce an empty string.
      switch (getSymbol()) {
        case 2: return "CR";
        case 0: return "";
        case 6: return "M";
        case 4: return "SQ";
        case 5: return "SL";
        case 1: return "MA";
        case 3: return "TR";
      }
      return "";
   }

   /**
    * Sets the markup symbol.
    *
    */
   public void setSymbol(final int symbol) {
      this.symbol = symbol;
   }
}
