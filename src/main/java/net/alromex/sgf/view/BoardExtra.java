/*
 * Holds per-diagram extras: points, areas, selected objects, marks and a map of positions to
 * edited copies of board items. getItem prefers an item from that map and otherwise falls back to
 * the diagram's board array. createItem stores a clone of the board's item there, so later reads
 * at that position return the clone.
 */
package net.alromex.sgf.view;

import java.util.LinkedHashMap;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import net.alromex.sgf.BoardArea;
import net.alromex.sgf.BoardItem;
import net.alromex.sgf.BoardObject;
import net.alromex.sgf.BoardPosition;

@EqualsAndHashCode
@ToString
public class BoardExtra {

	@Getter@Setter private BoardArea points;

	@Getter@Setter private BoardArea areas;

	//All currently selected diagram objects
	@Getter@Setter private Set<BoardObject> selected;

	@Getter@Setter private Set<BoardPosition> marks;

	//Custom items on the diagram
	@Getter@Setter private LinkedHashMap<BoardPosition, BoardItem> items;

	/**
	 * The collections are emptied rather than set to null, so sets already handed out through the
	 * getters remain the live instances.
	 */
	public void clear() {
		points = null;
		areas = null;
		if(selected != null)
			selected.clear();
		if(marks != null)
			marks.clear();
		if(items != null)
			items.clear();
	}

	/**
	 * Returns null for non-board positions. Otherwise the first call clones the board item into
	 * items, and later calls return that same clone.
	 */
	public BoardItem createItem(Diagram diagram, BoardPosition pos) {

		if (!pos.isBoard())
			return null;

		if (items == null) {
			items = new LinkedHashMap<BoardPosition, BoardItem>();
		}

		BoardItem item = items.get(pos);

		if (item == null) {
			item = diagram.getBoard()[pos.getX()][pos.getY()].clone();
			items.put(pos, item);
		}

		return item;
	}

	/**
	 * Returns the largest score among all positions' evaluations, or -9999999 if no position has
	 * one.
	 */
	public float getBestScoreForColor(Diagram d) {

		float value = -9999999.0f;

		for (int x = 0; x < d.getXSize(); ++x) {
			for (int y = 0; y < d.getYSize(); ++y) {
				BoardItem item = getItem(d, BoardPosition.getPosition(x, y));
				PositionEvaluation eval = item.getEvaluation();
				if (eval != null) {
					Float scoreForColor = eval.getScoreForColor();
					if (scoreForColor != null && scoreForColor > value) {
						value = scoreForColor;
					}
				}
			}
		}

		return value;
	}

	public BoardItem getItem(Diagram diagram, BoardPosition pos) {

		if (items != null) {
			BoardItem item = items.get(pos);
			if (item != null)
				return item;
		}

		return diagram.getBoard()[pos.getX()][pos.getY()];
	}

	public BoardItem getItem(Diagram diagram, int x, int y) {
		return getItem(diagram, BoardPosition.getPosition(x, y));
	}

	public boolean hasContent(BoardPosition pos) {
		return items != null && items.containsKey(pos);
	}

}
