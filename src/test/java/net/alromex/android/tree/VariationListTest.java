/*
 * Checks that VariationList, once given a DiagramCursor, shows one child per continuation at the
 * cursor's current node and reports clicks and long clicks through its SelectionListener. A click
 * selects a branch's node; a long click reports a move between indexes.
 */
package net.alromex.android.tree;

import static org.junit.Assert.*;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.diagram.DiagramCursor;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Node;
import net.alromex.sgf.SGFFile;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VariationListTest {

	@Test
	public void offersTheContinuationsOfTheCurrentNode() throws Exception {
		DiagramCursor cursor = new DiagramCursor();
		// A 9 by 9 game: B aa, W dd, then two branches, B ee and B ff.
		cursor.loadGame(new SGFFile("(;GM[1]SZ[9];B[aa];W[dd](;B[ee])(;B[ff]))"), 0, null, 0);
		VariationList list = new VariationList(RuntimeEnvironment.getApplication(), null);
		List<Node> selected = new ArrayList<>();
		List<int[]> moved = new ArrayList<>();
		list.setSelectionListener(new VariationList.SelectionListener() {
			@Override
			public void onVariationMoved(Node node, int from, int to) {
				moved.add(new int[] {from, to});
			}

			@Override
			public void onVariationSelected(Node node) {
				selected.add(node);
			}
		});
		list.setCursor(cursor);
		assertEquals(0, list.getChildCount());

		// the move the variations branch from shows the main line and the variation
		cursor.setCurrentNode(cursor.gotoNextCurrentNode(2, false));
		assertEquals(2, list.getChildCount());
		list.getChildAt(1).performClick();
		// Child 1 is the second branch, B ff at (5, 5).
		assertEquals(BoardPosition.getPosition(5, 5), selected.get(0).getBoardMove().getPosition());
		list.getChildAt(1).performLongClick();
		// The long click reports the branch at index 1 moving to index 0.
		assertArrayEquals(new int[] {1, 0}, moved.get(0));
	}
}
