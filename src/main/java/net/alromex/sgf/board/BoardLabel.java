package net.alromex.sgf.board;

import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.parser.GenericPropertyFamily;
import net.alromex.sgf.property.FamilyMark;

/**
 * Board label. Without label text the type code is L, otherwise LB.
 */
public class BoardLabel extends BoardBase {

  private static GenericPropertyFamily family = FamilyMark.getFamilyMark();
  private String label = null;

  public BoardLabel() {
     super();
   }

   /**
    * Two labels are equal when getPosition returns the identical object and their texts are both
    * null or equal.
    */
   public boolean equals(Object o) {
     if (o == this) return true;
     if (!(o instanceof BoardLabel)) return false;
     BoardLabel b = (BoardLabel)o;
     return b.getPosition() == this.getPosition() &&
            (b.label == this.label ||
             ((this.label != null && b.label != null && b.label.equals(this.label))));
   }


   public int hashCode() {
     // Consistent with equals: it combines the position hash with the text hash, where a null text
     // contributes 0.
     return getPosition().hashCode() + 57 + (label == null ? 0 : label.hashCode());
   }

   public BoardLabel(final BoardPosition p) {
     super();
     setPosition(p);
   }

   public BoardLabel clone() {
     return (BoardLabel)super.clone();
   }

   public BoardLabel(final BoardPosition p, final String label) {
     this(p);
     setLabel(label);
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
    * Gets the label string.
    *
    * @return the label string.
    */
   public String getLabel() {
     return label;
   }

   public String getType() {
     return "Label";
   }

   public String getTypeCode() {
     // Any non-null text, even an empty string, gives LB. Only a null text gives L.
     if (getLabel() != null) {
       return "LB";
     } else {
       return "L";
     }
   }

   /**
    * Sets the label string.
    */
   public void setLabel(final String label) {
     this.label = label;
  }
}
