/*
 * Lays out SGF games with DiagramPrinter through a subclass whose sizes are all fixed, so page and
 * column positions come out as exact numbers. FixedPrinter writes each text line as a 50 x 20 box,
 * opening a new page first if the row would pass the page limit, and it records stones and diagram
 * metrics of constant size. layout() resets the printer, configures a PrintLayout and runs
 * layoutPages, so the same printer can be laid out again with other page sizes. The first test
 * checks placement on tall, short and two-column pages; the second prepares a game that lacks
 * diagrams with the default PrintSettings and checks that the added diagrams are printed.
 */
package app.print;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import net.alromex.sgf.BoardItem;
import net.alromex.sgf.Game;
import net.alromex.sgf.Node;
import net.alromex.sgf.SGFFile;
import net.alromex.sgf.editing.printPrep.PrintPreparation;
import net.alromex.sgf.view.Diagram;
import net.alromex.sgf.view.DiagramCounters;
import net.alromex.sgf.view.GameCursor;

import ui.PrintSettings;

public class DiagramPrinterTest {

    /** Diagrams 100 x 100, stones 10 x 10, text rows 20 high and 50 wide. */
    static class FixedPrinter extends DiagramPrinter<DiagramMetrics> {

        @Override
        protected boolean writeText(PrintLayout oc, String title, String line, double left) {
            // A row breaks the page when its bottom would pass the limit: with the cursor at 240
            // on a 250 page, 240 + 20 = 260 > 250, so the line opens the next page.
            boolean split = oc.getCursorY() + 20 > oc.getPageLimit();
            if (split) {
                newPage(oc);
            }
            // The line itself is the key under which the page stores the box, and find later looks
            // it up by that same string.
            oc.getPage().add(line, new Rect2(oc.getCurrentX() + left, oc.getCursorY(), 50, 20));
            oc.advanceCursorY(20);
            // Tells the caller whether a page break came before the line.
            return split;
        }

        @Override
        protected void writeLabeledText(PrintLayout oc, DiagramMetrics metrics, String label, String line) {
            // Labelled text goes through writeText with no indent, so it starts at the column's
            // left edge.
            writeText(oc, label, line, 0);
        }

        @Override
        protected void recordStone(PrintLayout oc, BoardItem item, Rect2 rec) {
            oc.getPage().add(item, rec);
        }

        @Override
        protected DiagramMetrics computeMetrics(PrintLayout oc, Diagram diagram) {
            // These constants yield the offsets asserted below: lead space 100 and stone width 10,
            // plus padding, place a move's text at 115.
            return new DiagramMetrics() {
                public double getLeadSpace() { return 100; }
                public double getHeight() { return 10; }
                public double getTotalHeight() { return 100; }
                public double getWidth() { return 10; }
            };
        }

        void layout(double width, double height, int columns) {
            // Without reset, the second and third layouts would count pages left over from the
            // first one.
            reset();
            PrintLayout layout = new PrintLayout();
            layout.configure(0, 0, width, height, 20, columns, 10);
            layoutPages(layout);
        }

        /**
         * Searches the pages in order and returns the first rectangle found, or null if no page
         * holds the item.
         */
        Rect2 find(Object item) {
            for (Page page : pages) {
                if (page.getRect(item) != null) {
                    return page.getRect(item);
                }
            }
            return null;
        }

        /**
         * Diagrams are collected in page order and, within a page, in the order of that page's
         * items.
         */
        List<Diagram> diagrams() {
            List<Diagram> list = new ArrayList<>();
            for (Page page : pages) {
                for (Object item : page.getItems()) {
                    if (item instanceof Diagram) {
                        list.add((Diagram) item);
                    }
                }
            }
            return list;
        }
    }

    /**
     * Five moves follow the root; the FG[] on the fourth, W[cg], marks the second diagram, and
     * getNodeAt(5) is B[gg], "Last move.".
     */
    static final String SGF = "(;GM[1]SZ[9]GN[Lesson]PB[Kuro]PW[Shiro]C[How to start.]"
            + ";B[ee]C[Take the centre.];W[cc];B[gc]C[A wide extension.]"
            + ";W[cg]FG[]C[The second diagram.];B[gg]C[Last move.])";

    @Test
    public void gameLaysOutIntoPagesAndColumns() throws Exception {
        Game game = new SGFFile(SGF).getGame(0);
        FixedPrinter printer = new FixedPrinter();
        printer.addGame(null, new GameCursor(), game, null, true, true);

        printer.layout(400, 1000, 1);
        assertEquals(1, printer.pages.size());
        // the first diagram begins at the first node although it has no figure mark
        List<Diagram> diagrams = printer.diagrams();
        assertEquals(2, diagrams.size());
        assertSame(game.getRootNode(), diagrams.get(0).getFigureNode());
        // game info first, then the diagram with the comments to its right, a move's text beside
        // its stone (lead 100 + stone 10 + padding 5)
        assertEquals(0, printer.find("Lesson").top, 0);
        Rect2 first = printer.find(diagrams.get(0));
        assertEquals(60, first.top, 0);
        assertEquals(100, printer.find("How to start.").left, 0);
        assertEquals(115, printer.find("Take the centre.").left, 0);
        // text below a diagram's bottom returns to the column's left edge
        Rect2 second = printer.find(diagrams.get(1));
        assertEquals(0, second.left, 0);
        assertTrue(second.top >= first.getBottom());
        assertEquals(second.top, printer.find("The second diagram.").top, 0);
        assertTrue(printer.pages.get(0).getHeight() >= second.getBottom());
        Node last = game.getRoot().getNodeAt(5);
        // yByNode maps a node to the y of its text, so the last move's entry matches the top of
        // its comment.
        assertEquals(printer.find("Last move.").top, printer.yByNode.get(last), 0);

        // a short page: the second diagram does not fit and starts the next page at its top
        printer.layout(400, 250, 1);
        assertEquals(2, printer.pages.size());
        assertSame(printer.diagrams().get(1), printer.pages.get(1).getItems().get(2));
        assertEquals(0, printer.pages.get(1).getRect(printer.diagrams().get(1)).top, 0);

        // two columns a page: the same goes to the second column, (400 - 10) / 2 + 10 to the right
        printer.maxPages = 2;
        printer.layout(400, 250, 2);
        assertEquals(1, printer.pages.size());
        assertEquals(205, printer.find(printer.diagrams().get(1)).left, 0);
    }

    @Test
    public void gameWithoutDiagramsIsPreparedForTheBook() throws Exception {
        StringBuilder sgf = new StringBuilder("(;GM[1]SZ[19]C[Intro]");
        for (int i = 0; i < 60; i++) {
            // Moves i = 0 to 59 alternate black and white, with x = i mod 19 and y = i / 19: i =
            // 20 is B at "bb".
            sgf.append(i % 2 == 0 ? ";B[" : ";W[").append((char) ('a' + i % 19)).append((char) ('a' + i / 19)).append(']');
            // After move i = 4 a two-move branch, W[ss] then B[rs], opens; the main line goes on
            // inside a second variation, closed by the final "))".
            if (i == 4) {
                sgf.append("(;W[ss];B[rs])(");
            }
        }
        Game game = new SGFFile(sgf.append("))").toString()).getGame(0);
        // Confirms the starting game fits PrintSettings' case of fewer than two diagrams.
        assertTrue(game.getDiagramNodes().size() < 2);

        new PrintPreparation(new PrintSettings()).doBatchEdit(game, new DiagramCounters());

        // the first node, the variation, and the main line again after 50 moves
        assertEquals(3, game.getDiagramNodes().size());
        assertEquals("Diagram 1", game.getRootNode().getValueFigure().getDiagramTitle());
        // Main-line node 5 is move i = 4, where the branch hangs; node 0 of its variation 0 is
        // W[ss].
        Node variation = game.getRoot().getNodeAt(5).getVariationAt(0).getNodeAt(0);
        assertEquals("Variation 1", variation.getValueFigure().getDiagramTitle());
        assertTrue(variation.getValueFigure().getElements().isAddMoveRange());

        FixedPrinter printer = new FixedPrinter();
        printer.addGame(null, new GameCursor(), game, null, true, true);
        // A very tall page is used, so the count checks the prepared diagrams rather than page
        // breaks.
        printer.layout(400, 10000, 1);
        assertEquals(3, printer.diagrams().size());
    }
}
