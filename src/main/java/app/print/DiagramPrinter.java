/*
 * Collects nodes in reading order and groups each node's diagram and comments into a NodeFigure,
 * then lays them out on pages through a PrintLayout cursor and position stack. The add methods
 * fill the shared nodes, nodeFigures and metricsByDiagram maps, and layoutPages must run after
 * them. It walks the nodes in the order they were added and places each figure's game info, then
 * its diagram, then its other comments, with the node's move stone beside the first printed
 * comment. Column and page breaks all go through newPage, which also attaches the frame and number
 * labels. Subclasses supply drawing, stone placement and metric calculation.
 */
package app.print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;

import net.alromex.sgf.BoardItem;
import net.alromex.sgf.BoardObject;
import net.alromex.sgf.FamilyValue;
import net.alromex.sgf.Game;
import net.alromex.sgf.Location;
import net.alromex.sgf.Node;
import net.alromex.sgf.SGFSettings;
import net.alromex.sgf.board.BoardMove;
import net.alromex.sgf.property.ValueInfo;
import net.alromex.sgf.text.SgfTextUtil;
import net.alromex.sgf.view.Diagram;
import net.alromex.sgf.view.GameCursor;
import net.alromex.sgf.view.TextComment;

/**
 * Core printing logic for print diagrams and comments.
 *
 * <p>The printing process has two phases:</p>
 * <ol>
 *   <li>Add nodes and node figures via {@link #addGame}, {@link #addFigure},
 *       {@link #addDiagram} and {@link #addComment}.</li>
 *   <li>Run layout (positions the figures and comments on pages)
 *       via {@link #layoutPages}.</li>
 * </ol>
 * <p>Concrete subclasses must provide the toolkit-specific abstract
 * methods: {@link #writeText},
 * {@link #writeLabeledText}, {@link #recordStone} and
 * {@link #computeMetrics}.</p>
 */
public abstract class DiagramPrinter<DMetric extends  DiagramMetrics>  {

    // -------------------------------------------------------------------------
    //  Print configuration
    // -------------------------------------------------------------------------

    protected int maxPages = 1;

    /**
     * When true, newPage puts a top frame Annotation on the page, spanning from the origin to the
     * cell width with bottomMargin as its height.
     */
    protected boolean showFrames = true;

    /**
     * When true, newPage adds a bottom number label whose text is the count of pages created so
     * far.
     */
    protected boolean showLabels = true;

    /**
     * Minimum width that must remain beside stacked elements before a comment is written;
     * ensureSpace starts a new column otherwise.
     */
    protected float commentSpacing = 100;
    protected float blockGap       = 10;
    /**
     * Gap added to the right of and below a move stone when long-value text is pushed beside it.
     */
    protected float commentPadding = 5;

    // -------------------------------------------------------------------------
    //  Core data
    // -------------------------------------------------------------------------

    protected ArrayList<Node> nodes = new ArrayList<>();
    /**
     * Only nodes with a diagram or comment have an entry; layoutPages records just the y position
     * for the rest.
     */
    protected HashMap<Node,NodeFigure> nodeFigures = new HashMap<>();
    /**
     * addDiagram stores the caller's metrics, which layoutFigure and layoutMove later replace with
     * freshly computed ones.
     */
    protected HashMap<Diagram, DMetric> metricsByDiagram = new HashMap<>();
    protected HashMap<String, Integer> labelCounts = new HashMap<>();

    protected boolean dirty = true;

    /**
     * Pages in creation order; the list size supplies the number label text.
     */
    protected ArrayList<Page> pages = new ArrayList<>();

    /**
     * Links each move stone placed by layoutMove to the diagram it was laid out with.
     */
    protected HashMap<BoardItem, Diagram> diagramByItem = new HashMap<>();
    /**
     * Cursor y at which each node's layout began, recorded before its figure is placed.
     */
    protected HashMap<Node,Double> yByNode = new HashMap<>();

    // -------------------------------------------------------------------------
    //  Layout — add components
    // -------------------------------------------------------------------------

    /**
     * Adds a comment to the figure of its node.
     *
     * @param label diagram label (e.g. "Diagram 1") or {@code null}
     * @param game the game being printed
     * @param comment the comment object to print
     */
    public void addComment(String label, Game game, TextComment comment) {
        dirty = true;
        Node node = comment.getNode();
        // The first call for a node fixes the figure's label and game; later calls for the same
        // node reuse the figure and ignore their label.
        NodeFigure nf = nodeFigures.get(node);
        if (nf == null) {
            nf = new NodeFigure(label,game,node);
            nodeFigures.put(node,nf);
        }
        // Records the comment's diagram as the node's last one without replacing the diagram to be
        // drawn.
        nf.setLastDiagram(comment.getDiagram());
        nf.getComments().add(comment);
    }

    /**
     * Adds a diagram to a node.
     *
     * @param label diagram label or {@code null}
     * @param game the game being printed
     * @param location the node to attach the diagram to
     * @param diagram the diagram
     * @param dMetricObject the pre-computed metrics for {@code diagram}
     */
    public void addDiagram(String label, Game game, Node location, Diagram diagram, DMetric dMetricObject) {
        dirty = true;
        NodeFigure nf = nodeFigures.get(location);
        if (nf == null) {
            nf = new NodeFigure(label,game,location);
            nodeFigures.put(location,nf);
        }
        // A second diagram for the same node replaces the first in the figure, while both keep
        // their metrics entries.
        nf.setDiagram(diagram);
        metricsByDiagram.put(diagram,dMetricObject);
    }

    /**
     * When print is true the figure node and each new comment node are appended to the node list;
     * addGame passes false because it has already appended every node.
     */
    public void addFigure(String label, Game game, Diagram diagram, DMetric dMetricObject,
                          boolean print, boolean printGameInfo, boolean printOther) {
        Node node = diagram.getFigureNode();
        if (print) {
            addNode(node);
        }
        addDiagram(label, game, node, diagram, dMetricObject);
        ArrayList<TextComment> comments = diagram.getComments();
        if (comments != null) {
            for (int i = 0; i < comments.size(); i++) {
                TextComment tc = comments.get(i);
                Object v = tc.getValue();
                // Game info values obey printGameInfo and all other values obey printOther.
                boolean include = (v instanceof ValueInfo) ? printGameInfo : printOther;
                if (include) {
                    Node commentNode = tc.getNode();

                    // A node is appended only when it differs from the previous comment's node, so
                    // with print true, comments on A, A, B after figure node A append only B.
                    if (node != commentNode) {
                        node = commentNode;
                        if (print) {
                            addNode(node);
                        }
                    }
                    addComment(label, game, tc);
                }
            }
        }
   }

    public void addGame(String label, GameCursor cursor, Game game, DMetric dMetric,
                        boolean printGameInfo, boolean printOther) {

        // The cursor is bound to the game before any diagram is created from it.
        cursor.setGame(game);

        Iterator<Location> gi = game.getReadingOrderIterator();

        while (gi.hasNext()) {
            Location next = gi.next();
            // Locations that are not nodes are skipped.
            if (next instanceof Node) {
                Node node = (Node)next;
                addNode(node);
                // Besides marked figure starts, the node at index 0 of the root's variation also
                // gets a diagram, ending where findFigureEnd says.
                if (game.isFigureStart(node)) {
                    Diagram diagram = cursor.createPrintDiagram(game, node);
                    addFigure(label, game, diagram , dMetric, false, printGameInfo, printOther);
                }else if (node.getParentVariation() == game.getRoot()
                        && node.getParentVariation().getIndex(node) == 0) {
                    Node end = game.findFigureEnd(node);
                    Diagram diagram = cursor.createPrintDiagram(game, node, end);
                    // Only a marked start sets the figure node, and addFigure files the diagram under it.
                    diagram.setFigureNode(node);
                    addFigure(label, game, diagram , dMetric, false, printGameInfo, printOther);
                }
            }
        }
    }

    /**
     * Adds a node to the printer.
     *
     * @param object the node to add
     */
    public void addNode(Node object) {
        // Duplicates are kept, so a node added twice is visited twice by layoutPages and its
        // figure is laid out each time.
        dirty = true;
        nodes.add(object);
    }

    /**
     * Clears the layout results: pages, the stones placed and the node
     * positions.
     */
    public void reset() {
        // Nodes, figures and metrics are kept, so layoutPages can run again on the same content.
        dirty = true;
        pages.clear();
        diagramByItem.clear();
        yByNode.clear();
    }

    /**
     * Places a move as a numbered BoardItem at the current x and cursor y, sized by freshly
     * computed diagram metrics; any other object returns null.
     */
    protected Rect2 layoutMove(PrintLayout oc, Diagram diagram, BoardObject bob ) {
        // The move stone is placed at the current x and the cursor y position.
        if ( bob instanceof  BoardMove) {
            BoardMove move = (BoardMove) bob;

            BoardItem item = new BoardItem();
            item.setStone(move);
            item.setViewStoneNumber(true);
            DMetric metrics = computeMetrics(oc, diagram);
            metricsByDiagram.put(diagram, metrics);
            double width = metrics.getWidth();
            double height = metrics.getHeight();

            double bottom = oc.getCursorY() + height;

            // With cursor 700, height 120 and limit 780, the bottom 820 is past the limit, so
            // newPage runs first and the rectangle uses the new position.
            boolean split = bottom > oc.getPageLimit();

            if (split) {
                // does not fit: continue on the next column or page
                newPage(oc);
            }

            Rect2 rec = new Rect2( oc.getCurrentX(), oc.getCursorY(), width, height );
            recordStone(oc, item, rec );

            diagramByItem.put(item, diagram);

            return rec;

        }

        return null;
    }

    // -------------------------------------------------------------------------
    //  Layout — run
    // -------------------------------------------------------------------------

    /**
     * Runs the layout pass: positions the figures and comments of all added
     * nodes on pages.
     *
     */
    protected void layoutPages( PrintLayout oc ) {

        // The first newPage creates the first page before any node position is recorded.
        newPage(oc);

        for (int n = 0; n < nodes.size(); n++) {
            Node node = nodes.get(n);
            // Recorded before the figure is laid out, so nodes without a figure still get a
            // position.
            yByNode.put( node, oc.getCursorY() );

            NodeFigure nf = nodeFigures.get(node);
            if (nf != null ) {
                layoutFigure(oc, nf);
            }
        }

        // Records the last page's height and fills its game info label if still open.
        oc.finishPage();

    }

    protected boolean isNoPrintProperty(String property) {
        return SGFSettings.getSGFSettings().getNoPrintPropertySet().contains(property);
    }

    protected String getPropertyLabel(String property) {
        // Comment and name properties print without a label; other ids use the library label,
        // falling back to the id itself.
        if (property.equals("C") || property.equals("N")) {
            return "";
        }
        String label = SgfTextUtil.getPropertyLabel(property);
        return label != null ? label : property;
    }

    /**
     * Hook for subclasses; the base returns the line unchanged and ignores the label.
     */
    protected String formatLine(String label, String line) {
        return line;
    }

    /**
     * Draws one formatted line at the given left offset.
     */
    protected abstract boolean writeText(PrintLayout oc, String title, String line, double left);

    protected void writeLines(PrintLayout oc, DMetric metrics, double left, String label, String line ) {
        // Splits on '\n' and writes only non-empty pieces, so "a\n\nb" writes "a" then "b";
        // popFinished before each piece returns text to the previous x once the cursor passes a
        // stacked element.
        while (line != null && line.length() > 0) {
            oc.popFinished();
            int index = line.indexOf('\n');
            String rest = null;
            if (index >= 0) {
                String keep = line.substring(0, index);
                rest = line.substring(index + 1);
                line = keep;
            }
            if (line.length() > 0) {
                String formatted = formatLine(label, line);
                writeText(oc, label, formatted, left);
            }
            line = rest;
        }
    }

    protected boolean writeComment(PrintLayout oc, DMetric metrics, BoardObject move,
                                   TextComment comment ) {

        FamilyValue value = comment.getValue();
        // True whenever the comment's diagram differs from the layout's, even if either is null;
        // the first written property then starts a new column.
        boolean startDiagram = oc.getDiagram() != comment.getDiagram();
        // Only when both diagrams exist and differ is the comment's diagram title written in
        // parentheses and the layout diagram switched.
        boolean diagramTitle = (oc.getDiagram() != null && comment.getDiagram() != null)
                && oc.getDiagram() != comment.getDiagram();
        // Stack depth on entry; unwindTo(base) after each step drops the entries pushed here and
        // moves the cursor below them.
        int base = oc.getPositionCount();
        boolean printed = false;

                        // first print the text values, then the long string values.
        int step = 1;
        BoardObject moveObj = move;
        // Step 1 writes text values with writeLabeledText, then step 0 writes long values line by
        // line; the method returns whether any property was written.
        while (step >= 0) {
            SortedMap<String, String> map = step == 0 ? value.getLongValues(): value.getTextValues();
            if (map != null && !map.isEmpty()) {
                if (step == 1) {
                    // Text values need at least one row height of width beside the stacked
                    // elements.
                    oc.ensureSpace(oc.getRowHeight());
                }
                for (String label : map.keySet()) {
                    if (isNoPrintProperty(label)) {
                        continue;
                    }
                    String line = lookupValue(label, map);
                    if (line == null) {
                        continue;
                    } else {
                        line = line.trim();
                        if (line.length() == 0) {
                            continue;
                        }
                    }
                    oc.popFinished();
                    if (startDiagram) {
                        oc.newColumn();
                        startDiagram = false;
                    }
                    Diagram addDiagram = comment.getDiagram();
                    String formattedLabel;
                    if (diagramTitle) {
                        formattedLabel = comment.getDiagram().getDiagramTitle();
                        if (formattedLabel != null && formattedLabel.length() > 0) {
                            writeLines(oc, metrics, 0, null, "(" + formattedLabel + ")");
                        }
                        oc.setDiagram(addDiagram);
                        diagramTitle = false;
                    }

                    // The move stone is placed once, before the first property actually written.
                    if (moveObj != null) {
                        Rect2 rec = layoutMove(oc, addDiagram, moveObj);

                        // For long values the text flows to the right of the stone until the
                        // cursor passes its padded bottom; for text values the cursor moves below
                        // the stone and may break the page.
                        if (rec != null && step == 0) {
                            oc.pushPositionAt(rec.getRight() + commentPadding, rec.getBottom() + commentPadding);
                        } else if (rec != null) {
                            oc.advanceCursorY(rec.height);
                            if (oc.getCursorY() > oc.getPageLimit()) {
                                newPage(oc);
                            }
                        }

                        moveObj = null;
                    }

                    if (step == 0) {
                        writeLines(oc, metrics, 0, label, line);
                    } else {
                        writeLabeledText(oc, metrics, label, line);
                    }
                    printed = true;
                }
            }
            oc.unwindTo(base);
            step--;
        }

        return printed;
    }

    /**
     * Starts a new column if lines were written, breaks the page if the diagram doesn't fit, then
     * records it; with x 50, cursor 100, width 200, height 300 the pushed entry (250, 400) makes
     * later text flow right of it until y 400.
     */
    protected void placeDiagram(PrintLayout oc, Diagram diagram,double left, double height) {

        if (oc.getLineCount() > 0) {
            oc.newColumn();
        }
        if (oc.getCursorY() + height > oc.getPageLimit()) {
            newPage(oc);
        }

        Rect2 rec = new Rect2( oc.getCurrentX(), oc.getCursorY(), left, height );
        recordDiagram(oc, diagram, rec );

        oc.pushPositionAt(oc.getCurrentX() + left,oc.getCursorY() + height);
    }

    protected String lookupValue(String label, Map<String, String> map) {
        // A null result makes writeComment skip the property.
        return SgfTextUtil.getPropertyValue(label, map);
    }

    // -------------------------------------------------------------------------
    //  Layout — figure
    // -------------------------------------------------------------------------

    protected void layoutFigure(PrintLayout oc, NodeFigure nf) {

        Diagram diagram = nf.getDiagram();
        ArrayList<TextComment> comments = nf.getComments();

        oc.popFinished();

        double height;
        double left = 0;

        boolean newColumn = false;

        // game info comments start a new column
        if (comments != null) {
            // Any game info comment forces a new column before the diagram.
            for (int p = 0; p < comments.size(); p++) {
                TextComment comment = comments.get(p);
                if (comment.getValue() instanceof ValueInfo) {
                    oc.newColumn(); // ensure space for game info panel.
                    newColumn = true;
                    break;
                }
            }
        }

        if (diagram != null) {
            if (oc.getLineCount() > 0) {
                oc.newColumn();
            }
            // Metrics are recomputed here, replacing those given to addDiagram.
            DMetric metrics = computeMetrics(oc, diagram);
            metricsByDiagram.put(diagram, metrics);
            double lead = metrics.getLeadSpace();

            height = metrics.getTotalHeight();
            oc.ensureSpace(lead);

            // True when the cursor is already below the page bottom after a game info column
            // start.
            boolean infoBelowTop = (oc.getCursorY() > oc.getPageBottom()) & newColumn;
            double bottom = oc.getCursorY() + height;
            double offset = 0;

            if (infoBelowTop) {
                // With pageLimit 800 and pageBottom 40 the offset is 190, so a 500-high diagram at
                // cursor 200 reaches 890 and breaks the page; a cursor past 380 also breaks it.
                offset = (oc.getPageLimit() - oc.getPageBottom()) / 4;
            }

            if (bottom + offset > oc.getPageLimit()) {
                newPage(oc);
            } else if (infoBelowTop
                    && oc.getCursorY() > (oc.getPageLimit() - oc.getPageBottom()) / 2) {
                newPage(oc);
            }
            oc.setDiagram(diagram);
            oc.resetLineCount();
            // The diagram's lead space becomes the width passed to placeDiagram.
            left = lead;

        } else {
            height = 0;
        }

        if (newColumn && comments != null) {
            for (int p = 0; p < comments.size(); p++) {
                TextComment comment = comments.get(p);
                if (comment.getValue() instanceof ValueInfo) {
                    // Fills the current page's frame label with the players and date once per
                    // page.
                    oc.setGameInfo((ValueInfo) comment.getValue());
                    oc.ensureSpace(commentSpacing);
                    DMetric dMetricObject = metricsByDiagram.get(comment.getDiagram());
                    writeComment(oc, dMetricObject, null, comment);
                    oc.incrementLineCount();
                }
            }
        }

        if (diagram != null) {
            // Placed after the game info so the info sits above the diagram and the remaining
            // comments flow beside it.
            placeDiagram(oc, diagram, left, height);
            oc.resetLineCount();
        }

        if (comments != null) {
            BoardObject move = nf.getMove();
            for (int p = 0; p < comments.size(); p++) {
                TextComment comment = comments.get(p);
                if (!(comment.getValue() instanceof ValueInfo)) {
                    oc.ensureSpace(commentSpacing);
                    DMetric dMetricObject = metricsByDiagram.get(comment.getDiagram());
                    // The move goes with the first comment that prints anything and is then
                    // cleared so it is not placed again.
                    if (writeComment(oc, dMetricObject, move, comment)) {
                        move = null;
                    }
                    oc.incrementLineCount();
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    //  Layout — page management
    // -------------------------------------------------------------------------

    /**
     * Continues on the next column or page, creating the page and its
     * labels when needed.
     *
     */
    public void newPage(PrintLayout oc) {

        // When the next index would reach maxPages the current page is finished and index 0
        // restarts on a new Page; otherwise the index advances, which in multi-column mode selects
        // the next column of the same Page.
        if (oc.getPageIndex() + 1 >= maxPages ) {
            oc.startPage(0);
            oc.finishPage();
        } else {
            oc.startPage( oc.getPageIndex() + 1 );
        }

        // A Page is created and appended only when none is attached.
        if (oc.getPage() == null) {
            oc.setPage(new Page());
            pages.add(oc.getPage());
        }
        Annotation fl;

        if (showFrames) { // leave room to write in the page label.
            fl = new Annotation(true);
            oc.getPage().add(fl, new Rect2( oc.getOriginX(), oc.getOriginY(),
                    oc.getCellWidth() - oc.getOriginX(),   oc.getBottomMargin()));
            oc.getPage().setFrameLabel(fl);
        }

        if (showLabels) {
            fl = new Annotation(false);
            // The number label shows the page count, e.g. "3" on the third page.
            fl.setDate( Integer.toString( pages.size() ) );
            oc.getPage().add(fl, new Rect2(oc.getOriginX(), oc.getCellHeight() - oc.getTopMargin(),
                    oc.getCellWidth() - oc.getOriginX(),   oc.getTopMargin()));
            oc.getPage().setNumberLabel(fl);
        }

    }

    /**
     * Draws a property label with its value for the text values in writeComment.
     */
    protected abstract void writeLabeledText(PrintLayout oc, DMetric metrics, String label, String line);

    /**
     * Adds the diagram and its rectangle to the current page; subclasses may override.
     */
    protected void recordDiagram(PrintLayout oc,Diagram diagram, Rect2 rec ) {
        oc.getPage().add( diagram, rec );
    }

    /**
     * Places the move item; layoutMove calls it after any page break.
     */
    protected abstract void recordStone(PrintLayout oc, BoardItem item, Rect2 rec );

    /**
     * Called anew for each figure and move during layout.
     */
    protected abstract DMetric computeMetrics(PrintLayout oc, Diagram diagram);

}
