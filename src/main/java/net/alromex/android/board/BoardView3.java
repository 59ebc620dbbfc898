/*
 * Draws a board diagram onto an Android canvas for each point inside the canvas clip: background,
 * grid lines, shadows, stones, territory, move evaluations, labels, markup symbols and star
 * points. fitBoard must run first, either directly, through fitToView, or from the static
 * renderBoard for an off-screen bitmap, because it sets the cell size, grid offset and total size
 * that the coordinate conversions and drawBoard rely on. drawBoard reads each point's BoardItem
 * from the BoardExtra and Diagram and creates its paints on first use. It refreshes stroke widths,
 * label paints and stone bitmaps only when the cell size or scale differ from the cached values.
 * Protected hooks such as hasShadows, hasBitmapStones, showCoordinates, getBoardBgColor and
 * drawExtras let a subclass change what is drawn, and the invalidate helpers map grid areas back
 * to view pixels for partial redraws.
 */
package net.alromex.android.board;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;

import graphics2.TextDrawer;
import net.alromex.sgf.BoardArea;
import net.alromex.sgf.BoardItem;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.board.BoardMarkup;
import net.alromex.sgf.board.BoardSetup;
import net.alromex.sgf.board.BoardTerritory;
import net.alromex.sgf.property.MoveEvaluation;
import net.alromex.sgf.text.SgfTextUtil;
import net.alromex.sgf.view.BoardExtra;
import net.alromex.sgf.view.Diagram;
import net.alromex.sgf.view.PositionEvaluation;
import net.alromex.util.StaticUtils;

/**
 * Works in three coordinate spaces: grid indices; board pixels, where cell centers lie and which
 * drawBoard uses after transforming the canvas; and view pixels, which apply scale and offset on
 * top of board pixels.
 */
public class BoardView3 extends View {

    /**
     * Shared by every instance and read by getVisibleEvaluation: an evaluation with a visit
     * fraction below this, e.g. 0.003 against 0.004, is hidden unless its move evaluation reports
     * external visits.
     */
    public static float minVisitFraction = 0.004f;

    protected Paint stonePaint, gridPaint, highlightPaint, crossPaint, markPaint;
    protected Paint accentPaint, territoryPaint, symbolPaint, evaluationPaint;
    protected Paint[] labelPaints;
    protected Paint fallbackStonePaint;

    /**
     * Stone bitmaps sized for the current on-screen cell; drawBoard rebuilds them when cell size
     * or scale change, and the field stays null until the first successful build.
     */
    protected StoneBitmapSet moveBitmaps;
    /**
     * Full board size in points, set by fitBoard; used for edge checks, coordinate text and star
     * points even when only a sub-area is shown.
     */
    protected int boardWidth, boardHeight;
    /**
     * View transform applied at the start of drawBoard; the offsets are stored already multiplied
     * by scale, see setOffset.
     */
    protected float offsetX = 0.0f, offsetY = 0.0f;
    protected float scale = 1.0f;
    /**
     * Second transform, read only by gridToScaledX and gridToScaledY.
     */
    protected float baseOffsetX = 0.0f, baseOffsetY = 0.0f;
    protected float baseScale = 1.0f;
    /**
     * Board-pixel position of the left and top edge of grid cell 0; it can be negative when
     * fitBoard shifts a sub-area so that its first column sits at the edge.
     */
    protected int gridOffsetX = 0, gridOffsetY = 0;
    /**
     * Cell size in board pixels; it starts at 1 so the pixel-to-grid divisions are defined before
     * fitBoard runs.
     */
    protected int cellWidth = 1, cellHeight = 1;
    protected int totalX = 0, totalY = 0;
    /**
     * Cell size and scale at the last refresh of label paints and stone bitmaps; the initial -1
     * and 0 force a refresh on the first draw.
     */
    protected int cachedCellWidth = -1, cachedCellHeight = -1;
    protected float cachedScale = 0;
    /**
     * Stroke width for the highlight, cross, mark and accent paints, recomputed from scale and
     * screen density in drawBoard.
     */
    protected float lineWidth = 0f;
    private int boardBgColor = 0xFFE4C978;
    private StoneBitmapSet boardBitmaps;
    /**
     * Reused by drawStone so that no rectangles are allocated per stone.
     */
    private Rect srcRect = new Rect();
    private RectF dstRect = new RectF();

    public BoardView3(Context c) {
        super(c);
        // setLayerType is absent on older platform levels, where this call throws
        // NoSuchMethodError; the error is swallowed so the view still constructs, just without the
        // software layer.
        try {
            setSoftwareLayer();
        } catch (NoSuchMethodError e) {
        }
    }


    /**
     * Supplies the bitmap set read by getMoveBitmaps; the one-argument constructor leaves it null,
     * and then drawBoard stops after the grid unless getBoardBitmaps is overridden.
     */
    public BoardView3(Context c, StoneBitmapSet boardBitmaps) {
        super(c);
        try {
            setSoftwareLayer();
        } catch (NoSuchMethodError e) {
        }
        this.boardBitmaps = boardBitmaps;
    }


    /**
     * Use a cache of label paint for quickly sized labels.
     */
    private Paint getLabelPaint(Paint basePaint, int labelLen) {
        // Caches up to five paints indexed by label length minus one, so lengths above five share
        // the last slot. drawBoard sets the cache to null when cell size or scale change, so each
        // paint is refitted to the new cellWidth. The returned paint is shared, so callers set its
        // color before each use.
        if (labelPaints == null) {
            labelPaints = new Paint[5];
        }
        if (labelLen > labelPaints.length) {
            labelLen = labelPaints.length;
        }
        Paint p = labelPaints[labelLen - 1];
        if (p == null) {
            p = new Paint(basePaint);
            labelPaints[labelLen - 1] = p;
            // Each cache entry is sized once, to fit the given number of characters into
            // cellWidth; later draws reuse that size.
            TextDrawer.fitTextSize(new Rect(), cellWidth, p, labelLen);
        }
        return p;
    }

    /**
     * Scans every point of the diagram, not only the visible ones, so evaluation colors do not
     * change with scrolling or clipping. The first visible score is taken even if it is negative,
     * e.g. scores -3 and -1 give -1; with no visible score the result is 0. drawBoard passes the
     * result to getSummary and getText as the normalizer.
     */
    private float findMaxScore(BoardExtra b, Diagram d) {
        float maxScore = 0;
        boolean find = false;
        for (int x = 0; x < d.getXSize(); x++) {
            for (int y = 0; y < d.getYSize(); y++) {
                BoardPosition position = BoardPosition.getPosition(x, y);
                BoardItem item = b.getItem(d, position);
                PositionEvaluation eval = getVisibleEvaluation(item);
                if (eval != null) {
                    Float score = eval.getScoreForColor();
                    if (score != null) {
                        if (!find || score > maxScore) {
                            maxScore = score;
                            find = true;
                        }
                    }
                }
            }
        }
        return maxScore;
    }

    /**
     * Returns the item's evaluation only if it passes the visit threshold: a visit fraction of
     * 0.01 is shown, while 0.001 is shown only if the move evaluation has more than zero external
     * visits.
     */
    private PositionEvaluation getVisibleEvaluation(BoardItem item) {
        PositionEvaluation eval = item.getEvaluation();
        if (eval == null) {
            return null;
        }
        MoveEvaluation moveEval = eval.getMoveEval();
        if ((eval.getVisitFraction() >= minVisitFraction) || (moveEval != null && moveEval.getExtVisit() > 0)) {
            return eval;
        }
        return null;
    }

    /**
     * Builds a throwaway view, fits the diagram into at most sizeX by sizeY with cells between 1
     * and 100 pixels, and draws it into a new bitmap. Because fill is false, the bitmap covers
     * exactly the fitted cells: a 19 by 19 diagram in 400 by 300 gets 15 pixel cells and a 285 by
     * 285 bitmap, not the requested size.
     */
    public static Bitmap renderBoard(Context context, BoardArea view, Diagram diagram, int sizeX, int sizeY) {
        StoneBitmapSet boardBitmaps = StoneBitmapSet.obtain(context, null, 0);
        BoardView3 board = new BoardView3(context, boardBitmaps);
        int xPixels = sizeX, yPixels = sizeY;
        int gridXSize = diagram.getXSize();
        int gridYSize = diagram.getYSize();
        board.fitBoard(xPixels, yPixels, gridXSize, gridYSize, 1, 100, false, view);
        Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
        xPixels = board.getTotalX();
        yPixels = board.getTotalY();
        Bitmap bitmap = Bitmap.createBitmap(xPixels, yPixels, bitmapConfig);
        Canvas boardCanvas = new Canvas(bitmap);
        board.drawBoard(boardCanvas, new BoardExtra(), diagram, view);
        return bitmap;
    }

    /**
     * One entry per text line from getText: the line's font size and its vertical shift, both as
     * fractions of cellWidth; drawBoard draws line k with textScales[k] and textOffsets[k].
     */
    static final float[] textScales = new float[]{0.32f, 0.5f, 0.4f};
    static final float[] textOffsets = new float[]{-0.3f, -0.15f, 0.25f};


    /**
     * drawBoard calls this on the first draw and sets the stroke widths of the grid and line
     * paints afterwards, not here. territoryPaint's alpha of 150 also carries into drawStone's
     * fallback circles, which copy the alpha of the paint passed in.
     */
    private void initPaints() {
        stonePaint = new Paint();
        stonePaint.setStyle(Paint.Style.FILL);
        stonePaint.setColor(0xFF000000);
        stonePaint.setAntiAlias(true);
        territoryPaint = new Paint();
        territoryPaint.setAlpha(150);
        territoryPaint.setAntiAlias(true);
        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.FILL);
        gridPaint.setColor(0xFF000000);
        gridPaint.setAntiAlias(false);
        highlightPaint = new Paint();
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setColor(0xFFFF2020);
        highlightPaint.setAntiAlias(true);
        crossPaint = new Paint();
        crossPaint.setStyle(Paint.Style.STROKE);
        crossPaint.setColor(0xFF800000);
        crossPaint.setAntiAlias(true);
        markPaint = new Paint();
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setColor(0xFF88CC00);
        markPaint.setAntiAlias(true);
        accentPaint = new Paint();
        accentPaint.setStyle(Paint.Style.STROKE);
        accentPaint.setColor(0xFF446600);
        accentPaint.setAntiAlias(true);
        symbolPaint = new Paint();
        symbolPaint.setStyle(Paint.Style.STROKE);
        symbolPaint.setStrokeWidth(2);
        symbolPaint.setAntiAlias(true);
        evaluationPaint = new Paint();
        evaluationPaint.setStyle(Paint.Style.FILL);
        evaluationPaint.setAntiAlias(true);
        fallbackStonePaint = new Paint();
        fallbackStonePaint.setStrokeWidth(2);
    }

    /**
     * The clip limits drawColor to the board rectangle, and save and restore keep that clip from
     * limiting later drawing.
     */
    protected void fillBackground(Canvas c, int startX, int startY, int endX, int endY) {
        c.save();
        c.clipRect(startX, startY, endX, endY);
        c.drawColor(getBoardBgColor());
        c.restore();
    }

    /**
     * Sets cell size and grid offset.
     */
    public void setCellSizeAndOffset(int width, int height, int offsX, int offsY) {
        cellWidth = width;
        cellHeight = height;
        gridOffsetX = offsX;
        gridOffsetY = offsY;
    }

    /**
     * Takes offsets in unscaled units and stores them multiplied by the current scale and
     * baseScale, so a later change of scale does not update offsetX; call this after setting the
     * scale.
     */
    public void setOffset(float offsX, float offsY) {
        offsetX = offsX * scale;
        offsetY = offsY * scale;
        baseOffsetX = offsX * baseScale;
        baseOffsetY = offsY * baseScale;
    }


    /**
     * Chooses a square cell size and grid offset so the whole board, or only the BoardArea when
     * one is given, fits in xPixels by yPixels. An area with lowX 3 and highX 9 counts 7 columns.
     * With fill, the spare space is split evenly and the total size is the full pixel area;
     * without it, the total is just the cells. Returns the cell size.
     */
    public int fitBoard(int xPixels, int yPixels, int gridXSize, int gridYSize, int minSize, int maxSize, boolean fill, BoardArea view) {
        int lowX = 0;
        int lowY = 0;
        boardWidth = gridXSize;
        boardHeight = gridYSize;
        int xSize = Math.max(gridXSize, gridYSize);
        int ySize = xSize;
        if (view != null) {
            lowX = view.getLowX();
            lowY = view.getLowY();
            xSize = view.getHighX() + 1 - lowX;
            ySize = view.getHighY() + 1 - lowY;
        }
        int fitSize = computeCellSize(xPixels, yPixels, xSize, ySize, minSize, maxSize);
        int marginX = 0;
        int marginY = 0;
        // A negative shift, so the first column and row of the area start at pixel 0 instead of
        // grid index 0; for lowX 3 the margin is minus three cells.
        marginX += -lowX * fitSize;
        marginY += -lowY * fitSize;
        if (fill) {
            // E.g. 400 by 300 pixels and 19 by 19 points give 15 pixel cells, so marginX is (400 -
            // 285) / 2 = 57 and marginY is 7.
            marginX += (xPixels - xSize * fitSize) / 2;
            marginY += (yPixels - ySize * fitSize) / 2;
            totalX = xPixels;
            totalY = yPixels;
        } else {
            totalX = xSize * fitSize;
            totalY = ySize * fitSize;
        }
        setCellSizeAndOffset(fitSize, fitSize, marginX, marginY);
        return Math.min(fitSize, fitSize);
    }

    /**
     * Largest whole cell that fits in both directions, clamped to minSize..maxSize. Integer
     * division turns 300 / 19 into 15, and a tiny area that gives 0 is raised to minSize even if
     * the board then overflows.
     */
    protected int computeCellSize(int xPixels, int yPixels, int xSize, int ySize, int minSize, int maxSize) {
        return Math.max(minSize, Math.min(maxSize, Math.min(yPixels / ySize, xPixels / xSize)));
    }

    /**
     * Cell-height thresholds shared by all instances: below lowZoomLimit the grid fades and
     * shadows are skipped, below highZoomLimit grid lines are hairlines, and the star point radius
     * scales outside the range between the two.
     */
    public static int lowZoomLimit = 20;
    public static int highZoomLimit = 50;

    /**
     * Draws in layers in this order: background, grid lines, shadows, then for each point its
     * coordinates, stone, selection ring, territory, evaluation, and finally a label, symbol or
     * star point, followed by drawExtras. Later layers overdraw earlier ones, so moving a step
     * changes what is visible. A null diagram leaves only the background.
     */
    public void drawBoard(Canvas c, BoardExtra b, final Diagram d, BoardArea view) {
        // Everything below is drawn in board pixels, because the canvas applies the offset and
        // scale.
        c.translate(offsetX, offsetY);
        c.scale(scale, scale);
        int boardStartX = 0;
        int boardStartY = 0;
        int boardFinishX = boardWidth;
        int boardFinishY = boardHeight;
        if (view != null) {
            boardStartX = view.getLowX();
            boardStartY = view.getLowY();
            boardFinishX = view.getHighX() + 1;
            boardFinishY = view.getHighY() + 1;
        }
        // The background runs from half a cell before the first point to half a cell before the
        // end index, which are the outer edges of the shown cells: with 20 pixel cells and offset
        // 0, points 0..18 give 0..380.
        int backgroundStartX = (int) gridToPixelX(boardStartX - 0.5f);
        int backgroundStartY = (int) gridToPixelY(boardStartY - 0.5f);
        int backgroundEndX = (int) gridToPixelX(boardFinishX - 0.5f);
        int backgroundEndY = (int) gridToPixelY(boardFinishY - 0.5f);
        fillBackground(c, backgroundStartX, backgroundStartY, backgroundEndX, backgroundEndY);
        if (d == null) {
            return;
        }
        Rect clipBounds;
        // getClipBounds returns bounds in the transformed board pixels, and an empty clip means
        // nothing is left to draw. The NullPointerException fallback uses the view's own size.
        try {
            clipBounds = c.getClipBounds();
            if (clipBounds.isEmpty()) {
                return;
            }
        } catch (NullPointerException npe) {
            clipBounds = new Rect(0, 0, getWidth(), getHeight());
        }
        // Converts the clip to a range of points, widened by one before and two after so stones,
        // rings and shadows that straddle the clip edge are still drawn, then clamped to the board
        // or area. E.g. clip left 95 with 20 pixel cells and offset 0 gives round(4.25) - 1 = 3.
        int startX = Math.max(boardStartX, Math.round(pixelToGridX(clipBounds.left)) - 1);
        int startY = Math.max(boardStartY, Math.round(pixelToGridY(clipBounds.top)) - 1);
        int finishX = Math.min(boardFinishX, Math.round(pixelToGridX(clipBounds.right)) + 2);
        int finishY = Math.min(boardFinishY, Math.round(pixelToGridY(clipBounds.bottom)) + 2);
        // Stroke widths depend on scale and cell size, so they are refreshed only when those
        // differ from the values cached at the bitmap refresh further down. The cache is updated
        // there, after this check and after the grid, so both checks see the same change.
        if ((cellWidth != cachedCellWidth) || (cellHeight != cachedCellHeight) || (stonePaint == null) || (scale != cachedScale)) {
            if (stonePaint == null) {
                initPaints();
            }
            // The grid fades linearly below lowZoomLimit: a 10 pixel cell with the limit at 20
            // gives alpha 127.
            int gridAlpha = cellHeight < lowZoomLimit ? 255 * cellHeight / lowZoomLimit : 255;
            gridPaint.setAlpha(gridAlpha);
            // Width 0 draws hairlines; at larger cells, 2 / scale keeps the line about 2 screen
            // pixels wide after the canvas scale.
            gridPaint.setStrokeWidth(cellHeight < highZoomLimit ? 0 : 2f / scale);
            DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
            // Three density-independent pixels expressed in board units: scale 1 at 320 dpi gives
            // 3 * 320 / 160 = 6.
            lineWidth = 3f / scale * displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
            highlightPaint.setStrokeWidth(lineWidth);
            crossPaint.setStrokeWidth(lineWidth);
            markPaint.setStrokeWidth(lineWidth);
            accentPaint.setStrokeWidth(lineWidth);
        }
        // Vertical grid lines, one column at a time. Each line is broken into segments that stop
        // short of empty points carrying a label, symbol or visible evaluation, so text stays
        // readable; points with stones never break the line. A segment is drawn whenever such a
        // point or the last visible row is reached, from the previous break to this one.
        for (int i = startX; i < finishX; i++) {
            int x1 = (int) gridToPixelX(i);
            int line = startY, prev = startY;
            boolean wideStart = false;
            int startLen = 0;
            int labelLen = 0;
            for (int j = startY; j < finishY; j++) {
                BoardItem item = b.getItem(d, i, j);
                boolean wide = item.getStone() == null && (item.getLabelString() != null || item.getSymbol() != null || getVisibleEvaluation(item) != null);
                if (wide && getVisibleEvaluation(item) != null) {
                    // Evaluation text needs a wider gap: the line stops labelLen sixteenths of a
                    // cell from the point, e.g. 7 * 32 / 16 = 14 pixels with 32 pixel cells, or 12
                    // for a label or symbol.
                    labelLen = 7;
                } else {
                    labelLen = 6;
                }
                if (j == startY) {
                    wideStart = wide;
                    startLen = labelLen;
                } else if (wide || j == finishY - 1) {
                    // Start of the segment: past the gap of a wide break point; otherwise half a
                    // cell back, so it joins the piece drawn outside the clip; at board row 0 the
                    // line starts at the point itself.
                    line = (int) gridToPixelY(prev) + (wideStart ? startLen * cellHeight / 16 : (prev > 0 ? -cellHeight / 2 : 0));
                    // End of the segment: short of a wide point's gap; half a cell past a non-wide
                    // last visible row, so it meets the next region; or exactly at the point on
                    // the last board row.
                    int end = (int) gridToPixelY(j) + (wide ? -labelLen * cellHeight / 16 : (j < boardHeight - 1 ? cellHeight / 2 : 0));
                    c.drawLine(x1, line, x1, end, gridPaint);
                    prev = j;
                    wideStart = wide;
                    startLen = labelLen;
                }
            }
        }
        // Horizontal grid lines, built the same way with rows and columns swapped.
        for (int i = startY; i < finishY; i++) {
            int y1 = (int) gridToPixelY(i);
            int line = startX, prev = startX;
            boolean isWide = false;
            int startLen = 0;
            int labelLen = 0;
            for (int j = startX; j < finishX; j++) {
                BoardItem item = b.getItem(d, j, i);
                boolean wide = item.getStone() == null && (item.getLabelString() != null || item.getSymbol() != null || getVisibleEvaluation(item) != null);
                if (wide && getVisibleEvaluation(item) != null) {
                    labelLen = 7;
                } else {
                    labelLen = 6;
                }
                if (j == startX) {
                    isWide = wide;
                    startLen = labelLen;
                } else if (wide || j == finishX - 1) {
                    line = (int) gridToPixelX(prev) + (isWide ? startLen * cellWidth / 16 : (prev > 0 ? -cellWidth / 2 : 0));
                    int end = (int) gridToPixelX(j) + (wide ? -labelLen * cellWidth / 16 : (j < boardWidth - 1 ? cellWidth / 2 : 0));
                    c.drawLine(line, y1, end, y1, gridPaint);
                    isWide = wide;
                    startLen = labelLen;
                    prev = j;
                }
            }
        }
        // Refreshes the cached sizes, drops the label paints so they refit, and reloads stone
        // bitmaps at the on-screen size. If no bitmap set is available, the draw stops here with
        // only the background and grid.
        if (cellWidth != cachedCellWidth || cellHeight != cachedCellHeight || scale != cachedScale || moveBitmaps == null) {
            cachedCellWidth = cellWidth;
            cachedCellHeight = cellHeight;
            cachedScale = scale;
            labelPaints = null;
            moveBitmaps = getMoveBitmaps();
            if (moveBitmaps == null) {
                return;
            }
        }
        // Stone bitmaps for color 1 and color 2
        Bitmap boardStoneBitmap = moveBitmaps.getStone(getContext(), 1);
        Bitmap boardStoneBitmap2 = moveBitmaps.getStone(getContext(), 2);
        // Both stone bitmaps are required even when hasBitmapStones is false and drawStone draws
        // circles instead.
        if (boardStoneBitmap == null || boardStoneBitmap2 == null) {
            return;
        }
        // Shadows get their own pass before any stone, so no shadow covers a neighbouring stone;
        // each shadow is twice the cell size and centered on its point. They are skipped when the
        // cell is below lowZoomLimit.
        if (hasShadows() && (cellHeight >= lowZoomLimit)) {  // Shadows
            Bitmap shadow = moveBitmaps.getStone(getContext(), 256);
            if (shadow != null) {
                for (int i = startX; i < finishX; i++) {
                    float x1 = (int) gridToPixelX(i);
                    for (int j = startY; j < finishY; j++) {
                        BoardItem item = b.getItem(d, i, j);
                        BoardSetup s = item.getStone();
                        if (s != null) {
                            float y1 = (int) gridToPixelY(j);
                            int color = s.getColor();
                            drawStone(c, color, stonePaint, shadow, x1 - cellWidth, y1 - cellHeight, cellWidth * 2, cellHeight * 2);
                        }
                    }
                }
            }
        }
        boolean showCoordinates = showCoordinates();
        Paint.FontMetrics fontMetrics = null;
        // Computed once per draw over the whole diagram and used to normalize every evaluation
        // below.
        float maxScore = findMaxScore(b, d);
        for (int i = startX; i < finishX; i++) {
            float x1 = (int) gridToPixelX(i);
            for (int j = startY; j < finishY; j++) {
                float y1 = (int) gridToPixelY(j);
                if (showCoordinates) {
                    // Coordinate text is a third of a cell tall; the font metrics are read once,
                    // since the size does not change within this draw.
                    stonePaint.setTextSize(cellWidth / 3);
                    if (fontMetrics == null) {
                        fontMetrics = stonePaint.getFontMetrics();
                    }
                    // Row numbers go on the first and last columns of the board or area, starting
                    // at the left cell edge or ending at the right cell edge. Subtracting the mean
                    // of ascent and descent centers the text vertically on the row.
                    if (i == boardStartX || i == boardFinishX - 1) {
                        float offset;
                        // Numbers count from boardWidth - j, so row 0 gets the highest number.
                        String letter = SgfTextUtil.getCoord2Number(boardWidth - j);
                        if (i == boardStartX) {
                            offset = -cellWidth / 2;
                        } else {
                            offset = cellWidth / 2 - measureTextWidth(stonePaint, letter);
                        }
                        c.drawText(letter,
                                x1 + offset,
                                y1 - (fontMetrics.ascent + fontMetrics.descent) / 2,
                                stonePaint);
                    }
                    // Column letters go on the first and last rows: subtracting ascent puts the
                    // top of the text at the upper cell edge on the first row, and on the last row
                    // the baseline sits at the lower cell edge; each letter is centered
                    // horizontally.
                    if (j == boardStartY || j == boardFinishY - 1) {
                        String letter = SgfTextUtil.getCoord2ASCII(i + 1);
                        float y2 = j == boardStartY ?
                                -cellHeight / 2 - fontMetrics.ascent : cellHeight / 2;
                        float xOffset = -measureTextWidth(stonePaint, letter) / 2f;
                        c.drawText(letter,
                                x1 + xOffset,
                                y1 + y2,
                                stonePaint);
                    }
                }
                BoardItem item = b.getItem(d, BoardPosition.getPosition(i, j));
                BoardSetup s = item.getStone();
                String label = null;
                boolean navigationLabel = false;
                // Label priority: the move number when the item asks for it, then the item's own
                // label, then a navigation label, which is flagged for the two-color drawing
                // below.
                if (item.isViewStoneNumber()) {
                    label = Integer.toString(item.getMoveNumber(d.getNumberOffset()));
                }
                if (label == null) {
                    label = item.getLabelString();
                }
                if (label == null) {
                    label = item.getNavigationLabel();
                    if (label != null) {
                        navigationLabel = true;
                    }
                }
                if (s != null) {
                    // Color 1 takes the first bitmap and any other color takes the second.
                    Bitmap b123 = (s.getColor() == 1) ? boardStoneBitmap : boardStoneBitmap2;
                    srcRect.set(0, 0, b123.getWidth(), b123.getHeight());
                    int color = s.getColor();
                    drawStone(c, color, stonePaint, b123, x1 - cellWidth / 2.0f, y1 - cellHeight / 2.0f, cellWidth, cellHeight);

                    // The selection ring is larger when the stone also carries a label, so that
                    // the ring clears the text: with a 40 pixel cell the radius is 1 + 0.45 * 0.95
                    // * 40 = 18.1, versus 11.64 without a label.
                    if (b.getSelected() != null && b.getSelected().contains(s)) {
                        float rad = (label != null) ? 0.45f : 0.28f;
                        c.drawCircle(x1, y1, 1 + rad * 0.95f * cellWidth, item.getStoneColor() == 1 ? markPaint : accentPaint);
                    }
                }
                BoardTerritory t = item.getTerritory();
                // Territory is drawn as a half-size stone centered on the point, using
                // territoryPaint's partial alpha over whatever is already there.
                if (t != null) {
                    Bitmap b2 = (t.getColor() == 1) ? boardStoneBitmap : boardStoneBitmap2;
                    int color = t.getColor();
                    drawStone(c, color, territoryPaint, b2, x1 - cellWidth / 4.0f, y1 - cellHeight / 4.0f, cellWidth / 2.0f, cellHeight / 2.0f);
                }
                PositionEvaluation eval = null;
                // Evaluations are shown only on empty points.
                if (s == null) {
                    eval = getVisibleEvaluation(item);
                }
                if (eval != null) {
                    // Maps the summary into 0..1 with 0 at the middle: summary 0 gives 0.5, 0.5
                    // gives 0.8, and anything at or above about 0.83 clamps to 1. At a value of
                    // 0.5 the circle's ARGB is 178, 216, 159, 38; higher values raise alpha and
                    // green and lower red and blue.
                    float value = StaticUtils.range(0, (1 + eval.getSummary(maxScore) * 1.2f) * 0.5f, 1);
                    float a, r, g, b2;
                    a = 0.4f;
                    r = 0.6f;
                    g = 0.75f;
                    b2 = 0.3f;
                    evaluationPaint.setARGB((int) ((a + r * value) * 255), (int) ((1 - r * value * value) * 255), (int) ((value * g + (1 - g)) * 255), (int) ((0.3 - value * b2) * 255.0));
                    c.drawCircle(x1, y1, 1 + (0.45f) * cellWidth, evaluationPaint);
                    Paint textPaint = new Paint();
                    Rect textBounds = new Rect();
                    textPaint.setColor(0xFF000000);
                    // getText must return at least three entries. Line k is drawn centered,
                    // textScales[k] of a cell tall and shifted by textOffsets[k] cells. The loop's
                    // local scale hides the view's scale field.
                    String[] text = eval.getText(maxScore);
                    for (int k = 1; k < textScales.length; k++) {
                        if (text[k] != null) {
                            float scale = textScales[k];
                            float dy = textOffsets[k];
                            textPaint.setTextSize(cellWidth * scale);
                            textPaint.getTextBounds(text[k], 0, text[k].length(), textBounds);
                            c.drawText(text[k], x1 - textBounds.width() / 2f, y1 + textBounds.height() / 2f + cellWidth * dy, textPaint);
                        }
                    }
                }
                // Text and symbols take one color on stones of color 1 and the other color
                // everywhere else, including empty points, so they contrast with the stone.
                int navigationColor = (item.getStoneColor() == 1) ? 0xFFFFFFFF : 0xFF000000;
                // Labels yield to evaluations: when an evaluation is shown, only a symbol can
                // still be drawn at this point.
                if (label != null && eval == null) {
                    Paint labelPaint = getLabelPaint(stonePaint, label.length());
                    labelPaint.setColor(navigationColor);
                    Rect rect = new Rect();
                    labelPaint.getTextBounds(label, 0, label.length(), rect);
                    float xlabel = x1 - rect.width() / 2f;
                    float ylabel = y1 + rect.height() / 2f;
                    c.drawText(label, xlabel, ylabel, labelPaint);
                    // A navigation label is drawn a second time, one pixel up and left, in a
                    // second color chosen by the stone color, on top of the first copy.
                    if (navigationLabel) {
                        labelPaint.setColor((item.getStoneColor() == 1) ? 0xFF88CC00 : 0xFF446600);
                        c.drawText(label, xlabel - 1, ylabel - 1, labelPaint);
                    }
                } else {
                    // Explicit markup wins over a navigation symbol, and a navigation symbol also
                    // switches the paint to the navigation colors.
                    BoardMarkup symbol = item.getSymbol();
                    int symbolType = 0;
                    if (symbol != null) {
                        symbolType = symbol.getSymbol();
                    } else {
                        int navigationSymbol = item.getNavigationSymbol();
                        if (navigationSymbol > 0) {
                            symbolType = navigationSymbol;
                            navigationLabel = true;
                        }
                    }
                    if (symbolType > 0) {
                        if (navigationLabel) {
                            symbolPaint.setColor((item.getStoneColor() == 1) ? 0xFF88CC00 : 0xFF446600);
                        } else {
                            symbolPaint.setColor(navigationColor);
                        }
                        // Each shape spans half a cell; values 4 to 6 share the square, and any
                        // other value draws nothing.
                        switch (symbolType) {
                            case 1: // cross
                                c.drawLine(x1 - cellHeight / 4, y1 - cellHeight / 4, x1 + cellHeight / 4, y1 + cellHeight / 4, symbolPaint);
                                c.drawLine(x1 - cellHeight / 4, y1 + cellHeight / 4, x1 + cellHeight / 4, y1 - cellHeight / 4, symbolPaint);
                                break;
                            case 2: // circle
                                c.drawCircle(x1, y1, cellHeight / 4, symbolPaint);
                                break;
                            case 3: // triangle
                                Path path = new Path();
                                path.moveTo(x1 - cellHeight / 4, y1 - cellHeight / 4);
                                path.lineTo(x1, y1 + cellHeight / 4);
                                path.lineTo(x1 + cellHeight / 4, y1 - cellHeight / 4);
                                path.close();
                                c.drawPath(path, symbolPaint);
                                break;
                            case 4:
                            case 5:
                            case 6: // square
                                c.drawRect(x1 - cellHeight / 4, y1 - cellHeight / 4, x1 + cellHeight / 4, y1 + cellHeight / 4, symbolPaint);
                                break;
                        }
                    } else if (s == null && t == null && eval == null) { // No stone, territory, evaluation or symbol here.
                        // Star points appear only on bare intersections. At scale 1 the dot is
                        // nudged half a pixel onto the grid line. Its radius is 2.5 between the
                        // zoom limits, 2.5 * 10 / 20 = 1.25 for a 10 pixel cell, and 2.5 * 100 /
                        // 50 = 5 for a 100 pixel cell, then divided by scale.
                        if (isStarPoint(i, j)) {
                            c.drawCircle(x1 + (scale == 1.0f ? 0.5f : 0.0f), y1 + (scale == 1.0f ? 0.5f : 0.0f), (cellHeight < lowZoomLimit ? 2.5f * cellHeight / lowZoomLimit : (cellHeight > highZoomLimit ? 2.5f * cellHeight / highZoomLimit : 2.5f)) / scale, stonePaint);
                        }
                    }
                }
            }
        }

        // Subclass hook, drawn last so it sits above all points.
        drawExtras(c, b, boardStoneBitmap, boardStoneBitmap2);
    }

    /**
     * Empty here; receives the same stone bitmaps as the main pass.
     */
    protected void drawExtras(Canvas c, BoardExtra b, Bitmap boardStoneBitmap, Bitmap boardStoneBitmap2) {
    }

    /**
     * Draws a stone into the given box, either by stretching the whole bitmap to fit it or, when
     * hasBitmapStones is false, as a circle filling the box: color 1 filled, any other color
     * filled and outlined. Fallback circles take only the alpha of p, so territory stays
     * translucent.
     */
    protected void drawStone(Canvas c, int color, Paint p, Bitmap b, float x1, float y1, float width, float height) {
        if (hasBitmapStones()) {
            srcRect.set(0, 0, b.getWidth(), b.getHeight());
            dstRect.set(x1, y1, x1 + width, y1 + height);
            c.drawBitmap(b, srcRect, dstRect, p);
        } else {
            if (color == 1) {
                fallbackStonePaint.setColor(0xFF000000);
                fallbackStonePaint.setAlpha(p.getAlpha());
                fallbackStonePaint.setStyle(Paint.Style.FILL);
                c.drawCircle(x1 + width / 2, y1 + height / 2, width / 2, fallbackStonePaint);
            } else {
                fallbackStonePaint.setColor(0xFFFFFFFF);
                fallbackStonePaint.setAlpha(p.getAlpha());
                fallbackStonePaint.setStyle(Paint.Style.FILL);
                c.drawCircle(x1 + width / 2, y1 + height / 2, width / 2, fallbackStonePaint);
                fallbackStonePaint.setColor(0xFF000000);
                fallbackStonePaint.setAlpha(p.getAlpha());
                fallbackStonePaint.setStyle(Paint.Style.STROKE);
                c.drawCircle(x1 + width / 2, y1 + height / 2, width / 2, fallbackStonePaint);
            }
        }
    }

    /**
     * These four hooks return fixed defaults; a subclass overrides them to change the background,
     * shadows, bitmap stones and coordinate text in drawBoard.
     */
    protected int getBoardBgColor() {
        return boardBgColor;
    }

    protected boolean hasShadows() {
        return false;
    }

    protected boolean hasBitmapStones() {
        return false;
    }

    protected boolean showCoordinates() {
        return false;
    }

    /**
     * Requests bitmaps at the on-screen cell size so stones stay sharp after the canvas scale,
     * e.g. 30 pixel cells at scale 2 ask for 60; returns null when no bitmap set exists.
     */
    public StoneBitmapSet getMoveBitmaps() {
        return getBoardBitmaps() != null ? getBoardBitmaps().withSize((int) (cellWidth * scale)) : null;
    }

    protected StoneBitmapSet getBoardBitmaps() {
        return boardBitmaps;
    }

    protected int getMoveSizeX() {
        return cellWidth;
    }

    public int getTotalX() {
        return totalX;
    }

    public int getTotalY() {
        return totalY;
    }

    /**
     * Converts horizontal grid coordinate to pixel coordinate.
     */
    float gridToPixelX(float x) {
        // Maps a grid index to the center of its cell in board pixels: with 20 pixel cells and
        // offset 57, point 3 is at 60 + 10 + 57 = 127. The pixel-to-grid methods invert this
        // exactly and return fractions between points.
        return (x * cellWidth + cellWidth / 2f) + gridOffsetX;
    }

    /**
     * Converts pixel coordinate to horizontal grid coordinate.
     */
    float pixelToGridX(float x) {
        return (x - gridOffsetX - cellWidth / 2f) / cellWidth;
    }

    /**
     * Converts vertical grid coordinate to pixel coordinate.
     */
    float gridToPixelY(float y) {
        return (y * cellHeight + cellHeight / 2f) + gridOffsetY;
    }

    /**
     * Converts pixel coordinate to vertical grid coordinate.
     */
    float pixelToGridY(float y) {
        return (y - gridOffsetY - cellHeight / 2f) / cellHeight;
    }

    /**
     * Converts horizontal grid coordinate to pixel coordinate with base scaling.
     */
    float gridToScaledX(float x) {
        // Same as gridToViewX, but using baseScale and baseOffsetX in place of scale and offsetX.
        return gridToPixelX(x) * baseScale + baseOffsetX;
    }

    /**
     * Converts vertical grid coordinate to pixel coordinate with base scaling.
     */
    float gridToScaledY(float y) {
        return gridToPixelY(y) * baseScale + baseOffsetY;
    }

    /**
     * Converts horizontal grid coordinate to view coordinate with scaling.
     */
    float gridToViewX(float x) {
        // Board pixels to view pixels: multiply by scale, then add the offset that setOffset
        // stored already scaled; viewToGridX undoes both steps in reverse order.
        return gridToPixelX(x) * scale + offsetX;
    }

    /**
     * Converts horizontal view coordinate to grid coordinate with scaling.
     */
    float viewToGridX(float x) {
        return pixelToGridX((x - offsetX) / scale);
    }

    /**
     * Converts vertical grid coordinate to view coordinate with scaling.
     */
    float gridToViewY(float y) {
        return gridToPixelY(y) * scale + offsetY;
    }

    /**
     * Converts vertical view coordinate to grid coordinate with scaling.
     */
    float viewToGridY(float y) {
        return pixelToGridY((y - offsetY) / scale);
    }

    /**
     * Invalidates the view rectangle between two grid points, padded on every side by one cell
     * plus a pixel, scaled, plus one more pixel, so stones and rings at both ends redraw: 20 pixel
     * cells at scale 2 give a 43 pixel pad.
     */
    final void invalidateMove(float startX, float startY, float endX, float endY) {
        float viewX0 = gridToViewX(startX);
        float viewY0 = gridToViewY(startY);
        float viewX1 = gridToViewX(endX);
        float viewY1 = gridToViewY(endY);
        float marginX = (cellWidth + 1) * scale + 1;
        float marginY = (cellHeight + 1) * scale + 1;
        invalidate((int) (viewX0 - marginX), (int) (viewY0 - marginY),
                (int) (viewX1 + marginX), (int) (viewY1 + marginY));
    }

    /**
     * Invalidates a square around one point, with size measured in cells: 0.5 with 20 pixel cells
     * at scale 1 gives (10 + 1) * 1 + 1 = 12 pixels each way.
     */
    final void invalidateStone(float x, float y, float size) {
        float x0 = gridToViewX(x);
        float y0 = gridToViewY(y);
        float marginX = size * cellWidth + 1;
        float marginY = size * cellHeight + 1;
        float scaledMarginX = marginX * scale + 1;
        float scaledMarginY = marginY * scale + 1;
        invalidate((int) (x0 - scaledMarginX), (int) (y0 - scaledMarginY),
                (int) (x0 + scaledMarginX), (int) (y0 + scaledMarginY));
    }

    /**
     * Returns true if coordinates are star point coordinates on a standard board. Returns false otherwise.
     */
    public boolean isStarPoint(int x, int y) {
        int xSize = boardWidth, ySize = boardHeight;
        if (x > xSize / 2) {
            x = xSize - x - 1;
        }
        if (y > ySize / 2) {
            y = ySize - y - 1;
        }
        // Distance of the corner star points from the edge: 3 on boards at least 13 by 13; 2 on
        // boards that are at least 9 but below 13 in either direction; and -1, which matches
        // nothing, on smaller boards.
        int k = 3;
        if (xSize >= 9 && ySize >= 9) {
            if (xSize < 13 || ySize < 13) {
                k = 2;
            }
        } else {
            k = -1;
        }
        // A point is a star point if each coordinate is either the center line or k; off-center
        // combinations such as side stars are kept only when both sizes exceed 9. So 19 by 19
        // gives nine points, 9 by 9 gives the four at 2 plus the center, 7 by 7 gives only the
        // center, and even sizes below 9 give none.
        if ((x * 2 + 1 == xSize || x == k) && (y * 2 + 1 == ySize || y == k) && ((xSize > 9 && ySize > 9) || (x == k && y == k) || (x * 2 + 1 == xSize && y * 2 + 1 == ySize))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns width of the text in pixels.
     */
    private float measureTextWidth(Paint paint, String s) {
        return paint.measureText(s);
    }

    private void setSoftwareLayer() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
    }

    /**
     * Utility to resize in board view.
     */
    protected int fitToView(int gridXSize, int gridYSize, int minSize, int maxSize, boolean fill, BoardArea view) {
        // Fits the board into the view's current size; before layout that size is 0, and the cell
        // falls back to minSize.
        int width = getWidth();
        int height = getHeight();
        return fitBoard(width, height, gridXSize, gridYSize, minSize, maxSize, fill, view);
    }

}
