/*
 * Holds one stretch of a board line with a fixed start, a changeable end and a dimmed flag; the
 * board line classes in this package change end and dimmed directly.
 */
package net.alromex.sgf.util;

public class BoardLineSegment implements Comparable<BoardLineSegment> {
    final double start;
    double end;
    boolean dimmed;

    /**
     * Orders by start alone, so end and dimmed play no part in comparisons.
     */
    public int compareTo(BoardLineSegment other) {
        return Double.compare(start, other.start);
    }

    public BoardLineSegment(double start, double end, boolean dimmed) {
        super();
        this.start = start;
        this.end = end;
        this.dimmed = dimmed;
    }

    public double getEnd() {
        return end;
    }

    public double getStart() {
        return start;
    }

    public boolean isDimmed() {
        return dimmed;
    }

    @Override
    public String toString() {
        return "BoardLineSegment(start=" + this.getStart() + ", end=" + this.getEnd() + ", dimmed=" + this.isDimmed()
                + ")";
    }

}
