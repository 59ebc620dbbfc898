/*
 * Shows a game board diagram taken from a DiagramCursor and lets the user pick either one point or
 * a rectangular area, leaving redraw and selection-change hooks to subclasses. The outer class
 * holds the shared state: cursor, game, diagram, the selected point, the area bounds and the
 * display flags. setCursor subscribes to cursor and selection changes, setGame subscribes to game
 * changes, and each of these events ends in the abstract refresh. The inner views draw through
 * BoardView3 and read that state via the enclosing instance. BoardTool and AreaTool turn touch-up
 * positions in grid units into selection changes, bracketed by prepareSelectionChange and
 * finishSelectionChange, and report them through the notify methods.
 */
package net.alromex.android.board;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import androidx.core.content.res.ResourcesCompat;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.diagram.DiagramCursor;
import net.alromex.sgf.BoardArea;
import net.alromex.sgf.BoardItem;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Game;
import net.alromex.sgf.GameChangeEvent;
import net.alromex.sgf.GameChangeListener;
import net.alromex.sgf.Node;
import net.alromex.sgf.property.MoveEvaluation;
import net.alromex.sgf.selection.UserSelection;
import net.alromex.sgf.selection.UserSelectionEvent;
import net.alromex.sgf.selection.UserSelectionListener;
import net.alromex.sgf.view.BoardExtra;
import net.alromex.sgf.view.Diagram;
import net.alromex.sgf.view.DiagramGeneration;
import net.alromex.sgf.view.GameCursor;
import net.alromex.sgf.view.GameCursorListener;
import net.alromex.util.EventMulticaster;

public abstract class BoardView2 extends ViewGroup {

    /**
     * Created eagerly so that the constructor's initCursor has a cursor to register listeners on;
     * setCursor may later replace it.
     */
    protected DiagramCursor cursor = new DiagramCursor();
    protected Diagram diagram;
    /**
     * Sequences found for the selected point at the current node; recomputed by updateAnalysisSeqs
     * on every setSelection and null when there is no selected point or no current node.
     */
    protected List<MoveEvaluation.MoveSeq> analysisSeqs;
    /**
     * What the last onDraw actually added to the board, or null; reset at the start of every draw
     * and read by hasDrawnAnalysis.
     */
    protected List<MoveEvaluation.MoveSeq> drawnAnalysisSeqs;
    /**
     * Variation positions gathered during the last onDraw; null when there is no game or
     * variations are hidden.
     */
    private LinkedHashMap<Node, BoardPosition> lastVariations;
    protected ExtraDisplayProvider extraDisplay;

    protected boolean showVariations = true;
    protected int columns = 19;
    protected int rows = 19;

    protected int backgroundResId;
    /**
     * When fixedAreaActive is set, getBoardBounds returns this area, or the diagram's print bounds
     * if it is null.
     */
    protected BoardArea fixedArea;
    protected boolean fixedAreaActive = false;
    protected int anchorX = 0;
    protected int anchorY = 0;
    protected int defaultColumns = 19;
    protected int defaultRows = 19;
    /**
     * Selected grid point as column and row; -1 marks no selection, and hasValidSelection also
     * rejects values at or beyond columns and rows.
     */
    protected int selectedX = -1;
    protected int selectedY = -1;
    /**
     * Bounds of the area selection, inclusive at both ends; all four are -1 when no area is set,
     * and AreaTool.validateSelection widens any out-of-range set to the whole board.
     */
    protected int areaLowX = -1;
    protected int areaLowY = -1;
    protected int areaHighX = -1;
    protected int areaHighY = -1;

    /**
     * 0 draws the point mark with markPaint or accentPaint; any other value switches to
     * highlightPaint or crossPaint and draws a ghost stone, using the black bitmap for 1 and the
     * white one otherwise.
     */
    protected int markStyle = 0;
    protected boolean showCursorMark = false;
    /**
     * Pointer position in grid units, not pixels; BoardTool compares it with the rounded touch
     * point.
     */
    protected float pointerX = 0;
    protected float pointerY = 0;

    protected boolean drawBackground = true;
    protected boolean showGrid = true;
    protected boolean showCoordinates = false;
    protected StoneBitmapSet moveBitmaps;
    protected int boardBgColor;
    /**
     * Loaded from backgroundResId on first use and then reused for later frames.
     */
    Drawable backgroundDrawable;

    protected Game game;
    /**
     * Listener list; every notify method walks it from the last entry to the first.
     */
    protected EventMulticaster listeners = new EventMulticaster();
    protected BoardTool defaultTool = new BoardTool();
    protected AreaTool areaTool = new AreaTool();
    /**
     * Starts as the point tool; drawing and highlight calls go through whichever tool is active.
     */
    protected BoardTool activeTool = defaultTool;

    /**
     * Alpha used when the point tool draws the area overlay, so the area appears faded behind the
     * point selection.
     */
    protected int ghostAlpha = 110;

    /**
     * Drawing view that adds zoom animation and tool overlays to BoardView3 and reads the outer
     * view's game, diagram and flags directly.
     */
    class AnimatedBoardView extends BoardView3 {
        private AnimationSet zoomAnimation;

        public AnimatedBoardView(Context context) {
            super(context);
        }

        @Override
        protected void fillBackground(Canvas canvas, int x1, int y1, int x2, int y2) {
            // Falls back to the base fill when backgrounds are off or cells are smaller than
            // lowZoomLimit, so small boards skip the drawable.
            if (!drawBackground || cellHeight < lowZoomLimit) {
                super.fillBackground(canvas, x1, y1, x2, y2);
                return;
            }
            if (backgroundDrawable == null && backgroundResId > 0) {
                backgroundDrawable = ResourcesCompat.getDrawable(getResources(),
                        backgroundResId, null); //cache
            }
            if (backgroundDrawable != null) {
                backgroundDrawable.setBounds(x1, y1, x2, y2);
                backgroundDrawable.draw(canvas);
            } else {
                super.fillBackground(canvas, x1, y1, x2, y2);
            }
        }

        final void drawPointerIfShown() {
            if (showCursorMark) activeTool.drawPointer(this);
        }

        /**
         * Clamps the target before storing it. Scale is kept in 1..3.5, and offsets are kept in
         * -size*(scale-1)..0 so the zoomed board always covers the view. For example, width 1000
         * and scale 2 keep x in -1000..0. The target goes into baseScale and baseOffset at once;
         * with no duration it is applied directly, otherwise a view animation plays from the
         * current state.
         */
        protected void animateTo(int duration, float scale, float x, float y) {
            // A running zoom is cancelled first, so only one animation drives the view at a time.
            if (zoomAnimation != null) {
                zoomAnimation.cancel();
                zoomAnimation = null;
            }
            if (scale < 1) scale = 1;
            if (scale > 3.5f) scale = 3.5f;
            if (x > 0) x = 0;
            if (y > 0) y = 0;
            if (x < -getWidth() * (scale - 1)) x = -getWidth() * (scale - 1);
            if (y < -getHeight() * (scale - 1)) y = -getHeight() * (scale - 1);
            baseScale = scale;
            baseOffsetX = x;
            baseOffsetY = y;
            if (duration == 0) {
                this.scale = scale;
                offsetX = x;
                offsetY = y;
                invalidate();
            } else {
                AnimationSet zoomAnimation = new AnimationSet(true);
                // The scale is relative to the current zoom (target over current) and uses the
                // default pivot at the top-left, matching the offsets, which are also measured
                // from that corner.
                ScaleAnimation scaleAnim = new ScaleAnimation(1, baseScale / this.scale, 1, baseScale / this.scale);
                zoomAnimation.addAnimation(scaleAnim);
                float dx = baseOffsetX - offsetX;
                float dy = baseOffsetY - offsetY;
                TranslateAnimation moveAnim = new TranslateAnimation(0, dx, 0, dy);
                zoomAnimation.addAnimation(moveAnim);
                zoomAnimation.setDuration(duration);
                zoomAnimation.setFillEnabled(true);
                // The view transform is not kept after the end; onAnimationEnd copies the base
                // values into scale and offsets, so the final frame is drawn from real state.
                zoomAnimation.setFillAfter(false);
                zoomAnimation.setFillBefore(false);
                zoomAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        BoardView2.AnimatedBoardView.this.zoomAnimation = null;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                });
                this.zoomAnimation = zoomAnimation;
                startAnimation(zoomAnimation);
            }
        }

        /**
         * Zooms so the grid point (c1, c2) lands at pixel (x3, y3). Example: gridToPixelX(c1) =
         * 100 and scale 2 give x1 = 200; with x3 = 150 the offset becomes -50, before animateTo
         * clamps it.
         */
        protected void zoomAround(int duration, float scale, float c1, float c2, float x3, float y3) {
            float x1 = gridToPixelX(c1) * scale;
            float y1 = gridToPixelY(c2) * scale;
            float xdiff = x3 - x1;
            float ydiff = y3 - y1;
            animateTo(duration, scale, xdiff, ydiff);
        }

        @Override
        protected void drawExtras(Canvas canvas, BoardExtra extra, Bitmap blackBitmap, Bitmap whiteBitmap) {
            activeTool.drawSelection(this, canvas, blackBitmap, whiteBitmap, 255);
            if (extra.getMarks() != null) {
                for (BoardPosition mark : extra.getMarks()) {
                    float x = gridToPixelX(mark.getX());
                    float y = gridToPixelY(mark.getY());
                    RectF b = new RectF(
                            x - cellWidth / 3, y - cellHeight / 3,
                            x + cellWidth / 3, y + cellHeight / 3);
                    canvas.drawRoundRect(b, 2, 2, crossPaint);
                }
            }
        }

        @Override
        public StoneBitmapSet getMoveBitmaps() {
            if (BoardView2.this.moveBitmaps != null) {
                return BoardView2.this.moveBitmaps.withSize((int) (cellWidth * scale));
            }
            return null;
        }

        @Override
        protected void onAnimationEnd() {
            super.onAnimationEnd();
            scale = baseScale;
            offsetX = baseOffsetX;
            offsetY = baseOffsetY;
            invalidate();
        }

        @Override
        public boolean isOpaque() {
            return false;
        }

        @Override
        protected int getBoardBgColor() {
            return boardBgColor;
        }

        @Override
        protected StoneBitmapSet getBoardBitmaps() {
            return BoardView2.this.moveBitmaps;
        }

        protected boolean isDrawBackground() {
            return drawBackground;
        }

        protected boolean isShowGrid() {
            return showGrid;
        }

        @Override
        protected boolean showCoordinates() {
            return showCoordinates;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            BoardExtra extra = new BoardExtra();
            DiagramCursor currentCursor = BoardView2.this.getCursor();
            UserSelection selection = currentCursor != null ? currentCursor.getSelection() : null;
            drawnAnalysisSeqs = null;
            lastVariations = null;
            if (game != null && showVariations) {
                lastVariations = game.getVariationPositions(cursor.getCurrentNode(), 2);
                GameCursor.findVariationMarkers(diagram, extra, lastVariations);
            }
            if (selection != null) extra.setSelected(selection.getVisibleObjectSet());
            Node node = game != null ? cursor.getCurrentNode() : null;
            if (extraDisplay != null) {
                Map<BoardPosition, Integer> symbols = extraDisplay.getNavigationSymbols(node);
                if (symbols != null) {
                    for (BoardPosition pos : symbols.keySet()) {
                        // Only on-board positions get an item; any other position in the map is
                        // ignored.
                        if (pos.isBoard()) {
                            BoardItem item = extra.createItem(diagram, pos);
                            int symbol = symbols.get(pos);
                            item.setNavigationSymbol(symbol);
                        }
                    }
                }
                extra.setMarks(extraDisplay.getMarks(node));
            }
            if (analysisSeqs != null) {
                drawnAnalysisSeqs = GameCursor.addAnalysisSeq(diagram, extra, analysisSeqs);
            }
            drawBoard(canvas, extra, diagram, getBoardBounds());
        }

        public float getZoom() {
            return scale;
        }

        final void drawHighlightOverlay() {
            activeTool.drawHighlight(this);
        }

        protected void resetZoom(int zoomTime) {
            animateTo(zoomTime, 1, 0, 0);
        }
    }

    /**
     * Circular magnifier that draws the board clipped to a disc around centerX and centerY.
     */
    class LoupeBoardView extends AnimatedBoardView {
        private int centerX = 0;
        private int centerY = 0;
        private int radius = 30;

        public LoupeBoardView(Context context) {
            super(context);
        }

        @Override
        public boolean isOpaque() {
            return false;
        }

        @Override
        protected int fitToView(int dx, int dy, int dw, int dh, boolean centerVertical, BoardArea bounds) {
            int width = getWidth();
            int height = getHeight();
            radius = (Math.min(width, height) / 5);
            int newHeight = Math.min(dh, radius / 4);
            return super.fitToView(dx, dy, dw, newHeight, false, bounds);
        }

        public void setCenter(int x, int y) {
            // Invalidates the disc at the old centre before moving, so the previous loupe image is
            // erased.
            if (x != centerX || y != centerY) {
                invalidateLoupe();
                centerX = x;
                centerY = y;
            }
        }

        /**
         * Shifts the board so the grid point under the touch is drawn at the loupe centre.
         */
        public void moveLoupe(float touchX, float touchY) {
            float x = gridToPixelX(touchX);
            float y = gridToPixelY(touchY);
            int dx = centerX - (int) x;
            int dy = centerY - (int) y;
            setOffset(dx, dy);
        }

        @Override
        public void drawBoard(Canvas canvas, BoardExtra extra, Diagram diagram, BoardArea bounds) {
            Path clip = new Path();
            clip.addCircle(centerX, centerY, radius, Path.Direction.CW);
            canvas.clipPath(clip);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xffffffff);
            canvas.drawPaint(paint);
            clip = new Path();
            clip.addCircle(centerX, centerY, radius - 3, Path.Direction.CW);
            canvas.clipPath(clip);
            super.drawBoard(canvas, extra, diagram, bounds);
        }

        public int getRadius() {
            return radius;
        }

        /**
         * Invalidates the square that bounds the disc.
         */
        void invalidateLoupe() {
            int x = centerX;
            int y = centerY;
            int r = radius;
            invalidate(x - r, y - r, x + r, y + r);
        }
    }

    /**
     * Edits the rectangle held in the outer areaLow and areaHigh fields by dragging its edges; the
     * drag flags record which edges follow the finger.
     */
    public class AreaTool extends BoardTool {
        private RectF rect = new RectF();
        private boolean dragBottom;
        private boolean dragLeft;
        private boolean dragTop;
        private boolean dragRight;

        /**
         * Draws the rounded outline plus eight dots: four edge midpoints and four points on the
         * corner arcs. The arcs have a radius of half a cell, and a point at 45 degrees on such an
         * arc sits 0.5*(1-sqrt(0.5)), about 0.146 cells, in from both sides.
         */
        private void drawHandles(AnimatedBoardView bv, Canvas canvas, Paint paint, float r) {
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(rect, bv.cellWidth * 0.5f, bv.cellHeight * 0.5f, paint);
            paint.setStyle(Paint.Style.FILL);
            float delta = (float) (1 - Math.sqrt(0.5)) * 0.5f;
            float dx = bv.cellWidth * delta;
            float dy = bv.cellHeight * delta;
            canvas.drawCircle(rect.left + dx, rect.top + dy, r, paint);
            canvas.drawCircle(rect.left + dx, rect.bottom - dy, r, paint);
            canvas.drawCircle(rect.right - dx, rect.top + dy, r, paint);
            canvas.drawCircle(rect.right - dx, rect.bottom - dy, r, paint);
            canvas.drawCircle(rect.left, (rect.top + rect.bottom) / 2, r, paint);
            canvas.drawCircle(rect.right, (rect.top + rect.bottom) / 2, r, paint);
            canvas.drawCircle((rect.left + rect.right) / 2, rect.top, r, paint);
            canvas.drawCircle((rect.left + rect.right) / 2, rect.bottom, r, paint);
        }

        @Override
        public boolean isSelectable() {
            return false;
        }

        @Override
        public boolean hasSelection() {
            return areaLowX >= 0 && areaLowY >= 0 &&
                    areaHighX < columns && areaHighY < rows;
        }

        @Override
        public void selectPoint(int x, int y) {
        }

        @Override
        public void validateSelection() {
            if (areaLowX < 0 || areaLowY < 0 || areaHighX > columns - 1 || areaHighY > rows - 1) {
                areaLowX = 0;
                areaLowY = 0;
                areaHighX = columns - 1;
                areaHighY = rows - 1;
            }
        }

        @Override
        public void notifySelection() {
            BoardArea area = BoardArea.getArea(areaLowX, areaLowY, areaHighX, areaHighY);
            notifyAreaChanged(area);
        }

        @Override
        public void drawSelection(AnimatedBoardView bv, Canvas canvas, Bitmap blackBitmap, Bitmap whiteBitmap, int alpha) {
            float r = bv.highlightPaint.getStrokeWidth() * 2;
            Paint p = new Paint();
            p.setAntiAlias(true);
            rect.left = bv.gridToPixelX(areaLowX) - bv.cellWidth * 0.5f + r;
            rect.top = bv.gridToPixelY(areaLowY) - bv.cellHeight * 0.5f + r;
            rect.right = bv.gridToPixelX(areaHighX) + bv.cellWidth * 0.5f - r;
            rect.bottom = bv.gridToPixelY(areaHighY) + bv.cellHeight * 0.5f - r;
            p.setColor(0xffffffff);
            p.setAlpha(alpha);
            p.setStrokeWidth(r);
            drawHandles(bv, canvas, p, r);
            p.setColor(0xff000000);
            p.setAlpha(alpha);
            p.setStrokeWidth(r * 0.2f);
            drawHandles(bv, canvas, p, r * 0.4f);
        }

        @Override
        public void clearSelection() {
            areaLowX = -1;
            areaLowY = -1;
            areaHighX = -1;
            areaHighY = -1;
            super.clearSelection();
        }

        @Override
        public void reset() {
            dragBottom = false;
            dragRight = false;
            dragTop = false;
            dragLeft = false;
        }

        @Override
        public void drawHighlight(AnimatedBoardView bv) {
            bv.invalidateMove(areaLowX, areaLowY, areaHighX, areaHighY);
        }

        @Override
        public void drawPointer(AnimatedBoardView bv) {
            bv.invalidateMove(areaLowX, areaLowY, areaHighX, areaHighY);
        }

        /**
         * Picks the edges of the area nearest to the touch point for dragging.
         */
        @Override
        public boolean onTouchDown(float px, float py) {
            // An unset area becomes the whole board, so there are always edges to compare with.
            validateSelection();
            dragLeft = dragRight = dragBottom = dragTop = false;
            // px and py are in grid units. Example: area x 2..10, y 3..8, touch (2.2, 5.5) gives
            // dl 0.2, dr 7.8, dt and db 2.5. Since 0.2 < 3.2, the left edge is dragged; since 2.5
            // is not less than 0.9, neither vertical edge is. Within 0.7 of a corner, one edge on
            // each axis is taken.
            float dl = Math.abs(areaLowX - px);
            float dr = Math.abs(areaHighX - px);
            float dt = Math.abs(areaLowY - py);
            float db = Math.abs(areaHighY - py);
            float minX = Math.min(dl, dr);
            float minY = Math.min(dt, db);
            if (minX < minY + 0.7) {
                dragLeft = dl < dr;
                dragRight = !dragLeft;
            }
            if (minY < minX + 0.7) {
                dragTop = dt < db;
                dragBottom = !dragTop;
            }
            return false;
        }

        @Override
        public void onTouchUp(float x, float y) {
            // Called both before and after the bounds change, so subclass hooks wrap the update.
            finishSelectionChange();
            if (dragLeft) {
                // Low edges are clamped between 0 and the opposite edge, high edges between the
                // opposite edge and the last index, so low never passes high. Left and top are
                // updated before right and bottom, which then clamp against the new low values.
                areaLowX = clampIndex(Math.round(x), areaHighX);
            }
            if (dragRight) {
                areaHighX = clampRange(Math.round(x), areaLowX, columns - 1);
            }
            if (dragTop) {
                areaLowY = clampIndex(Math.round(y), areaHighY);
            }
            if (dragBottom) {
                areaHighY = clampRange(Math.round(y), areaLowY, rows - 1);
            }
            finishSelectionChange();
        }

        public BoardArea getSelectedArea() {
            // Validation may rewrite the fields, so a missing area is returned, and stored, as the
            // whole board.
            validateSelection();
            return BoardArea.getArea(areaLowX, areaLowY, areaHighX, areaHighY);
        }

        public void setSelectedArea(BoardArea area) {
            // A null or empty area clears both the area and the point selection.
            if (area == null || area.isEmpty()) {
                clearSelection();
            } else {
                areaLowX = area.getLowX();
                areaLowY = area.getLowY();
                areaHighX = area.getHighX();
                areaHighY = area.getHighY();
            }
        }
    }

    /**
     * Default tool that selects one intersection; the outer class holds its state in selectedX and
     * selectedY.
     */
    public class BoardTool {
        public void selectPoint(int x, int y) {
            // prepareSelectionChange runs both before and after the new point is stored; listeners
            // then get onPointReleased with the new point.
            prepareSelectionChange();
            setSelection(x, y);
            prepareSelectionChange();
            notifyBoardSelected(selectedX, selectedY);
        }

        public void validateSelection() {
            // Only upper bounds are checked, so a selection left outside a board that became
            // smaller is cleared.
            if (selectedX > columns - 1 || selectedY > rows - 1) {
                clearSelection();
            }
        }

        public void notifySelection() {
            // Reports the point through onPointClicked.
            notifyBoardMoved(selectedX, selectedY);
        }

        public boolean onTouchDown(float x, float y) {
            return true;
        }

        public boolean isSelectable() {
            return true;
        }

        /**
         * The paint depends on whether a stone of colour 1 lies on the selected point, with bounds
         * checked against the diagram's board array. With the cursor mark shown, a circle 0.6
         * cells in radius is drawn at the pointer, plus a ghost stone at the selection when
         * markStyle is non-zero. Otherwise a valid selection gets a rounded square. A set area is
         * drawn last at ghostAlpha.
         */
        public void drawSelection(AnimatedBoardView bv, Canvas canvas, Bitmap blackBitmap, Bitmap whiteBitmap, int alpha) {
            float x = bv.gridToPixelX(selectedX);
            float y = bv.gridToPixelY(selectedY);
            BoardItem[][] board = diagram.getBoard();
            BoardItem item = selectedX >= 0 && selectedY >= 0 && selectedX < board.length
                    && selectedY < board[selectedX].length ? board[selectedX][selectedY] : null;
            boolean hasBlackAtPoint = item != null && item.getStoneColor() == 1;
            Paint p = markStyle == 0
                    ? (hasBlackAtPoint ? bv.markPaint : bv.accentPaint)
                    : (hasBlackAtPoint ? bv.highlightPaint : bv.crossPaint);
            if (showCursorMark) {
                float px = bv.gridToPixelX(pointerX);
                float py = bv.gridToPixelY(pointerY);
                canvas.drawCircle(px, py, bv.cellWidth * 0.6f, p);
                if (markStyle != 0) {
                    bv.drawStone(canvas, markStyle, bv.territoryPaint, markStyle == 1 ? blackBitmap : whiteBitmap,
                            x - bv.cellWidth / 2, y - bv.cellHeight / 2, bv.cellWidth, bv.cellHeight);

                }
            } else if (hasValidSelection()) {
                RectF b = new RectF(
                        x - bv.cellWidth / 3, y - bv.cellHeight / 3,
                        x + bv.cellWidth / 3, y + bv.cellHeight / 3);
                canvas.drawRoundRect(b, 2, 2, p);
            }
            if (areaTool.hasSelection()) areaTool.drawSelection(bv, canvas, blackBitmap, whiteBitmap, ghostAlpha);
        }

        public void drawPointer(AnimatedBoardView bv) {
            // half always evaluates to 1, so one cell around the pointer is invalidated.
            float half = Math.max(0.6f, 1);
            bv.invalidateStone(pointerX, pointerY, half);
        }

        public void drawHighlight(AnimatedBoardView bv) {
            if (hasValidSelection()) {
                // The redrawn square reaches one third of a cell plus the line width from the
                // point.
                float half = bv.lineWidth + 1f / 3;
                bv.invalidateStone(selectedX, selectedY, half);
            }
            if (areaTool.hasSelection()) areaTool.drawHighlight(bv);
        }

        public void reset() {
        }

        public boolean hasSelection() {
            return selectedX >= 0 && selectedX < columns && selectedY >= 0 && selectedY < rows;
        }

        /**
         * Unlike selectPoint, this calls prepareSelectionChange only once; listeners get
         * onPointReleased(-1, -1).
         */
        public void clearSelection() {
            prepareSelectionChange();
            setSelection(-1, -1);
            notifyBoardSelected(selectedX, selectedY);
        }

        public void onTouchUp(float touchX, float touchY) {
            // A touch selects the rounded point only when that point is within 0.43 of the pointer
            // on both axes; otherwise the selection is cleared. Example: pointer (3.2, 4.1) and
            // touch (3.4, 4.3) round to (3, 4), with differences 0.2 and 0.1, so (3, 4) is
            // selected unless it already is.
            int x = Math.round(touchX);
            int y = Math.round(touchY);
            if (Math.abs(pointerX - x) < 0.43 && Math.abs(pointerY - y) < 0.43) {
                if (selectedX != x || selectedY != y) {
                    finishSelectionChange();
                    selectPoint(x, y);
                    finishSelectionChange();
                }
            } else clearSelection();
        }
    }

    /**
     * Parcel layout: version, cursor state, two flags as ints, four fixed-area ints, then six
     * selection ints (point x, y, then area low x, low y, high x, high y).
     */
    static class BoardSavedState extends View.BaseSavedState {
        /**
         * A value in 100..200 in the first slot marks the versioned layout.
         */
        int version = 100;
        int cursorState;
        boolean showVariations = true;
        boolean fixedAreaActive;
        BoardArea fixedArea;
        int[] selection = new int[6];

        BoardSavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * If the first int is outside 100..200, it is taken as the cursor state of the older
         * layout. version then becomes 0, and the selection array is not read and keeps its zeros.
         */
        private BoardSavedState(Parcel in) {
            super(in);
            version = in.readInt();
            // States without a version field start directly with the cursor state
            if (version < 100 || version > 200) {
                cursorState = version;
                version = 0;
            } else {
                cursorState = in.readInt();
            }
            showVariations = in.readInt() > 0;
            fixedAreaActive = in.readInt() > 0;
            int lowX = in.readInt();
            int lowY = in.readInt();
            int highX = in.readInt();
            int highY = in.readInt();
            // Four zeros mean no area, matching how writeToParcel encodes null.
            if (lowX == 0 && lowY == 0 && highX == 0 && highY == 0) fixedArea = null;
            else fixedArea = BoardArea.getArea(lowX, lowY, highX, highY);
            if (version >= 100) in.readIntArray(selection);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(version);
            out.writeInt(cursorState);
            out.writeInt(showVariations ? 1 : 0);
            out.writeInt(fixedAreaActive ? 1 : 0);
            if (fixedArea != null) {
                out.writeInt(fixedArea.getLowX());
                out.writeInt(fixedArea.getLowY());
                out.writeInt(fixedArea.getHighX());
                out.writeInt(fixedArea.getHighY());
            } else {
                out.writeInt(0);
                out.writeInt(0);
                out.writeInt(0);
                out.writeInt(0);
            }
            // The array is read back into a preallocated array of six, so the written length must
            // stay six.
            out.writeIntArray(selection);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<BoardSavedState> CREATOR =
                new Parcelable.Creator<BoardSavedState>() {
                    @Override
                    public BoardSavedState createFromParcel(Parcel in) {
                        return new BoardSavedState(in);
                    }

                    @Override
                    public BoardSavedState[] newArray(int size) {
                        return new BoardSavedState[size];
                    }
                };
    }

    /**
     * Supplies navigation symbols and marks for the current node; onDraw queries it once per frame
     * and the node may be null when there is no game.
     */
    public interface ExtraDisplayProvider {
        Map<BoardPosition, Integer> getNavigationSymbols(Node currentNode);

        Set<BoardPosition> getMarks(Node currentNode);
    }

    public BoardView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registers the listeners on the cursor created by the field initialiser.
        initCursor();
    }

    /**
     * Moves the game listener from the old game to the new one. A non-null game triggers
     * onBoardChanged and refresh; null goes through setDiagram(null), which also clears the
     * cursor's game.
     */
    private void setGame(Game game) {
        if (this.game != null) {
            this.game.removeGameChangeListener(gameListener);
        }
        this.game = game;
        if (game != null) {
            this.game.addGameChangeListener(gameListener);
            onBoardChanged();
            refresh();
        } else {
            setDiagram(null);
        }
    }

    protected BoardArea getBoardBounds() {
        // Checked in order: inactive gives null, then the fixed area, then the diagram's print
        // bounds.
        if (!fixedAreaActive) return null;
        else if (fixedArea != null) return fixedArea;
        else if (diagram != null) return diagram.getPrintBounds();
        return null;
    }

    public DiagramCursor getCursor() {
        return cursor;
    }

    public Diagram getDiagram() {
        return diagram;
    }

    public ExtraDisplayProvider getExtraDisplay() {
        return extraDisplay;
    }

    public BoardArea getFixedArea() {
        return fixedArea;
    }

    public Game getGame() {
        return game;
    }

    public LinkedHashMap<Node, BoardPosition> getLastVariations() {
        return lastVariations;
    }

    /**
     * Each notify method calls one listener method on every BoardEventListener, last first. The
     * names differ: this calls onZoomChanged, notifyAreaChanged calls onAreaChanged,
     * notifyBoardMoved calls onPointClicked, notifyBoardSelected calls onPointReleased and
     * notifyBoardLongPressed calls onPointMoved.
     */
    protected void notifyVariationsToggled(boolean new_state) {
        for (int i = listeners.getListenerCount() - 1; i >= 0; --i) {
            BoardEventListener bel = listeners.getIfType(i, BoardEventListener.class);
            if (bel != null) bel.onZoomChanged(new_state);
        }
    }

    protected void notifyAreaChanged(BoardArea area) {
        for (int i = listeners.getListenerCount() - 1; i >= 0; --i) {
            BoardEventListener bel = listeners.getIfType(i, BoardEventListener.class);
            if (bel != null) bel.onAreaChanged(area);
        }
    }

    protected void notifyBoardMoved(int x, int y) {
        for (int i = listeners.getListenerCount() - 1; i >= 0; --i) {
            BoardEventListener bel = listeners.getIfType(i, BoardEventListener.class);
            if (bel != null) bel.onPointClicked(x, y);
        }
    }

    protected void notifyBoardSelected(int x, int y) {
        for (int i = listeners.getListenerCount() - 1; i >= 0; --i) {
            BoardEventListener bel = listeners.getIfType(i, BoardEventListener.class);
            if (bel != null) bel.onPointReleased(x, y);
        }
    }

    protected void notifyBoardLongPressed(int x, int y) {
        for (int i = listeners.getListenerCount() - 1; i >= 0; --i) {
            BoardEventListener bel = listeners.getIfType(i, BoardEventListener.class);
            if (bel != null) bel.onPointMoved(x, y);
        }
    }

    /**
     * Clamps to 0..high and truncates. Example: -2 gives 0, and 20 with high 18 gives 18.
     */
    protected int clampIndex(float value, int high) {
        if (value < 0) return 0;
        else if (value > high) return high;
        else return (int) value;
    }

    /**
     * Same as clampIndex with a caller-given lower bound.
     */
    protected int clampRange(float value, int low, int high) {
        if (value < low) return low;
        else if (value > high) return high;
        else return (int) value;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Expects the Bundle built by onSaveInstanceState. The class loader is set so the
        // BoardSavedState under "state" can be unmarshalled.
        if (state != null) {
            ((Bundle) state).setClassLoader(BoardSavedState.class.getClassLoader());
            BoardSavedState save = ((Bundle) state).getParcelable("state");
            super.onRestoreInstanceState(save.getSuperState());

            cursor.applyLastNumbers(save.cursorState);
            showVariations = save.showVariations;
            fixedAreaActive = save.fixedAreaActive;
            fixedArea = save.fixedArea;
            // setSelection also recomputes the analysis sequences for the restored point; the area
            // bounds are written directly, without validation or notification.
            setSelection(save.selection[0], save.selection[1]);
            areaLowX = save.selection[2];
            areaLowY = save.selection[3];
            areaHighX = save.selection[4];
            areaHighY = save.selection[5];
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        BoardSavedState save = new BoardSavedState(super.onSaveInstanceState());

        save.cursorState = cursor.getLastNumbers();
        save.showVariations = showVariations;
        save.fixedAreaActive = fixedAreaActive;
        save.fixedArea = fixedArea;
        save.selection[0] = selectedX;
        save.selection[1] = selectedY;
        save.selection[2] = areaLowX;
        save.selection[3] = areaLowY;
        save.selection[4] = areaHighX;
        save.selection[5] = areaHighY;

        // The state is wrapped in a Bundle under "state", the key onRestoreInstanceState reads.
        Bundle bundle = new Bundle(BoardSavedState.class.getClassLoader());
        bundle.putParcelable("state", save);
        return bundle;
    }

    /**
     * Subclass hooks around selection changes; the tools call them in pairs around each change.
     */
    protected abstract void prepareSelectionChange();

    protected abstract void finishSelectionChange();

    private void setSelection(int x, int y) {
        selectedX = x;
        selectedY = y;
        // Keeps analysisSeqs tied to the selected point; every change of selection goes through
        // here.
        updateAnalysisSeqs();
    }

    public void setCursor(DiagramCursor cursor) {
        // Listeners are removed from the old cursor and its selection before being added to the
        // new one, and the view adopts the new cursor's game. getSelection must not return null.
        if (this.cursor != null) {
            this.cursor.removeChangeListener(cursorListener);
            this.cursor.getSelection().removeUserSelectionListener(selectionListener);
        }
        this.cursor = cursor;
        if (this.cursor != null) {
            this.cursor.addChangeListener(cursorListener);
            this.cursor.getSelection().addUserSelectionListener(selectionListener);
            setGame(this.cursor.getGame());
        } else setGame(null);
    }

    public void setDiagram(Diagram diagram) {
        this.diagram = diagram;
        if (cursor != null) {
            // Clears the cursor's game, so the diagram is shown on its own.
            cursor.setGame(null);
        }
        onBoardChanged();
        refresh();
    }

    public void setExtraDisplay(ExtraDisplayProvider extraDisplay) {
        if (this.extraDisplay != extraDisplay) {
            this.extraDisplay = extraDisplay;
            refresh();
        }
    }

    public void setFixedArea(BoardArea fixedArea) {
        this.fixedArea = fixedArea;
        // A null area leaves fixedAreaActive as it was, so an active view then falls back to the
        // diagram's print bounds.
        if (fixedArea != null) {
            fixedAreaActive = true;
        }
        onBoardChanged();
        refresh();
    }

    public void setShowCoordinates(boolean value) {
        showCoordinates = value;
        refresh();
    }

    public BoardItem getSelectedItem() {
        if (hasValidSelection()) {
            // The board is indexed [x][y]; hasValidSelection only checks against columns and rows,
            // not the diagram's size.
            return diagram.getBoard()[selectedX][selectedY];
        }
        return null;
    }

    public BoardPosition getSelectedPosition() {
        if (hasValidSelection()) {
            return BoardPosition.getPosition(selectedX, selectedY);
        }
        return null;
    }

    protected void updateAnalysisSeqs() {
        // Cleared first, so it stays null unless both a selected point and a current node exist.
        analysisSeqs = null;
        if (cursor == null) return;
        Node current = cursor.getCurrentNode();
        BoardPosition selected = getSelectedPosition();
        if (selected != null && current != null) {
            analysisSeqs = GameCursor.findAnalysisSeq(cursor.getCurrentNode(), selected);
        }
    }

    private void initCursor() {
        setCursor(cursor);
    }

    public void addBoardListener(BoardEventListener listener) {
        listeners.add(BoardEventListener.class, listener);
    }

    public List<MoveEvaluation.MoveSeq> getAnalysisSeqs() {
        return analysisSeqs;
    }

    public abstract void refresh();

    protected abstract void onBoardChanged();

    protected abstract void onUserSelectionChanged();

    /**
     * A game change re-reads the cursor's game; node and generation changes only redraw.
     */
    private GameCursorListener cursorListener = new GameCursorListener() {

        @Override
        public void gameChanged(Game newGame) {
            setGame(cursor.getGame());
            refresh();
        }

        @Override
        public void currentNodeChanged(Node oldNode, Node newNode) {
            refresh();
        }

        @Override
        public void generationChanged(DiagramGeneration newGeneration) {
            refresh();
        }
    };


    UserSelectionListener selectionListener = new UserSelectionListener() {
        @Override
        public void selectionModified(UserSelectionEvent event) {
            onUserSelectionChanged();
        }

    };


    /**
     * Any change to the game's contents triggers a redraw.
     */
    GameChangeListener gameListener = new GameChangeListener() {

        @Override
        public void gameModified(GameChangeEvent event) {
            refresh();
        }
    };

    /**
     * Same bounds test as BoardTool.hasSelection.
     */
    public boolean hasValidSelection() {
        return selectedX >= 0 && selectedY >= 0 &&
                selectedX < columns &&
                selectedY < rows;
    }

    public boolean hasDrawnAnalysis() {
        return drawnAnalysisSeqs != null;
    }

    /**
     * Delegates to the area tool, which turns an unset area into the whole board.
     */
    public BoardArea getSelectedArea() {
        return areaTool.getSelectedArea();
    }

    public void setSelectedArea(BoardArea area) {
        areaTool.setSelectedArea(area);
    }

    public void setShowVariations(boolean newState) {
        // Does not refresh; the flag takes effect at the next onDraw.
        showVariations = newState;
    }
}
