/*
 * Search-tree node for Go Monte Carlo search. It keeps prior, RAVE (all-moves-as-first) and score
 * statistics, and ranks its children by blending them. bestChild picks a child by rankScore plus
 * an optional exploration bonus, and updateStats credits the children whose point a playout played
 * first by the given color. A PlayoutBoard is stored only in nodes built with a board copy.
 * fillBoard rebuilds any other node's position by replaying moves down from the nearest ancestor
 * that holds one.
 */
package go.mcts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import go.board.GoBoard2;
import go.stats.OwnershipStats;
import go.stats.PlayoutResult;
import go.stats.UctParams;

import net.alromex.sgf.BoardBounds;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.GameConf;
import net.alromex.util.LocalRandom;

public final class MctsNode extends TreeNodeBase implements GameConf {

  protected OwnershipStats moveStats;
  protected boolean forced = false;
  /**
   * rankScore adds these to the real counts as a prior of 10 visits at a 50% win rate; for example
   * 3 wins in 4 visits rank as (3+5)/(4+10) ≈ 0.571.
   */
  protected int priorVisits = 10;
  protected int priorWins = 5;
  protected int raveVisits = 0;
  protected int raveWins = 0;
  /**
   * raveSum adds the raw playout result of each crediting playout and raveSumSq adds its square;
   * raveValue turns raveSum into a 0.5-centred value.
   */
  protected float raveSum = 0;
  protected float raveSumSq = 0;
  
  protected final static int[] limits = new int[]{24, 24, 22, 8};
  private boolean excluded = false;
  
  /**
   * refreshBoard builds its copy completely before assigning it, so a reader of this volatile
   * field sees either the old board or the finished new one.
   */
  protected volatile PlayoutBoard board;
  public final byte color;
  public final byte size;
  public final MctsNode parent;
  
  /**
   * alpha becomes the node color and beta the parent. A board is kept only when copy is non-null;
   * then this node's point is played on it unless pos is 0.
   */
  public MctsNode(GoMctsEngine engine, int pos, int alpha, MctsNode beta, GoBoard2 copy) {
    super((short)pos);
    this.color = (byte)alpha;
    parent = beta;
    size = (byte)engine.getBoardSize();
    if (copy != null) {
      board = createBoard(engine);
      board.copyBoard(copy);
      if (this.pos >= 1) {
        board.playPoint(this.pos);
      }
    }
  }


  /**
   * Maps the mean RAVE score to about 0.5 ± 0.5, negated for color 2. For example, raveSum 40 over
   * 4 visits with scoreScale 20 gives 40/(2*20*4)+0.5 = 0.75. The result is not clamped.
   */
  public static float raveValue(UctParams params, MctsNode node) {
    if (node.raveVisits == 0) {
      return .5f;
    } else {
      float value = node.color == 2 ? -node.raveSum : node.raveSum;
      return value/(2*params.scoreScale*node.raveVisits) + .5f;
    }
  }

  /**
   * Does nothing when this node holds no board; otherwise it replaces the held board with a fresh
   * copy of the given one.
   */
  private synchronized void refreshBoard(GoMctsEngine engine, PlayoutBoard copy) {
    if (board != null) {
      PlayoutBoard tmp = createBoard(engine);
      tmp.copyBoard(copy);
      board = tmp;
    }
  }

  /**
   * Returns 0 for an unvisited node. Otherwise it multiplies the blended value by the visit count,
   * so selectChild favours children with many visits.
   */
  protected float scoreFor(GoMctsEngine engine, int parentVisits, float logScale) {
    if (getVisits() == 0) {
      return 0.0f;
    }
    UctParams params = engine.getUctParams();

    float uct_1 = getWins()/(float)getVisits() + logScale;

    float uct = (params.weight*uct_1 + (1 - params.weight)*estimate(params))*getVisits();
    return uct;
  }

  float rankScore(UctParams params, float logStrength) {
    float parentVisits = getVisits() + priorVisits;
    float uct_1 = (getWins() + priorWins) / parentVisits;

    
    float winrate = estimate(params);

    float uct_3 = params.weight*uct_1 + (1 - params.weight)*winrate;

    if (raveVisits == 0) {
      return uct_3;
    }

    float rave_1 = raveWins / (float)raveVisits;

    float rave_2 = raveValue(params, this);
    float rave_3 = params.weight*rave_1 + (1 - params.weight)*rave_2;
    float uct_4 = rave_3;
    
    // the AMAF weight falls as the visit count grows
    float rave_4 = raveVisits / (raveVisits + parentVisits + parentVisits*raveVisits/logStrength);
    
    // With 20 RAVE visits, 10 real visits (20 with the prior) and logStrength 100, the weight is
    // 20/(20+20+4) ≈ 0.45, so the RAVE value contributes about 45%.
    return rave_4*uct_4 + (1 - rave_4)*uct_3;
  }

  /**
   * Throws if children were never set. A child is credited when the playout's first move at its
   * point had pointColor; under a forced node, any move there with that color also counts.
   */
  public void updateStats(PlayoutResult source, int pointColor, float result, float result2) {
    for (MctsNode child : getChildren()) {
      if (child != null && !child.isEdge()) {
        boolean played = false;
        if (source.amaf != null) {
          played = source.amaf.firstColor[child.pos] == pointColor;
          if (!played && isForced()) {
            played = source.amaf.anyColor[child.pos] == pointColor;
          }
        }
        if (played) {
          // A RAVE win is counted only when result2 is negative; the raw result still feeds
          // raveSum.
          child.raveWins += result2 < 0 ? 1 : 0;
          ++child.raveVisits;
          child.raveSum += result;
          child.raveSumSq += result*result;
        }
      }
    }
  }

  /**
   * The tie term is below 0.001, so it only separates children whose scores are nearly equal.
   * Children in exclude are skipped, and null is returned when no candidate remains.
   */
  public MctsNode selectChild(GoMctsEngine engine, Set<MctsNode> exclude) {
    if (!hasChildren()) {
      return null;
    }
    MctsNode result = null;
    float value = 0;
    MctsNode[] children = getChildren();
    final float c = engine.getScaleFactor(0);
    LocalRandom rand = LocalRandom.getThreadLocalRandom();

    // return child with highest UCT
    for (MctsNode child : children) {
      if (child == null || exclude != null && exclude.contains(child)) {
        continue;
      }

      float uct = child.scoreFor(engine, getVisits(), c);

      // break ties randomly
      float tie = rand.nextInt(100)/(float)100000;

      if (result == null || uct + tie > value) {
        result = child;
        value = uct + tie;
      }
    }
    return result;
  }

  /**
   * Mean score from this node's color, shifted to be centred on 0.5. For example, a score sum of
   * -60 over 3 visits for color 2 with scoreScale 10 gives 60/60+0.5 = 1.5; the result is not
   * clamped.
   */
  public float estimate(UctParams params) {
    if (getVisits() == 0) {
      return 0.5f;
    }
    double value = color == 2 ? -getScoreSum() : getScoreSum();

    return (float)value/(2*params.scoreScale*getVisits()) + .5f;
  }

  /**
   * Recurses up to the nearest node that holds a board, copies it into b, then plays each node's
   * point on the way back down. Some ancestor must hold a board, or parent becomes null and the
   * call throws.
   */
  public void fillBoard(GoMctsEngine engine, PlayoutBoard b) {
    if (board != null) {
      b.copyBoard(board);
      return;
    }
    parent.fillBoard(engine, b);
    b.playPoint(pos);
    if (engine != null && getVisits() >= 200) {
      refreshBoard(engine, b);
    }
  }

  /**
   * Throws on an empty children array; returns null only when children are unset.
   */
  public final MctsNode lastChild() {
    MctsNode[] children = getChildren();
    return children != null ? children[children.length - 1] : null;
  }


  /**
   * Null children are dropped. The list is sorted in descending order of score, using this node's
   * visit count as the parent count.
   */
  public List<MctsNode> sortedChildren(final GoMctsEngine engine) {
    ArrayList<MctsNode> list = new ArrayList<MctsNode>();
    for (MctsNode child : getChildren()) {
      if (child != null) {
        list.add(child);
      }
    }
    Collections.sort(list, new Comparator<MctsNode>() {
      @Override
      public int compare(MctsNode a, MctsNode b) {
        return -Float.compare(a.score(engine, getVisits()), b.score(engine, getVisits()));
      }
    });
    return list;
  }

  /**
   * The result is never null while excludeNode is non-null, because the method falls back to
   * excludeNode.
   */
  public MctsNode bestChild(GoMctsEngine engine, MctsNode excludeNode) {

    LocalRandom rand = LocalRandom.getThreadLocalRandom();
    UctParams params = engine.getUctParams();
    final float rave = engine.getScaleFactor(1);
    float logScale = 0;
    // The logarithm is taken only when the bonus is enabled; otherwise logScale stays 0.
    if (rave > 0) {
      logScale = (float)Math.log(getVisits());
    }
    
    final float guide = engine.getScaleFactor(2);
    MctsNode lastChild = lastChild();
    if (excludeNode == lastChild) {
      lastChild = null;
    }
    MctsNode result = lastChild;
    float value = -1.0f;

    // the last child is the starting candidate
    if (lastChild != null) { 
      // The last child is scored without the exploration bonus. The loop below scores it again
      // with the bonus, so it can win either way.
      float last_ly = lastChild.rankScore(params, guide);
      value = last_ly + rand.nextInvFloat(20000)*.001f;
    }

    for (MctsNode child : getChildren()) {
      if (child == excludeNode || child == null || child.isEdge()) {
        continue;
      }

      float score = child.rankScore(params, guide);

      // small random term breaks ties
      float tie = rand.nextInvFloat(20000);

      float tie_ly = tie*.001f;

      float ly = score + tie_ly;

      // For example, a bonus of 1 with 100 parent visits and 4 child visits adds sqrt(ln 100/4) ≈
      // 1.07; an unvisited child is treated as having 1 visit.
      if (rave > 0) {
        ly += rave * Math.sqrt(logScale /Math.max(1, child.getVisits()));
      }

      if (result == null || ly > value) {
        value = ly;
        result = child;
      }
    }
    if (result == null) {
      return excludeNode;
    }
    return result;
  }

  /**
   * The key 100*visits plus a number from 0 to 99 keeps the order by visits and breaks equal
   * counts at random. For example, 7 visits give 700–799, while 8 visits always give 800 or more.
   */
  public MctsNode mostVisitedChild() {
    if (!hasChildren()) {
      return null;
    }
    
    MctsNode result = null;
    int value = 0;
    LocalRandom rand = LocalRandom.getThreadLocalRandom();
    for (MctsNode child : getChildren()) {
      if (child == null) {
        continue;
      }
      int tie = 100*child.getVisits() + rand.nextInt(100);
      if (result == null || tie > value) {
        result = child;
        value = tie;
      }
    }
    return result;
  }

  private PlayoutBoard createBoard(GoMctsEngine engine) {
    return new PlayoutBoard(engine, size, size);
  }

  public float score(GoMctsEngine engine, int parentVisits) {
    return scoreFor(engine, parentVisits, engine.getScaleFactor(0));
  }

  float rankScoreFor(GoMctsEngine engine) {
    return rankScore(engine.getUctParams(), engine.getScaleFactor(2));
  }

  @Override
  public int getBoardAreaSize() {
    return size*size;
  }

  @Override
  public int getXSize() {
    return size;
  }

  @Override
  public int getYSize() {
    return size;
  }

  @Override
  public boolean inBoard(int x, int y) {
    return BoardBounds.isOnBoard(this, x, y);
  }

  public MctsNode select(GoMctsEngine engine) {
    return selectChild(engine, null);
  }

  public void replay(PlayoutBoard board) {
    fillBoard(null, board);
  }

  public final boolean hasChildren() {
    return getChildren() != null;
  }

  public boolean isForced() {
    return forced;
  }

  /**
   * True for point 0 and for point 1, which the playout code uses as the pass point.
   */
  public boolean isEdge() {
    return pos <= 1;
  }

  /**
   * Converts this node's point using the board of the nearest ancestor that holds one, or returns
   * null when none does.
   */
  public BoardPosition position() {
    MctsNode node = this;
    while(node != null && node.board == null) {
      node = node.parent;
    }
    return node != null && node.board != null ? node.board.toBoardPosition(this.pos) : null;
  }
  
}
