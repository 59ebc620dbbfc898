/*
 * Rectangle of board coordinates stored as byte bounds, with lowX/lowY no greater than
 * highX/highY. Single points come from a lazily created 52 by 52 table, so getArea(x, y) hands out
 * shared instances, and readResolve keeps that true after deserialization. The factory methods
 * normalize corner order. Intersection and union fall back to sets of points wrapped in
 * ComplexArea when either side is not rectangular, or when the result cannot be one rectangle.
 */
package net.alromex.sgf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import go.board.GameSetup;

import net.alromex.sgf.view.BoardTransform;

public class BoardArea implements Serializable, Iterable<BoardPosition> {

    /**
     * Indexed [x][y]; coordinates outside 0..51 throw ArrayIndexOutOfBoundsException.
     */
    private static BoardArea[][] cache = null;
    protected byte lowX, highX, lowY, highY;

    protected BoardArea() {
    }

    private static synchronized void initCache() {
        if (cache == null) {
            cache = new BoardArea[52][52];
        }
    }

    private static synchronized void cacheArea(int x, int y) {
        if (cache[x][y] == null) {
            cache[x][y] = new BoardArea(x, y);
        }
    }

    /**
     * Unsynchronized fast path; the synchronized helpers check again before creating, so a racing
     * caller does not replace an instance already stored.
     */
    public static BoardArea getArea(int x, int y) {
        if (cache == null) {
            initCache();
        }
        if (cache[x][y] == null) {
            cacheArea(x, y);
        }
        return cache[x][y];
    }

    /**
     * Reads two characters per point; an odd trailing character is skipped, and an empty string
     * gives a ComplexArea built from no points.
     */
    public static BoardArea parsePackedString(String str) {
        if (str == null) {
            return null;
        }

        Set<BoardPosition> points = new HashSet<BoardPosition>(str.length() / 2 + 1);

        for (int i = 0; i < str.length() - 1; i = i + 2) {
            points.add(BoardPosition.getSGFPositionNew(str.substring(i, i + 2)));
        }

        return new ComplexArea(points);
    }

    /**
     * Use the cached instance for single points when deserializing.
     */
    private Object readResolve() {
        if (isSingle()) {
            return getArea(lowX, lowY);
        } else {
            return this;
        }
    }

    /**
     * Only the two corners are checked, because transform rebuilds the area from those corners
     * alone.
     */
    public boolean canTransform(BoardTransform tr, GameConf gameConf) {
        BoardPosition lowP = BoardPosition.getPosition(lowX, lowY);
        BoardPosition hiP = BoardPosition.getPosition(highX, highY);

        return tr.canRotate(lowP, gameConf) && tr.canRotate(hiP, gameConf);
    }

    /**
     * Chebyshev distance to the rectangle: for x 2..4, y 2..4 and point (7,3), tmpX is 3 and tmpY
     * is -1, giving 3. A negative component arises only on an axis already within range, and max
     * discards it.
     */
    public int distanceToBounding(int x, int y) {
        if (isIncluded(x, y)) {
            return 0;
        }

        int tmpX = x > highX ? x - highX : lowX - x;
        int tmpY = y > highY ? y - highY : lowY - y;

        return Math.max(tmpX, tmpY);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BoardArea)) {
            return false;
        }

        BoardArea area = (BoardArea) obj;

        // Comparison with the point-set subclass is left to its own equals, so both directions
        // follow the same rule.
        if (area instanceof ComplexArea) {
            return area.equals(this);
        } else {
            return (area.highX == highX && area.lowX == lowX && area.lowY == lowY && area.highY == highY);
        }
    }

    public ArrayList<BoardPosition> getAsPointList() {
        ArrayList<BoardPosition> points = new ArrayList<BoardPosition>((highX - lowX + 1) * (highY - lowY + 1));

        for (int x = lowX; x <= highX; x++) {
            for (int y = lowY; y <= highY; y++) {
                points.add(BoardPosition.getPosition(x, y));
            }
        }

        return points;
    }

    public Set<BoardPosition> getPointSet() {
        Set<BoardPosition> points = new HashSet<BoardPosition>((highX - lowX + 1) * (highY - lowY + 1));

        for (int x = lowX; x <= highX; x++) {
            for (int y = lowY; y <= highY; y++) {
                points.add(BoardPosition.getPosition(x, y));
            }
        }

        return points;
    }

    @Override
    public int hashCode() {
        // Mixes the four bounds with multiplier 89; for the single point (0,0) this gives
        // 445*89*89*89 = 313,711,205.
        int h = (445 + lowX) * 89 + highX;
        h *= 89;
        h += lowY;
        h *= 89;
        h += highY;
        return h;
    }

    /**
     * For (0,0)-(4,4) and (3,2)-(8,3) the rectangle case gives (3,2)-(4,3); disjoint rectangles
     * give an empty ComplexArea.
     */
    public BoardArea intersection(BoardArea b) {
        if (this.isRectangular() && b.isRectangular()) {
            int iX1 = Math.max(getLowX(), b.getLowX());
            int iY1 = Math.max(getLowY(), b.getLowY());
            int iX2 = Math.min(getHighX(), b.getHighX());
            int iY2 = Math.min(getHighY(), b.getHighY());

            if (iX1 <= iX2 && iY1 <= iY2) {
                return BoardArea.getArea(iX1, iY1, iX2, iY2);
            } else {
                return new ComplexArea();
            }
        } else {
            Set<BoardPosition> positions = b.getPointSet();
            positions.retainAll(this.getPointSet());
            return new ComplexArea(positions);
        }
    }

    /**
     * A cell on the board border is not an edge for that reason alone; only a neighbour that lies
     * on the board but outside the area makes it one.
     */
    public boolean isEdge(GameSetup gameSetup, int x, int y) {
        if (!isIncluded(x, y)) {
            return false;
        } else {
            return (x > 0 && !isIncluded(x - 1, y))
                    || (x < gameSetup.getXSize() - 1 && !isIncluded(x + 1, y))
                    || (y > 0 && !isIncluded(x, y - 1))
                    || (y < gameSetup.getYSize() - 1 && !isIncluded(x, y + 1));
        }
    }

    public boolean isIncluded(int x, int y) {
        return lowX <= x && highX >= x && lowY <= y && highY >= y;
    }

    /**
     * Orthogonal neighbours only, so a cell touching the area diagonally gives false.
     */
    public boolean isNextTo(int x, int y) {
        if (isIncluded(x, y)) {
            return false;
        } else {
            return isIncluded(x - 1, y) || isIncluded(x + 1, y)
                    || isIncluded(x, y - 1) || isIncluded(x, y + 1);
        }
    }

    /**
     * Pair order follows HashSet iteration and is not fixed, but parsePackedString reads any order
     * back to the same points.
     */
    public String toPackedString() {
        Set<BoardPosition> points = getPointSet();
        StringBuilder b = new StringBuilder(points.size() * 2);

        for (BoardPosition point : points) {
            b.append(point.toSGFPos());
        }

        return b.toString();
    }

    /**
     * Rotating the corners may swap low and high; getArea takes min and max, so the result is
     * still a normalized rectangle.
     */
    public BoardArea transform(BoardTransform tr, GameConf gameConf) {
        BoardPosition lowP = BoardPosition.getPosition(lowX, lowY);
        BoardPosition hiP = BoardPosition.getPosition(highX, highY);

        BoardPosition rotLow = tr.rotate(lowP, gameConf);
        BoardPosition rotHigh = tr.rotate(hiP, gameConf);

        return BoardArea.getArea(rotLow, rotHigh);
    }

    public BoardArea transformNolimit(BoardTransform tr) {
        BoardPosition lowP = BoardPosition.getPosition(lowX, lowY);
        BoardPosition hiP = BoardPosition.getPosition(highX, highY);

        BoardPosition rotLow = tr.rotateNolimit(lowP);
        BoardPosition rotHigh = tr.rotateNolimit(hiP);

        return BoardArea.getArea(rotLow, rotHigh);
    }

    /**
     * Unless one rectangle contains the other, the result is a point-set ComplexArea, even when
     * the two together form a rectangle.
     */
    public BoardArea union(BoardArea b) {
        if (this.isRectangular() && b.isRectangular()) {
            if (this.containsAll(b)) {
                return this;
            }

            if (b.containsAll(this)) {
                return b;
            }
        }

        Set<BoardPosition> points = b.getPointSet();

        points.addAll(this.getPointSet());

        return new ComplexArea(points);
    }

    /**
     * Bounds are cast to byte, so callers must pass coordinates that fit the cache range.
     */
    private BoardArea(int x, int y) {
        highX = lowX = (byte) x;
        highY = lowY = (byte) y;
    }

    public boolean isIncluded(BoardPosition p) {
        return lowX <= p.getX() && highX >= p.getX() && lowY <= p.getY() && highY >= p.getY();
    }

    public boolean isNextTo(BoardPosition point) {
        return this.isNextTo(point.getX(), point.getY());
    }

    public boolean isEdge(GameSetup gameConf, BoardPosition point) {
        return isEdge(gameConf, point.getX(), point.getY());
    }

    /**
     * @return area representing whole board
     */
    public static BoardArea getArea(GameConf gameConf) {
        return getArea(0, 0, gameConf.getXSize() - 1, gameConf.getYSize() - 1);
    }

    private BoardArea(int x1, int y1, int x2, int y2) {
        lowX = (byte) Math.min(x1, x2);
        lowY = (byte) Math.min(y1, y2);
        highX = (byte) Math.max(x1, x2);
        highY = (byte) Math.max(y1, y2);

    }

    public static BoardArea getArea(BoardPosition p) {
        return getArea(p.getX(), p.getY());
    }

    public static BoardArea getArea(BoardPosition p1, BoardPosition p2) {
        return getArea(p1.getX(), p1.getY(), p2.getX(), p2.getY());
    }

    /**
     * Degenerate rectangles go to the cache so that single points stay shared.
     */
    public static BoardArea getArea(int x1, int y1, int x2, int y2) {
        if (x1 == x2 && y1 == y2) {
            return getArea(x1, y1);
        }
        return new BoardArea(x1, y1, x2, y2);
    }

    /**
     * Compares bounding boxes only.
     */
    public boolean containsAll(BoardArea area) {
        return area.getLowX() >= lowX
                && area.getLowY() >= lowY
                && area.getHighX() <= highX
                && area.getHighY() <= highY;
    }

    public int distanceToBoundingX(int x) {
        return x > highX ? x - highX : x < lowX ? lowX - x : 0;
    }

    public int distanceToBoundingY(int y) {
        return y > highY ? y - highY : y < lowY ? lowY - y : 0;
    }

    /* whether this area is a full rectangle */
    protected boolean isRectangular() {
        return true;
    }

    public boolean fitsInto(GameConf gameConf) {
        return lowX >= 0 && lowY >= 0
                && highX < gameConf.getXSize()
                && highY < gameConf.getYSize();
    }

    public BoardArea getBoundingBox() {
        return this;
    }

    /**
     * Grows by border on each side and clamps to the board; with border 2, area (1,5)-(3,6) on a
     * 9x9 board gives (0,3)-(5,8).
     */
    public BoardArea getBoundingBox(GameConf gameConf, int border) {
        return getArea(
                Math.max(0, lowX - border), Math.max(0, lowY - border), // low point
                Math.min(gameConf.getXSize() - 1, highX + border), // high point
                Math.min(gameConf.getYSize() - 1, highY + border));
    }

    public BoardPosition getBoundingHigh() {
        return BoardPosition.getPosition(highX, highY);
    }

    public BoardPosition getBoundingLow() {
        return BoardPosition.getPosition(lowX, lowY);
    }

    public int getHighX() {
        return highX;
    }

    public int getHighY() {
        return highY;
    }

    public int getLowX() {
        return lowX;
    }

    public int getLowY() {
        return lowY;
    }

    public boolean isEmpty() {
        return false;
    }

    public boolean isSingle() {
        return lowX == highX && lowY == highY;
    }

    @Override
    public Iterator<BoardPosition> iterator() {
        return getAsPointList().iterator();
    }

    /**
     * Cell count: (2,2)-(4,3) gives 3*2 = 6.
     */
    public int size() {
        return (highX - lowX + 1) * (highY - lowY + 1);
    }

    @Override
    public String toString() {
        return "[" + lowX + "," + lowY + "," + highX + "," + highY + ",(" + hashCode() + ")]";
    }
}
