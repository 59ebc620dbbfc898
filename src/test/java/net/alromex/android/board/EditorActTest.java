/*
 * Drives the game editor activity under Robolectric. Each test writes or hands over an SGF game,
 * opens the activity by intent and waits in settle until the background load has given the
 * fragment its game. It then works the fragment's tools, menu items and buttons directly. Changes
 * reach the file when the activity pauses, so tests that check saved text pause the controller and
 * settle again before reading the file. The scoring and analysis tests run against a stub server
 * started and stopped around them, and the last test lays out the horizontal move list on its own.
 */
package net.alromex.android.board;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.diagram.BoardFragment;
import hactarstub.HactarStubServer;
import net.alromex.android.fileAccess.FileLoadInfo;
import net.alromex.android.util.HorizontalListView;
import net.alromex.android.StubServerHelper;
import net.alromex.hactarLite.R;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Node;
import net.alromex.sgf.SGFFile;
import net.alromex.sgf.board.BoardTerritory;
import net.alromex.sgf.property.NodeEvaluation;
import net.alromex.sgf.property.ValueMark;
import net.alromex.sgf.view.Diagram;


@RunWith(RobolectricTestRunner.class)
public class EditorActTest {
	/**
	 * JUnit gives each test a fresh folder for its game files and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A 9x9 game with two moves: black at cc, grid (2,2), and white at gg, grid (6,6).
	 */
	private File writeGame() throws Exception {
		File file = folder.newFile("game.sgf");
		Files.write(file.toPath(), "(;GM[1]SZ[9];B[cc];W[gg])".getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** Lets the background load or save finish and its result reach the UI thread. */
	private static void settle(EditorFrag frag, boolean wantGame) throws InterruptedException {
		// Since && binds tighter than ||, the loop runs at least 10 rounds of a 20 ms sleep plus a
		// main-looper idle. With wantGame it keeps going while the game is still null, up to 100
		// rounds (about 2 s). Without wantGame it stops after exactly 10 rounds.
		for (int i = 0; i < 100 && (wantGame && frag.game == null || i < 10); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private ActivityController<EditorAct> open(File file, String action) throws Exception {
		// The file URI and the action travel in the intent. setup creates, starts and resumes the
		// activity.
		Intent intent = new Intent(action, Uri.fromFile(file));
		intent.setClass(RuntimeEnvironment.getApplication(), EditorAct.class);
		return Robolectric.buildActivity(EditorAct.class, intent).setup();
	}

	@Test
	public void stepsForwardRecordsAMoveAndSaves() throws Exception {
		File file = writeGame();
		ActivityController<EditorAct> controller = open(file, Intent.ACTION_EDIT);
		EditorAct act = controller.get();
		EditorFrag frag = act.editorFragment;
		settle(frag, true);
		assertNotNull(frag.game);

		frag.goForwardOne();
		// After one step the current node is black's cc at (2,2).
		assertEquals(BoardPosition.getPosition(2, 2), frag.getCurrentNode().getBoardMove().getPosition());
		frag.goToEnd();

		// record mode: the selected point is played by the colour to move
		shadowOf(act).clickMenuItem(R.id.menu_edit_mode_record);
		// The menu click must switch the fragment to its record-mode object.
		assertSame(frag.recordMode, frag.currentMode);
		// goToEnd left white's gg as the last move, so the point (4,4) is played by black, colour
		// 1.
		frag.board.activeTool.selectPoint(4, 4);
		frag.onConfirm(null);
		assertEquals(1, frag.getCurrentNode().getBoardMove().getColor());
		assertEquals(BoardPosition.getPosition(4, 4), frag.getCurrentNode().getBoardMove().getPosition());

		// Pausing makes the editor save. settle then gives the write its 10 rounds before the file
		// is read back.
		controller.pause();
		settle(frag, false);
		String saved = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// (4,4) in SGF letters is ee, with a as 0.
		assertTrue(saved, saved.contains("B[ee]"));
		// Read back, the root's count less one must be 3, the number of moves played: cc, gg and
		// ee.
		assertEquals(3, new SGFFile(saved).getGame(0).getRoot().getChildCount() - 1);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void drawsTheStonesOnTheirPoints() throws Exception {
		EditorFrag frag = open(writeGame(), Intent.ACTION_EDIT).get().editorFragment;
		settle(frag, true);
		frag.goToEnd();
		BoardView2.AnimatedBoardView view = frag.board.boardView;
		// The bitmap takes the view's laid-out size, so the pixel coordinates from gridToPixel
		// fall inside it.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// a quarter cell off each point's centre: inside a stone, off the grid lines
		int d = view.cellWidth / 4;
		// For example, with a cell width of 40 the offset is 10 px right of and below the point's
		// centre. (4,4) is empty after goToEnd.
		int black = bitmap.getPixel((int) view.gridToPixelX(2) + d, (int) view.gridToPixelY(2) + d);
		int white = bitmap.getPixel((int) view.gridToPixelX(6) + d, (int) view.gridToPixelY(6) + d);
		int empty = bitmap.getPixel((int) view.gridToPixelX(4) + d, (int) view.gridToPixelY(4) + d);
		// Luminance below 0.2 counts as a black stone and above 0.7 as a white one. The hex colour
		// becomes the failure message.
		assertTrue(Integer.toHexString(black), Color.luminance(black) < 0.2f);
		assertTrue(Integer.toHexString(white), Color.luminance(white) > 0.7f);
		// The empty point must differ from both stone colours, so the board's own colour can't
		// pass as a stone.
		assertNotEquals(empty, black);
		assertNotEquals(empty, white);
	}

	private static void selectAndConfirm(EditorFrag frag, int x, int y) {
		frag.board.activeTool.selectPoint(x, y);
		frag.onConfirm(null);
	}

	@Test
	public void editsVariationsSetupMarkupScoringAndComments() throws Exception {
		File file = writeGame();
		ActivityController<EditorAct> controller = open(file, Intent.ACTION_EDIT);
		EditorAct act = controller.get();
		EditorFrag frag = act.editorFragment;
		settle(frag, true);

		// a move after the first one, where a move follows, opens a new variation
		frag.goForwardOne();
		shadowOf(act).clickMenuItem(R.id.menu_edit_mode_record);
		// After goForwardOne the current node is black's cc, so white, colour 2, plays gc at
		// (6,2). The main line already goes on with gg, so this move opens a new variation.
		selectAndConfirm(frag, 6, 2);
		Node variation = frag.getCurrentNode();
		assertEquals(2, variation.getBoardMove().getColor());
		// The new node's parent variation must not be the root line.
		assertNotSame(frag.game.getRoot(), variation.getParentVariation());
		// and deleting that move removes the variation again
		frag.getView().findViewById(R.id.editmode_delete_move).performClick();
		// The node after the root, black's cc, must have no child variations left.
		assertEquals(0, frag.game.getRootNode().getNext().getChildCount());

		// setup: a white stone is added on the current node's new child
		shadowOf(act).clickMenuItem(R.id.menu_edit_mode_setup);
		frag.getView().findViewById(R.id.editmode_add_setup_color).performClick();
		// (0,8) is ai in SGF letters, which the saved text is checked for at the end.
		selectAndConfirm(frag, 0, 8);
		// The current node's setup map must hold a white stone, colour 2, at that point.
		assertEquals(2, frag.getCurrentNode().getValueSetup().getMoveMap().get(BoardPosition.getPosition(0, 8)).getColor());

		// markup: a label, then a triangle
		shadowOf(act).clickMenuItem(R.id.menu_edit_mode_markup);
		// In markup mode the first tap puts the label A at bb (1,1). After the tool button, (3,3)
		// gets the triangle saved as TR[dd].
		selectAndConfirm(frag, 1, 1);
		frag.getView().findViewById(R.id.editmode_markup_tool).performClick();
		selectAndConfirm(frag, 3, 3);
		ValueMark mark = frag.getCurrentNode().getValueMark();
		assertEquals("A", mark.getLabel().get(0).getLabel());
		assertEquals(3, mark.getMarkup().get(0).getSymbol());

		// scoring: tapping a white stone marks it and its empty neighbours as black territory
		shadowOf(act).clickMenuItem(R.id.menu_edit_mode_scoring);
		selectAndConfirm(frag, 0, 8);
		// The empty point (1,8), beside the tapped stone, must now be black territory, colour 1.
		assertEquals(1, frag.getCurrentNode().getValueTerritory().getTerritoryMap().get(BoardPosition.getPosition(1, 8)).getColor());
		TextView score = frag.getView().findViewById(R.id.edit_tool_text);
		assertTrue(score.getText().toString(), score.getText().toString().startsWith("black 4"));

		// a comment
		frag.editComment();
		((EditText) frag.getView().findViewById(R.id.edit_comment_text)).setText("nice");
		// Ok stores the edit box text as the current node's comment.
		frag.getView().findViewById(R.id.edit_comment_ok).performClick();
		assertEquals("nice", frag.getCurrentNode().getComment());

		controller.pause();
		settle(frag, false);
		String saved = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// All four edits must appear in the saved text: AW for the setup stone, LB with point and
		// text, TR for the triangle and C for the comment.
		assertTrue(saved, saved.contains("AW[ai]") && saved.contains("LB[bb:A]") && saved.contains("TR[dd]")
				&& saved.contains("C[nice]"));
	}

	@Test
	public void scoresAutomaticallyThroughTheServer() throws Exception {
		// The finally block stops the stub server even when an assertion fails.
		HactarStubServer server = StubServerHelper.start();
		try {
			File file = folder.newFile("split.sgf");
			// A 5x5 board split by a black wall on column c (x 2) and a white wall on column d (x
			// 3). Columns a and b lie on black's side, and e lies on white's.
			Files.write(file.toPath(), "(;GM[1]SZ[5];AB[ca][cb][cc][cd][ce]AW[da][db][dc][dd][de])".getBytes(StandardCharsets.UTF_8));
			ActivityController<EditorAct> controller = open(file, Intent.ACTION_EDIT);
			EditorAct act = controller.get();
			EditorFrag frag = act.editorFragment;
			settle(frag, true);
			frag.goToEnd();
			shadowOf(act).clickMenuItem(R.id.menu_edit_mode_scoring);
			frag.getView().findViewById(R.id.editmode_territory_auto).performClick();
			// Automatic scoring answers asynchronously. This polls up to 250 rounds of 20 ms,
			// about 5 s, until the current node has territory.
			for (int i = 0; i < 250 && frag.getCurrentNode().getValueTerritory() == null; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			Map<BoardPosition, BoardTerritory> territory = frag.getCurrentNode().getValueTerritory().getTerritoryMap();
			// (0,0) lies left of the black wall and (4,4) right of the white one.
			assertEquals(1, territory.get(BoardPosition.getPosition(0, 0)).getColor());
			assertEquals(2, territory.get(BoardPosition.getPosition(4, 4)).getColor());
		} finally {
			StubServerHelper.stop(server);
		}
	}

	@Test
	public void theServersAnalysisMarksEachAnalysedNode() throws Exception {
		HactarStubServer server = StubServerHelper.start();
		// Marks the full purchase and rereads access from the store before the editor opens. The
		// finally block clears both, so later tests see the default access.
		store.BillingStore.setPurchased("full", true);
		try {
			StubServerHelper.resetAccess();
			access.AccessChecker.getInstance(RuntimeEnvironment.getApplication()).checkFromStore();
			File file = folder.newFile("short.sgf");
			Files.write(file.toPath(), "(;GM[1]SZ[9]KM[6.5];B[cc];W[gg];B[cg];W[gc];B[ee])".getBytes(StandardCharsets.UTF_8));
			ActivityController<EditorAct> controller = open(file, Intent.ACTION_EDIT);
			EditorAct act = controller.get();
			EditorFrag frag = act.editorFragment;
			settle(frag, true);
			frag.goToEnd();
			shadowOf(act).clickMenuItem(R.id.menu_edit_analysis_auto);
			TextView line = frag.getView().findViewById(R.id.edit_moveanalysis);
			// Waits up to 1500 rounds of 20 ms, about 30 s, until the analysis line shows text and
			// five nodes carry an evaluation for their own position.
			for (int i = 0; i < 1500 && (line.getText().length() == 0 || analysed(frag) < 5); i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(5, analysed(frag));
			int marks = 0;
			// Counts the points of the current diagram that carry an evaluation, over all 81
			// points of the 9x9 board.
			Diagram diagram = frag.cursor.getCurrentDiagram();
			for (int x = 0; x < 9; x++)
				for (int y = 0; y < 9; y++)
					if (diagram.getBoardItem(BoardPosition.getPosition(x, y)).getEvaluation() != null) marks++;
			assertTrue(marks > 0);
			// The analysis line must show a percentage; its text becomes the failure message.
			assertTrue(line.getText().toString(), line.getText().toString().contains("%"));
		} finally {
			store.BillingStore.setPurchased("full", false);
			StubServerHelper.resetAccess();
			StubServerHelper.stop(server);
		}
	}

	/** The nodes whose mark holds an evaluation made for their own position. */
	private static int analysed(EditorFrag frag) {
		int count = 0;
		// Walks each node the root variation yields. A node without a mark, or whose mark has no
		// evaluation, is skipped.
		for (Node node : frag.game.getRoot()) {
			ValueMark mark = node.getValueMark();
			NodeEvaluation eval = mark != null ? mark.getNodeEval() : null;
			// An evaluation counts only when isRepeated on that node's own diagram board accepts
			// the evaluation's hash.
			if (eval != null && eval.getEvaluation() != null
					&& frag.cursor.getCurrentDiagramFor(node).getGameBoard().isRepeated(eval.getHash())) count++;
		}
		return count;
	}

	@Test
	public void autoplayStepsThroughTheMoves() throws Exception {
		ActivityController<EditorAct> controller = open(writeGame(), Intent.ACTION_EDIT);
		EditorFrag frag = controller.get().editorFragment;
		settle(frag, true);
		frag.startAutoplay();
		// The main looper is idled for simulated time. After 1 s the first move must be current,
		// and after 5 s more, white's gg.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertEquals(BoardPosition.getPosition(2, 2), frag.getCurrentNode().getBoardMove().getPosition());
		ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
		assertEquals(BoardPosition.getPosition(6, 6), frag.getCurrentNode().getBoardMove().getPosition());
	}

	@Test
	public void aGameHandedAsTextOffersSaveAs() throws Exception {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(RuntimeEnvironment.getApplication(), EditorAct.class);
		// There is no URI: the game arrives only as SGF text in the extra, so no file stands
		// behind it.
		intent.putExtra("net.alromex.hactar.sgf", "(;GM[1]SZ[9];B[cc];W[gg])");
		ActivityController<EditorAct> controller = Robolectric.buildActivity(EditorAct.class, intent).setup();
		EditorFrag frag = controller.get().editorFragment;
		// Without wantGame, settle runs its 10 rounds, after which the game must be loaded.
		settle(frag, false);
		assertNotNull(frag.game);
		assertFalse(frag.editAllowed);
		// Asking for record mode on a game that can't be edited must show the dialog tagged
		// "dialog" and leave the fragment in view mode.
		frag.getView().findViewById(R.id.editmode_to_record).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Fragment dialog = controller.get().getSupportFragmentManager().findFragmentByTag("dialog");
		assertNotNull(dialog);
		assertSame(frag.viewMode, frag.currentMode);
	}

	@Test
	public void aReadOnlyGameStaysReadOnlyWhenRecreated() throws Exception {
		File file = writeGame();
		ActivityController<EditorAct> controller = open(file, Intent.ACTION_VIEW);
		settle(controller.get().editorFragment, true);
		Bundle saved = new Bundle();
		// The first activity's saved state feeds a second activity built from the same VIEW
		// intent, as a recreation would.
		controller.saveInstanceState(saved);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
		intent.setClass(RuntimeEnvironment.getApplication(), EditorAct.class);
		EditorAct restored = Robolectric.buildActivity(EditorAct.class, intent).setup(saved).get();
		// fileRequest is private on BoardFragment, so reflection reads it from the restored
		// activity's board fragment.
		Field request = BoardFragment.class.getDeclaredField("fileRequest");
		request.setAccessible(true);
		assertTrue(((FileLoadInfo) request.get(restored.boardFragment)).isReadOnly());
	}

	private static void layout(View list) {
		// requestLayout marks the view, so the next measure runs again even with the same specs.
		list.requestLayout();
		// The list gets exactly 480 by 40 px and is then laid out at the origin, as a parent
		// would.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 40);
	}

	@Test
	public void aShorterMovePathIsShownFromItsStartAfterScrollingFarRight() throws Exception {
		HorizontalListView list = new HorizontalListView(RuntimeEnvironment.getApplication(), null);
		ArrayAdapter<String> moves = new ArrayAdapter<String>(RuntimeEnvironment.getApplication(), 0) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Every item is a bare view measuring 100 by 40 px, so four whole items and part
				// of a fifth fit in the list.
				return new View(getContext()) {
					@Override
					protected void onMeasure(int w, int h) {
						setMeasuredDimension(100, 40);
					}
				};
			}
		};
		// Sixty items make the row 6000 px wide, far wider than the 480 px list.
		for (int i = 0; i < 60; i++)
			moves.add("move " + i);
		list.setAdapter(moves);
		layout(list);
		moves.notifyDataSetChanged();
		list.scrollToPosition(59);
		layout(list);

		// The adapter shrinks to two items, 200 px in all, which fit in 480 px. After two layout
		// passes both must be shown, the first at the left edge.
		moves.clear();
		moves.add("move 0");
		moves.add("move 1");
		layout(list);
		layout(list);
		assertEquals(2, list.getChildCount());
		assertEquals(0, list.getChildAt(0).getLeft());
	}
}
