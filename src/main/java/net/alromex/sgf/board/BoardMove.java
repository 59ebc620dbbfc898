package net.alromex.sgf.board;

import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Node;
import net.alromex.sgf.parser.GenericPropertyFamily;
import net.alromex.sgf.property.FamilyMove;

/**
 * Move property implementation.
 */
public class BoardMove extends BoardSetup {

  /**
   * The move family replaces the setup family that this class would otherwise inherit from
   * BoardSetup.
   */
  private static GenericPropertyFamily family2 = FamilyMove.getFamilyMove();

  /**
   * Move number.
   */
  private short cachedNumber = 0;

  /**
   * Packed position of the ko for this move.
   */
  private short koInPos = 0;

  public BoardMove() {
    super();
  }

  private void checkNodeCache() {
    // Without an attached family value there is no node, and no cache check is made.
    final Node n = getNode();
    if (n == null) return;
    n.checkCache();
  }

  /**
   * Gets the move number, refreshing the owner node's cache first.
   *
   * @return the move-order number associated with this move property.
   */
  public int getCachedNumber() {
    // The owning node checks its cache before the number is read.
    checkNodeCache();
    return cachedNumber;
  }

  /**
   * Get position for move-enclosing position (for ko rules).
   * @return position of simple ko, where the enemy position can be taken
   *        immediately or null if no ko-in in this move.
   */
  public BoardPosition getKoInPos() {
    checkNodeCache();
    // A stored 0 stands for no ko-in position, see setKoInPos.
    return BoardPosition.getPackedPosition(koInPos);
  }

  /**
   * Sets position for move-enclosing position (for ko rules).
   * @param p ko-in position, or null to clear it.
   */
  public void setKoInPos(BoardPosition p) {
    if (p == null) {
      // 0 is the marker for no ko-in position.
      koInPos = 0;
    } else {
      koInPos = p.getPackedPosition();
    }
  }

  public BoardMove(final int color, final BoardPosition p) {
    super();
    setColor(color);
    setPosition(p);
  }

  public BoardMove clone() {
    return (BoardMove)super.clone();
  }

  /**
   * Makes a move property with move number.
   *
   * @param n the move-order number associated with the board point.
   */
  public BoardMove(final int color, final BoardPosition p, final int n) {
    super();
    setColor(color);
    setPosition(p);
    // Stored as a short. Numbers above 32767 wrap around.
    cachedNumber = (short)n;
  }

  /**
   * Gets the family of graphical interface properties.
   *
   * @return the family to which this annotation belongs.
   */
  public GenericPropertyFamily getFamily() {
    return family2;
  }

  public String getType() {
    return "Move";
  }

  /**
   * Overrides the setup codes. Color 0, which would be AE for setup, gives an empty code for a
   * move.
   */
  public String getTypeCode() {
    final int c = getColor();
    if (c == 1) {
      return "B";
    } else if (c == 2) {
      return "W";
    } else {
      return "";
    }
  }

  /**
   * Sets the move number.
   *
   */
  public void setCachedNumber(final int cachedNumber) {
    // Truncated to 16 bits, like the constructor argument.
    this.cachedNumber = (short)cachedNumber;
  }

  public String toString() {
    return "BoardMove[" + getTypeCode() + "," + getPosition() + "," + cachedNumber + "]";
  }
}
