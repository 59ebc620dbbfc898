package net.alromex.sgf.board;

import net.alromex.sgf.BoardArea;
import net.alromex.sgf.BoardObject;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.FamilyValue;
import net.alromex.sgf.GameConf;
import net.alromex.sgf.Node;
import net.alromex.sgf.view.BoardTransform;

/**
 * Common graphical items implementation.
 */
public abstract class BoardBase implements BoardObject {


  /**
   * Attached family value to interface to communicate changes.
   */
  private FamilyValue familyValue = null;

  /**
   * BoardBase properties packed data: the packed position in the low bits
   * and extra data (such as color) in the bits of 0xf000.
   */
  private short state = 0;

  /**
   * Creates new empty board item.
   */
  public BoardBase() {
  }

  /**
   * Checks if can be transformed with a given transformation.
   *
   * @param t tranformation to be checked.
   * @param gc game configuration holder.
   * @return true if the item position can be successfully transformed, otherwise false.
   */
  public boolean canTransform(final BoardTransform t, final GameConf gc) {
    // An item without a position cannot be transformed.
    final BoardPosition p = getPosition();
    if (p == null) {
      return false;
    }
    return p.canTransform(t, gc);
  }

  /**
   * Gets node for this family value. Convenient method for hiding need of
   * family value checking.
   *
   * @return node of this family value.
   */
  public Node getNode() {
    // Items not attached to a family value have no node.
    final FamilyValue fv = getFamilyValue();
    if (fv == null) {
      return null;
    }
    return fv.getNode();
  }

  /**
   * Tells if a given object is type of one of types listed in array
   * of type name strings.
   *
   * @param types an array with type names (like {@link BoardObject#getType()}).
   * @return true, if the object has a type from the given array, otherwise false.
   */
  public boolean isOneOfTypes(final String[] types) {
    // A null array matches nothing. Null elements never match, because getType is compared with
    // equals.
    if (types == null) return false;
    // getType must not return null.
    final String t = getType();
    for (int i = 0; i < types.length; i++) {
      if (t.equals(types[i])) {
        return true;
      }
    }
    return false;
  }

  public boolean isSelectedWith(final BoardArea a) {
    final BoardPosition p = getPosition();
    if (p == null) {
      return false;
    }
    return p.isSelectedWith(a);
  }

  public void transform(final BoardTransform t, final GameConf gc) {
    // Items without a position are left unchanged.
    final BoardPosition p = getPosition();
    if (p == null) {
      return;
    }
    this.setPosition(p.transform(t, gc));
    // Colored items also have their color mapped by the transformation, so color-swapping
    // transforms stay consistent with the board.
    if (this instanceof ColoredBoardItem) {
      ColoredBoardItem cbi= (ColoredBoardItem)this;
      cbi.setColor(t.rotateColor(cbi.getColor()));
    }
  }

  /**
   * Makes shallow copy of BoardBase with the family value reset.
   *
   * @return a clone of this board item instance.
   */
  public BoardBase clone() {
    try {
      BoardBase bo = (BoardBase)super.clone();
      // A clone starts detached from any node and reports no node until a family value is set.
      bo.familyValue = null;    // unset if set
      return bo;
    } catch (CloneNotSupportedException e) {
      return null;
    }
  }

  /**
   * Gets this board object extra information packed into a small number.
   *
   * @return PackedExtras field of this object.
   */
  protected int getExtra() {
    // The extra data is kept in the 0xf000 bits and survives setPosition.
    return BoardPosition.getPackedExtra(state);
  }

  /**
   * Sets packed extra information for this board object.
   *
   * @param s object parameters packed into integer.
   */
  protected void setExtra(int s) {
    state = BoardPosition.alterPackedExtra(state, s);
  }

  /**
   * Single-point items end where they start. BoardArrow overrides this.
   */
  public BoardPosition getEndPosition() {
    return getPosition();
  }

  /**
   * {@inheritDoc}.
   */
  public FamilyValue getFamilyValue() {
    return familyValue;
  }

  public BoardPosition getPosition() {
    return BoardPosition.getPackedPosition(state);
  }

  /**
   * Tells if a given object's type matches a given code string.
   *
   * @param code type code string (like {@link BoardObject#getTypeCode()}).
   * @return true, if the object has a type matching the given code, otherwise false.
   * @see BoardObject#getTypeCode().
   *
   */
  public boolean includeThis(final String code){
    // The code must match exactly. BoardLabel's code depends on whether a label text is set.
    return getTypeCode().equals(code);
  }


  public boolean isSelectedWith(final double x1, final double y1, final double x2, final double y2) {
     return false;
  }


  public void setEndPosition(final BoardPosition p) {
    // ignored: only a single position is stored
  }

  public void setFamilyValue(FamilyValue e) {
    familyValue = e;
  }

  public void setPosition(final BoardPosition p) {
    // p must not be null. The upper four bits (color and other extras) are kept. The packed
    // position must leave bits 0xf000 clear, or it merges into the extra data.
    state = (short)(p.getPackedPosition() | (state & 0xf000));
  }
}
