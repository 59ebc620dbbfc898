/*
 * Keeps the same segment model as BoardLine in a plain list ordered by start, updating it by
 * scanning every segment and picking one of four overlap cases for each. init must run first to
 * create one undimmed segment. removeRange cuts gaps and setDimmed changes flags, inserting new
 * pieces right after the current index so the list stays in order.
 */
package net.alromex.sgf.util;

import java.util.ArrayList;
import java.util.List;

public class BoardLineSimple {

    private List<BoardLineSegment> segments = new ArrayList<BoardLineSegment>(20);

    public void init(double start, double end) {
        segments.clear();
        segments.add(new BoardLineSegment(start, end, false));
    }

    public void removeRange(double start, double end) {
        for (int i = 0; i < segments.size(); i++) {
            BoardLineSegment segment = segments.get(i);
            // Segments that only touch the range at an edge are skipped, since the range is
            // half-open.
            if (start >= segment.end || end <= segment.start) {
                continue;
            }
            if (start <= segment.start && end >= segment.end) {
                // Whole segment covered: removal shifts the rest left, so i steps back to revisit
                // this index.
                segments.remove(i--);
            } else if (start <= segment.start && end < segment.end) {
                segments.set(i, new BoardLineSegment(end, segment.end, segment.dimmed));
            } else if (start > segment.start && end >= segment.end) {
                segments.get(i).end = start;
            } else {
                // Range strictly inside: the tail piece is inserted after the segment, then the
                // segment is cut, e.g. [0,10] minus (3,6) gives [0,3] and [6,10].
                segments.add(i + 1, new BoardLineSegment(end, segment.end, segment.dimmed));
                segments.get(i).end = start;
            }
        }
    }

    public void setDimmed(double start, double end, boolean dimmed) {
        for (int i = 0; i < segments.size(); i++) {
            BoardLineSegment segment = segments.get(i);
            if (start >= segment.end || end <= segment.start) {
                continue;
            }
            // Segments already carrying the wanted flag are never split.
            if (dimmed != segment.dimmed) {
                if (start <= segment.start && end >= segment.end) {
                    segment.dimmed = dimmed;
                } else if (start > segment.start && end >= segment.end) {
                    segments.add(i + 1, new BoardLineSegment(start, segment.end, dimmed));
                    segments.get(i).end = start;
                } else if (start <= segment.start && end < segment.end) {
                    segments.add(i + 1, new BoardLineSegment(end, segment.end, segment.dimmed));
                    segments.get(i).dimmed = dimmed;
                    segments.get(i).end = end;
                } else {
                    // Both inserts go to i + 1, so the middle piece pushes the tail right, giving
                    // [segment.start,start], [start,end], [end,segment.end]; the loop visits the
                    // new pieces later, but they need no further change.
                    segments.add(i + 1, new BoardLineSegment(end, segment.end, segment.dimmed));
                    segments.add(i + 1, new BoardLineSegment(start, end, dimmed));
                    segments.get(i).end = start;
                }
            }
        }
    }

    /**
     * Returns the live list, so changes made by callers change this line.
     */
    public List<BoardLineSegment> getSegmenets() {
        return segments;
    }

    @Override
    public String toString() {
        return "BoardLineSimple(segmenets=" + this.getSegmenets() + ")";
    }
}
