package net.alromex.sgf.view;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import go.board.GoBoard2;
import go.board.RuleSet;

import net.alromex.sgf.BoardArea;
import net.alromex.sgf.BoardBounds;
import net.alromex.sgf.BoardItem;
import net.alromex.sgf.BoardObject;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.GameConf;
import net.alromex.sgf.Node;
import net.alromex.sgf.SGFUtil;
import net.alromex.sgf.board.BoardArrow;
import net.alromex.sgf.board.BoardBase;
import net.alromex.sgf.board.BoardLabel;
import net.alromex.sgf.board.BoardMove;
import net.alromex.sgf.board.BoardSetup;
import net.alromex.sgf.property.FamilyInfo;
import net.alromex.sgf.property.GameRule;
import net.alromex.sgf.property.ValueInfo;
import net.alromex.sgf.text.SgfTextUtil;
import net.alromex.util.MultivaluedHashMap;

/**
 * <code>Diagram</code> class represents main part of diagram layout, the board,
 * with all the stones and elements over it.
 */
public class Diagram implements GameConf {
  /**
   * Decides which points a flood fill from getStoneSet takes in. The xx and yy distances passed to
   * accept start at 1 at the seed point.
   */
  public interface PositionFilter {
    /**
     * Called once when a flood fill is invoked.
     * 
     * @param target item at the start position
     * @param xBase x position of the intersection when flood fill was started
     * @param yBase y position of the intersection when flood fill was started
     */
    public void initialize(BoardItem target, int xBase, int yBase);

    /**
     * Check if a position is accepted for the fill.
     * 
     * @param item item of the board at the position
     * @param x board x position to consider
     * @param y board y position to consider
     * @param xx horizontal search distance
     * @param yy vertical search distance
     * @return true if the position is included and the search continues from
     *         that location, false if the position is not included
     */
    public boolean accept(BoardItem item, int x, int y, int xx, int yy);
  }

  private Node figureNode;
  private String diagramTitle;
  private String exportName; // name of diagram for export or print
  private ArrayList<TextComment> comments;
  private Node gameInfoNode;
  private ValueInfo gameInfo; // found game info, if any
  private BoardArea printBounds;
  private boolean printAreaApplied;
  private CharacterSequence labelSequence; // fill character sequence for auto labels
  private Node lastNode;
  private Node lastMove;
  private Node previousMove;
  private Node lastSetup;
  private int lastColor;
  private ExceptionFilter exceptionFilter; // exception filter or null for no filter
  private double komi;
  private GameRule rules;
  private boolean gameBoardReady; // true if gameBoard is in sync with the stones
  private boolean hasDeadStones;
  private GoBoard2 gameBoard;

  /**
   * Marks shared by the liberty search and the flood fill. For liberty checks, a mark above
   * floodStamp means visited in the current round; advancing floodStamp by 2 makes every older
   * mark stale without clearing the array.
   */
  private int[][] floodMarks;
  private int floodStamp;
  private int capturedCount;
  private BoardPosition singleCapturePosition;

  private int xSize;
  private int ySize;
  private DiagramGeneration generation;
  private GameConf gameConf;
  private BoardItem[][] board;
  private int whitePrisoners;
  private int blackPrisoners;
  private int whitePass;
  private int blackPass;
  private int numberOffset; // move numbers are scaled with specified modulus
  private DiagramElements elements = new DiagramElements(0);
  private int nextMoveNumber = 1;
  private int nextMoveColor = 0; // next expected color
  private boolean keepMoveNumberParity = false;
  private final ArrayList<BoardLabel> autoLabels = new ArrayList<BoardLabel>();
  private final ArrayList<BoardPosition> autoPositions = new ArrayList<BoardPosition>();
  private final ArrayList<BoardArrow> arrows = new ArrayList<BoardArrow>();
  /**
   * Only exceptions that passed addException are stored here.
   */
  private final ArrayList<BoardException> exceptions = new ArrayList<BoardException>();
  private final ArrayList<BoardPosition> referencePositions = new ArrayList<BoardPosition>();
  /**
   * Kept together with referencePositions. removeReferences clears both.
   */
  private final HashMap<Object, BoardPosition> referenceMap = new HashMap<Object, BoardPosition>();
  private int firstMoveNumber = 9999;

  private int lastMoveNumber = -1;

  private final State state = new State(this);

  private final MultivaluedHashMap<Node, BoardSetup> allCaptured = new MultivaluedHashMap<Node, BoardSetup>();

  private void captureGroup(int x, int y, int color, boolean remove,
    Set<BoardSetup> captured) {
    if ((x < 0) || (x >= xSize) || (y < 0) || (y >= ySize))
      return;
    BoardSetup stone = board[x][y].getStone();
    if (stone == null)
      return;
    int testColor = stone.getColor();
    if (testColor == color)
      return;
    // The stamp grows by at least 2 per check, and isSuicide adds up to 10 per call. Resetting
    // past 10000 keeps the stamp far from int overflow and lets stale marks drop back to 0.
    clearMarksIfOverflow();
    try {
      if (!hasLiberty(testColor, x, y)) {
        if (remove) {
          for (int xx = 0; xx < xSize; xx++)
            for (int yy = 0; yy < ySize; yy++)
              if (floodMarks[xx][yy] == floodStamp + 1) {
                // Prisoners are counted by the color of the removed stone: color 1 adds to
                // blackPrisoners, anything else adds to whitePrisoners.
                if (board[xx][yy].getStone().getColor() == 1)
                  blackPrisoners++;
                else
                  whitePrisoners++;
                capturedCount++;
                if (capturedCount == 1)
                  singleCapturePosition = BoardPosition.getPosition(xx, yy);
                if (captured != null)
                  captured.add(board[xx][yy].getStone());
                board[xx][yy].setStone(null);
                board[xx][yy].setViewStoneNumber(false);
              }
        }
      }
    } finally {
      // Always advances the stamp, even on an exception, so the marks of this group cannot make a
      // later search treat stones as already visited.
      floodStamp += 2;
    }
  }

  private void syncGameBoard() {
    if (gameBoard == null) {
      gameBoard = new GoBoard2(RuleSet.fromRule(rules), this);
    } else {
      gameBoard.setup(this, RuleSet.fromRule(rules));
    }
    List<BoardSetup> setups = new ArrayList<BoardSetup>();
    for (int x = 0; x < xSize; x++)
      for (int y = 0; y < ySize; y++) {
        BoardSetup setup = board[x][y].getStone();
        if (setup != null)
          setups.add(setup);
      }
    gameBoard.placeSetups(setups);
    // komi * 2 rounded, e.g. 6.5 gives 13. setKomi passes the same value to an existing board.
    gameBoard.setMoveLimit((int) Math.round(komi * 2));
    // Reflects captures reported by the game board right after the setups are placed.
    hasDeadStones = (gameBoard.getCaptures(1) > 0)
      || (gameBoard.getCaptures(2) > 0);
    gameBoardReady = true;
  }

  private HashSet<BoardPosition> collectMarked() {
    HashSet<BoardPosition> set = new HashSet<BoardPosition>();
    for (int x = 0; x < xSize; x++) {
      int[] fill = floodMarks[x];
      for (int y = 0; y < ySize; y++) {
        int value = fill[y];
        if (value > 0) {
          set.add(BoardPosition.getPosition(x, y));
          // Raises floodStamp above every fill mark, e.g. a mark of 7 gives a stamp of at least 8,
          // so later liberty checks treat the fill marks as stale. Only positive marks are
          // collected; rejected points hold -1.
          int newStamp = value + 1;
          floodStamp = Math.max(newStamp, floodStamp);
        }
      }
    }
    return set;
  }

  /**
   * Returns the four orthogonal neighbours of each point, clipped to the board. Members of the set
   * itself can appear in the result.
   */
  private Set<BoardPosition> adjacentPositions(Set<BoardPosition> member) {
    HashSet<BoardPosition> result = new HashSet<BoardPosition>();
    for (BoardPosition position : member) {
      int x = position.getX();
      int y = position.getY();
      if (x > 0)
        result.add(BoardPosition.getPosition(x - 1, y));
      if (y > 0)
        result.add(BoardPosition.getPosition(x, y - 1));
      if (x < xSize - 1)
        result.add(BoardPosition.getPosition(x + 1, y));
      if (y < ySize - 1)
        result.add(BoardPosition.getPosition(x, y + 1));
    }
    return result;
  }

  private boolean hasLiberty(int color, int x, int y) {
    if ((x < 0) || (x >= xSize) || (y < 0) || (y >= ySize))
      return false;
    if (floodMarks[x][y] > floodStamp) // already visited in this round
      return false;
    BoardSetup stone = board[x][y].getStone();
    if (stone == null) {
      floodMarks[x][y] = floodStamp + 2; // mark as an empty space for recursion
      return true;
    }
    if (stone.getColor() == color) {
      // Stones get floodStamp + 1 and empty points get floodStamp + 2, so captureGroup can pick
      // out exactly the stones of the group just searched by testing for floodStamp + 1.
      floodMarks[x][y] = floodStamp + 1;
      // Checking direct empty neighbours before recursing ends the search early for the common
      // case. The group's marks are then partial, which only matters when there is no liberty, and
      // then every stone has been marked.
      if ((x > 0) && (board[x - 1][y].getStone() == null))
        return true;
      if ((x < xSize - 1) && (board[x + 1][y].getStone() == null))
        return true;
      if ((y > 0) && (board[x][y - 1].getStone() == null))
        return true;
      if ((y < ySize - 1) && (board[x][y + 1].getStone() == null))
        return true;
      return hasLiberty(color, x - 1, y) || hasLiberty(color, x + 1, y)
        || hasLiberty(color, x, y - 1) || hasLiberty(color, x, y + 1);
    }
    return false;
  }

  private void floodFill(PositionFilter filter, int x, int y, int xx, int yy) {
    if ((x < 0) || (x >= xSize) || (y < 0) || (y >= ySize))
      return;
    // A rejected point keeps -1, which is never greater than a distance, so it is not offered to
    // the filter again. An accepted point is revisited only when reached by a shorter path
    // (smaller xx + yy), so the filter can be called again for it with the shorter distance.
    if ((floodMarks[x][y] != 0) && (floodMarks[x][y] <= xx + yy))
      return;
    // Set before the filter call so that a rejection leaves -1 behind.
    floodMarks[x][y] = -1;
    if (!filter.accept(board[x][y], x, y, xx, yy))
      return;
    floodMarks[x][y] = xx + yy;
    floodFill(filter, x - 1, y, xx + 1, yy);
    floodFill(filter, x + 1, y, xx + 1, yy);
    floodFill(filter, x, y - 1, xx, yy + 1);
    floodFill(filter, x, y + 1, xx, yy + 1);
  }

  private void clearMarksIfOverflow() {
    if (floodStamp > 10000) { // reset before overflow
      for (int x = 0; x < xSize; x++)
        for (int y = 0; y < ySize; y++)
          floodMarks[x][y] = 0;
      floodStamp = 0;
    }
  }

  /**
   * Called with the opponent color. A stone of any other color, including the mover's own, returns
   * false.
   */
  private boolean isEmptyOrCapturable(int color, int x, int y) {
    BoardSetup stone = board[x][y].getStone();
    if (stone == null)
      return true;
    if (stone.getColor() != color)
      return false;
    if (!hasLiberty(color, x, y))
      return true;
    return false;
  }

  private void ensureGameBoard() {
    if (!gameBoardReady)
      syncGameBoard();
  }

  public void addAutomaticLabel(BoardPosition storeComputed, BoardLabel label) {
    autoLabels.add(label);
    autoPositions.add(storeComputed);
  }

  public void addComment(TextComment text) {
    if (comments == null)
      comments = new ArrayList<TextComment>();
    comments.add(text);
  }

  /** Adds specified exception to this diagram */
  public void addException(BoardException e) {
    // Exceptions are dropped when the current elements disable them or the filter rejects them.
    // Pass positions get no reference.
    if (!elements.isExceptions())
      return;
    ExceptionFilter filter = exceptionFilter;
    if ((filter != null) && (!filter.accept(e)))
      return;
    exceptions.add(e);
    BoardObject target = e.getTarget();
    if (target != null) {
      BoardPosition p = target.getPosition();
      if ((p != null) && (!p.isPass()))
        createReference(target, p);
    }
  }

  /**
   * Adds given stone to the game board model or marks the model as not ready if
   * the position is already occupied
   * 
   * @param color color of the stone
   * @param position position to play the stone
   */
  public void addStone(int color, BoardPosition position) {
    ensureGameBoard();
    // An occupied point cannot be played on the model. Clearing the ready flag makes the next
    // ensureGameBoard rebuild it from the stones on this board.
    if (gameBoard.getMoveColor(position) > 0)
      gameBoardReady = false; // force re-sync with model
    else
      gameBoard.playAt(position, color);
  }

  /**
   * Applies print bounds zone to this diagram. If the zone doesn't exist or
   * restriction is disabled, all board items are marked printable, otherwise
   * only items contained by the zone.
   * 
   * @param restrict true to mark only items of an existing zone printable,
   *          false to mark all items printable
   */
  public void applyPrintBounds(final boolean restrict) {
    BoardItem[][] grid = board;
    // Sizes come from the array itself rather than the size fields. Bit 2 of the attributes is the
    // printable flag set or cleared here.
    int xSize = grid.length;
    int ySize = grid[0].length;
    if (printBounds == null) {
      for (int x = 0; x < xSize; x++)
        for (int y = 0; y < ySize; y++)
          grid[x][y].setAttributes((short) (grid[x][y].getAttributes() | 2));
      return;
    }
    if (restrict) {
      // Everything is cleared first, so only points of the zone end up printable.
      for (int x = 0; x < xSize; x++)
        for (int y = 0; y < ySize; y++)
          grid[x][y].setAttributes((short) (grid[x][y].getAttributes() & ~2));
      for (BoardPosition p : printBounds.getPointSet())
        board[p.getX()][p.getY()].setAttributes((short) (board[p.getX()][p.getY()].getAttributes() | 2));
    } else {
      for (int x = 0; x < xSize; x++)
        for (int y = 0; y < ySize; y++)
          grid[x][y].setAttributes((short) (grid[x][y].getAttributes() | 2));
    }
  }

  public String asciiBoard(BoardArea interest) {
    StringBuilder builder = new StringBuilder();
    for (int y = 0; y < ySize; y++) {
      // One row per y. Each cell is two characters: the interest mark, then the stone.
      builder.append(String.format("%2d ", y));
      for (int x = 0; x < xSize; x++) {
        BoardItem item = board[x][y];
        if (interest != null && interest.isIncluded(x, y))
          builder.append(".");
        else builder.append(" ");
        if (item.getStone() != null)
          switch(item.getStone().getColor()) {
            case 1:
              builder.append("#");
              break;
            case 0:
              builder.append("-");
              break;
            case 2:
              builder.append("O");
              break;
          }
        else
          builder.append(" ");
      }
      builder.append("\n");
    }
    builder.append("\n");
    return builder.toString();
  }

  /**
   * Removes stones around specified starting point and returns the position of
   * a captured stone for a simple ko. The method requires that the starting
   * point contains a stone.
   * 
   * @param x x position of the playable stone
   * @param y y position of the playable stone
   * @param countPrisoners true to also remove the group of the played stone if
   *          it has no liberties
   * @param capturedContainer if not null collect captured stones
   * @return position of the captured stone if exactly one stone was captured,
   *         otherwise null
   */
  public BoardPosition captureMoves(int x, int y, boolean countPrisoners,
    Set<BoardSetup> capturedContainer) {
    synchronized (this.board) {
      int color = this.board[x][y].getStone().getColor();
      capturedCount = 0;
      singleCapturePosition = null;
      // captureGroup skips stones of the played color, so only adjacent groups of other colors can
      // be removed here. A group touching the played stone on two sides is removed by the first
      // call; the later call finds the point empty.
      captureGroup(x - 1, y, color, true, capturedContainer);
      captureGroup(x + 1, y, color, true, capturedContainer);
      captureGroup(x, y - 1, color, true, capturedContainer);
      captureGroup(x, y + 1, color, true, capturedContainer);
      // Taken before the played stone's own group is tested, so a self-capture never counts toward
      // the ko position. It is non-null only if exactly one stone was removed across all four
      // neighbours.
      BoardPosition result = capturedCount == 1 ? singleCapturePosition : null;
      // Passing 0 as the excluded color lets the played stone's own group through the color check.
      // It is removed only when countPrisoners is true.
      captureGroup(x, y, 0, countPrisoners, capturedContainer);
      return result;
    }
  }

  /** Clears all content from the previous diagram */
  public void clearContent() {
    gameBoardReady = false;
    // Without a configuration, the board is not allocated, so only the ready flag is reset.
    if (gameConf == null)
      return;
    for (int x = 0; x < xSize; x++)
      for (int y = 0; y < ySize; y++)
        board[x][y].clearItem();
    setNextMoveNumber(1);
    setNextMoveColor(1);
    setKeepMoveNumberParity(false);
    removeAutomaticLabels();
    removeArrows();
    removeExceptions();
    removeReferences();
    whitePrisoners = 0;
    blackPrisoners = 0;
    whitePass = 0;
    blackPass = 0;
    numberOffset = 0;
    printBounds = null;
    printAreaApplied = false;
    diagramTitle = null;
    exportName = null;
    comments = null;
    gameInfoNode = null;
    gameInfo = null;
    lastNode = null;
    lastMove = null;
    previousMove = null;
    lastSetup = null;
    allCaptured.clear();
    lastColor = 0;
    // This runs after setNextMoveColor(1) above, so nextMoveColor ends at 0 and
    // isExpectedMoveColor accepts either color.
    nextMoveColor = 0;
    firstMoveNumber = 9999;
    lastMoveNumber = -1;
    rules = GameRule.RULE_DEFAULT;
    komi = 6.5;
  }

  /**
   * Creates a set of captured moves for specified node
   * 
   * @param node the node for which captured stones will be recorded
   * @return the existing or newly created set for captured stones
   */
  public Set<BoardSetup> createCapturedFor(Node node) {
    LinkedHashSet<BoardSetup> captured = allCaptured.get(node);
    if (captured != null)
      return captured;
    // A LinkedHashSet keeps the stones in the order they were captured.
    captured = new LinkedHashSet<BoardSetup>();
    allCaptured.put(node, captured);
    return captured;
  }

  public void createReference(Object source, BoardPosition position) {
    referencePositions.add(position);
    referenceMap.put(source, position);
  }

  public BoardItem findBoardObject(BoardObject source) {
    BoardPosition p = source.getPosition();
    if (p.isBoard()) {
      BoardItem item = this.board[p.getX()][p.getY()];
      if (item.hasBoardObject(source))
        return item;
    }
    // An object not found on the grid is wrapped in a new item that is not part of the board.
    BoardItem result = new BoardItem();
    result.addBoardObject(source);
    return result;
  }

  /**
   * Assigns automatic labels to labelled positions without label text and to
   * referenced positions that show no other marking.
   */
  public void generateAutoLabels() {
    Objects.requireNonNull(labelSequence,
      "null CharacterSequence for auto labels");
    ArrayList<BoardPosition> autoPos = getAutoPos();
    char autoIndex = 0;
    BoardItem[][] grid = getBoard();
    for (int i = 0; i < autoPos.size(); i++) {
      BoardPosition p = autoPos.get(i);
      BoardItem item = grid[p.getX()][p.getY()];
      BoardLabel label = item.getLabel();
      // Positions whose label has gone are skipped without using a sequence entry. Entries are
      // handed out in the order the auto positions were added.
      if (label == null)
        continue;
      String autoLabel = label.getLabel();
      if (autoLabel == null) {
        item.setAutoLabel(labelSequence.getPresentation(autoIndex));
        autoIndex++;
      }
    }
    ArrayList<ArrayList<String>> chars = null;
    for (int i = 0; i < referencePositions.size(); i++) {
      BoardPosition p = referencePositions.get(i);
      BoardItem item = grid[p.getX()][p.getY()];
      BoardSetup obj = item.getStone();
      // Positions already showing a label, a symbol, an auto label or a visible stone number get
      // no reference label.
      if ((item.getLabel() != null) || (item.getSymbol() != null)
        || (item.getAutoLabel() != null) || ((obj != null) && item.isViewStoneNumber()))
        continue;
      int index = obj == null ? 0 : obj.getColor();
      String chosen = null;
      ArrayList<String> list = null;
      // Slot 0 serves references on empty points, and slots 1 and 2 serve stones of those colors.
      // A queued symbol is used before a new sequence entry is taken.
      if ((chars != null) && ((list = chars.get(index)) != null)
        && (list.size() > 0)) {
        chosen = list.get(0);
        list.remove(0);
      }
      if (chosen == null) {
        chosen = labelSequence.getPresentation(autoIndex);
        // For example, a reference on a color 1 stone that draws a symbol also queues that symbol
        // for slots 0 and 2. A later reference on an empty point or on a color 2 stone then reuses
        // it without advancing autoIndex.
        if (BoardCharSequence.isAutoSymbol(chosen)) { // save symbol for reuse on the other colors
          if (chars == null) {
            chars = new ArrayList<ArrayList<String>>();
            for (int k = 0; k < 3; k++)
              chars.add(new ArrayList<String>());
          }
          for (int k = 0; k < 3; k++) {
            if (k == index)
              continue;
            chars.get(k).add(chosen);
          }
        }
        autoIndex++;
      }
      item.setAutoLabel(chosen);
    }
  }

  public BoardItem getBoardReference(BoardPosition p) {
    if ((p == null) || (p.isPass()))
      return null;
    // Returns a clone rather than the grid item itself.
    return board[p.getX()][p.getY()].clone();
  }

  public GoBoard2 getGameBoard() {
    ensureGameBoard();
    return gameBoard;
  }

  public int getMoveColor(int x, int y) {
    BoardItem item = board[x][y];
    if (item.getStone() == null)
      return 0;
    return item.getStone().getColor();
  }

  public Set<BoardSetup> getMoves() {
    Set<BoardSetup> moves = new HashSet<BoardSetup>();
    for (int x = 0; x < this.xSize; x++)
      for (int y = 0; y < this.ySize; y++) {
        BoardSetup stone = board[x][y].getStone();
        if (stone != null)
          moves.add(stone);
      }
    return moves;
  }

  /** Retrieves all points adjacent to the area that are not part of it */
  public Set<BoardPosition> getNeighborhood(Set<BoardPosition> area) {
    Set<BoardPosition> result = adjacentPositions(area);
    result.removeAll(area);
    return result;
  }

  public int getNextMoveNumberForColor(int color) {
    int number = this.nextMoveNumber;
    // A next number of 0 is treated as 1. With parity kept, a move of the unexpected color skips
    // one number. For example, next 5 with black expected gives 6 for white.
    if (number == 0)
      number = 1;
    else if (isKeepMoveNumberParity() && !isExpectedMoveColor(color))
      number++;
    return number;
  }

  public Object getReferenceObject(BoardPosition position) {
    if ((position == null) || (position.isPass()))
      return null;
    Object result = board[position.getX()][position.getY()].getReferenceObject();
    if (result != null)
      return result;
    return position;
  }

  public String getReferenceString(BoardViewOptions options, Object object,
    boolean longRef) {
    if (object == null)
      return null;
    if (object instanceof BoardMove) {
      BoardMove move = (BoardMove) object;
      if (longRef)
        return SgfTextUtil.getMoveReferenceLong(move.getColor(),
          move.getCachedNumber() - getNumberOffset());
      return SgfTextUtil.getMoveReference(move.getColor(), move.getCachedNumber()
        - getNumberOffset());
    }
    if (object instanceof BoardSetup) {
      return getLocationText(options, ((BoardSetup) object).getPosition());
    }
    if (object instanceof BoardLabel) {
      return ((BoardLabel) object).getLabel();
    }
    if (object instanceof BoardPosition) {
      return getLocationText(options, (BoardPosition) object);
    } else {
      return object.toString();
    }
  }

  /**
   * Generates a set of board positions by flood filling from the start point
   * with positions accepted by the filter
   * 
   * @param filter filter deciding which positions are included
   * @param xStart horizontal start point
   * @param yStart vertical start point
   * @return set of board positions accepted by the fill
   */
  public Set<BoardPosition> getStoneSet(PositionFilter filter, int xStart,
    int yStart) {
    synchronized (board) {
      for (int x = 0; x < xSize; x++)
        for (int y = 0; y < ySize; y++)
          floodMarks[x][y] = 0;
      floodStamp = 0;
      BoardItem startItem = board[xStart][yStart];
      filter.initialize(startItem, xStart, yStart);
      try {
        // xx and yy both start at 1, so the seed is recorded with distance 2.
        floodFill(filter, xStart, yStart, 1, 1); // distances start at 1 so that accepted marks stay positive
      } catch (Throwable e) {
        // keep the mark stamp in sync with the marks already set
        collectMarked();
        throw e;
      }
      return collectMarked();
    }
  }

  public boolean isExpectedMoveColor(int color) {
    return (getNextMoveColor() == 0)
      || (getNextMoveColor() == color);
  }

  public boolean isLegal(int color, BoardPosition position) {
    if (!isValid(color, position))
      return false;
    ensureGameBoard();
    // When the model expects the other color, tryPlay is used instead of isLegalAt.
    if (gameBoard.getNextColor() != color)
      return gameBoard.isLegalForOpponent(position);
    return gameBoard.isLegalAt(position);
  }

  /** Returns true if specified position is a suicide for given stone color */
  public boolean isSuicide(int color, int x, int y) {
    synchronized (board) {
      if (board[x][y].getStone() != null)
        return false;
      clearMarksIfOverflow();
      try {
        // The stone is placed only for the test, and the finally block always removes it. While it
        // is in place, it fills a liberty of the neighbouring opponent groups, so a neighbour
        // without liberties means the move captures and is not suicide.
        board[x][y].setStone(new BoardSetup(color, BoardPosition.getPosition(x,
          y)));
        if (hasLiberty(color, x, y))
          return false; // group has connecting space
        int opponent = SGFUtil.getAlternateColor(color);
        // Each neighbour check needs a new mark generation. Otherwise stones marked by the
        // previous hasLiberty call would look visited and report no liberty.
        floodStamp += 2; // new mark generation for the next check
        if ((x > 0) && (isEmptyOrCapturable(opponent, x - 1, y)))
          return false;
        floodStamp += 2; // new mark generation for the next check
        if ((x < xSize - 1) && (isEmptyOrCapturable(opponent, x + 1, y)))
          return false;
        floodStamp += 2; // new mark generation for the next check
        if ((y > 0) && (isEmptyOrCapturable(opponent, x, y - 1)))
          return false;
        floodStamp += 2; // new mark generation for the next check
        if ((y < ySize - 1) && (isEmptyOrCapturable(opponent, x, y + 1)))
          return false;
        return true;
      } finally {
        board[x][y].setStone(null);
        floodStamp += 2;
      }
    }
  }

  public boolean isValid(int color, int x, int y) {
    if (board[x][y].getStone() != null)
      return false;
    return !isSuicide(color, x, y);
  }

  /** Returns true if this diagram has all stone moves same as specified diagram */
  public boolean movesEqual(Diagram test) {
    if (test.getXSize() != getXSize() || test.getYSize() != getYSize())
      return false;
    for (int x = 0; x < xSize; x++)
      for (int y = 0; y < ySize; y++) {
        BoardBase me = board[x][y].getStone();
        BoardBase oe = test.board[x][y].getStone();
        if (me != oe) {
          if (me == null) {
            if (oe != null)
              return false;
          } else {
            if (oe == null)
              return false;
            // Distinct stone objects count as equal when their position objects are the same
            // and their colors match.
            if ((me.getPosition() != oe.getPosition())
              || (((BoardSetup) me).getColor() != ((BoardSetup) oe).getColor()))
              return false;
          }
        }
      }
    return true;
  }

  public void processMoveNumbers() {
    if (!getState().isScaleNumbers())
      return;
    int firstNumber = getFirstMoveNumber();
    // 9999 is the value for no numbered move. clearContent restores it together with
    // lastMoveNumber -1, which makes isMoveNumberSet false.
    if (firstNumber < 9999) {
      DiagramGeneration gen = getGeneration();
      int modulus = gen.getScaleNumberModulus();
      // The offset is a multiple of the modulus that is below the first number. For example, first
      // move 105 with modulus 100 gives 104 / 100 * 100 = 100, so the move shows as 5. First move
      // 100 gives offset 0, so 100 is shown unchanged.
      firstNumber--;
      int offset = (firstNumber / modulus) * modulus;
      setNumberOffset(offset);
    }
  }

  /**
   * autoLabels and autoPositions are parallel lists and must be removed at the same index to stay
   * aligned.
   */
  public void removeAutomaticLabel(BoardLabel label) {
    int index = autoLabels.indexOf(label);
    if (index < 0)
      return;
    autoLabels.remove(index);
    autoPositions.remove(index);
  }

  public void removeAutomaticLabels() {
    autoLabels.clear();
    autoPositions.clear();
  }

  public void removeReferences() {
    referencePositions.clear();
    referenceMap.clear();
  }

  /**
   * Prepares this Diagram for use of specified geometry
   * 
   * @param conf use the size of specified configuration
   */
  public void setGameConf(GameConf conf) {
    gameConf = conf;
    xSize = conf.getXSize();
    ySize = conf.getYSize();
    gameBoardReady = false;
    // The arrays are replaced only when the size changes. Otherwise the existing items and their
    // content stay, so clearContent is needed to empty them.
    boolean notReady = board == null
      || floodMarks == null
      || board.length != xSize
      || floodMarks.length != xSize
      || board[0].length != ySize
      || floodMarks[0].length != ySize;
    if (notReady) {
      board = new BoardItem[xSize][ySize];
      floodMarks = new int[xSize][ySize];
      floodStamp = 0;
      for (int x = 0; x < xSize; x++)
        for (int y = 0; y < ySize; y++)
          board[x][y] = new BoardItem();
    }
  }

  public void setGameInfoNode(Node gameInfoNode) {
    this.gameInfoNode = gameInfoNode;
    this.gameInfo = (ValueInfo) gameInfoNode.getFamilyValue(FamilyInfo.getFamilyInfo());
  }

  public void setKomi(double komi) {
    this.komi = komi;
    GoBoard2 gameBoard = this.gameBoard;
    if (gameBoard != null)
      gameBoard.setMoveLimit((int) Math.round(komi * 2));
  }

  public void setRules(GameRule rules) {
    this.rules = rules;
    GoBoard2 gameBoard = this.gameBoard;
    // Updates an existing model in place without forcing a rebuild.
    if (gameBoard != null)
      gameBoard.setRules(RuleSet.fromRule(rules));
  }

  public boolean isValid(int color, BoardPosition position) {
    // A pass is always valid.
    if (position.isPass())
      return true;
    return isValid(color, position.getX(), position.getY());
  }

  public int getMoveColor(BoardPosition position) {
    // Positions not on this board read as 0, the same as an empty point.
    if (!position.isBoard(this))
      return 0;
    return getMoveColor(position.getX(), position.getY());
  }

  public boolean isLegal(BoardPosition where) {
    return isLegal(getNextMoveColor(), where);
  }

  public Set<BoardPosition> getStoneSet(PositionFilter filter, BoardPosition seed) {
    return getStoneSet(filter, seed.getX(), seed.getY());
  }

  public String getReferenceString(BoardViewOptions options, Object reference) {
    return getReferenceString(options, reference, false);
  }

  public String asciiBoard() {
    return asciiBoard(null);
  }

  /**
   * Returns true when a stone move specified by a color and position is suicide.
   * If the stone would capture opponent stones, the position is considered
   * valid.
   * 
   * @param nextColor color of a stone to consider
   * @param where position for the stone
   * @return true if the stone would reduce own liberties to zero and prisoners
   *         for the opponent are not available when played
   */
  public boolean isSuicide(int nextColor, BoardPosition where) {
    return isSuicide(nextColor, where.getX(), where.getY());
  }

  public void addArrow(BoardArrow arrow) {
    arrows.add(arrow);
  }

  public MultivaluedHashMap<Node, BoardSetup> getAllCaptured() {
    return allCaptured;
  }

  public ArrayList<BoardArrow> getArrows() {
    return arrows;
  }

  public ArrayList<BoardPosition> getAutoPos() {
    return autoPositions;
  }

  public int getBlackPass() {
    return blackPass;
  }

  public int getBlackPrisoners() {
    return blackPrisoners;
  }

  public BoardItem[][] getBoard() {
    return board;
  }

  @Override
  public int getBoardAreaSize() {
    return xSize * ySize;
  }

  public BoardItem getBoardItem(BoardPosition where) {
    return board[where.getX()][where.getY()];
  }

  public ArrayList<TextComment> getComments() {
    return comments;
  }

  public DiagramElements getCurrentElem() {
    return elements;
  }

  public String getDiagramTitle() {
    return diagramTitle;
  }

  public DiagramElements getElements() {
    return elements;
  }

  public ExceptionFilter getExceptionFilter() {
    return exceptionFilter;
  }

  public ArrayList<BoardException> getExceptions() {
    return exceptions;
  }

  public String getExportName() {
    return exportName;
  }

  public Node getFigureNode() {
    return figureNode;
  }

  public int getFirstMoveNumber() {
    return firstMoveNumber;
  }

  public GameConf getGameConf() {
    return gameConf;
  }

  public ValueInfo getGameInfo() {
    return gameInfo;
  }

  public Node getGameInfoNode() {
    return gameInfoNode;
  }

  public DiagramGeneration getGeneration() {
    return generation;
  }

  public double getKomi() {
    return komi;
  }

  public CharacterSequence getLabelSequence() {
    return labelSequence;
  }

  public Set<BoardSetup> getLastCaptured() {
    return allCaptured.get(getLastNode());
  }

  public int getLastColor() {
    return lastColor;
  }

  public Node getLastMove() {
    return lastMove;
  }

  public int getLastMoveNumber() {
    return lastMoveNumber;
  }

  public Node getLastNode() {
    return lastNode;
  }

  public Node getLastSetup() {
    return lastSetup;
  }

  public String getLocationText(BoardViewOptions options, BoardPosition position) {
    return SgfTextUtil.getLocationText(this, position,
      options.isCoordinateJapanese());
  }

  public int getNextMoveColor() {
    return nextMoveColor;
  }

  public int getNextMoveNumber() {
    return nextMoveNumber;
  }

  public int getNumberOffset() {
    return numberOffset;
  }

  public Node getPreviousMove() {
    return previousMove;
  }

  public BoardArea getPrintBounds() {
    return printBounds;
  }

  public GameRule getRules() {
    return rules;
  }

  public State getState() {
    return state;
  }

  public int getWhitePass() {
    return whitePass;
  }

  public int getWhitePrisoners() {
    return whitePrisoners;
  }

  @Override
  public int getXSize() {
    return xSize;
  }

  @Override
  public int getYSize() {
    return ySize;
  }

  @Override
  public boolean inBoard(int x, int y) {
    return BoardBounds.isOnBoard(this, x, y);
  }

  public boolean isKeepMoveNumberParity() {
    return keepMoveNumberParity;
  }

  public boolean isMoveNumberSet() {
    return firstMoveNumber <= lastMoveNumber;
  }

  public boolean isPrintAreaApplied() {
    return printAreaApplied;
  }

  public void removeArrows() {
    arrows.clear();
  }

  public void removeExceptions() {
    exceptions.clear();
  }

  public void setBlackPass(int blackPass) {
    this.blackPass = blackPass;
  }

  public void setBlackPrisoners(int blackPrisoners) {
    this.blackPrisoners = blackPrisoners;
  }

  public void setDiagramTitle(String diagramTitle) {
    this.diagramTitle = diagramTitle;
  }

  public void setElements(DiagramElements currentElem) {
    elements = currentElem;
  }

  public void setExceptionFilter(ExceptionFilter filter) {
    this.exceptionFilter = filter;
  }

  public void setExportName(String exportName) {
    this.exportName = exportName;
  }

  public void setFigureNode(Node figureNode) {
    this.figureNode = figureNode;
  }

  public void setFirstMoveNumber(int firstMoveNumber) {
    this.firstMoveNumber = firstMoveNumber;
  }

  public void setGeneration(DiagramGeneration generation) {
    this.generation = generation;
  }

  public void setKeepMoveNumberParity(boolean keepNumberParity) {
    this.keepMoveNumberParity = keepNumberParity;
  }

  public void setLabelSequence(CharacterSequence labels) {
    labelSequence = labels;
  }

  public void setLastColor(int lastColor) {
    this.lastColor = lastColor;
  }

  public void setLastMove(Node lastMove) {
    this.lastMove = lastMove;
  }

  public void setLastMoveNumber(int lastMoveNumber) {
    this.lastMoveNumber = lastMoveNumber;
  }

  public void setLastNode(Node lastNode) {
    this.lastNode = lastNode;
  }

  public void setLastSetup(Node lastSetup) {
    this.lastSetup = lastSetup;
  }

  public void setNextMoveColor(int nextMoveColor) {
    this.nextMoveColor = nextMoveColor;
  }

  public void setNextMoveNumber(int nextMoveNumber) {
    this.nextMoveNumber = nextMoveNumber;
  }

  public void setNumberOffset(int offset) {
    this.numberOffset = offset;
  }

  public void setPreviousMove(Node previousMove) {
    this.previousMove = previousMove;
  }

  public void setPrintAreaApplied(boolean printAreaApplied) {
    this.printAreaApplied = printAreaApplied;
  }

  public void setPrintBounds(BoardArea printBounds) {
    this.printBounds = printBounds;
  }

  public void setWhitePass(int whitePass) {
    this.whitePass = whitePass;
  }

  public void setWhitePrisoners(int whitePrisoners) {
    this.whitePrisoners = whitePrisoners;
  }

  public void stonesModified() {
    // Called after the stones change so the game board model is rebuilt from them on next use.
    gameBoardReady = false;
  }
}
