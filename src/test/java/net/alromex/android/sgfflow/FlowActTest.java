/*
 * Robolectric tests, with native graphics so text layouts measure real glyphs, of FlowAct showing
 * an SGF file as a paged book. open writes a two-game file to app storage, starts FlowAct on its
 * file URI and polls until the flow fragment appears. The test reads the first page's layout
 * model: its comment text, its diagrams counted against live board fragments, and a comment link
 * tapped with synthetic touch events. It then steps to the second game with the next button and
 * checks the titles, the page text and the content list selection.
 */
package net.alromex.android.sgfflow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.StaticLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.print.Page;
import app.print.Rect2;
import net.alromex.android.board.CommentedBoardFragment;
import net.alromex.hactarLite.R;
import net.alromex.sgf.view.Diagram;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlowActTest {

    /**
     * First game: a root comment with an HTML link, B ee, W cc, then two branches, the first
     * marked with an FG figure; the second game has one move. GN gives the titles the navigation
     * shows.
     */
    static final String SGF = "(;GM[1]SZ[9]GN[Opening]C[See <a href=\"https://example.org/go\">the rules</a> first.]"
            + ";B[ee]C[Take the centre.];W[cc](;B[gc]FG[]C[A wide extension.];W[gg])(;B[cg]C[Too narrow.]))"
            + "(;GM[1]SZ[9]GN[Endgame]C[The second game.];B[dd])";

    private static FlowAct open() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "lesson.sgf");
        Files.write(file.toPath(), SGF.getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FlowAct.class)
                .setData(Uri.fromFile(file));
        FlowAct act = Robolectric.buildActivity(FlowAct.class, intent).setup().get();
        // the file loads on a background thread; its result comes through the main looper
        for (int i = 0; i < 250 && act.getSupportFragmentManager()
                .findFragmentById(R.id.comment_flow_fragment_layout) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle runs whatever the new fragment posted when it was created.
        shadowOf(Looper.getMainLooper()).idle();
        return act;
    }

    /** The page's comment text lies inside the window once the pane has settled. */
    private static void assertPageOnScreen(FlowAct act) {
        // Two seconds of looper time let pending layout and scrolling finish before the pane's
        // position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View comments = act.findViewById(R.id.comment_group);
        Rect visible = new Rect();
        // getGlobalVisibleRect returns false when the view is clipped away entirely, so both
        // conditions are needed.
        assertTrue(comments.isShown() && comments.getGlobalVisibleRect(visible));
        int width = act.getWindow().getDecorView().getWidth();
        assertTrue(visible + " in " + width, visible.left >= 0 && visible.right <= width && visible.width() > 0);
    }

    /** Lays the page out at a phone's width and returns its text. */
    private static String pageText(FlowAct act) {
        CommentedGameView view = act.findViewById(R.id.comment_group);
        View scroll = act.findViewById(R.id.comment_flow_scroll);
        // A fixed 1080 by 1920 pass, since Robolectric lays nothing out by itself; this fills the
        // layout model read below.
        scroll.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 1080, 1920);
        StringBuilder text = new StringBuilder();
        Page page = view.layoutModel.getLayoutAt(0);
        for (Object item : page.getItems()) {
            // Page items also hold diagrams; only text layouts contribute text.
            if (item instanceof StaticLayout) {
                text.append(((StaticLayout) item).getText()).append('\n');
            }
        }
        return text.toString();
    }

    @Test
    public void opensAFileAsABook() throws Exception {
        FlowAct act = open();
        assertPageOnScreen(act);
        String text = pageText(act);
        assertTrue(text, text.contains("Take the centre."));
        assertTrue(text, text.contains("Too narrow."));

        // one live board per diagram of the page
        CommentedGameView view = act.findViewById(R.id.comment_group);
        Page page = view.layoutModel.getLayoutAt(0);
        int diagrams = 0;
        for (Object item : page.getItems()) {
            if (item instanceof Diagram) {
                diagrams++;
            }
        }
        CommentFlowFragment flow = (CommentFlowFragment) act.getSupportFragmentManager()
                .findFragmentById(R.id.comment_flow_fragment_layout);
        int boards = 0;
        for (Fragment f : flow.getChildFragmentManager().getFragments()) {
            if (f instanceof CommentedBoardFragment && f.getView() != null
                    && f.getView().findViewById(R.id.board) != null) {
                boards++;
            }
        }
        // At least two diagrams show, and each must have its own board fragment with a board view.
        assertTrue(diagrams >= 2);
        assertEquals(diagrams, boards);

        // a tap on the link opens it
        StaticLayout linked = null;
        for (Object item : page.getItems()) {
            if (item instanceof StaticLayout && ((StaticLayout) item).getText().toString().contains("the rules")) {
                linked = (StaticLayout) item;
            }
        }
        Rect2 bounds = page.getRect(linked);
        // Two characters into the link text, so the tap lands inside it and not on its first edge.
        int offset = linked.getText().toString().indexOf("the rules") + 2;
        int line = linked.getLineForOffset(offset);
        // The page rectangle places the layout; the character's horizontal position plus 1 puts x
        // inside that glyph.
        float x = (float) bounds.getLeft() + linked.getPrimaryHorizontal(offset) + 1;
        // y is the middle of the line that holds the offset.
        float y = (float) bounds.getTop() + (linked.getLineTop(line) + linked.getLineBottom(line)) / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Intent started = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.org/go"), started.getData());

        // the content list names both games, and the next game
        ListView contents = act.findViewById(R.id.comment_content_list);
        // One entry per game in the file.
        assertEquals(2, contents.getAdapter().getCount());
        assertEquals("Endgame", contents.getAdapter().getItem(1));
        assertEquals("Endgame", act.binding.flowNext.getText().toString());
        act.binding.flowNext.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Index 1 is the second game, Endgame.
        assertEquals(1, act.getCurrentIndex());
        assertPageOnScreen(act);
        assertEquals("Opening", act.binding.flowPrev.getText().toString());
        assertTrue(pageText(act).contains("The second game."));
        // The content list follows the current game.
        assertEquals(1, contents.getCheckedItemPosition());
    }
}
