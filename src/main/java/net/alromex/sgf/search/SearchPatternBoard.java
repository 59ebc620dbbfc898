/*
 * Builds and holds the board pattern for a position search, together with its matching options.
 * The nested Builder takes either a board or a game node, plus an optional area. It turns that
 * input into a SelectionBoard weighted by initArea, and filled by initBoard when it comes from a
 * game. It then converts an optional prefix and resolves the fixed board sides through initFixed.
 * The result is immutable except for the current match limit. equals and hashCode compare the
 * options, the prefix and a hash of the pattern's active stones, so instances can serve as keys.
 */
package net.alromex.sgf.search;

import java.util.List;

import go.board.SelectionBoard;

import net.alromex.protocols.json.basic.BoardObjectMsg;
import net.alromex.sgf.BoardArea;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Game;
import net.alromex.sgf.Node;
import net.alromex.sgf.board.BoardMove;
import net.alromex.sgf.board.BoardSetup;
import net.alromex.sgf.property.ValueMove;
import net.alromex.sgf.property.ValueSetup;
import net.alromex.sgf.util.ParentArray;
import net.alromex.sgf.view.AbstractBoard;

public class SearchPatternBoard {
   /**
    * Defaults are: the pattern must fit, color-swapped matches are allowed, fixed sides are
    * computed automatically and the match limit is 1. Call setBoard before setPrefix, because
    * setBoard clears any prefix already set.
    */
   public static class Builder {
      private BoardArea area;
      private AbstractBoard board;
      private SearchDeviation prefix;
      private BoardObjectMsg[] prefixMsgs;
      private Game game;
      private Node node;
      private boolean patternMustFit = true;
      private boolean alterColors = true;
      private int fixedSides = FIXED_AUTO;
      private int matchLimit = 1;

      /**
       * When no board is set, game and node must be set; the board is then rebuilt from the game,
       * and automatic side detection is skipped, so fixedSides is passed on unchanged.
       */
      public SearchPatternBoard create() {
         SelectionBoard sb;
         if (board == null) {
            sb = initBoard(game, node, area);
         }
         else {
            if (area == null) {
               // Without an area the board is used as is; with an area a new SelectionBoard is
               // made and every cell is reweighted by initArea.
               sb = SelectionBoard.cachedOf(board, true);
            }
            else {
               sb = SelectionBoard.fromBoard(board);
               initArea(sb, area);
            }
         }
         // Prefix messages are converted only here, against the final board size, so board objects
         // at or beyond that size are dropped.
         if (prefixMsgs != null) {
            SearchDeviation.SearchDeviationBuilder sdb = SearchDeviation.getBuilder();
            sdb.setBoardObject(prefixMsgs, sb.getXSize(), sb.getYSize());
            prefix = sdb.create();
         }
         int f;
         // initFixed only ORs left/right or top/bottom bits into the given flags, so the
         // FIXED_AUTO bit is still set in the result.
         if (board != null && (fixedSides & FIXED_AUTO) != 0) {
            f = initFixed(board, fixedSides);
         }
         else {
            f = fixedSides;
         }
         return new SearchPatternBoard(
                  sb, 
                  prefix, 
                  alterColors, 
                  patternMustFit,
                  f,
                  matchLimit
         );
      }

      /**
       * Copy values from other instance.
       * 
       * The pattern of the other instance becomes the board; area, game and
       * node are cleared.
       */
      public Builder setAll(SearchPatternBoard sp) {
         area = null;
         game = null;
         node = null;
         // The other instance's pattern becomes the board while area, game and node are null, so
         // create takes the cachedOf path for it.
         board = sp.getPattern();
         prefix = sp.getPrefix();
         alterColors = sp.isAlterColors();
         matchLimit = sp.getMatchLimit();
         patternMustFit = sp.isPatternMustFit();
         fixedSides = sp.getFixedSides();
         return this;
      }

      public Builder setBoard(AbstractBoard board) {
         this.board = board;
         this.prefix = null;
         this.prefixMsgs = null;
         return this;
      }

      public Builder setGame(Game game, Node node) {
         this.game = game;
         this.node = node;
         return this;
      }

      public Builder setPrefix(SearchDeviation prefix) {
         this.prefix = prefix;
         this.prefixMsgs = null;
         return this;
      }

      /**
       * The messages stay unconverted until create, because the conversion needs the board size.
       */
      public Builder setPrefix(BoardObjectMsg[] prefixMsgs) {
         this.prefixMsgs = prefixMsgs;
         this.prefix = null;
         return this;
      }

      public Builder setAlterColors(boolean alterColors) {
         this.alterColors = alterColors;
         return this;
      }

      public Builder setArea(BoardArea area) {
         this.area = area;
         return this;
      }

      public Builder setFixedSides(int fixedSides) {
         this.fixedSides = fixedSides;
         return this;
      }

      public Builder setMatchLimit(int matchLimit) {
         this.matchLimit = matchLimit;
         return this;
      }

      public Builder setPatternMustFit(boolean patternMustFit) {
         this.patternMustFit = patternMustFit;
         return this;
      }

   }

   /**
    * All sides fixed.
    */
   public static final int FIXED_ALL = 15;
   /**
    * Compute fixed variable automatically.
    */
   public static final int FIXED_AUTO = 16;
   /**
    * Side flags are single bits (left 1, top 2, right 4, bottom 8), so FIXED_ALL is their union
    * 15, and FIXED_AUTO (16) lies outside them and can be combined with side bits.
    */
   public static final int FIXED_BOTTOM = 8;
   public static final int FIXED_LEFT = 1;
   public static final int FIXED_LEFTRIGHT = 5;
   public static final int FIXED_RIGHT = 4;
   public static final int FIXED_TOP = 2;
   public static final int FIXED_TOPBOTTOM = FIXED_TOP | FIXED_BOTTOM;

   public static final int IGNORE_LIMIT_NONE = 1;

   public static final int WEIGHT_DEFAULT = 10;
   public static final int WEIGHT_LOW = 7;
   public static final int WEIGHT_PASSIVE = 1;
   
   private final boolean alterColors;
   private final SelectionBoard pattern;
   private final boolean patternMustFit;
   private final SearchDeviation prefix;
   private final int matchLimit;
   private final int fixedSides;
   
   /**
    * Mutable companion of matchLimit, starting equal to it; it is not used by equals or hashCode.
    */
   private int currentMatchLimit;
   
   /**
    * Gives every cell a weight: 10 inside the area, 7 on the area's bounding edges, and
    * valueOutside elsewhere; with a null area all cells get 10. For an area x 3..8, y 0..5, cell
    * (3,2) gets 7, (5,2) gets 10 and (10,2) gets valueOutside.
    */
   public static void initArea(SelectionBoard board, BoardArea a, int valueOutside) {
      for (int x = 0; x < board.getXSize(); x++) {
         for (int y = 0; y < board.getYSize(); y++) {
            int cell = WEIGHT_DEFAULT;
            if (a != null) {
               if (a.isIncluded(x, y)) {
                  if (x == a.getLowX() || x == a.getHighX() 
                        || y == a.getLowY() || y == a.getHighY()) 
                  {
                     cell = WEIGHT_LOW;         // edge of area has lower weight to make area clear
                  }
               }
               else {
                  cell = valueOutside;   // gray area, not in area
               }
            }
            board.setCell(x, y, cell);
         }
      }
   }

   /**
    * Weights an empty board of the game's size by the area, with outside cells at 0, then replays
    * the nodes returned for current in list order. A stone is placed only where getActiveStatus is
    * positive. Passes are skipped, and setup stones are read only from nodes that have no move
    * value.
    */
   public static SelectionBoard initBoard(Game game, Node current, BoardArea a) {
      SelectionBoard board = new SelectionBoard(game.getXSize(), game.getYSize());
      initArea(board, a);
      List<Node> nodes = Game.getLinearSequence(current, current);
      for (int i = 0; i < nodes.size(); i++) {
         Node n = nodes.get(i);
         ValueMove vm = n.getValueMove();
         if (vm != null) {
            BoardMove bm = vm.getMove();
            if (bm != null) {
               if (!bm.getPosition().isPass()) {
                  int x = bm.getPosition().getX();
                  int y = bm.getPosition().getY();
                  if (board.getActiveStatus(x, y) > 0) {
                     board.makeMove(bm.getColor(), x, y);
                  }
               }
            }
         }
         else {
            ValueSetup vs = n.getValueSetup();
            if (vs != null) {
               ParentArray pa = vs.getMove();
               for (int j = 0; j < pa.size(); j++) {
                  BoardSetup bm = (BoardSetup) pa.get(j);
                  int x = bm.getPosition().getX();
                  int y = bm.getPosition().getY();
                  if (board.getActiveStatus(x, y) > 0) {
                     board.makeMove(bm.getColor(), x, y);
                  }
               }
            }
         }
      }
      return board;
   }

   /**
    * Detect which sides are fixed when looking at a corner search.
    */
   public static int initFixed(AbstractBoard board, int fixedFlags) {
      // Adds a fixed-side flag per axis only when that axis has no side flag yet and both of its
      // edge lines are empty. Mirrored lines are compared from the outside in, and the side whose
      // line first holds the larger value is fixed.
      int xMax = board.getXSize();
      int yMax = board.getYSize();
      int[] xmax = new int[xMax];
      int[] ymax = new int[yMax];
      int leftMax = 0;
      int rightMax = 0;
      for (int x = 0; x < xMax; x++) {
         for (int y = 0; y < yMax; y++) {
            int status = board.getActiveStatus(x, y);
            if (status > 0) {
               // Combines status and color as 4 * status + color; for example, status 10 with
               // color 1 gives 41. xmax and ymax keep the largest value per column and row, and
               // stay 0 where no active point exists.
               int z = 4 * status + board.getMoveColor(x, y);
               if (z > xmax[x]) {
                  xmax[x] = z;
               }
               if (z > ymax[y]) {
                  ymax[y] = z;
               }
            }
         }
      }
      // Example on width 19: columns 0 and 18 are 0, and the first unequal pair is column 3 with
      // 41 against column 15 with 0. Since 41 is not smaller, leftMax becomes 1 and FIXED_LEFT is
      // set.
      if ((fixedFlags & FIXED_LEFTRIGHT) == 0 && xmax[0] == 0 && xmax[xMax - 1] == 0) {
         // x axis is not yet fixed on left or right side and both edge columns are empty:
         // the first differing pair of mirrored columns decides which side gets fixed.
         for (int i = 0; i < xMax / 2; i++) {
            if (xmax[i] != xmax[xMax - 1 - i]) {
               if (xmax[i] < xmax[xMax - 1 - i]) {
                  rightMax ++;
               }
               else {
                  leftMax++;
               }
               break;
            }
         }
         // If every mirrored pair is equal, both counters stay 0 and the left side is fixed; the
         // middle column of an odd width is never compared.
         if (rightMax > leftMax) {
            fixedFlags |= FIXED_RIGHT;
         }
         else {
            fixedFlags |= FIXED_LEFT;
         }
      }
      leftMax = 0;
      rightMax = 0;
      // Same scan over rows, with rightMax standing for bottom and leftMax for top; an all-equal
      // scan fixes the top.
      if ((fixedFlags & FIXED_TOPBOTTOM) == 0 && ymax[0] == 0 && ymax[yMax - 1] == 0) {
         // y axis (top/bottom) is not yet fixed and both edge rows are empty
         for (int i = 0; i < yMax / 2; i++) {
            if (ymax[i] != ymax[yMax - 1 - i]) {
               if (ymax[i] < ymax[yMax - 1 - i]) {
                  rightMax ++;
               }
               else {
                  leftMax++;
               }
               break;
            }
         }
         if (rightMax > leftMax) {
            fixedFlags |= FIXED_BOTTOM;
         }
         else {
            fixedFlags |= FIXED_TOP;
         }
      }
      return fixedFlags;
   }

   @Override
   public boolean equals(Object o) {
      if (!(o instanceof SearchPatternBoard)) {
         return false;
      }
      SearchPatternBoard other = (SearchPatternBoard) o;
      // Compares the options and the prefix, whose equality ignores its game position. The
      // patterns are compared only through their weighted active-move hash, so distinct boards
      // with equal hashes count as equal. currentMatchLimit is ignored.
      if (matchLimit == other.matchLimit 
               && alterColors == other.alterColors 
               && patternMustFit == other.patternMustFit
               && fixedSides == other.fixedSides
      ) {
         if (prefix == null ? other.prefix != null : !prefix.equals(other.prefix)) {
            return false;
         }
         if (getPattern().activeMoveHashWeightedLong() 
                  != other.getPattern().activeMoveHashWeightedLong()) 
         {
            return false;
         }
         return true;
      }
      else {
         return false;
      }
   }

   /**
    * Counts points of the pattern's active area that hold a stone, that is, a nonzero move color;
    * returns 0 when there is no pattern.
    */
   public int getActiveMoves() {
      int activeMoves = 0;
      if (pattern != null) {
         for (BoardPosition p : pattern.getActiveArea()) {
            if (pattern.getMoveColor(p) != 0) {
               activeMoves++;
            }
         }
      }
      return activeMoves;
   }

   @Override
   public int hashCode() {
      // Starts from the pattern's unweighted active-move hash, truncated to int, while equals
      // compares the weighted hash; prefix and options are then folded in with factor 31.
      int result = (int) getPattern().activeMoveHashLong() * 31;
      if (prefix != null) {
         result += prefix.hashCode();
      }
      result = result * 31 + matchLimit;
      result = result * 31 + (alterColors ? 1 : 0);
      result = result * 31 + (patternMustFit ? 1 : 0);
      result = result * 31 + fixedSides;
      return result;
   }

   private SearchPatternBoard(
            SelectionBoard pattern, 
            SearchDeviation prefix, 
            boolean alterColors,
            boolean patternMustFit,
            int fixedSides,
            int matchLimit) 
   {
      this.pattern = pattern;
      this.prefix = prefix;
      this.alterColors = alterColors;
      this.matchLimit = matchLimit;
      this.currentMatchLimit = matchLimit;
      this.patternMustFit = patternMustFit;
      this.fixedSides = fixedSides;
   }

   public static void initArea(SelectionBoard board, BoardArea a) {
      // Cells outside the area get weight 0, which initBoard relies on to skip stones there when
      // the status reflects that weight.
      initArea(board, a, 0);
   }
   
   public int getCurrentMatchLimit() {
      return currentMatchLimit;
   }

   public int getFixedSides() {
      return fixedSides;
   }

   public int getMatchLimit() {
      return matchLimit;
   }

   public SelectionBoard getPattern() {
      return pattern;
   }

   public SearchDeviation getPrefix() {
      return prefix;
   }

   /**
    * Whether to recognize colors switched moves as matches.
    */
   public boolean isAlterColors() {
      return alterColors;
   }

   public boolean isPatternMustFit() {
      return patternMustFit;
   }
   
   /**
    * Sets the match limit currently in effect; initially the match limit.
    */
   public void setCurrentMatchLimit(int matchLimit) {
      this.currentMatchLimit = matchLimit;
   }
}
