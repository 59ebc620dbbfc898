/*
 * Tracks a line as ordered, non-overlapping segments held in a TreeMap keyed by start position,
 * each with a dimmed flag. init must run first to create one whole segment. removeRange and
 * setDimmed then cut segments with splitAt, which uses findSegment to locate the segment covering
 * a position, and act on every segment whose start lies in the half-open range [start,end).
 */
package net.alromex.sgf.util;

import java.util.Map;
import java.util.TreeMap;

public class BoardLine {
    private TreeMap<Double, BoardLineSegment> segments = new TreeMap<Double, BoardLineSegment>();

    /**
     * Cuts the covering segment in two, both halves keeping its dimmed flag, e.g. [0,10] split at
     * 4 becomes [0,4] and [4,10]; a position on a boundary or outside every segment changes
     * nothing.
     */
    void splitAt(double pos) {
        BoardLineSegment segment = findSegment(pos, true);
        if (segment != null) {
            addSegment(new BoardLineSegment(pos, segment.end, segment.dimmed));
            segment.end = pos;
        }
    }

    BoardLineSegment findSegment(double pos, boolean excludeBoundaries) {
        // floorEntry gives the segment with the greatest start not above pos; it counts only if
        // pos is not past its end.
        Map.Entry<Double, BoardLineSegment> entry = segments.floorEntry(pos);
        if (entry == null) {
            return null;
        }
        BoardLineSegment segment = entry.getValue();
        if (segment.end < pos) {
            return null;
        }
        if (excludeBoundaries && (segment.start == pos || segment.end == pos)) {
            return null;
        }
        return segment;
    }

    public void init(double start, double end) {
        segments.clear();
        segments.put(start, new BoardLineSegment(start, end, false));
    }

    public void removeRange(double start, double end) {
        splitAt(start);
        // Splitting at both ends first makes segment starts line up with the range, so clearing
        // the keys in [start,end) removes it exactly: [0,10] minus (3,6) leaves [0,3] and [6,10].
        splitAt(end);
        segments.subMap(start, end).clear();
    }

    public void setDimmed(double start, double end, boolean dimmed) {
        BoardLineSegment segment = findSegment(start, false);
        // Splits only where the covering flag differs, so neighbours that already match stay
        // whole.
        if (segment != null && segment.dimmed != dimmed) {
            splitAt(start);
        }
        segment = findSegment(end, false);
        if (segment != null && segment.dimmed != dimmed) {
            splitAt(end);
        }
        for (BoardLineSegment s : segments.subMap(start, end).values()) {
            s.dimmed = dimmed;
        }
    }

    void addSegment(BoardLineSegment x) {
        segments.put(x.start, x);
    }

}
