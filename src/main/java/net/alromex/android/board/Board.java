/*
 * A board widget for a game or a static diagram. It stacks three child views over the same
 * rectangle: the rendered board, an overlay for temporary stone animations, and a loupe. It sizes
 * them from the current diagram or game dimensions. Touch input flows from onTouchEvent into a
 * gesture listener and a pinch listener, which drive cursor selection, press-triggered auto-zoom,
 * scrolling and pinch zoom through the shared moveState and showCursorMark flags. cancelInput and
 * finishTouch unwind that state. Stone placement is shown by a short-lived animated ImageView plus
 * an optional click sound.
 */
package net.alromex.android.board;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;


import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import net.alromex.android.AlroMex;
import net.alromex.android.util.TouchGestures;
import net.alromex.hactarLite.R;
import net.alromex.sgf.BoardArea;
import net.alromex.sgf.BoardItem;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.SGFFile;
import net.alromex.sgf.board.BoardSetup;
import net.alromex.sgf.parser.SGFReadError;
import net.alromex.sgf.view.Diagram;
import net.alromex.util.NoObfuscation;

/**
 * Display and optional interactive control for a Game
 */
public class Board extends BoardView2 {
    /**
     * Size computed in updateBoardSize from fitToView scaled by 25.4 / dpi; compared against the
     * preference zoom limit to decide whether the board counts as zoomable.
     */
    protected float zoomSize;
    protected AnimatedBoardView boardView;
    protected LoupeBoardView loupeView;
    /**
     * Child container that holds the animated stone views positioned by grid coordinates; it is
     * not the board drawing itself.
     */
    protected BoardLayout extraView;

    /**
     * Upper bound in pixels for a cell when measuring; the constructor overwrites it from the
     * layout attribute, defaulting to 100 dp.
     */
    protected int maxStoneSize = 100;
    protected boolean touchEnabled = true;

    protected boolean selectionEnabled = true;
    protected boolean zoomEnabled = true;
    protected boolean autoZoomEnabled = true;
    /**
     * True when the fitted size is below both the zoom limit and the fixed cap in updateBoardSize;
     * canZoom also needs zoomEnabled.
     */
    protected boolean zoomed = true;

    // 0: off, 1: move created, 2: zoomed
    private int moveState = 0;
    protected Random random = new Random();
    private TouchEventListener touchListener;
    private SoundPool soundPool;
    private int soundId;
    /**
     * Last touch point in raw view coordinates; the grid-space equivalents are kept in pointerX
     * and pointerY.
     */
    private float touchX = 0;
    private float touchY = 0;

    private TouchGestures.GestureListener gestureListener = new BoardGestureListener();
    private TouchGestures gestureDetector;
    private ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener;
    private ScaleGestureDetector scaleDetector;

    /**
     * Order matters: the detectors and bitmaps are set up first, then the attributes are read,
     * then the children are created, and only after that is an SGF resource loaded and touch or
     * selection toggled.
     */
    public Board(Context context, AttributeSet attrs) {
        super(context, attrs);

        gestureDetector = new TouchGestures(context, gestureListener);
        scaleListener = new BoardScaleListener();
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
        // Long press is disabled in the detector; the hold delay is handled in handleScroll by
        // comparing event times instead.
        gestureDetector.setLongPressEnabled(false);

        moveBitmaps = StoneBitmapSet.obtain(context, attrs, 0);

        // In mono colour mode the whole view is drawn through a hardware layer whose paint has
        // saturation 0, so every child is rendered in grey.
        if (AlroMex.getColorMode().equals("mono")) {
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0);
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
            setLayerType(View.LAYER_TYPE_HARDWARE, paint);
        }
        // The indices below are positions within R.styleable.Board. The array is recycled
        // in finally, even if setup throws.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Board);

        try {
            backgroundResId = a.getResourceId(3, 0);
            boardBgColor = a.getColor(4, 0);
            int colorOverride = AlroMex.getBoardColor();
            // A non-zero preference colour replaces the attribute colour; 0 means no override.
            if (colorOverride != 0) {
                boardBgColor = colorOverride;
            }

            maxStoneSize = a.getDimensionPixelSize(5, getDefaultStoneSize());

            fixedAreaActive = a.getBoolean(6, false);
            showVariations = a.getBoolean(11, true);
            zoomEnabled = a.getBoolean(15, true);
            autoZoomEnabled = a.getBoolean(0, true);

            int selectionId = a.getInt(8, 0);
            // Runs before initViews; invalidateViews tolerates the null boardView at that point.
            setSelectionTypeDirect(selectionId);

            initViews(context);

            int sgfId = a.getResourceId(9, 0);
            if (sgfId != 0) {
                // Loading a game here needs the children from initViews to exist, since the cursor
                // change can trigger onBoardChanged and relayout.
                setSgfResource(sgfId);
            }


            // These setters may call cancelInput, which touches loupeView and activeTool, so they
            // come last.
            setTouchEnabled(a.getBoolean(12, true));
            setSelectionEnabled(a.getBoolean(7, true));
        } finally {
            a.recycle();
        }

    }

    /**
     * Children are added in this order so the animation overlay draws above the board and the
     * loupe above both; the loupe starts hidden until a touch tool asks for it.
     */
    private void initViews(Context context) {
        boardView = new AnimatedBoardView(context);
        loupeView = new LoupeBoardView(context);
        extraView = new BoardLayout(context);

        extraView.setBoard(this);
        loupeView.setVisibility(INVISIBLE);

        addView(boardView);
        addView(extraView);
        addView(loupeView);

        // Reads grid, coordinate and background preferences without redrawing, because nothing has
        // been laid out yet.
        updateSettings(false);
    }

    private int getDefaultStoneSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // 100 dp in pixels; with density 2.625 this is 262 px.
        return (int) (100 * metrics.density);
    }

    private float getDpi() {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Uses the smaller axis dpi so millimetre-based sizes are never overestimated on screens
        // with non-square pixels.
        return Math.min(metrics.xdpi, metrics.ydpi);
    }

    /**
     * Execute zoom action.
     *
     * @param zoom                 new zoom size
     * @param zoomCenterX          X point to zoom around (in view coordinates)
     * @param zoomCenterY          Y point to zoom around (in view coordinates)
     * @param zoomFocusScreenX     X screen point where the zoom point is placed (in view coordinates)
     * @param zoomFocusScreenY     Y screen point where the zoom point is placed (in view coordinates)
     */
    private void zoomAt(float zoom, float zoomCenterX, float zoomCenterY, float zoomFocusScreenX, float zoomFocusScreenY) {
        // The zoom centre is converted to grid coordinates before zooming, so the same board point
        // stays under the fingers' focus after the scale changes.
        float focusCenterX = boardView.viewToGridX(zoomCenterX);
        float focusCenterY = boardView.viewToGridY(zoomCenterY);
        // Any pinch zoom marks the state as zoomed (2), which cancelInput(1) will not undo.
        moveState = 2;
        // Zoom is never set below 1.2; BoardScaleListener cancels instead when the pinch goes
        // under 1.1.
        if (zoom < 1.2) {
            zoom = 1.2f;
        }
        boardView.zoomAround(0, zoom, focusCenterX, focusCenterY, (int) zoomFocusScreenX, (int) zoomFocusScreenY);
    }

    /**
     * px and py are grid coordinates of the pointer. The zoom targets a fixed physical cell size:
     * with 320 dpi, 320 * 8.3 / 25.4 = 104.56, truncated to 104, and a current cell of 40 px gives
     * zoom 2.6. A cell of 100 px gives 1.04, raised to 1.2.
     */
    private void zoomAtPoint(float px, float py) {
        double zoomDpi = 8.3;
        float zoom = (int) (getDpi() * zoomDpi / 25.4)
                / boardView.getMoveSizeX();

        if (zoom < 1.2) {
            zoom = 1.2f;
        }
        float bufferZone = 80;
        // A zoom created by a press is state 1; an existing state 2 is kept.
        if (moveState == 0) {
            moveState = 1;
        }
        // The target screen point is kept away from the edges by 20% of the short side plus 80 dp.
        // For a 1080 by 1920 view at density 2.625 this is 216 + 210 = 426, so loupeX is clamped
        // to 426..654.
        float loupeOrigin = 0.2f * Math.min(getWidth(), getHeight())
                + dpToPx(bufferZone);
        float loupeX = toBoardX(px);
        if (loupeX < loupeOrigin) {
            loupeX = loupeOrigin;
        } else if (loupeX > getWidth() - loupeOrigin) {
            loupeX = getWidth() - loupeOrigin;
        }
        float loupeY = toBoardY(py);
        if (loupeY < loupeOrigin) {
            loupeY = loupeOrigin;
        } else if (loupeY > getHeight() - loupeOrigin) {
            loupeY = getHeight() - loupeOrigin;
        }
        boardView.zoomAround(150, zoom, px, py, loupeX, loupeY);
    }

    @Override
    protected void onBoardChanged() {
        updateBoardSize();
        requestLayout();
    }

    /**
     * Recomputes grid dimensions, anchors and fit sizes. It runs on board change, layout, measure
     * and size change, so it must stay cheap and side-effect free apart from these fields.
     */
    private void updateBoardSize() {
        // prepare for later conversion between coordinates
        final int defaultBoardSize = 19;
        columns = defaultBoardSize;
        rows = defaultBoardSize;
        // A diagram takes precedence over the game; with neither, a 19 by 19 grid is assumed.
        if (diagram != null) {
            columns = diagram.getXSize();
            rows = diagram.getYSize();
        } else if (game != null) {
            columns = game.getXSize();
            rows = game.getYSize();
        }

        BoardArea area = getBoardBounds();
        if (area != null) {
            this.anchorX = area.getLowX();
            this.anchorY = area.getLowY();
            // The default extents are the high index plus one, not the width of the area, so they
            // count from column 0 even when the anchor is higher.
            this.defaultColumns = area.getHighX() + 1;
            this.defaultRows = area.getHighY() + 1;
        } else {
            this.anchorX = 0;
            this.anchorY = 0;
            defaultColumns = this.columns;
            defaultRows = this.rows;
        }

        if (boardView != null) {
            BoardArea bounds = getBoardBounds();
            // AlroMex preferences are not read in the layout editor, so zoomSize and zoomed keep
            // their previous values there.
            if (!isInEditMode()) {
                float neededZoomSize = AlroMex.getZoomLimit();
                // Example: fitToView returns 40 at 320 dpi, giving 40 * 25.4 / 320 = 3.175; with a
                // zoom limit of 5 the board counts as zoomed because 3.175 is below min(5,
                // 6.9166...).
                zoomSize = boardView.fitToView(columns, rows, 0, getWidth(), true, bounds)
                        * 25.4f / getDpi();
                zoomed = zoomSize < Math.min(neededZoomSize, 6.916666391823038);
            }
            // The loupe is fitted to half the view width, so it shows the board at a larger scale
            // than the main view.
            loupeView.fitToView(columns, rows, 0, (int) (getWidth() * 0.5f), false, bounds);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cw = r - l;
        int ch = b - t;

        // All three children fill the same rectangle. The add order in initViews puts extraView
        // over boardView and loupeView on top.
        boardView.layout(0, 0, cw, ch);
        extraView.layout(0, 0, cw, ch);
        loupeView.layout(0, 0, cw, ch);

        // Child sizes may have changed, so the coordinate mapping is refreshed after layout.
        updateBoardSize();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int idealHeight = MeasureSpec.getSize(heightMeasureSpec);
        int idealWidth = MeasureSpec.getSize(widthMeasureSpec);
        // An unspecified dimension becomes Short.MAX_VALUE, so the cell size is bounded by the
        // other side and maxStoneSize.
        if (widthMode == MeasureSpec.UNSPECIFIED) {
            idealWidth = Short.MAX_VALUE;
        }
        if (heightMode == MeasureSpec.UNSPECIFIED) {
            idealHeight = Short.MAX_VALUE;
        }

        updateBoardSize();
        // Without a bounds area a square of the larger dimension is reserved; with one, only the
        // area's width and height in cells are measured.
        int allSizeX = Math.max(columns, rows);
        int allSizeY = allSizeX;
        BoardArea area = getBoardBounds();
        if (area != null) {
            allSizeX = area.getHighX() + 1 - area.getLowX();
            allSizeY = area.getHighY() + 1 - area.getLowY();
        }

        // Two extra pixels are reserved on each axis, matching the + 2 used when measuring
        // boardView below.
        int paddingX = getPaddingLeft() + 2 + getPaddingRight();
        int paddingY = getPaddingTop() + 2 + getPaddingBottom();

        // The cell size is fitted to both available sides and capped by maxStoneSize.
        int moveSize = boardView.computeCellSize(idealWidth - paddingX, idealHeight - paddingY, allSizeX,
                allSizeY, 0, maxStoneSize);

        int x = idealWidth;
        // Only an EXACTLY spec is taken as is; otherwise the board wraps its cells, capped at the
        // offered size. A 19-column board with a 56 px cell and no padding asks for 56 * 19 + 2 =
        // 1066.
        if (widthMode != MeasureSpec.EXACTLY) {
            x = moveSize * allSizeX + paddingX;
            if (x > idealWidth) {
                x = idealWidth;
            }
        }
        int y = idealHeight;
        if (heightMode != MeasureSpec.EXACTLY) {
            y = moveSize * allSizeY + paddingY;
            if (y > idealHeight) {
                y = idealHeight;
            }
        }

        x = Math.max(x, getSuggestedMinimumWidth());
        y = Math.max(y, getSuggestedMinimumHeight());

        // The board child is measured to the exact cell grid, independent of the final size of
        // this view; onLayout then stretches all children to the full rectangle.
        boardView.measure(
                MeasureSpec.makeMeasureSpec(allSizeX * moveSize + 2, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(allSizeY * moveSize + 2, MeasureSpec.EXACTLY));
        setMeasuredDimension(x, y);
    }

    @Override
    protected void onSizeChanged(int w, int h, int old_w, int old_h) {
        super.onSizeChanged(w, h, old_w, old_h);

        updateBoardSize();
    }

    /**
     * If you override this method, ALWAYS call it in order to save the View hierarchy state:
     * super.onSaveInstanceState()
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        // The state is wrapped in a Bundle under the key "state", and onRestoreInstanceState
        // expects exactly that shape.
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.maxStoneSize = maxStoneSize;
        ss.touchEna = isTouchEnabled();
        ss.selectionEna = isSelectionEnabled();
        ss.zoomEna = isZoomEnabled();
        ss.autoZoomEna = isAutoZoomEnabled();

        Bundle bundle = new Bundle(SavedState.class.getClassLoader());
        bundle.putParcelable("state", ss);
        return bundle;
    }

    /**
     * If you override this method, ALWAYS call it in order to restore the View hierarchy state:
     * super.onRestoreInstanceState()
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state != null) {
            // The cast assumes the Parcelable came from onSaveInstanceState above; the class
            // loader must be set before getParcelable can rebuild SavedState.
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(SavedState.class.getClassLoader());
            SavedState ss = bundle.getParcelable("state");
            super.onRestoreInstanceState(ss.getSuperState());

            // Restoring goes through the setters, so disabling touch or selection also cancels any
            // active input.
            maxStoneSize = ss.maxStoneSize;
            setTouchEnabled(ss.touchEna);
            setSelectionEnabled(ss.selectionEna);
            setZoomEnabled(ss.zoomEna);
            setAutoZoomEnabled(ss.autoZoomEna);
        }
    }


    /**
     * Parcel layout is five ints in a fixed order: maxStoneSize, then the touch, selection, zoom
     * and auto-zoom flags as 0 or 1.
     */
    static class SavedState extends BaseSavedState implements NoObfuscation {

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        int maxStoneSize;
        boolean touchEna = true;
        boolean selectionEna = true;
        boolean zoomEna = true;
        boolean autoZoomEna = true;

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(maxStoneSize);
            // Booleans are written as 1 or 0 and read back as "greater than 0".
            out.writeInt(touchEna ? 1 : 0);
            out.writeInt(selectionEna ? 1 : 0);
            out.writeInt(zoomEna ? 1 : 0);
            out.writeInt(autoZoomEna ? 1 : 0);
        }

        /**
         * Used by CREATOR, not intended to be used by anyone (including subclasses in this package)
         */
        private SavedState(Parcel in) {
            super(in);
            maxStoneSize = in.readInt();
            touchEna = in.readInt() > 0;
            selectionEna = in.readInt() > 0;
            // The last two flags are read only when at least four bytes remain; a shorter parcel
            // leaves them at their default true.
            if (in.dataAvail() >= 4) zoomEna = in.readInt() > 0;
            if (in.dataAvail() >= 4) autoZoomEna = in.readInt() > 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // With touch disabled or nothing to show, events go to the default View handling and no
        // gestures run.
        if (!touchEnabled || (game == null && diagram == null)) {
            return super.onTouchEvent(event);
        }
        // The result is true if any stage consumed the event or a cursor touch is already active.
        boolean result = isTouchActive();

        if (isZoomEnabled()) {
            result |= scaleDetector.onTouchEvent(event);
        }
        // The flag passed to the gesture detector is set only when a zoom is active, no cursor is
        // shown and auto-scroll is allowed.
        result |= gestureDetector.onTouchEvent(event,
                (isMoveActive() && !isTouchActive() && canAutoScroll()));

        // prevent interfering with main container
        if (isTouchActive() || isMoveActive()) {
            getParent().requestDisallowInterceptTouchEvent(true);
            result = true;
        }
        return result;

    }

    @Override
    protected void onUserSelectionChanged() {
        resetSelection();
        invalidateViews();
    }

    /**
     * Called whenever click event is detected on the board.
     * Depending on potential zoom state this is either a regular click or
     * a cancel of interactive moves or a selection of move position
     */
    void handleTap(boolean forceClose, boolean moveActive, boolean skipEvent) {
        // Tools that are not selectable never emit selection events, whatever the caller passed.
        if (!activeTool.isSelectable()) {
            skipEvent = true;
        }
        if (showCursorMark) {
            cancelInput(1);
            if (!skipEvent) {
                activeTool.notifySelection();
            }
        } else if (moveActive) {
            cancelInput(1);
            if (!skipEvent) {
                notifyBoardLongPressed(selectedX, selectedY);
            }
        } else {
            finishTouch();
            if (!skipEvent) {
                if (!canZoom() || !isAutoZoomEnabled()) {
                    notifyBoardLongPressed(selectedX, selectedY);
                } else {
                    notifyVariationsToggled(true);
                }
            }
        }
    }

    /**
     * Has no effect without an active zoom or when the base scale is below 1.2; the offset moves
     * opposite to the scroll distance, so positive distanceX shifts the board left.
     */
    void scrollBoard(float distanceX, float distanceY) {
        if (moveState != 0) {
            float scale = boardView.baseScale;
            if (scale < 1.2) {
                return;
            }

            float newX = boardView.baseOffsetX - distanceX;
            float newY = boardView.baseOffsetY - distanceY;

            boardView.animateTo(0, scale, newX, newY);
        }
    }

    /**
     * Scrolling needs zoom enabled, plus either an active zoom or a board that counts as zoomed.
     */
    boolean canAutoScroll() {
        return isZoomEnabled() && (isMoveActive() || isZoomed());
    }

    public boolean isMoveActive() {
        return moveState != 0;
    }

    public void ensurePositionVisible(BoardPosition pos) {
        if (pos.isPass()) {
            return;
        }
        ensureVisible(pos.getX(), pos.getY());
    }

    /**
     * Only acts while zoomed in. The cell's half-unit border is mapped to scaled view coordinates
     * and the overshoot becomes a scroll. Example: if the cell's left edge is at x1 = -30, offX =
     * -30 and the base offset grows by 30, bringing the cell back to the left edge.
     */
    public void ensureVisible(int goX, int goY) {
        if (!isMoveActive()) {
            return;
        }
        float x1 = boardView.gridToScaledX(goX - 0.5f);
        float y1 = boardView.gridToScaledY(goY - 0.5f);
        float x2 = boardView.gridToScaledX(goX + 0.5f);
        float y2 = boardView.gridToScaledY(goY + 0.5f);

        float offX = 0;
        float offY = 0;
        if (x1 < 0) {
            offX = x1;
        } else if (x2 > getWidth()) {
            offX = x2 - getWidth();
        }
        if (y1 < 0) {
            offY = y1;
        } else if (y2 > getHeight()) {
            offY = y2 - getHeight();
        }

        if (offX != 0 || offY != 0) {
            scrollBoard(offX, offY);
        }
    }

    /**
     * boardView is null until initViews runs, and this is also called from setSelectionTypeDirect
     * in the constructor before that.
     */
    void invalidateViews() {
        if (boardView != null) {
            boardView.invalidate();
            loupeView.invalidate();
        }
    }

    private void setSelectionTypeDirect(int type) {
        // 0 selects the default tool and 1 the area tool; other values keep the current tool but
        // still redraw.
        if (type == 0) {
            activeTool = defaultTool;
        } else if (type == 1) {
            activeTool = areaTool;
        }
        invalidateViews();
    }

    public void setSelectionType(int type) {
        // Any touch in progress is finished with the old tool before switching.
        finishTouch();
        setSelectionTypeDirect(type);
    }

    /**
     * The pointer overlay is redrawn both before and after the pointer moves; pointerX and
     * pointerY become grid coordinates of the touch.
     */
    void updateTouch(MotionEvent event) {
        finishSelectionChange();
        touchX = event.getX();
        touchY = event.getY();
        pointerX = boardView.viewToGridX(touchX);
        pointerY = boardView.viewToGridY(touchY);
        finishSelectionChange();
    }

    void handleScroll(MotionEvent e1, MotionEvent e2, boolean moveActive) {
        // A touch starts only after the finger has been down long enough: 400 ms for a selectable
        // tool when the board can scroll, 200 ms otherwise, and immediately for a non-selectable
        // tool. From onDown, e1 is null, so no touch is started there.
        if (!showCursorMark) {
            // hold delay before the touch starts; longer while the board can scroll
            long timeNeeded = activeTool.isSelectable() ?
                    (canAutoScroll() ? 400 : 200) : 0;
            if (e1 != null && e2.getEventTime() - e1.getEventTime() >= timeNeeded) {
                startTouch(pointerX, pointerY);
            }
        }

        // The loupe sits in the top corner opposite the finger: a touch in the left half puts its
        // centre at width minus radius, otherwise at radius, and y is always one radius down.
        if (loupeView.getVisibility() == View.VISIBLE) {
            int loupeLeft = loupeView.getRadius();
            if (touchX < getWidth() / 2) {
                loupeLeft = getWidth() - loupeLeft;
            }
            loupeView.setCenter(loupeLeft, loupeView.getRadius());
            loupeView.moveLoupe(pointerX, pointerY);
        }

        activeTool.onTouchUp(pointerX, pointerY);
        if (loupeView.getVisibility() == View.VISIBLE) {
            loupeView.invalidateLoupe();
        }
    }

    public void setNextToAdd(int nextToAdd) {
        // Only a change redraws: first the highlight overlay, then the pointer.
        if (markStyle != nextToAdd) {
            markStyle = nextToAdd;
            prepareSelectionChange();
            finishSelectionChange();
        }
    }

    /**
     * Drops the zoom state and resets the board zoom; callers such as cancelInput handle the touch
     * and variation state themselves.
     */
    void resetMoveState() {
        moveState = 0;
        boardView.resetZoom(0);
    }

    public void playStone(BoardSetup setup, boolean playSound) {
        animateStone(setup, null, playSound);
    }

    protected void playStoneSound(BoardSetup setup) {
        if (setup == null) {
            return;
        }
        if (!AlroMex.isSoundOn()) {
            return;
        }
        // nextFloat lies in [0, 1), so the volume lies in [0.4, 1.0).
        float volume = (random.nextFloat() - 0.5f) * 0.6f + 0.7f; // range 0.4 - 1.0f

        loadSound();
        if (soundPool != null) {
            // Rate: nextInt(20) - 10 lies in -10..9, times 0.03, giving playback rates from 0.7 to
            // 1.27 so repeated stones do not sound identical.
            soundPool.play(soundId, volume, volume, 0, 0,
                    (random.nextInt(20) - 10) * 0.6f / 20 + 1);
        }
    }

    /**
     * The SoundPool is built on first use only, with two streams, and the stone sound id is kept
     * for later plays.
     */
    protected void loadSound() {
        if (soundPool == null && getContext() != null) {
            AudioAttributes usage = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            soundPool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(usage).build();
            soundId = soundPool.load(getContext(), R.raw.stone_sound, 1);
        }
    }

    public Map<BoardSetup, View> addAnimatedStones(Collection<BoardSetup> setups, int imgSize) {
        Map<BoardSetup, View> result = new HashMap<>();
        // Above 20 leftover animation children a warning is logged; above 100 all of them are
        // removed before adding new ones.
        if (extraView.getChildCount() > 20) {
            Log.w("AlroMex", "Lots of animate childs present " + extraView.getChildCount());
            if (extraView.getChildCount() > 100) {
                Log.w("AlroMex", "Clean-up of childs to be safe");
                extraView.removeAllViews();
            }
        }
        if (setups == null || setups.isEmpty() || boardView == null) {
            return result;
        }

        StoneBitmapSet stoneBitmaps = boardView.getMoveBitmaps();
        if (stoneBitmaps == null || stoneBitmaps.getSize() == 0) {
            Log.w("AlroMex", "No resources for animation!");
            return result;
        }

        // The bitmaps are requested with imgSize or-ed with 1 and with 2; a setup of color 1 later
        // gets the first, any other colour the second.
        Bitmap blackImg = stoneBitmaps.getStone(getContext(), imgSize | 1);
        Bitmap whiteImg = stoneBitmaps.getStone(getContext(), imgSize | 2);

        if (blackImg == null || whiteImg == null) {
            return result;
        }
        LayoutInflater layoutInflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // create layouts for each animated stone
        for (BoardSetup setup : setups) {
            BoardPosition pos = setup.getPosition();
            // Setups whose position is not on the board, such as passes, get no view and no map
            // entry.
            if (!pos.isBoard()) {
                continue;
            }
            ImageView im = (ImageView) layoutInflater.inflate(R.layout.play_anime_stone, null);
            im.setImageBitmap(setup.getColor() == 1 ?
                    blackImg : whiteImg);

            // Each view uses the black image's size for both colours and is placed by the board
            // layout at the stone's grid point.
            BoardLayout.BoardLayoutParams lp = new BoardLayout.BoardLayoutParams(
                    blackImg.getWidth(), blackImg.getHeight(), pos.getX(), pos.getY());
            extraView.addView(im, lp);
            result.put(setup, im);
        }
        return result;
    }

    /**
     * Plays the sound first, scrolls the zoomed board to the stone, then runs one animated view
     * for it. When no view could be created, the callback still receives start and end with a null
     * animation, synchronously, so callers can rely on onAnimationEnd in every case.
     */
    public void animateStone(final BoardSetup setup,
                             final Animation.AnimationListener callback,
                             boolean playSound) {
        if (setup != null) {
            if (playSound) {
                playStoneSound(setup);
            }
            ensurePositionVisible(setup.getPosition());

            Collection<BoardSetup> setups = new ArrayList<>(1);
            setups.add(setup);
            Map<BoardSetup, View> views = addAnimatedStones(setups, 0);
            final View view = views.get(setup);
            if (view != null) {
                final Animation moveAnimation = AnimationUtils.loadAnimation(
                        getContext(), getMoveAnimationResource());
                moveAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (callback != null) {
                            callback.onAnimationStart(moveAnimation);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The view is hidden at once, but removal from extraView is posted,
                        // because a child is not removed while its own animation callback is
                        // running.
                        view.setVisibility(View.GONE);
                        removeExtraView(view);

                        if (callback != null) {
                            callback.onAnimationEnd(moveAnimation);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        if (callback != null) {
                            callback.onAnimationRepeat(moveAnimation);
                        }
                    }
                });
                view.startAnimation(moveAnimation);
                return;
            }
        }
        if (callback != null) {
            callback.onAnimationStart(null);
            callback.onAnimationEnd(null);
        }
    }

    protected float dpToPx(float value) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.density * value;
    }

    @Override
    public void refresh() {
        if (getGame() != null) {
            // With a game loaded, the shown diagram is re-read from the cursor before the
            // selection is cleared.
            diagram = cursor.getCurrentDiagram();
        }
        clearSelection();
        invalidateViews();
    }

    /**
     * Only the first game in the SGF text is shown; parse and read errors are passed on to the
     * caller.
     */
    public void setSgf(String sgf) throws IOException, SGFReadError {
        SGFFile file = new SGFFile(sgf);
        cursor.setGame(file.getGame(0));
    }

    /**
     * Unlike setSgf, read errors are swallowed here, and the stream is closed in every case.
     */
    public void setSgfResource(int resId) {
        InputStream stream = getResources().openRawResource(resId);
        try {
            SGFFile file = new SGFFile();
            file.readFile(stream);
            cursor.setGame(file.getGame(0));
        } catch (IOException | SGFReadError e) {
            // an unreadable resource leaves the board unchanged
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
        if (!touchEnabled) {
            // Level 2 also resets a pinch or scroll zoom, not only one created by a press.
            cancelInput(2);
        }
    }

    /**
     * Cancel move "press-hold" action: remove cursor loupe. If the move state is active and
     * not above withZoom, the zoom is reset as well.
     * Calls to finishTouch are also listened by TouchEventListener.
     */
    public void cancelInput(int withZoom) {
        // Example: after a press-triggered zoom, moveState is 1, so cancelInput(1) finishes the
        // touch, resets the zoom and turns variations off. After a pinch, moveState is 2, so
        // cancelInput(1) only finishes the touch and the zoom stays.
        if (!showCursorMark && !isMoveActive()) {
            return;
        }
        finishTouch();
        if (moveState == 0 || moveState > withZoom) {
            return;
        }
        resetMoveState();
        notifyVariationsToggled(false);
    }

    private int getMoveAnimationResource() {
        // The MIN and REDUCED modes map to the short and medium animations; any other mode uses
        // the full one.
        switch (AlroMex.getBoardAnimationMode()) {
            case MIN:
                return R.anim.play_move_short;

            case REDUCED:
                return R.anim.play_move_medium;

        }
        return R.anim.play_move;
    }

    public boolean isSelectionEnabled() {
        return selectionEnabled;
    }

    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
        if (!selectionEnabled) {
            cancelInput(1);
        }
    }

    public boolean isTouchEnabled() {
        return touchEnabled;
    }

    public boolean isZoomed() {
        return zoomed;
    }

    /**
     * Moves the stored zoom limit just past the current size so the comparison in updateBoardSize
     * flips. Example: zoomSize 3.0 and limit 2.5 with set true makes the limit 3.1, and 3.0 < 3.1
     * makes the board zoomed. Turning it off makes the limit min(limit, 2.9).
     */
    public void setUseZoom(boolean set) {
        if (set != zoomed) {
            float nextSize = AlroMex.getZoomLimit();
            float zoom = getCurrentZoomSize();
            if (set) {
                nextSize = Math.max(nextSize, zoom + 0.1f);
            } else {
                nextSize = Math.min(nextSize, zoom - 0.1f);
            }
            AlroMex.setZoomLimit(nextSize);
            updateBoardSize();
            invalidateViews();
        }
    }

    public boolean isInteracting() {
        return moveState != 0 || showCursorMark;
    }

    public boolean isDirectSelection() {
        // True when a tap selects a point directly instead of first auto-zooming.
        return !canZoom() || !isAutoZoomEnabled() || moveState != 0;
    }

    public boolean canZoom() {
        return zoomed && zoomEnabled;
    }

    public boolean isZoomEnabled() {
        return zoomEnabled;
    }

    public float getCurrentZoomSize() {
        return zoomSize;
    }

    /**
     * Uses the game's size, so a game must be loaded. Without a zoom the whole board is returned;
     * with one, the view corners are mapped to grid indices and clamped to the board.
     */
    public BoardArea getVisibleBoard() {
        int maxX = game.getXSize() - 1;
        int maxY = game.getYSize() - 1;
        if (!isMoveActive()) {
            return BoardArea.getArea(0, 0, maxX, maxY);
        }
        return BoardArea.getArea(
                clampIndex(boardView.viewToGridX(0), maxX),
                clampIndex(boardView.viewToGridY(0), maxY),
                clampIndex(boardView.viewToGridX(getWidth()), maxX),
                clampIndex(boardView.viewToGridY(getHeight()), maxY));
    }

    public BoardPosition getMovePosition(int color, boolean showError) {
        return getCheckedMovePosition(color, showError, false);
    }

    public BoardPosition getValidMovePosition(int color, boolean showError) {
        return getCheckedMovePosition(color, showError, true);
    }

    /**
     * A point is rejected if occupied or suicide; the ko check through the game board runs only
     * when checkKo is set and nothing else failed. The toast names the first failing reason in
     * that order and null is returned for any failure.
     */
    private BoardPosition getCheckedMovePosition(int color, boolean showError, boolean checkKo) {
        BoardPosition pos = getSelectedPosition();
        if (pos == null) {
            return null;
        }

        Diagram diagram = getDiagram();
        if (diagram == null) {
            return null;
        }

        // The selected position is used directly as an index into the diagram board, so it must
        // lie within the diagram.
        BoardItem item = diagram.getBoard()[pos.getX()][pos.getY()];
        boolean error = item.getStone() != null || diagram.isSuicide(color, pos.getX(), pos.getY());
        if (!error && checkKo) {
            error |= !diagram.getGameBoard().isLegalPoint(color, diagram.getGameBoard().getIndex(pos));
        }
        if (error) {
            if (showError) {
                int errorMessage;
                if (item.getStone() != null) {
                    errorMessage = R.string.play_forbidden_move;
                } else if (diagram.isSuicide(color, pos.getX(), pos.getY())) {
                    errorMessage = R.string.play_forbidden_suicide;
                } else {
                    errorMessage = R.string.play_forbidden_ko;
                }
                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
            }
            return null;
        }
        return pos;
    }

    public BoardItem getSelectedBoardItem() {
        BoardPosition pos = getSelectedPosition();
        if (pos == null) {
            return null;
        }

        Diagram diagram = getDiagram();
        if (diagram == null) {
            return null;
        }

        return diagram.getBoard()[pos.getX()][pos.getY()];
    }

    public void setAutoZoomEnabled(boolean autoZoomEnabled) {
        this.autoZoomEnabled = autoZoomEnabled;
    }

    public boolean isAutoZoomEnabled() {
        return autoZoomEnabled;
    }

    public void setTouchEventListener(TouchEventListener touchListener) {
        this.touchListener = touchListener;
    }

    /**
     * A listener may veto the start; otherwise the cursor is shown, and the loupe appears only
     * when the tool's onTouchDown returns true.
     */
    public void startTouch(float x, float y) {
        if (!showCursorMark) {
            if (touchListener != null && !touchListener.shouldStartTouch(x, y)) {
                return;
            }
            showCursorMark = true;
            if (activeTool.onTouchDown(x, y)) {
                loupeView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * No-op unless a cursor touch is active. The tool validates its selection before the listener
     * hears the end, always with finishedAnimations false.
     */
    public void finishTouch() {
        if (!showCursorMark) {
            return;
        }
        showCursorMark = false;
        loupeView.setVisibility(INVISIBLE);
        activeTool.validateSelection();
        if (touchListener != null) {
            touchListener.onTouchEnd(false, pointerX, pointerY);
        }
    }

    public boolean isTouchActive() {
        return showCursorMark;
    }

    public BoardLayout getExtraView() {
        return extraView;
    }

    public void clearExtraViews() {
        extraView.removeAllViews();
    }

    public void removeExtraView(final View view) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                extraView.removeView(view);
            }
        });
    }

    public int getNextToAdd() {
        return markStyle;
    }

    public void setZoomEnabled(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
    }

    public int toBoardX(float px) {
        return (int) boardView.gridToViewX(px);
    }

    public int toBoardY(float py) {
        return (int) boardView.gridToViewY(py);
    }

    public interface TouchEventListener {
        boolean shouldStartTouch(float x, float y);

        void onTouchDown(float x, float y);

        void onTouchEnd(boolean finishedAnimations, float x, float y);
    }

    private void clearSelection() {
        activeTool.clearSelection();
    }

    private void resetSelection() {
        activeTool.reset();
    }

    /**
     * These overrides redraw on the loupe only while it is visible; both return early before
     * initViews has created the children.
     */
    @Override
    protected void prepareSelectionChange() {
        if (boardView != null) {
            boardView.drawHighlightOverlay();
            if (loupeView.getVisibility() == View.VISIBLE) {
                loupeView.drawHighlightOverlay();
            }
        }
    }

    @Override
    protected void finishSelectionChange() {
        if (boardView != null) {
            boardView.drawPointerIfShown();
            if (loupeView.getVisibility() == View.VISIBLE) {
                loupeView.drawPointerIfShown();
            }
        }
    }

    public void updateSettings(boolean invalidate) {
        // Preferences are not read in the layout editor, so those flags keep their defaults there.
        if (!isInEditMode()) {
            drawBackground = AlroMex.isGraphicBoardEnabled();
            showGrid = AlroMex.isShowGrid();
            showCoordinates = AlroMex.isShowCoordinates();
        }
        if (invalidate) {
            invalidateViews();
        }
    }

    /**
     * moveActiveAtDown records whether a zoom already existed when the finger went down. The later
     * callbacks use it so that a tap during a zoom ends that zoom instead of starting another.
     * pressStarted marks that this press has already triggered an auto-zoom.
     */
    private class BoardGestureListener extends TouchGestures.GestureListener {
        private boolean moveActiveAtDown = false;
        private boolean pressStarted = false;

        private void onPressStarted() {
            if (pressStarted) {
                return;
            }
            // Auto-zoom at most once per press, only when the board is zoomable and no zoom was
            // active at the press.
            if (canZoom() && isAutoZoomEnabled() &&
                    !moveActiveAtDown)
            {
                pressStarted = true;
                zoomAtPoint(pointerX, pointerY);
            }
        }

        @Override
        public boolean onDown(MotionEvent e) {
            pressStarted = false;
            moveActiveAtDown = isMoveActive();
            updateTouch(e);
            // With selection disabled the pointer is still tracked but the gesture is not claimed.
            if (!selectionEnabled) {
                return false;
            }
            if (touchListener != null) {
                touchListener.onTouchDown(pointerX, pointerY);
            }
            handleScroll(null, e, moveActiveAtDown);
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            onPressStarted();
            super.onShowPress(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            updateTouch(e);
            onPressStarted();
            // skipEvent is set when selection is disabled, so the tap still cancels state but
            // notifies nothing.
            handleTap(true, moveActiveAtDown, !selectionEnabled);
            return selectionEnabled;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!canAutoScroll()) {
                return false;
            }
            // Scrolling right after this press triggered an auto-zoom cancels it, since a state-1
            // zoom is undone by cancelInput(1).
            if (pressStarted) {
                cancelInput(1);
                return false;
            }
            if (!isMoveActive()) {
                if (!isAutoZoomEnabled()) {
                    return false;
                }
            } else {
                // Scrolling an existing zoom upgrades it to state 2, so a later tap or
                // cancelInput(1) keeps it.
                moveState = 2;

                scrollBoard(distanceX, distanceY);
            }
            return true;
        }

        @Override
        public boolean onDrag(MotionEvent e1, MotionEvent e2) {
            updateTouch(e2);
            if (selectionEnabled) {
                handleScroll(e1, e2, moveActiveAtDown);
            }
            return true;
        }

        @Override
        public boolean onDragEnd(MotionEvent e1) {
            updateTouch(e1);
            // The end of a drag always skips selection events; it only cancels the touch or zoom
            // state.
            handleTap(false, moveActiveAtDown, true);
            return selectionEnabled;
        }
    }

    /**
     * Touch pinch-zoom handling.
     */
    private class BoardScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private float lastX;
        private float lastY;
        private float zoom;
        private float scaleGl; // scale since last event handled

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float x = detector.getFocusX();
            float y = detector.getFocusY();

            scaleGl *= detector.getScaleFactor();
            float dx = lastX - x;
            float dy = lastY - y;

            // Tiny changes are ignored but kept in scaleGl, so slow pinches still add up over
            // several events.
            if (Math.abs(scaleGl - 1.0f) < 0.005
                    && Math.abs(dx) < 1f && Math.abs(dy) < 1f) {
                return true; // not enough change to perform animation
            }

            // Each applied step is limited to halving or doubling.
            if (scaleGl > 2) {
                scaleGl = 2;
            }
            if (scaleGl < 0.5f) {
                scaleGl = 0.5f;
            }
            zoom *= scaleGl;
            // Example: zoom 1.5 and an accumulated factor of 0.7 give 1.05, below 1.1, so the zoom
            // is reset instead of applied.
            if (zoom < 1.1f) {
                cancelInput(2);
            } else {
                // The previous focus is the point that zooms, and the new focus is where it lands,
                // so moving two fingers also pans the board.
                zoomAt(zoom, lastX, lastY, x, y);
            }
            lastX = x;
            lastY = y;
            scaleGl = 1;
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Starting a pinch ends any cursor touch so the two gestures never overlap.
            finishTouch();
            lastX = detector.getFocusX();
            lastY = detector.getFocusY();
            zoom = boardView.getZoom();
            scaleGl = 1;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }
}
