package net.alromex.sgf;

/**
 * Utility for checking bounds. Useful for managing board indexes.
 */
public final class BoardBounds {

  /**
   * Checks if the position given by (column, row) coordinates is on board.
   *
   * @param conf used for validating coordinates.
   * @param x column number starting with 0.
   * @param y row number starting with 0.
   * @return true if position is in the board square, otherwise false.
   */
  public static boolean isOnBoard(final GameConf conf, final int x, final int y) {
    // Coordinates are 0-based with exclusive upper limits. On a 19 x 19 board, 0..18 is accepted
    // and 19 or -1 is rejected.
    return x >= 0 && y >= 0 && x < conf.getXSize() && y < conf.getYSize();
  }
}
