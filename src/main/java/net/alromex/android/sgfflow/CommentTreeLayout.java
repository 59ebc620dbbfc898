/*
 * Lays out a game's comment text, stones and diagrams onto the pages of the inherited
 * DiagramPrinter so CommentedGameView can display them. layoutTree sets up a PrintLayout with the
 * view's size and runs layoutPages, which calls back into the overrides here. writeText and
 * writeLabeledText wrap HTML text into StaticLayouts, recordStone adds stone drawables, and
 * computeMetrics measures each diagram's container view. computeMetrics finds those containers in
 * diagramSlots, so rebuildFragments must already have made a slot and board fragment for each
 * diagram. After layout, layoutDiagrams moves each container to the rectangle its page recorded,
 * and getNodeValue and findNodeAtValue convert between nodes and vertical offsets.
 */
package net.alromex.android.sgfflow;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;
import java.util.Map;

import net.alromex.android.board.BoardFrag;
import net.alromex.android.board.CommentedBoardFragment;
import net.alromex.android.board.CommentedTsumegoFragment;
import net.alromex.hactarLite.R;
import net.alromex.sgf.BoardItem;
import net.alromex.sgf.Game;
import net.alromex.sgf.Node;
import net.alromex.sgf.property.ValueSetup;
import net.alromex.sgf.view.Diagram;

import drawing.ItemDrawable;
import app.print.DiagramMetrics;
import app.print.DiagramPrinter;
import app.print.Page;
import app.print.PrintLayout;
import app.print.Rect2;
import ui.GroupLayoutParams;

public class CommentTreeLayout extends DiagramPrinter<DiagramMetrics> {

    /**
     * Maps each diagram to the container and fragment that show it; rebuildFragments fills it, and
     * computeMetrics and layoutDiagrams read it.
     */
    protected HashMap<Diagram,DiagramSlot> diagramSlots = new HashMap<>();

    private CommentedGameView view;
    /**
     * Page index used by layoutTree and layoutDiagrams; no method here changes it from 0, so only
     * the first page supplies the height and the rectangles.
     */
    private int currentIndex = 0;

    protected PrintLayout layoutCanvas;
    /**
     * Upper bounds for measuring diagram containers in computeMetrics, stored by layoutTree.
     */
    protected int viewWidth;
    protected int viewHeight;
    /**
     * Intrinsic width of the tree stone drawable, which computeMetrics reports as each diagram's
     * width and height.
     */
    int stoneWidth = 0;

    public CommentTreeLayout(CommentedGameView view) {
        this.view = view;
        Drawable stoneFacet = view.getResources().getDrawable(R.drawable.tree_white_stone);
        stoneWidth = stoneFacet.getIntrinsicWidth();
    }

    /**
     * Returns the vertical offset the inherited layout recorded for the node, or 0 when the node
     * was not placed, so an unknown node maps to the top.
     */
    double getNodeValue(Node node) {
        Double value = super.yByNode.get(node);
        if (value != null) {
            return value;
        } else {
            return 0.0;
        }
    }
    /**
     * Walks nodes in order and returns the first whose recorded offset is at least value; with
     * offsets 0, 120 and 300, value 130 yields the node at 300. Unplaced nodes are skipped, and
     * null comes back when value is past every offset.
     */
    Node findNodeAtValue(int value) {
        for (Node node : nodes) {
            Double num = super.yByNode.get(node);
            if (num != null && num >= value) {
                return node;
            }
        }
        return null;
    }

    public void layoutDiagrams() {
        // Diagrams that have no rectangle on the current page keep the layout they had before.
        Page page = pages.get(currentIndex);

        for (Map.Entry<Diagram,DiagramSlot> slotEntry : diagramSlots.entrySet()) {
            Diagram diagram = slotEntry.getKey();
            DiagramSlot slot = slotEntry.getValue();
            Rect2 rect = page.getRect(diagram);
            View containerView = slot.getContainer();

            if (rect != null) {
                containerView.layout(rect.getColumn(), rect.getRow(),
                        rect.getRightCeil(), rect.getBottomCeil());

                ViewGroup.LayoutParams layoutParams;
                // The params get the same size so a later measure or layout pass keeps it; the
                // cast throws ClassCastException if the container carries another params type.
                layoutParams = (GroupLayoutParams) containerView.getLayoutParams();
                layoutParams.width = rect.getColumnSpan();
                layoutParams.height = rect.getRowSpan();
            }
        }

    }

    /**
     * Builds the layout again and returns the height the view needs for the current page, cut to
     * an int plus one; a page height of 812.6 gives 813.
     */
    public int layoutTree(int pageWidth, int pageHeight, int viewWidth, int viewHeight) {

        reset();

        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;

        layoutCanvas = new PrintLayout();
        layoutCanvas.configure(0.0, 0.0, pageWidth, pageHeight, 50.0, 1, 10.0);
        layoutPages(layoutCanvas);

        Page page = pages.get(currentIndex);
        return (int) page.getHeight() + 1;
    }

    @Override
    protected boolean isNoPrintProperty(String name) {
        // Returning false makes the SGF node name N printable whatever the base class decides, and
        // writeText then shows it as a header.
        if (name.equals("N")) {
            return false;
        }
        return super.isNoPrintProperty(name);
    }

    @Override
    protected boolean writeText(PrintLayout canvas, String propId, String s, double xDelta) {
        boolean newlineBefore, newPageDone;
        CharSequence cs;
        cs = Html.fromHtml(s);
        // An N value is a header: it uses the header paint and gets 15 scaled units of space above
        // it.
        newlineBefore = (propId != null && propId.equals("N"));
        TextPaint textPaint;
        if (newlineBefore) {
            textPaint = view.headerPaint;
        } else {
            textPaint = view.textPaint;
        }
        int color = textPaint.getColor();
        // Links use the text colour with green and blue halved, so text colour (200,200,200) gives
        // links (200,100,100).
        textPaint.linkColor = Color.rgb(Color.red(color), Color.green(color) / 2, Color.blue(color) / 2);
        float newlineHeight, topMargin = 0;
        if (newlineBefore) {
            topMargin = 15;
        }
        // Margins scale with view density; density 2 gives 30 px above a header and 10 px below
        // every block.
        newlineHeight = topMargin * getFontScale();
        double bottomMargin = 5.0f * getFontScale();

        canvas.setCursorY(canvas.getCursorY() + newlineHeight);
        // The position count taken here is passed to unwindTo once all the text is placed.
        int restoreIndex = canvas.getPositionCount();
        newPageDone = false;
        int start = 0;
        // Each pass places one piece of the text from start onward until every character is
        // placed.
        while (start < cs.length()) {

            canvas.popFinished();

            // The width is the gap between getLastTop and the current x, less xDelta;
            // createTextLayout raises a negative result to 1.
            double available = canvas.getLastTop() - canvas.getCurrentX();
            available -= xDelta;
            int width = (int) available;
            int end = cs.length();
            CharSequence str;
            str = cs.subSequence(start, end);

            StaticLayout sl = createTextLayout(str, textPaint, width);

            // if this text is too long to finish at the bottom, split it there and start a new page
            for (int i = 0; i < sl.getLineCount(); i++) {
                double top = sl.getLineBottom(i);
                // Right after a page break the first line is not tested again, so a line taller
                // than the page cannot set off page breaks without end.
                if (!newPageDone || i > 0) {
                    if (canvas.getCursorY() + top >= canvas.getPageLimit()) {
                        int lstart = sl.getLineStart(i);
                        // end becomes the index in cs where the first overflowing line starts, so
                        // the text before it stays on this page.
                        end = start + lstart;
                        newPageDone = true;
                        newPage(canvas);
                        break;
                    }
                }
                // if the line start position changes at this height, split here
                if (i > 1) {
                    // From the third line on, if the x position at the previous line's top differs
                    // from the current x, the text is cut before that line so the next piece is
                    // wrapped to the new width.
                    double top2 = sl.getLineTop(i -1);
                    double end2 = canvas.positionXAt(canvas.getCursorY() + top2);
                    if (end2 != canvas.getCurrentX()) {
                        int lstart = sl.getLineStart(i - 1);
                        end = start + lstart;
                        break;
                    }
                }

            }
            // end equals start only when the first line overflowed; then only the page break
            // happens, and the next pass lays the same text out on the new page.
            if (end > start) {
                str = cs.subSequence(start, end);
                // The layout is built again only when the text was cut, so its height fits the
                // piece that is placed.
                if (end != cs.length()) {
                    sl = createTextLayout(str, textPaint, width);
                }
                int height = sl.getHeight();
                // The piece sits at the current x shifted by xDelta and at the current cursor y.
                Rect2 space = new Rect2(canvas.getCurrentX() + xDelta, canvas.getCursorY(), width, height);
                canvas.getPage().add(sl, space);
                canvas.advanceCursorY(height);
                start = end;
            }
        }

        canvas.unwindTo(restoreIndex);
        // The bottom margin follows the whole text, not each piece.
        canvas.advanceCursorY(bottomMargin);

        return newPageDone;
    }

    @Override
    protected void writeLabeledText(PrintLayout canvas, DiagramMetrics fig, String label, String value) {
        boolean done;
        // When the label has a name, the value is shown as 'name: value'.
        String name = getPropertyLabel(label);
        if (name != null && name.length() > 0) {
            value = name + ": " + value;
        }
        double savedY = canvas.getCursorY();

        done = writeText(canvas, label, value, 0.0);
        // When no page break happened but the cursor ended above where it started, it is put back,
        // so labelled text never moves the cursor upward on one page.
        if (!done && savedY > canvas.getCursorY()) {
            canvas.setCursorY(savedY);
        }
    }

    @Override
    protected void recordStone(PrintLayout canvas, BoardItem stone, Rect2 rect) {
        ItemDrawable.Builder builder = new ItemDrawable.Builder(view.getContext());
        builder.setItem(stone);

        Drawable stoneImage = builder.build();
        canvas.getPage().add(stoneImage, rect);
    }

    @Override
    protected DiagramMetrics computeMetrics(PrintLayout canvas, Diagram diagram) {
        final DiagramSlot slot = diagramSlots.get(diagram);
        final View container = slot.getContainer();

        int wSpec = View.MeasureSpec.makeMeasureSpec(viewWidth, View.MeasureSpec.AT_MOST);
        int hSpec = View.MeasureSpec.makeMeasureSpec(viewHeight, View.MeasureSpec.AT_MOST);
        container.measure(wSpec, hSpec);


        // Field initialisers read the measured size once, when the object is made, so later
        // measures of the container do not change these metrics.
        return new DiagramMetrics() {

            double leadSpace = container.getMeasuredWidth();
            double totalHeight = container.getMeasuredHeight();

            @Override
            public double getLeadSpace() {
                return leadSpace;
            }

            @Override
            public double getHeight() {
                return stoneWidth;
            }
            @Override
            public double getTotalHeight() {
                return totalHeight;
            }
            @Override
            public double getWidth() {
                return stoneWidth;
            }

        };
    }

    /**
     * Fragments tagged f1, f2, … are passed to ft.remove until the first tag not found, so a gap ends
     * the sweep. Then one slot and fragment is created per diagram in metricsByDiagram; committing
     * ft is left to the caller.
     */
    public void rebuildFragments(FragmentManager manager, FragmentTransaction ft) {

        // Starts at 1 because slot tags begin with f1.
        int x = 1;

        // clear out fragments left from an earlier build
        while (true) {
            String tag = fragmentTag(x++);
            Fragment fragment = manager.findFragmentByTag(tag);
            if (fragment != null) {
                ft.remove(fragment);
                continue;
            }
            break;
        }

        // start fresh
        diagramSlots.clear();
        view.removeAllViews();

        // Slots are numbered in the iteration order of metricsByDiagram, from 1, so each container
        // ID matches the number in its fragment tag.
        for (Diagram diagram : metricsByDiagram.keySet()) {

            Node figNode = diagram.getFigureNode();
            ValueSetup setup = null;
            if (figNode != null) {
                setup = figNode.getValueSetup();
            }
            int nextToPlay = 0;
            if (setup != null) {
                nextToPlay = setup.getNextToPlay();
            }
            // A positive next-to-play value in the figure node's setup selects the interactive
            // tsumego fragment; otherwise a commented board fragment shows the diagram.
            boolean hasActivePlayer = nextToPlay > 0;

            Game game = (Game) diagram.getGameConf();

            BoardFrag boardFrag;
            if (!hasActivePlayer) {
                CommentedBoardFragment boardFragment = new CommentedBoardFragment();
                boardFragment.setMinNodes(4);
                boardFragment.setSgf(null, game);
                boardFragment.ensureCursor();
                boardFragment.setDiagram(diagram);
                boardFrag = boardFragment;

            } else {
                CommentedTsumegoFragment gameSolver;
                gameSolver = new CommentedTsumegoFragment();
                gameSolver.loadGame(game, diagram.getFigureNode(), true);
                boardFrag = gameSolver;
            }
            ViewGroup slotLayout;
            slotLayout = new FrameLayout(view.getContext());
            // The ID is the current slot count plus one, so the third diagram gets ID 3 and tag
            // f3; ft.add puts the fragment into the container with this ID.
            slotLayout.setId(diagramSlots.size() + 1);
            view.addView(slotLayout);

            String fragmentTag = fragmentTag(diagramSlots.size() + 1);
            DiagramSlot slot = new DiagramSlot(boardFrag, slotLayout, false);

            ft.add(slotLayout.getId(), boardFrag, fragmentTag);
            diagramSlots.put(diagram, slot);
        }

    }

    /**
     * Tags f1, f2 and so on follow slot order, so the removal sweep in the next rebuild can find
     * them.
     */
    private String fragmentTag(int index) {
        return "f" + index;
    }

    /**
     * StaticLayout rejects negative widths, so they become 1; lines are aligned normally, with one
     * extra pixel between lines and no font padding.
     */
    private StaticLayout createTextLayout(CharSequence str, TextPaint textPaint, int width) {
        if (width < 0) {
            width = 1;
        }
        Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;
        float spacingMult = 1;
        float spacingAdd = 1;
        boolean includepad = false;
        return new StaticLayout(str, textPaint, width, align, spacingMult, spacingAdd, includepad);
    }

    /**
     * Page at index from the last layout; index must be below getLayoutCount.
     */
    Page getLayoutAt(int index) {
        return pages.get(index);
    }

    int getLayoutCount() {
        return pages.size();
    }

    /**
     * The view's display density, used to turn margins into pixels.
     */
    protected float getFontScale() {
        return view.density;
    }

}
