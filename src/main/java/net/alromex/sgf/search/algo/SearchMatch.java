/*
 * Records the moves played after a match was found and turns them into SearchDeviation entries
 * while the replay backs out. addMove appends move codes during forward replay and counts setup
 * stones separately. It sets a cutoff once depth continuation moves are stored or a setup move
 * follows continuations. closeMatch runs once per undo step: it emits one deviation when moves
 * changed since the last emission or when undo reaches the cutoff, then pops the last move.
 * filterMismatches keeps only deviations that begin with a given prefix.
 */
package net.alromex.sgf.search.algo;

import java.util.ArrayList;
import java.util.Iterator;

import net.alromex.sgf.search.SearchDeviation;
import net.alromex.sgf.search.engine.FastBoard;
import net.alromex.sgf.search.engine.SearchAlgoMatchInfo;
import net.alromex.sgf.view.AbstractBoard;
import net.alromex.sgf.view.BoardTransform;

/**
 * One pattern match candidate, with the deviating continuations collected for it.
 */
final class SearchMatch implements SearchAlgoMatchInfo {
    /**
     * Scratch buffer reused for unpacking each move before rotation.
     */
    private final byte[] packedBuf = new byte[4];
    final int depth;
    int startPos;
    int pos;
    int diff;

    private int firstMove = -1;
    private int moveCount = 0;
    private int setupCount = 0;
    private int[] moves;
    private boolean dirty;
    private int stepCount = 0;
    private int cutoff = -1;
    private BoardTransform transform;
    private AbstractBoard matchingPosition;
    private ArrayList<SearchDeviation> mismatches;

    SearchMatch parent;

    SearchMatch(int depth, SearchMatch parent, BoardTransform transform, int startPos, int diff) {
        this.depth = depth;
        this.parent = parent;
        reset(transform, startPos, diff);
    }

    private void growMoves() {
        // Grows to 10 + twice the old length; for example 5 becomes 20.
        int[] newArr = new int[10 + moves.length * 2];
        System.arraycopy(moves, 0, newArr, 0, moves.length);
        moves = newArr;
    }

    /**
     * @param prefix prefix pattern to filter matches
     * @return number of remained mismatches
     */
    public int filterMismatches(SearchDeviation prefix) {
        int prefLen = prefix.getLength();
        for (Iterator<SearchDeviation> dev = mismatches.iterator(); dev.hasNext();) {
            SearchDeviation deviation = dev.next();
            // A deviation survives only if its common start with the prefix covers the whole
            // prefix.
            if (deviation.getEqualStartLen(prefix) < prefLen) {
                dev.remove();
            }
        }
        return mismatches.size();
    }

    void addMove(int pos, int move) {
        // Counted for every step, including nop moves and steps after the cutoff, so that each
        // closeMatch undo step pairs with one addMove.
        ++stepCount;
        if (FastBoard.isNopMove(move) || cutoff >= 0)
            return;
        final boolean match = !FastBoard.isMatchCheck(move);
        if (moveCount == 0) {
            firstMove = pos;
            if (moves == null) {
                // A list that starts with a setup stone gets 10 extra slots beyond depth.
                moves = new int[match ? 10 + depth : depth];
            }
        } else if (match && moveCount - setupCount != 0) {
            // setup move after continuation moves: cut here
            cutoff = stepCount - 1;
            return;
        } else if (moves.length <= moveCount) {
            growMoves();
        }

        moves[moveCount++] = move;
        if (match) {
            // setup stone
            ++setupCount;
        } else if (moveCount - setupCount >= depth) {
            cutoff = stepCount;
        }
        dirty = true;
    }

    void reset(BoardTransform transform, int pos, int diff) {
        this.transform = transform;
        startPos = this.pos = pos;
        this.diff = diff;
        if (mismatches != null)
            mismatches.clear();
        firstMove = -1;
        moveCount = setupCount = 0;
        moves = null;
        stepCount = 0;
        cutoff = -1;
        dirty = true;
    }

    boolean closeMatch(int pos, int move) {
        // Emits when unsaved moves exist and no cutoff is set, or when undo reaches the cutoff
        // step; either way the state is cleared so one sequence is emitted once.
        if (dirty && cutoff < 0 || cutoff == stepCount) {
            cutoff = -1;
            dirty = false;
            BoardTransform inv = transform.inverse();
            SearchDeviation.SearchDeviationBuilder builder = SearchDeviation.getBuilder();
            builder.setPos(this.pos);
            builder.setLength(moveCount);
            builder.setSetupLen(setupCount);
            for (int i = 0; i < moveCount; i++) {
                FastBoard.getPacked(moves[i], packedBuf);
                // Each move is mapped through the inverse of the match transform before it is
                // stored in the deviation.
                inv.rotate(packedBuf);
                builder.setContinuation(i, packedBuf[0], packedBuf[1], packedBuf[2], packedBuf[3] != 0);
            }
            SearchDeviation deviation = builder.create();
            if (mismatches == null)
                mismatches = new ArrayList<SearchDeviation>();
            mismatches.add(deviation);
        }
        if (cutoff < 0 && !FastBoard.isNopMove(move)) {
            // Pops the last move; if that leaves setupCount above moveCount, the popped move was a
            // setup stone. Example: 3 and 3 become 2 and 2.
            if (setupCount > --moveCount)
                setupCount--;
        }
        // True once every recorded step is undone, meaning replay is back before the first
        // addMove.
        return --stepCount < 0;
    }

    boolean isActive() {
        return cutoff < 0;
    }

    void setMatchingPosition(AbstractBoard matchingPosition) {
        this.matchingPosition = matchingPosition;
    }

    public int getDiff() {
        return diff;
    }

    public AbstractBoard getMatchingPosition() {
        return matchingPosition;
    }

    public ArrayList<SearchDeviation> getMismatch() {
        return mismatches;
    }

    public int getPos() {
        return pos;
    }
}
