package net.alromex.sgf.search;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.alromex.protocols.json.basic.BoardObjectMsg;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.board.BoardMove;
import net.alromex.sgf.board.BoardSetup;
import net.alromex.sgf.view.AbstractBoard;
import net.alromex.sgf.view.BoardTransform;

/**
 * Represents the difference between a game and the search board as a sequence
 * of encoded positions (coordinates, color and setup flag).
 */
public class SearchDeviation {
   /**
    * x coordinate (0-based)
    */
   public static final int X_SHIFT  =  0;
   
   /**
    * 6 bits (0-63) encode the x coordinate.
    * This is a bitmask (before bit shifting)
    */
   public static final int X_MASK = 0x3f;
   
   /**
    * y coordinate (0-based)
    */
   public static final int Y_SHIFT  =  6;
   
   /**
    * 6 bits (0-63) encode the y coordinate.
    * This is a bitmask (before bit shifting)
    */
   public static final int Y_MASK   =  0x3f;

   /**
    * two bits which denote the color
    */
   public static final int COLORSHIFT = 12;
   
   /**
    * Bitmask of the two color bits (before bit shifting).
    */
   public static final int COLORMASK = 3;

   /**
    * defines whether the encoded placement was done by a setup node.
    * The bit is set, if the placement was from a setup node.
    */
   public static final int ISSETUP_SHIFT = 14;

   /**
    * used as flag for indicating that the placement was done by setup nodes.
    * Not that this assumes that the code is shifted by {@link #ISSETUP_SHIFT}!
    */
   public static final int ISSETUP_MASK = 0x01;
   
   /**
    * Deviation without any positions.
    */
   public static final SearchDeviation EMPTY = new SearchDeviation(-1, 0, new short[0]);
   
   /**
    * Index into the game, or -1 when not set; equals and hashCode ignore it.
    */
   private final int pos;
   /**
    * The first setupLen codes form the setup part. equals and hashCode compare that part only as
    * an unordered sum through setupHash.
    */
   private final int setupLen;
   /**
    * Each short packs x in bits 0-5, y in bits 6-11, color in bits 12-13 and the setup flag in bit
    * 14. Example: x=3, y=4, color 1 as a move gives 3 + 256 + 4096 = 0x1103; as setup it is
    * 0x5103.
    */
   private final short[] codes;
   
   /**
    * The array is stored without copying it.
    */
   SearchDeviation(int pos, int setupLen, short[] codes) {
      this.pos = pos;
      this.setupLen = setupLen;
      this.codes = codes;
   }
   
   /**
    * Compares two SearchDeviations.
    * 
    * The comparision might be different to usual Java semantic because pos is ignored.
    * Setup positions are only compared through {@link #setupHash()}.
    */
   @Override
   public boolean equals(Object o) {
      if (o == this) {
         return true;
      }
      if (!(o instanceof SearchDeviation)) {
         return false;
      }
      SearchDeviation o2 = (SearchDeviation) o;
      if (getSetupLen() != o2.getSetupLen()) {
         return false;
      }
      if (getLength() != o2.getLength()) {
         return false;
      }
      // Codes in the setup part are skipped here and checked below through the sum hash. Their
      // order does not matter, and different setups with equal sums compare equal.
      for (int i = getSetupLen(); i < getLength(); i++) {
         if (codes[i] != o2.codes[i]) {
            return false;
         }
      }
      if (setupHash() != o2.setupHash()) {
         return false;
      }
      return true;
   }

   public BoardObjectMsg[] getBoardObject() {
      // Stays null, not an empty array, when there are no positions.
      BoardObjectMsg[] msgs = null;
      if (getLength() > 0) {
         msgs = new BoardObjectMsg[getLength()];
         for (int i = 0; i < getLength(); i++) {
            // The last argument is 1 for moves and 0 for setup; setBoardObject reads 0 back as
            // setup.
            msgs[i] = new BoardObjectMsg(getX(i), getY(i), getColor(i), !isSetup(i) ? 1 : 0);
         }
      }
      return msgs;
   }

   /**
    * Get length of tree positions in one continuation part which have the 
    * same deviation.
    */
   public int getEqualStartLen(SearchDeviation o2) {
      if (this == o2) {
         return getLength();
      }
      if (getSetupLen() != o2.getSetupLen()) {
         return 0;
      }
      if (setupHash() != o2.setupHash()) {
         return 0;
      }
      // Once the setups match, the result is at least setupLen. Example: setupLen 2 and codes
      // first differing at index 4 give 4. If one deviation is a prefix of the other, the result
      // is the shorter length.
      int maxLen = Math.min(getLength(), o2.getLength());
      for (int i = getSetupLen(); i < maxLen; i++) {
         if (codes[i] != o2.codes[i]) {
            return i;
         }
      }
      return maxLen;
   }

   public List<BoardSetup> getMoveList() {
      List<BoardSetup> moves = new ArrayList<BoardSetup>(codes.length);
      // Move numbers start at 1 and count only non-setup entries: setup, move, setup, move gives
      // moves 1 and 2.
      int n = 1;
      for (int i = 0; i < codes.length; i++) {
         BoardSetup m;
         if (isSetup(i)) {
            m = new BoardSetup(getColor(i), BoardPosition.getPosition(getX(i), getY(i)));
         }
         else {
            m = new BoardMove(getColor(i), BoardPosition.getPosition(getX(i), getY(i)), n);
            n++;
         }
         moves.add(m);
      }
      return moves;
   }

   /**
    * len is the end index (exclusive), not a count. Example: setupLen 3 and getPart(1, 5) keep
    * codes 1-4 with setupLen 2 and the same pos.
    */
   public SearchDeviation getPart(int start, int len) {
      if (start == len) {
         // EMPTY has pos -1, so pos is lost for an empty range.
         return EMPTY;
      }
      if (start == 0 && len >= getLength()) {
         return this;
      }
      SearchDeviationBuilder sdb = SearchDeviation.getBuilder();
      sdb.setPos(getPos());
      sdb.setLength(len - start);
      // The setup length is copied only if the range starts inside the setup part, and it is
      // clipped to the range.
      if (setupLen > start) {
         sdb.setSetupLen(Math.min(setupLen - start, len - start));
      }
      for (int i = start; i < len; i++) {
         sdb.setRaw(i - start, codes[i]);
      }
      return sdb.create();
   }

   /**
    * Keeps order and duplicates, one entry per code; getPositions collapses duplicates.
    */
   public List<BoardPosition> getPositionList() {
      List<BoardPosition> result = new ArrayList<BoardPosition>(codes.length);
      for (int i = 0; i < codes.length; i++) {
         result.add(BoardPosition.getPosition(getX(i), getY(i)));
      }
      return result;
   }

   public Set<BoardPosition> getPositions() {
      Set<BoardPosition> result = new HashSet<BoardPosition>(codes.length);
      for (int i = 0; i < codes.length; i++) {
         result.add(BoardPosition.getPosition(getX(i), getY(i)));
      }
      return result;
   }

   public SearchDeviation getRotated(BoardTransform bt) {
      SearchDeviationBuilder sdb = SearchDeviation.getBuilder();
      sdb.setLength(getLength());
      sdb.setSetupLen(getSetupLen());
      sdb.setPos(getPos());
      // rotate rewrites x, y and color in this array, which is reused for every position. The
      // setup flag, setupLen and pos are kept as they are.
      byte[] move = new byte[3];
      for (int i = 0; i < getLength(); i++) {
         move[0] = (byte) getX(i);
         move[1] = (byte) getY(i);
         move[2] = (byte) getColor(i);
         bt.rotate(move);
         sdb.setContinuation(i, move[0], move[1], move[2], isSetup(i));
      }
      return sdb.create();
   }

   @Override
   public int hashCode() {
      // Uses only what equals compares: the setup sum and the codes after the setup part, never
      // pos.
      int result = (int) setupHash() + 65;
      for (int i = getSetupLen(); i < getLength(); i++) {
         result = result * 31 + codes[i];
      }
      return result;
   }

   /**
    * Computes a hash which takes only setup nodes into account (the 
    * placement of the nodes).
    * 
    * Hash equality check can use this to get a quick decision whether to call
    * the real equals method which has better precision.
    */
   public long setupHash() {
      long result = 0;
      for (int i = 0; i < getSetupLen(); i++) {
         // Addition is commutative, so the order of setup placements does not change the hash;
         // overflow wraps.
         result = result + AbstractBoard.moveHashChange(getColor(i), getPosition(i));
      }
      return result;
   }

   @Override
   public String toString() {
      StringBuilder result = new StringBuilder();
      result.append("SearchDeviation[");
      for (int i = 0; i < getLength(); i++) {
         if (i > 0) {
            result.append(" ");
         }
         result.append(Integer.toHexString(codes[i]));
      }
      result.append("]");
      return result.toString();
   }
   
   /**
    * Copy constructor; the encoded positions are shared with the original.
    */
   public SearchDeviation(SearchDeviation o) {
      this.pos = o.pos;
      this.setupLen = o.setupLen;
      this.codes = o.codes;
   }

   
   /**
    * Get a prefix of this pattern.
    */
   public SearchDeviation getPart(int len) {
      return getPart(0, len);
   }
   
   public static SearchDeviationBuilder getBuilder() {
      return new SearchDeviationBuilder();
   }

   /**
    * Get color code of i-th position, for 0<=i<{@link #getLength()}.
    * 
    * @see #getLength()
    * @param i
    *           index of position.
    * @return color code of the position.
    */
   public int getColor(int i) {
      return (codes[i] >> COLORSHIFT) & COLORMASK;
   }

   /**
    * Get number of positions i 0<=i<getLength() which are stored in this object.
    */
   public int getLength() {
      return codes.length;
   }

   /**
    * Get position of this in Game instance, -1 if not set.
    */
   public int getPos() {
      return pos;
   }

   /**
    * Get i-th position, for 0<=i<{@link #getLength()}.
    * 
    * @see #getLength()
    * @param i
    *           index of position.
    * @return i-th position
    */
   public BoardPosition getPosition(int i) {
      return BoardPosition.getPosition(getX(i), getY(i));
   }
   
   /**
    * Get length of the initial sequence of tree positions which were
    * encoded from setup nodes.
    */
   public int getSetupLen() {
      return setupLen;
   }
   
   /**
    * get x coordinate (0-based), of i-th position, for 0<=i<{@link #getLength()}
    * 
    * @see #getLength()
    * @param i
    *           index of position.
    * @return x coordinate
    */
   public int getX(int i) {
      return codes[i] & X_MASK;
   }

   /**
    * get y coordinate (0-based), of i-th position, for 0<=i<{@link #getLength()}
    * 
    * @see #getLength()
    * @param i
    *           index of position.
    * @return y cooridnate
    */
   public int getY(int i) {
      return (codes[i] >> Y_SHIFT) & Y_MASK;
   }

   public boolean isSetup(int i) {
      return ((codes[i] >> ISSETUP_SHIFT) & ISSETUP_MASK) != 0;
   }

   public static class SearchDeviationBuilder  {
      private int setupLen;
      private short[] codes;
      private int pos = -1;

      SearchDeviationBuilder() {}
      
      /**
       * Convenience method which simply creates a new instance of SearchDeviation
       * using the values set in this builder.
       */
      public SearchDeviation create() {
         // The array is handed over, not copied, so setLength must be called again before this
         // builder creates another instance.
         SearchDeviation sm = new SearchDeviation(pos, setupLen, codes);
         codes = null;
         return sm;
      }
      
      public void setBoardObject(BoardObjectMsg[] boardObjects, int maxx, int maxy) {
         // Objects outside maxx by maxy are dropped before the length is fixed.
         List<BoardObjectMsg> bos = new ArrayList<BoardObjectMsg>(boardObjects.length);
         for (BoardObjectMsg bo : boardObjects) {
            BoardPosition p = bo.getPosition();
            if (p.getX() < maxx && p.getY() < maxy) {      
               bos.add(bo);
            }
         }
         setLength(bos.size());
         setupLen = 0;
         for (int i = 0; i < bos.size(); i++) {
            BoardObjectMsg bo = bos.get(i);
            BoardPosition p = bo.getPosition();
            boolean isSetup = (bo.getN() == 0);
            setContinuation(i, p.getX(), p.getY(), bo.getC(), isSetup);
            if (isSetup) {
               // setupLen ends right after the last setup object, so moves before it fall into the
               // setup part. Example: n values 0, 1, 0, 1 give setupLen 3.
               setupLen = i + 1;
            }
         }
      }

      public void setContinuation(int offset, int x, int y, int color, boolean isSetup) {
         // Inputs are not masked: x and y must be 0-63 and color 0-3, or they spill into the
         // neighbouring fields.
         codes[offset] = (short) (x | (y << Y_SHIFT) 
                  | (color << COLORSHIFT) 
                  | ((isSetup ? 1 : 0) << ISSETUP_SHIFT));
      }

      public void setLength(int length) {
         // Allocates a new zeroed array; codes set earlier are discarded.
         this.codes = new short[length];
      }
      
      public void setPos(int pos) {
         this.pos = pos;
      }
      
      public void setRaw(int i, int code) {
         codes[i] = (short) code;
      }

      public void setSetupLen(int setupLen) {
         this.setupLen = setupLen;
      }
      
   }
}
