/*
 * Holds an arbitrary set of board positions as a BoardArea and keeps the inherited
 * lowX/lowY/highX/highY bounds in step with that set. Every constructor and both transforms fill
 * the set first and then call recomputeBounds. addArea and removeArea leave this object untouched
 * and return a new area built from a copied set.
 */
package net.alromex.sgf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.alromex.sgf.view.BoardTransform;

/**
 * Figura złożona z dowolnego zbioru pojedynczych pól. Wbrew temu co sama
 * nazwa mogłaby sugerować, nie ma tu złożoności rozumianej jako np. ciągłość
 * zaznaczonego obszaru.
 */
public class ComplexArea extends BoardArea {

	/**
	 * Wszystkie punkty
	 */
	private final HashSet<BoardPosition> points = new HashSet<BoardPosition>();

	public ComplexArea(BoardArea currArea) {
		points.addAll(currArea.getPointSet());
		recomputeBounds();
	}

	/**
	 * Starts the lows past the board edge (53) and the highs at -1, so the first point sets all
	 * four; an empty set keeps these values, and getBoundingBox passes them on to getArea as they
	 * are.
	 */
	private void recomputeBounds() {
		lowX = Constants.BOARD_SIZE_MAX + 1;
		lowY = Constants.BOARD_SIZE_MAX + 1;
		highX = -1;
		highY = -1;
		for (BoardPosition bp : points) {
			int locX = bp.getX();
			int locY = bp.getY();
			if (locX < lowX) {
				lowX = (byte) locX;
			}
			if (locY < lowY) {
				lowY = (byte) locY;
			}
			if (locX > highX) {
				highX = (byte) locX;
			}
			if (locY > highY) {
				highY = (byte) locY;
			}
		}
	}

	public ComplexArea addArea(BoardArea area2) {
		final HashSet<BoardPosition> tmpPoints = new HashSet<BoardPosition>(
				this.points);
		tmpPoints.addAll(area2.getPointSet());
		return (new ComplexArea(tmpPoints));
	}

	/**
	 * Only point sets are compared, so a ComplexArea equals any other BoardArea that covers the
	 * same positions.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof BoardArea)) {
			return (false);
		}
		if (o instanceof ComplexArea) {
			return (((ComplexArea) o).points.equals(points));
		} else {
			return (((BoardArea) o).getPointSet().equals(points));
		}
	}

	public ComplexArea removeArea(BoardArea area2) {
		final HashSet<BoardPosition> tmpPoints = new HashSet<BoardPosition>(
				this.points);
		tmpPoints.removeAll(area2.getPointSet());
		return (new ComplexArea(tmpPoints));
	}

	/**
	 * Positions that the transform maps to null are dropped, so the result can hold fewer points;
	 * transformNolimit below keeps every mapped point.
	 */
	@Override
	public BoardArea transform(BoardTransform bt, GameConf gc) {
		final ComplexArea rv;
		rv = new ComplexArea();
		if (!isEmpty()) {
			for (BoardPosition bp : points) {
				final BoardPosition bp2;
				bp2 = bp.transform(bt, gc);
				if (bp2 != null) {
					rv.points.add(bp2);
				}
			}
		}
		rv.recomputeBounds();
		return (rv);
	}

	@Override
	public BoardArea transformNolimit(BoardTransform bt) {
		final ComplexArea rv;
		rv = new ComplexArea();
		if (!isEmpty()) {
			for (BoardPosition bp : points) {
				final BoardPosition bp2;
				bp2 = bp.transformNolimit(bt);
				rv.points.add(bp2);
			}
		}
		rv.recomputeBounds();
		return (rv);
	}

	public ComplexArea() {
		recomputeBounds();
	}

	public ComplexArea(Collection<BoardPosition> newPoints) {
		points.addAll(newPoints);
		recomputeBounds();
	}
	private Object readResolve() {
		return (this);
	}

	/**
	 * Czy zawiera wszystkie z wybranego zestawu
	 * 
	 * @param selected
	 */
	@Override
	public boolean containsAll(BoardArea selected) {
		return (this.getPointSet().containsAll(selected.getPointSet()));
	}

	@Override
	protected boolean isRectangular() {
		return (false);
	}

	/**
	 * Walks the backing HashSet directly, so the order is not board order.
	 */
	@Override
	public Iterator<BoardPosition> iterator() {
		return (points.iterator());
	}

	@Override
	public ArrayList<BoardPosition> getAsPointList() {
		final ArrayList<BoardPosition> rv = new ArrayList<BoardPosition>(
				this.points);
		return (rv);
	}

	@Override
	public BoardArea getBoundingBox() {
		return (getArea(lowX, lowY, highX, highY));
	}

	@Override
	public Set<BoardPosition> getPointSet() {
		return (Collections.unmodifiableSet(points));
	}

	@Override
	public boolean isEmpty() {
		return (points.isEmpty());
	}

	/**
	 * getPosition turns coordinates outside 0..51 into the pass instance, so for those this only
	 * reports whether pass is in the set.
	 */
	@Override
	public boolean isIncluded(int i, int j) {
		return (points.contains(BoardPosition.getPosition(i, j)));
	}

	/**
	 * False even when the set holds exactly one point.
	 */
	@Override
	public boolean isSingle() {
		return (false);
	}

	@Override
	public int size() {
		return (points.size());
	}
}
