/*
 * Follows one orientation and color variant of the pattern through a replay. pos is the remaining
 * weighted mismatch, lowered as cells take their pattern color and raised as they lose it. onMove
 * opens a SearchMatch when pos improves below the limit, or blocks the searcher once diff exceeds
 * the limit with no active match. onCommit runs on undo: it closes matches, stacked through
 * parent, and hands them to the owner, and it unblocks the searcher when undo reaches the move
 * where it blocked.
 */
package net.alromex.sgf.search.algo;

import net.alromex.sgf.search.engine.FastBoard;
import net.alromex.sgf.view.BoardTransform;

final class RotationSearcher {
    private final PatternSearch owner;
    private int diff;
    private boolean first = true;
    private int pos;
    private int lastPos;
    private int blockedAt;
    private boolean matchActive;
    private SearchMatch currentMatch;
    private BoardTransform transform;

    RotationSearcher(PatternSearch owner) {
        this.owner = owner;
    }

    void reset(int diff) {
        pos = diff;
        // An orientation that does not fit starts with Short.MAX_VALUE, so it is blocked until
        // undo reaches that position, which effectively never happens.
        this.diff = first ? 0 : Short.MAX_VALUE;
        currentMatch = null;
        blockedAt = first ? -1 : Short.MAX_VALUE;
        matchActive = false;
        lastPos = pos;
    }

    void setTransform(BoardTransform transform, boolean first) {
        this.transform = transform;
        this.first = first;
    }

    /**
     * Every move is logged into the open match, even when blocked. A match opens on a match-check
     * move once pos is below the limit and either all cells matched from the start or pos improved
     * since the last move.
     */
    boolean onMove(int pos, int limit, int code) {
        if (currentMatch != null) {
            currentMatch.addMove(pos, code);
        }
        if (blockedAt >= 0) {
            return false;
        }
        if (matchActive) {
            // A further improvement restarts the match at the new score; a worse score ends the
            // active phase, but the match stays stacked.
            if (this.pos < lastPos)
                currentMatch.reset(transform, pos, this.pos);
            else {
                currentMatch.startPos = pos;
                if (this.pos > lastPos) {
                    matchActive = false;
                }
            }
        } else if (this.pos < limit && (this.pos == 0 && lastPos == 0 && currentMatch == null || this.pos < lastPos)) {
            final boolean toAdd = FastBoard.isMatchCheck(code);
            if (toAdd) {
                currentMatch = new SearchMatch(owner.maxContinuationDepth, currentMatch, transform, pos, this.pos);
                matchActive = true;
            }
        } else if (diff > limit && (currentMatch == null || !currentMatch.isActive())) {
            blockedAt = pos;
            return false;
        }
        lastPos = this.pos;
        return true;
    }

    void addDelta(int delta, int color, int aColor1, int aColor2) {
        if (blockedAt >= 0)
            return;
        // Example with delta 2 and color 1: a move from 0 to 1 lowers pos by 2, and removing it
        // raises pos by 2 again.
        pos += (aColor1 == color ? delta : 0) + (aColor2 == color ? -delta : 0);
    }

    void addDeltaAndDiff(int delta, int color, int aColor1, int aColor2) {
        if (blockedAt >= 0)
            return;
        pos += (aColor1 == color ? delta : 0) + (aColor2 == color ? -delta : 0);
        diff += aColor1 != color ? -delta : 0;
    }

    void addDeltaAndCount(int delta, int color, int aColor1, int aColor2) {
        if (blockedAt >= 0)
            return;
        pos += (aColor1 == color ? delta : 0) + (aColor2 == color ? -delta : 0);
        diff += aColor2 == color ? 0 : delta;
    }

    /**
     * Also records the current pos as lastPos, so the next onMove compares against the score at
     * this undo.
     */
    boolean hasActiveMatch(int pos) {
        lastPos = this.pos;
        return currentMatch != null;
    }

    void onCommit(int pos, int key) {
        // Evaluated before the blocked check, so the match drops its last move on every undo step
        // even while blocked.
        boolean closed = currentMatch != null && (currentMatch.closeMatch(pos, key) || currentMatch.getPos() == pos);
        if (blockedAt >= 0) {
            // A blocked searcher resumes only when undo reaches the exact position where it
            // blocked.
            if (pos != blockedAt)
                return;
            blockedAt = -1;
        }
        if (currentMatch != null) {
            if (!matchActive && pos == currentMatch.startPos) {
                matchActive = true;
            }
            if (closed) {
                SearchMatch removed = currentMatch;
                // The closed match is unlinked and recorded, and its parent becomes current again;
                // it is active only if undo is back at its start.
                currentMatch = currentMatch.parent;
                removed.parent = null;
                owner.recordMatch(removed, transform);
                matchActive = currentMatch != null && pos == currentMatch.startPos;
            } else if (matchActive) {
                currentMatch.startPos = pos;
            }
        }
    }

    boolean isOpen() {
        return blockedAt < 0;
    }
}
