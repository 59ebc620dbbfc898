package net.alromex.sgf.board;

import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.GameConf;
import net.alromex.sgf.parser.GenericPropertyFamily;
import net.alromex.sgf.view.BoardTransform;

public class BoardArrow extends BoardBase {

  /**
   * Left null, so getFamily always returns null for arrows.
   */
  private final GenericPropertyFamily family = null;

  private boolean showArrow = false;

  /**
   * The endPosition initializer below runs before this body, so the assignment here is not
   * overwritten.
   */
  public BoardArrow(final int x, final int y, final int endX, final int endY) {
      super();
      // Packs only the start point into the inherited state. The end point is held in its own
      // field.
      this.setPosition(BoardPosition.getPosition(x, y));
      this.endPosition = BoardPosition.getPosition(endX, endY);
  }


  /**
   * End position of the arrow.
   */
  private BoardPosition endPosition = null;

  public void transform(final BoardTransform t, final GameConf gc) {
    super.transform(t, gc);
    // The end point is moved with the same transformation as the start, so the arrow keeps its
    // shape.
    endPosition = endPosition.transform(t, gc);
  }

  public BoardArrow clone() {
    // Shallow copy: the clone shares the end position reference and has its family value reset.
    return (BoardArrow)super.clone();
  }

  public BoardArrow(final BoardPosition p, final BoardPosition e) {
    setPosition(p);
    endPosition = e;
  }

  /**
   * Checks if can be transformed with a given transformation.
   *
   * @param t type of transformation to be checked.
   * @param gc game configuration holder.
   * @return true if both start and end positions can be
   *         successfully transformed, otherwise false.
   */
  public boolean canTransform(final BoardTransform t, final GameConf gc) {
    // Both ends must be transformable. Otherwise a transform would move one end and leave the
    // other invalid.
    return super.canTransform(t, gc) && endPosition.canTransform(t, gc);
  }

  public BoardPosition getEndPosition() {
    return endPosition;
  }

  /**
   * Gets the family of graphical interface properties.
   *
   * @return the family to which this annotation belongs.
   */
  public GenericPropertyFamily getFamily() {
    return family;
  }

  public boolean getShowArrow() {
    return showArrow;
  }


  public String getType() {
    return "Arraw";
  }

  public String getTypeCode() {
    return "AR";
  }

  /**
   * Arrows are never selected this way.
   *
   * @return false.
   */
  public boolean isSelectedWith(final double x1, final double y1, final double x2, final double y2) {
    return false;
  }

  public void setEndPosition(final BoardPosition p) {
    this.endPosition = p;
  }

  public void setShowArrow(final boolean showArrow) {
    this.showArrow = showArrow;
  }
}
