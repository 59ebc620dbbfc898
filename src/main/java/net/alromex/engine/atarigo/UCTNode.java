/*
 * Tree node for a Monte Carlo search that keeps win and visit counts, per-move RAVE sums and
 * proven win or loss flags. select and expandAndSelect pick the node to descend to, and playMove
 * applies a node's move to the board. backpropagate walks from a node up the parent links,
 * updating each one through updateNode. Children are created lazily: ensureInitialized must run
 * first to load the legal-move flags and allocate the children array, and addChild clears a move's
 * flag so that move becomes a child at most once. Subclasses supply createChild, expandChild and
 * getExpansionLimit, and shared state is guarded by per-node locks.
 */
package net.alromex.engine.atarigo;

import go.board.GoBoard2;

import net.alromex.engine.montecarlo.Simulation;
import net.alromex.engine.montecarlo.UCTBoard;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.SGFUtil;

public abstract class UCTNode {
  /**
   * These fields count the simulation outcomes at this node. value is wins over visits and
   * sqrtVisits is the square root of visits; both are refreshed only while the node is unproven.
   */
  protected int wins = 0;
  protected int visits = 0;
  /**
   * expandedCount counts the subclass expandChild calls, and childCount counts the filled slots of
   * children. nextChildIndex counts how many of those children expandNext has already handed out.
   */
  protected short expandedCount = 0;
  protected short childCount = 0;
  protected short nextChildIndex = 0;
  protected UCTNode[] children;
  public final UCTNode parent;
  /**
   * row is the board's move count when the node was made. It is the start of the RAVE ply range
   * and the threshold that liberty counts are compared against when proving results.
   */
  public final short row;
  public final short move;
  public final byte color;
  /**
   * Each child that becomes a proven win increments this once, and updateNode compares it with
   * childCount.
   */
  protected short pendingLosses;
  protected float value;
  protected float sqrtVisits;
  /**
   * A move's flag is true while that move may still be added as a child. addChild clears the flag,
   * and allowPass sets index 1.
   */
  private boolean[] legal;
  /**
   * RAVE statistics indexed by move, allocated lazily in initValues. A move's mean is valueSums
   * divided by raveCounts.
   */
  protected float[] valueSums;
  protected int[] raveCounts;
  protected boolean fullyExpanded;
  protected boolean provenWin;
  protected boolean provenLoss;
  final int boardSize;

  protected abstract UCTNode createChild(UCTBoard board, int move);

  /**
   * Root constructor: the node has no parent and move -1, and its color is the board's opponent
   * rather than the side to play.
   */
  public UCTNode(UCTBoard board) {
    this.parent = null;
    this.row = (short)board.moveCount;
    this.move = -1;
    this.color = (byte)board.opponent;
    this.boardSize = board.getMoveCount();
  }

  /**
   * A node counts as a leaf only until it has a children array or has been visited.
   */
  public boolean isLeaf() {
    return this.children == null && this.visits < 1;
  }

  public BoardPosition toPosition(GoBoard2 board) {
    return board.getIndexPos(this.move);
  }

  /**
   * Walks every second ply from row+1 up to ply-1 and adds one to each of those moves' counts.
   * Weight is added only when captured is true, so other playouts lower the move's mean. Example
   * with row 10 and ply 20 (scale 10): i=11 gives 1.45, capped to 1; i=17 gives 0.85; i=19 gives
   * 0.65.
   */
  private void updateRave(int ply, short[] moves, boolean captured) {
    double scale;
    int i;
    if(captured) {
        scale = (double)(ply - this.row);

        for(i = this.row + 1; i < ply; i += 2) {
            int v = moves[i];
            this.raveCounts[v]++;
            // moves closer to this node weigh more, capped at 1
            double wInc = (double)(ply - i) / scale + 0.55D;
            if(wInc > 1.0D) {
                wInc = 1.0D;
            }

            this.valueSums[v] = (float)((double)this.valueSums[v] + wInc);
        }
    } else {
        for(i = this.row + 1; i < ply; i += 2) {
            short moveAt = moves[i];
            this.raveCounts[moveAt]++;
        }
    }

}

  /**
   * Records one playout at this node and returns the value handed to the parent. A node that is
   * already proven changes nothing, but it clears the simulation's finished flag, which ends the
   * loop in backpropagate. Both proven flags are assigned b.isPassAllowed(), so they become true
   * only while passing is allowed.
   */
  private synchronized int updateNode(UCTBoard b, Simulation sim, UCTNode child, int increment) {
    // captured is true when the simulation's reported color equals this node's color, and it
    // decides whether the playout counts as a win here.
    boolean captured = sim.getMove() == this.color;
    int[] libs = sim.getLiberties();
    if(this.provenLoss || this.provenWin) {
        sim.setFinished(false);
        return 0;
    } else {
        ++this.visits;
        if(captured) {
            ++this.wins;
            // A proven loss follows when the other color's liberty count is below row. It also
            // follows when the child just updated is a proven win, this node is fully expanded,
            // and pendingLosses has reached childCount.
            if(libs[SGFUtil.getAlternateColor(this.color)] < this.row) {
                this.provenLoss = b.isPassAllowed();
            } else if(child != null && child.provenWin && this.fullyExpanded && this.pendingLosses == this.childCount) {
                this.provenLoss = b.isPassAllowed();
            }
        } else if(libs[this.color] <= this.row || child != null && child.provenLoss) {
            this.provenWin = b.isPassAllowed();
            // A newly proven win adds one pending loss to the parent, which feeds the parent's
            // test for all children being won.
            if(this.provenWin && this.parent != null) {
                this.parent.addVirtualLoss();
            }
        }

        this.wins += increment;
        if(!this.provenWin && !this.provenLoss) {
            this.value = (float)this.wins / (float)this.visits;
            this.sqrtVisits = (float)Math.sqrt((double)this.visits);
            // RAVE data is updated only above the node where backpropagation started, where child
            // is non-null. updateRave receives !captured, so its weighted branch runs for playouts
            // that did not count as a win here.
            if(child != null) {
                if(this.valueSums == null) {
                    this.initValues(b);
                }

                this.updateRave(b.moveCount, b.getMovePoints(), !captured);
            }
        }

        // When increment is nonzero, a proven-loss node adds its visits minus wins and a
        // proven-win node subtracts its wins, and the result is returned negated. Otherwise the
        // method returns 0.
        if(this.parent != null && increment != 0) {
            if(this.provenLoss) {
                increment += this.visits - this.wins;
            } else if(this.provenWin) {
                increment -= this.wins;
            }

            return -increment;
        } else {
            return 0;
        }
    }
}

  /**
   * Adds the recommended move first when it is positive, then returns the next expansion. Once
   * nothing is left to expand, it falls back to the first child in array order that is not a
   * proven win, or to null.
   */
  private UCTNode nextChild(UCTBoard b, int recommendedMove) {
    if(recommendedMove > 0) {
        this.addChild(b, recommendedMove);
    }

    UCTNode next = this.expandNext(b, false);
    if(next != null) {
        return next;
    } else {
        UCTNode[] candidates = this.children;
        int count = candidates.length;

        for(int index = 0; index < count; ++index) {
            UCTNode child = candidates[index];
            if(child != null && !child.isProvenWin()) {
                return child;
            }
        }

        return null;
    }
  }

  /**
   * Picks the still-legal move with the largest raw RAVE sum plus a random bonus from 0 to 3. It
   * returns 0 when no statistics exist or no move has a count, and addChild ignores 0.
   */
  private int bestRaveMove(UCTBoard b) {
    float max = -1.0F;
    if(this.valueSums == null) {
        return 0;
    } else {
        int maxMove = 0;

        for(int i = 0; i < this.legal.length; ++i) {
            if(this.legal[i] && this.raveCounts[i] > 0) {
                float total = this.valueSums[i] + (float)b.rng.nextInt(4);
                if(total > max) {
                    max = total;
                    maxMove = i;
                }
            }
        }

        return maxMove;
    }


  }

  /**
   * Returns the already created children in creation order. When they are used up and the node is
   * not fully expanded, it has the subclass expand one more child for the first getExpansionLimit
   * rounds, then switches to expandCandidates, and retries. A null result means the node is fully
   * expanded and every child has been handed out.
   */
  private UCTNode expandNext(UCTBoard b, boolean silent) {
    while(true) {
        UCTNode expansion;
        if(this.nextChildIndex < this.childCount) {
            expansion = this.children[this.nextChildIndex];
            ++this.nextChildIndex;
        } else {
            if(!this.fullyExpanded) {
                if(this.expandedCount >= this.getExpansionLimit()) {
                    this.expandCandidates(b);
                } else {
                    this.expandChild(this.expandedCount, b, silent);
                    ++this.expandedCount;
                }

                continue;
            }

            expansion = null;
        }

        return expansion;
    }
  }

  /**
   * Adds the RAVE favourite first and stops if a child is now pending. Otherwise it scans the
   * legal flags, adding children until more than four are pending; for example, with
   * nextChildIndex 3 it stops once childCount reaches 8. If a full scan leaves nothing pending,
   * the node becomes fully expanded.
   */
  private void expandCandidates(UCTBoard b) {
    if(this.valueSums != null) {
        this.addChild(b, this.bestRaveMove(b));
        if(this.nextChildIndex < this.childCount) {
            return;
        }
    }

    // scan legal moves starting from a random point, wrapping around
    int start = b.rng.nextInt(this.legal.length);

    int i;
    for(i = start; i < this.legal.length; ++i) {
        if(this.legal[i]) {
            this.addChild(b, i);
            if(this.nextChildIndex + 4 < this.childCount) {
                return;
            }
        }
    }

    for(i = 0; i < start; ++i) {
        if(this.legal[i]) {
            this.addChild(b, i);
            if(this.nextChildIndex + 4 < this.childCount) {
                return;
            }
        }
    }

    if(this.nextChildIndex == this.childCount) {
        this.fullyExpanded = true;
        return;
    }


  }

  private synchronized void addVirtualLoss() {
    ++this.pendingLosses;
  }

  protected abstract void expandChild(int index, UCTBoard board, boolean silent);

  protected abstract int getExpansionLimit();

  /**
   * Allocates the RAVE arrays and seeds them from the node two levels up, while holding that
   * node's lock. For each move still legal here, the count is capped at 3 and the sum is scaled by
   * the same ratio, which keeps the mean: count 12 with sum 9 becomes count 3 with sum 2.25, so
   * the mean stays 0.75.
   */
  private void initValues(UCTBoard b) {
    this.valueSums = new float[b.getArraySize()];
    this.raveCounts = new int[b.getArraySize()];
    if(this.parent != null && this.parent.parent != null) {
      synchronized(this.parent.parent) {
      if(this.parent.parent.valueSums != null) {
        // inherit a scaled-down share of the grandparent's statistics
        for(int i = 0; i < this.raveCounts.length; ++i) {
            if(this.legal[i]) {
                int count = this.parent.parent.raveCounts[i];
                if(count > 0) {
                    int capped = count;
                    if(capped > 3) {
                        capped = 3;
                    }

                    this.valueSums[i] = this.parent.parent.valueSums[i] * (float)capped / (float)count;
                    this.raveCounts[i] = capped;
                }
            }
        }
      }
      }
    }
  }

  /**
   * Returns the child with the highest value among visited children whose move the board accepts
   * as valid, or null if none qualifies. select uses it once this node is a proven loss.
   */
  private UCTNode bestChild(UCTBoard b) {
    double max = -1.0D;
    UCTNode maxChild = null;
    UCTNode[] candidates = this.children;
    int count = candidates.length;

    for(int index = 0; index < count; ++index) {
        UCTNode child = candidates[index];
        if(child != null && child.visits > 0 && b.isValidMove(child.move) && (double)child.value > max) {
            max = (double)child.value;
            maxChild = child;
        }
    }

    return maxChild;
  }

  /**
   * Chooses the child to descend into. Expansion is tried first. Each untried legal move is then
   * scored by exploration plus its RAVE mean to set a baseline. The method returns the existing
   * child that beats this baseline under a blended RAVE and value score; if none does, it adds the
   * baseline move through nextChild.
   */
  public final synchronized UCTNode select(UCTBoard b, int ply, boolean silent) {
    this.ensureInitialized(b);
    // A fully expanded node whose only child has already been handed out returns that child
    // without scoring.
    if(this.fullyExpanded && this.nextChildIndex == 1 && this.childCount == 1) {
        return this.children[0];
    }

    // Expansion takes priority while wins equals visits, while there are fewer than four children,
    // or while some children have not yet been handed out.
    if(this.wins == this.visits || this.childCount < 4 || this.nextChildIndex < this.childCount) {
        UCTNode next = this.expandNext(b, silent);
        if(next != null) {
            return next;
        }
    }

    if(this.provenLoss) {
        return this.bestChild(b);
    }

    // getWinRates supplies three coefficients: index 0 is the exploration factor, index 1 is the
    // weight used in the RAVE blend, and index 2 is the scale for RAVE counts. At ply 0 with a
    // positive boardSize, the exploration factor is forced to 2.
    double[] cParams = b.getWinRates();
    float speculativeWeight = (float)cParams[1];
    float rScale = (float)cParams[2];
    float minMoveFactor = (float)cParams[0];
    if(this.boardSize > 0 && ply == 0) {
        minMoveFactor = 2.0F;
    }

    double bestRaveScore = -1.0D;
    // Example: with factor 1 and 100 visits, ln 100 is about 4.61 and expFactor is about 2.15.
    double expFactor = (double)minMoveFactor * Math.sqrt(Math.log((double)this.visits));
    float[] valueSumsLocal = this.valueSums;
    int[] raveCountsLocal = this.raveCounts;
    int raveMove = -1;

    int i;
    for(i = 0; i < this.legal.length; ++i) {
        if(this.legal[i]) {
            // Each untried move is scored as if it had one visit, plus noise of at most 7/2048 to
            // break ties. Existing children must beat the best such score to be chosen.
            double static_ = expFactor / 1.0D + (double)b.rng.nextInt(8) / 2048.0D;
            if(this.valueSums != null && this.raveCounts[i] > 0) {
                static_ += (double)valueSumsLocal[i] / (double)raveCountsLocal[i];
            }

            if(static_ > bestRaveScore) {
                bestRaveScore = static_;
                raveMove = i;
            }
        }
    }

    // at the root, children far ahead of the runner-up are not explored further
    int visitLimit;
    // Example: children with 50, 30 and 12 visits give visitLimit 40, so the 50-visit child is
    // skipped this time. A child that is a proven loss is returned at once.
    if(ply == 0) {
        int maxVisits = 0;
        int secondVisits = 0;
        UCTNode[] candidates = this.children;
        int raveCount = candidates.length;

        for(int visitFloor = 0; visitFloor < raveCount; ++visitFloor) {
            UCTNode candidate = candidates[visitFloor];
            if(candidate != null) {
                if(candidate.provenLoss) {
                    return candidate;
                }

                if(!candidate.provenWin) {
                    int childVisits = candidate.visits;
                    if(maxVisits < childVisits) {
                        secondVisits = maxVisits;
                        maxVisits = childVisits;
                    } else if(secondVisits < childVisits) {
                        secondVisits = childVisits;
                    }
                }
            }
        }

        visitLimit = secondVisits + 10;
    } else {
        visitLimit = Integer.MAX_VALUE;
    }

    UCTNode selected = null;
    UCTNode[] nodes = this.children;
    int nodeCount = nodes.length;

    for(int index = 0; index < nodeCount; ++index) {
        UCTNode child = nodes[index];
        if(child != null) {
            if(child.provenLoss) {
                return child;
            }

            // A child with no visits has sqrtVisits 0. With a positive expFactor its exploration
            // term becomes infinite, so it outscores the baseline.
            if(!child.provenWin && child.visits < visitLimit) {
                double score = (double)child.visits;
                double valueScore = (double)child.value;
                int crt = raveCountsLocal != null ? raveCountsLocal[child.move] : 0;
                double raveScore = 0.0D;
                if(crt > 0) {
                    raveScore = (double)valueSumsLocal[child.move] / (double)crt;
                }

                double expValue;
                if(score == 0.0D) {
                    expValue = raveScore;
                } else if(crt > 0) {
                    // blend RAVE estimate with the child's own value
                    double cref = (double)((int)((float)crt * rScale));
                    // The blend weight falls as the child's own visits grow. For example, crt 20
                    // and rScale 1 give cref 20; with 10 visits and weight 100 the denominator is
                    // 20+10+2=32, so the RAVE mean gets weight 0.625 and the child's value gets
                    // 0.375.
                    expValue = cref / (cref + score + score * cref / (double)speculativeWeight);
                    expValue = expValue * raveScore + (1.0D - expValue) * valueScore;
                } else {
                    expValue = valueScore;
                }

                double childScore = expValue + (expFactor / (double)child.sqrtVisits + (double)b.rng.nextInt(8) / 2048.0D);
                if(childScore > bestRaveScore) {
                    bestRaveScore = childScore;
                    selected = child;
                }
            }
        }
    }

    if(selected != null) {
        return selected;
    }

    // No child beat the untried-move baseline, so that move (raveMove, or -1 if there is none)
    // goes to nextChild, which adds it only when it is positive.
    return this.nextChild(b, raveMove);
}

  /**
   * Limits the node to its current children plus pass. On first use it marks itself fully
   * expanded, which stops expandNext from creating more children, then enables and adds move 1 and
   * hands out the next pending child. Once something has been handed out, later calls on a fully
   * expanded node return the first child.
   */
  public final synchronized UCTNode expandAndSelect(UCTBoard b, int ply) {
    this.ensureInitialized(b);
    UCTNode next;
    if(this.fullyExpanded && this.nextChildIndex > 0) {
        next = this.children[0];
    } else {
        this.fullyExpanded = true;
        this.allowPass();
        this.addChild(b, 1);
        next = this.expandNext(b, false);
    }

    return next;
  }

  /**
   * Ignores move 0 and any move whose legal flag is cleared, so each move becomes a child at most
   * once. The array doubles when childCount reaches length-1; for example, 10 slots grow to 20 on
   * the tenth insert, which keeps at least one null slot at the end.
   */
  public void addChild(UCTBoard b, int nextMove) {
    if(nextMove != 0 && this.legal[nextMove]) {
        UCTNode child = this.createChild(b, nextMove);
        this.legal[child.move] = false;
        if(this.childCount >= this.children.length - 1) {
            UCTNode[] newChildren = new UCTNode[this.children.length * 2];
            System.arraycopy(this.children, 0, newChildren, 0, this.children.length);
            this.children = newChildren;
        }

        this.children[this.childCount++] = child;
    }

  }

  /**
   * Loads the legal-move flags and a 10-slot child array once. addChild, allowPass and the
   * expansion code index these arrays, so this must run before them.
   */
  public synchronized void ensureInitialized(UCTBoard b) {
    if(this.legal == null) {
        this.legal = b.getLegalMoves();
        this.children = new UCTNode[10];
    }

  }

  /**
   * Applies this node's move. It reads the parent, so it is only valid below the root. The flag
   * passed to the board is false only when the parent is fully expanded with exactly one child. A
   * nonzero status is handed to the simulation and reported as true.
   */
  public boolean playMove(UCTBoard board, Simulation sim) {
    int status = board.playMove(this.move, this.parent.childCount > 1 || !this.parent.hasSingleChild());
    if(status != 0) {
        sim.setState(status, board);
        return true;
    } else {
        return false;
    }
  }

  private synchronized boolean hasSingleChild() {
    return this.fullyExpanded && this.childCount == 1;
  }

  public void allowPass() {
    this.legal[1] = true;
  }

  /**
   * Picks a child by visits times (0.1 plus value), so 200 visits at 0.6 score 140. When the board
   * is not terminal, random noise up to this node's visits is added. Proven-win children are
   * skipped unless this node is a proven loss, in which case the move must also be legal. The
   * first non-null child is the fallback.
   */
  public final UCTNode mostVisitedChild(UCTBoard b) {
    UCTNode secondChoice = null;
    double max = -1.0D;
    UCTNode[] candidates = this.children;
    int count = candidates.length;

    for(int index = 0; index < count; ++index) {
        UCTNode child = candidates[index];
        if(child != null) {
            if(child.provenLoss && b.isTerminal()) {
                return child;
            }

            double score = (double)child.visits * (0.1D + (double)child.value);
            if(!b.isTerminal()) {
                score += b.rng.nextDouble() * (double)this.visits;
            }

            if(secondChoice == null) {
                secondChoice = child;
            }

            if((!child.provenWin || this.provenLoss) && (!this.provenLoss || b.isLegalMove(child.move)) && score > max) {
                max = score;
                secondChoice = child;
            }
        }
    }

    return secondChoice;
  }

  /**
   * Reports whether the search can stop. It scores children by visits times (0.2 plus value) under
   * the same filter as mostVisitedChild; crtVisits holds the top score and maxVisits the
   * runner-up. The result is true when the runner-up plus 20 is below 2% of the top, so a top of
   * 5000 needs a runner-up under 80.
   */
  public final synchronized boolean isDecided(UCTBoard b) {
    boolean result = false;
    double maxVisits = 0.0D;
    double crtVisits = 0.0D;
    UCTNode[] candidates = this.children;
    int count = candidates.length;

    for(int index = 0; index < count; ++index) {
        UCTNode child = candidates[index];
        if(child != null) {
            if(child.provenLoss && b.isTerminal()) {
                return true;
            }

            double score = (double)child.visits * (0.2D + (double)child.value);
            if((!child.provenWin || this.provenLoss) && (!this.provenLoss || b.isLegalMove(child.move))) {
                if(score > crtVisits) {
                    maxVisits = crtVisits;
                    crtVisits = score;
                } else if(score > maxVisits) {
                    maxVisits = score;
                }
            }
        }
    }

    result = maxVisits + 20.0D < crtVisits * 0.02D;
    return result;
  }

  /**
   * Starts at this node and updates each ancestor in turn, passing along the node just updated as
   * child. The walk stops early when updateNode meets a proven node and clears the finished flag.
   */
  public void backpropagate(UCTBoard b, Simulation sim) {
    sim.setFinished(true);
    int increment = 0;
    UCTNode child = null;

    for(UCTNode node = this; node != null && sim.isFinished(); node = node.parent) {
        increment = node.updateNode(b, sim, child, increment);
        child = node;
    }

  }

  public int getVisits() {
    return this.visits;
  }

  public double getValue() {
    return (double)this.value;
  }

  public boolean isProvenWin() {
    return this.provenWin;
  }

  public boolean isProvenLoss() {
    return this.provenLoss;
  }

  /**
   * Child constructor: color comes from the side to play, unlike the root, which takes the
   * opponent's color.
   */
  public UCTNode(UCTNode parent, UCTBoard b, int move) {
    this.parent = parent;
    this.row = (short)b.moveCount;
    this.move = (short)move;
    this.color = (byte)b.colorToPlay;
    this.boardSize = b.getMoveCount();
  }
}
