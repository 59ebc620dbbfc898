/*
 * A Go board that plays random playouts and estimates territory for the tree search. selectMove
 * tries three sources in turn: legal moves that patterns suggest around recent stones, recent
 * points with pattern flag 0x10, and a random sweep over all points. The board is its own
 * NeighborVisitor, so each candidate passes tryMove's legality and duplicate checks and then
 * visit, which can test-play it and reject it. playout repeats this until three passes in a row or
 * move 1083, then stores the score. estimateTerritory turns ownership counts into a ScoreBoard of
 * owners, uncertain points and dead stones, which isSettled can then check. The stacks and the
 * bitset are fields reused by every call on one instance.
 */
package go.mcts;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Random;
import java.util.logging.Logger;

import go.board.Chain;
import go.board.MoveStack;
import go.board.RuleFlags;
import go.board.RuleSet;
import go.stats.OwnershipStats;
import go.stats.PlayoutResult;
import go.stats.ScoreBoard;

import net.alromex.engine.montecarlo.PatternBoard;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.SGFUtil;
import net.alromex.sgf.property.GameRule;

/** Go board used during MCTS simulation. */
public class PlayoutBoard extends PatternBoard implements NeighborVisitor {
  private static final Logger logger = Logger.getLogger(PlayoutBoard.class.getName());
  
  public static final RuleFlags patternSimple = new RuleFlags(true, true, false);
  public static final RuleFlags patternFull = new RuleFlags(true, true, true);
  
  private StringBuffer buffer = new StringBuffer();
  /**
   * Rebuilt by collectNeighbors before each playout move; it holds the last moves' points and
   * their surroundings.
   */
  final MoveStack candidates = new MoveStack();
  /**
   * Receives the findings of isLegalFor in visit; a non-empty stack makes visit reject the move.
   */
  final MoveStack scratch = new MoveStack();
  /**
   * Stops a point from being tried twice within one selectMove stage. It is cleared at the start
   * of the first two stages; the random sweep does not use it.
   */
  final BitSet visited = new BitSet();
  final MoveStack neighbors = new MoveStack(4);
  
  protected final MoveFilter policy;
  
  /**
   * Every board uses the rule set looked up for "AGA", and patterns are loaded before the board is
   * used.
   */
  public PlayoutBoard(MoveFilter policy, int xs, int ys) {
    super(RuleSet.forRule(new GameRule("AGA")), xs, ys);
    this.policy = policy;
    ensurePatternLoaded();
  }

  /**
   * moveLimit is later passed to countTerritory by storeResult.
   */
  public PlayoutBoard(MoveFilter policy, int xs, int ys, int moveLimit) {
    this(policy, xs, ys);
    this.moveLimit = moveLimit;
  }

  /** Points whose stone color differs from the estimated owner, leaving out uncertain points */
  private HashMap<BoardPosition, Integer> collectDifferences(GoMctsEngine engine, ScoreBoard board) {
    HashMap<BoardPosition, Integer> differences = new HashMap<BoardPosition, Integer>();
    
        for (short p : engine.getEmptyPoints()) {
          BoardPosition pos = toBoardPosition(p);
          int z = board.owner[p];
          // Uncertain points are left out. The recorded value is the estimated owner wherever it
          // differs from the point's stone color.
          if (!board.uncertain[p] && getMoveColor(pos) != z) {
            differences.put(pos, z);
          }
        }
    
    return differences;
  }

  /**
   * Iterative flood fill with an explicit stack. Each point is marked with frontier before it is
   * pushed, so it is never pushed twice, and frontier must differ from initialColor or the loop
   * never ends. For each popped point, mask ORs in its owner when positive, otherwise its stone
   * color.
   */
  private int fillRegion(ScoreBoard board, int start, int initialColor, byte frontier) {
    ArrayList<Integer> stack = new ArrayList<Integer>();
    stack.add(start);
    board.owner[start] = frontier;
    int mask = 0;
    
    while(!stack.isEmpty()) {
      int a = stack.remove(stack.size()-1);
      mask |= (board.owner[a] > 0 ? board.owner[a] : getMoveColor(a));
      for(int i = 0; i < 4; i++) {
        int b = neighborOffsets4[i] + a;
        if (getMoveColor(b) == 0 && board.owner[b] == initialColor) {
          board.owner[b] = frontier;
          stack.add(b);
        }
      }
    }
    return mask;
  }
  
  /**
   * Legality is checked before the visited set, so only legal points are marked; passing null for
   * visited turns the duplicate check off.
   */
  private boolean tryMove(int pos, NeighborVisitor callback, BitSet visited, int moveType, int context) {
    if (!isLegalMove(pos)) {
      return false;
    }
    if (visited != null) {
      if (visited.get(pos)) return false;
      visited.set(pos);
    }
    return callback.visit(pos, moveType, context);
  }

  @Override
  public boolean visit(int pos, int moveType, int liberties) {
    if (moveType == 3) {
      // type 3 marks a move picked by the random selection
      moveType = libertiesAfter(pos) >= 8 ? 4 : 3;
    } else {
      moveType = 2;
    }
    // If the policy does not accept the move's type, the move is accepted without the test play.
    if (policy.accept(moveType)) {
      // play the move and reject it if the full pattern check reports anything
      int moveNumber = moveCount;
      playPoint(pos);
      isLegalFor(pos, patternFull, scratch);
      // Undoing back to the saved move count leaves the board as it was, so the test play does not
      // disturb the playout.
      undoTo(moveNumber);
      if (scratch.size() != 0) {
        return false;
      }
    }
    return true;
  }
  

  /**
   * First check: every certain empty point needs an owner, and each neighbor whose cell is not
   * negative must share that owner. Second check: the chains counted by singleLibertyCount are
   * examined at their first liberty. If no neighbor of that liberty is uncertain or is a stone of
   * the opposite color owned by the chain's color, the position is not settled.
   */
  public boolean isSettled(GoMctsEngine engine, OwnershipStats est, ScoreBoard board) {
    for (short p : geometry.points) {
      if (cells[p] == 0 && !board.uncertain[p]) {
        int z = board.owner[p];
        if (z == 0) return false;
        for (int i = 0; i < 4; i++) {
          int c = neighborOffsets4[i] + p;
          byte d = board.owner[c];
          if (cells[c] >= 0 && d != z) return false;
        }
      }
    }
    
    for (int idx = 0; idx < singleLibertyCount; idx++) {
      Chain chain = groupPool[idx];
      int z = SGFUtil.getAlternateColor(chain.mark);

      boolean ok = false;
      if (chain.stoneCount > 0) {
        short s = chain.stones[0];
        for (int i = 0; i < 4; i++) {
          int n = neighborOffsets4[i] + s;
          if (cells[n] > 0 && board.owner[s] != board.owner[n]) {
            ok = true;
            break;
          }
        }
      }
      // A chain with stones is skipped unless its first stone touches a stone with a different
      // estimated owner.
      if (chain.stoneCount > 0 && !ok) {
        continue;
      }
      short p = chain.liberties[0];
      ok = true;
      for (int i = 0; i < 4; i++) {
        int n = neighborOffsets4[i] + p;
        byte a = board.owner[n];
        if (board.uncertain[n] || cells[n] == z && a == chain.mark) {
          ok = false;
          break;
        }
      }
      if (ok) {
        return false;
      }
    }
    return true;
  }
  
  public boolean isEye(int pos, int z) {
    // Runs scanLine along both diagonals, stepping one row and one column each time.
    return scanLine(pos, z, stride + 1) && scanLine(pos, z, -stride - 1);
  }
  
  /**
   * For each of z steps, it checks up to z-1 cells to the right and to the left: a stone gives
   * false, and a negative cell ends that side. It then moves by dir and, except on the last step,
   * returns true on a negative cell or false on a stone. With z = 1 the side loops never run and
   * the result is true.
   */
  public boolean scanLine(int pos, int z, int dir) {
    for (int y = z - 1; y >= 0; y--) {
      for (int dx = 1; dx < z; dx++) {
        if (cells[pos + dx] > 0) return false;
        if (cells[pos + dx] < 0) break;
      }
      for (int dx = 1; dx < z; dx++) {
        if (cells[pos - dx] > 0) return false;
        if (cells[pos - dx] < 0) break;
      }
      pos += dir;
      if (y > 0) {
        if (cells[pos] < 0) return true;
        if (cells[pos] > 0) return false;
      }
    }

    return true;
  }
      
  public ScoreBoard estimateTerritory(GoMctsEngine engine, OwnershipStats est) {
    ScoreBoard b = engine.newScoreBoard();
    final float half = est.samples;
    
    // For example, 1000 samples give a threshold of 1 + 50 = 51.
    final int SETTLE_LOWER = 1 + (int)(.05f * half);
    
    for(short pos : engine.getEmptyPoints()) {
      int n = est.blackCount[pos] - est.whiteCount[pos];
      int state = getMoveColor(pos);
      float v = n/(float)half;
      switch(state) {
        case 0:
          if (v > .5f) {
            b.owner[pos] = 1;
          } else if (v < -.5f){
            b.owner[pos] = 2;
          } else {
            b.owner[pos] = 0;
            b.neutralCount++;
          }
          int mag = Math.abs(n);
          // The point is uncertain when the contested count reaches the threshold plus 5% of the
          // margin, or when it exceeds the margin by more than one. For example, with 1000
          // samples, n = 800 and contested 40, neither test holds (40 < 91 and 800 ≥ 39).
          b.uncertain[pos] = (est.contested[pos] >= SETTLE_LOWER + mag*.05f || mag < est.contested[pos] - 1);
          break;
        case 1:
          // A stone keeps its own color as owner unless the estimate is strongly for the other
          // side; such stones are listed as dead below.
          b.owner[pos] = (byte)(v < -.5f ? 2 : 1);
          break;
        case 2:
          b.owner[pos] = (byte)(v > .5f ? 1 : 2);
          break;
      }
    }
    
    for(short pos : engine.getEmptyPoints()) {
      if (getMoveColor(pos) == 0 && b.owner[pos] == 0 && !b.uncertain[pos]) {
        byte fill = -1;
        // The first pass marks the connected certain neutral region with -1 and collects a mask.
        // The second pass relabels it with 1 or 2 when the mask holds exactly one color, otherwise
        // with 0.
        int mask = fillRegion(b, pos, 0, fill);
        fill = (byte)((mask == 1 || mask == 2) ? mask : 0);
        fillRegion(b, pos, -1, fill);
      }
    }
    
    for(short pos : engine.getEmptyPoints()) {
      final int state = getMoveColor(pos);
      if (b.uncertain[pos]) {
        b.uncertainPoints.add(getIndexPos(pos));
      } else if (state > 0 && b.owner[pos] > 0 && state != b.owner[pos]) {
        b.deadStones.add(getIndexPos(pos));
      }
    }
    b.setDifferences(collectDifferences(engine, b));
    return b;
  }
  
  /**
   * The policy argument is not read; all checks use this.policy. The return value is the chosen
   * point, or 1 (pass) when nothing is accepted.
   */
  protected int selectMove(NeighborVisitor callback, MoveStack recent, MoveFilter policy, boolean ruleMoves) {
    visited.clear();

    // select from neighbors of recent moves
    if (this.policy.accept(0)) {
      neighbors.clear();
      for (int i = 0; i < recent.size(); i++) {
        int pos = recent.getFirst(i);
        if (cells[pos] > 0) {
          // ruleMoves chooses the simpler pattern flags. The suggestions for each recent stone are
          // shuffled, and the second value of each suggestion goes to visit as context.
          isLegalFor(pos, ruleMoves ? patternSimple : patternFull, neighbors);
          neighbors.shuffleAll();
          for (int j = 0; j < neighbors.size(); j++) {
            int npos = neighbors.getFirst(j);
            if (tryMove(npos, callback, visited, 1, neighbors.getSecond(j))) {
              return npos;
            }
          }
          
        }
      }
    }

    // The set is cleared again, so a point rejected in the first stage can be retried here.
    visited.clear();
    // priority 2: candidates carrying pattern flag 0x10
    if (this.policy.accept(1)) {
      for (int i = 0; i < recent.size(); i++) {
        int pos = recent.getFirst(i);
        if ((patternValue(pos, colorToPlay) & 0x10L) != 0L) {
          if (tryMove(pos, callback, visited, 2, 0)) {
            return pos;
          }
        }
      }
    }

    // Random move selection: random start and random step through all points
    Random rand = GoMctsEngine.random;
    int start = rand.nextInt(geometry.pointCount);
    int random;
    do {
      random = rand.nextInt(geometry.pointCount);
    } while (gcd(random, geometry.pointCount) != 1);
    int i = start;
    do {
      if (i < geometry.points.length) {
        short pos = geometry.points[i];
        long val = patternValue(pos, colorToPlay);
        // Points with either of the two low pattern bits set are skipped. Points with bit 4 set
        // are skipped too when the policy accepts type 5 or the point has at most one liberty.
        if ((3l&val) == 0
            && !((val&4L) != 0 && (this.policy.accept(5) || hasAtMostOneLiberty(pos)))
            && tryMove(pos, callback, null, 3, 0)) {
          return pos;
        }
      }
      i = (i + random) % geometry.pointCount;
    } while (i != start);
    
    // nothing found: return the pass point
    return 1;
  }

  /**
   * Euclid's algorithm; gcd(a, 0) returns a, so a step of 0 is rejected unless pointCount is 1.
   */
  private static int gcd(int a, int b) {
    while (b != 0) {
      int t = a % b;
      a = b;
      b = t;
    }
    return a;
  }

  protected void collectNeighbors(MoveStack stack) {
    // Raising the counter after the reset makes any stamp below it mean "not added during this
    // call".
    resetVisitStamps();
    ++visitCounter;
    stack.clear();
    for (int j = 1; j < 3; j++) {
      if (moveCount-j < 0) {
        break;
      }
      // Only the last two moves are used. Passes and point 0 add nothing, but the shuffle below
      // still runs.
      short last = movePoints[moveCount - j];
      int count = stack.size();
      if (last > 1) {
        if (cells[last] >= 0 && visitStamps[last] < visitCounter) {
          stack.pushValue(last);
          visitStamps[last] = visitCounter;
        }
        // add the surrounding points
        for (int i = neighborOffsets8.length-1; i >= 0; i--) {
          int p = neighborOffsets8[i] + last;
          if (cells[p] >= 0 && visitStamps[p] < visitCounter) {
            stack.pushValue(p);
            visitStamps[p] = visitCounter;
          }
        }
      }
      // Only the points added for this move are shuffled, so the latest move's points stay ahead
      // of the older move's points.
      stack.shuffle(count, stack.size());
    }
  }



  public void playout(PlayoutResult result) {
    int passes = countInitialStones();
    // play until three passes in a row or the move limit is reached
    candidates.clear();
    scratch.clear();
    while (passes < 3 && moveCount < 1083) {

      collectNeighbors(candidates);
      
      int pos = selectMove(this, candidates, policy, false);
      
      if (result.amaf != null) {
        // The move is recorded before it is played, so colorToPlay and the ko state belong to the
        // player making it.
        result.amaf.record(colorToPlay, pos, isKoActive());
      }


      playPoint(pos);


      // Any move other than a pass resets the count, so only three passes in a row end the
      // playout.
      if (pos == 1) {
        ++passes;
      } else {
        passes = 0;
      }
    }
    storeResult(result);
  }

  void storeResult(PlayoutResult result) {
    int[] left = new int[result.territory.length];
    int[] right = new int[left.length];
    int score = countTerritory(left, right, moveLimit);
    result.score = score;
    // Only a positive score gives result 1; a score of 0 gives result 2.
    result.setResult(score > 0 ? 1 : 2, left, right);
  }
    
}
