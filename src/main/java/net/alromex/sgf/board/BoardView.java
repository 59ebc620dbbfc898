package net.alromex.sgf.board;

import net.alromex.sgf.parser.GenericPropertyFamily;
import net.alromex.sgf.property.FamilyFigure;

/**
 * The graphical view of the board at this node state.
 */
public class BoardView extends BoardBase {

   /**
    * All view items share the figure family instance.
    */
   private static GenericPropertyFamily family = FamilyFigure.getFamilyFigure();

   /**
    * No position is set, so the packed state stays 0 until setPosition is called.
    */
   public BoardView() {
      super();
   }

   public BoardView clone() {
     return (BoardView)super.clone();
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
      return "View";
   }

   /**
    * The type code is fixed and does not depend on position or state.
    */
   public String getTypeCode() {
      return "VW";
   }

}
