/*
 * Abstract playout board that keeps a pool of empty cells to draw random moves from. Capture and
 * clearPoint hooks append freed cells, so the pool can hold occupied or repeated entries. When an
 * append would overflow, compactEmptyCells removes them. initEmptyCells must run before the pool
 * is used; until then emptyCells is null and the hooks skip it. colorCounts records, per color,
 * the move count at which that color last played a legal move through playMove.
 */
package net.alromex.engine.montecarlo;

import go.board.Chain;
import go.board.GoBoard;
import go.board.RuleSet;

public abstract  class UCTBoard extends PatternBoard {

    public int[] colorCounts = new int[3];

    public final BiasedRandom  rng       = new BiasedRandom();
    /**
     * Board indices stored as shorts; only the first emptyCount entries are live, and they may be
     * stale or repeated.
     */
    private   short[] emptyCells;
    private   int     emptyCount   = 0;

    protected UCTBoard(RuleSet ruleSet, int sizeX, int sizeY) {
        super(ruleSet, sizeX, sizeY);
    }

    protected void restoreEmptyCount() {
        ++emptyCount;
    }

    public abstract boolean isTerminal();
    public abstract boolean isPassAllowed();
    public abstract double[] getWinRates();
    public abstract boolean[] getLegalMoves();

    public abstract int getMoveCount();
    public abstract int playRandomMove(final int color);

    public abstract void recordSimulation(final Simulation simulation);

    // drops occupied and duplicate entries from the empty cell list
    private void compactEmptyCells() {
        // A new counter value means stamps left by earlier passes do not count as visits.
        resetVisitStamps();
        ++visitCounter;
        // Walking backwards means the entry moved in from the end has already been checked. For
        // example, [5,7,5] with count 3 becomes [5,7] with count 2.
        for (int i = emptyCount-1; i >= 0; --i) {
            short cell = emptyCells[i];
            if (cells[cell] == 0 && visitStamps[cell] != visitCounter) {
                visitStamps[cell] = visitCounter;
            }
            else {
                emptyCells[i] = emptyCells[--emptyCount];
            }
        }
    }

    @Override
    protected void removeCaptured(Chain dead) {
        if (emptyCells != null) {

            // Compacting first keeps the appends within the sizeX*sizeY capacity.
            if (emptyCount + dead.stoneCount > emptyCells.length) { compactEmptyCells(); }
            for (int i = 0; i < dead.stoneCount; ++i) {
                emptyCells[emptyCount++] = dead.stones[i];
            }
        }
        // The freed stones are queued before the base class clears them.
        super.removeCaptured(dead);
    }

    @Override
    protected void clearPoint(int point) {
        if (emptyCells != null) {
            if (emptyCount + 1 > emptyCells.length) { compactEmptyCells(); }
            emptyCells[emptyCount++] = (short) point;

        }
        super.clearPoint(point);
    }

    @Override
    public void copyBoard(GoBoard source) {
        super.copyBoard(source);
        UCTBoard boardSource = (UCTBoard)source;
        colorCounts[1] = boardSource.colorCounts[1];
        colorCounts[2] = boardSource.colorCounts[2];
    }

    /**
     * Rebuilds the pool from scratch and reallocates it only when the board area changes. Only
     * cells equal to 0 are taken, so off-board cells are skipped.
     */
    protected void initEmptyCells() {
        emptyCount = 0;
        // one pass to collect the empty cells
        if (emptyCells == null || emptyCells.length != sizeX * sizeY) {
            emptyCells = new short[sizeX * sizeY];
        }
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] == 0) {
                emptyCells[emptyCount++] = (short)i;
            }
        }
    }

    /**
     * Stores the current move count for the player to move only when isLegal is true. It then
     * passes move to playRandomMove and returns that call's result.
     */
    public int playMove(int move, boolean isLegal) {
        if (isLegal) { colorCounts[colorToPlay] = moveCount; }
        move = playRandomMove(move);
        return move;
    }

    /**
     * When goodMove is 0, occupied entries are first dropped from the end of the list. Each pass
     * draws r from 0..i and rotates three slots, so the drawn cell lands at index emptyCount. The
     * first drawn cell that is empty is returned; if none is found, the result is -1.
     */
    protected int selectRandomEmptyCell(int goodMove) {
        if (goodMove == 0) { while (cells[ emptyCells[--emptyCount] ] != 0) {}}
        int count = emptyCount - goodMove;

        for (int i = count; i >= 0; --i) {
            int r = rng.nextInt(i+1);
            int emptyCell = emptyCells[r];
            emptyCells[r] = emptyCells[i];
            emptyCells[i] = emptyCells[emptyCount];
            emptyCells[emptyCount] = (short)emptyCell;
            if (cells[emptyCell] == 0) { return emptyCell; }
        }
        return -1;
    }


    @Override
    public int getArraySize() {  return getIndex(sizeX, sizeY) + 1 ; }

    protected void checkConsistency(int i) {
        // The argument is ignored; this checks the whole board state.
        verifyState();
    }
}
