/*
 * Draws a node marker scaled to its bounds: a filled shape, an outline ring and an optional
 * comment dot. The Builder derives every input from a node and an optional cursor. These are the
 * move colour (or 0 without a move), whether the node is the cursor's current node, whether its
 * comment is non-empty, and a 32 dp intrinsic size. draw sizes everything from the shorter side of
 * the bounds.
 */
package graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import app.diagram.DiagramCursor;
import net.alromex.sgf.Node;
import net.alromex.sgf.board.BoardMove;

/**
 * The icon of one node in the editor's move path: a stone of the move's colour, a square for a
 * node without a move; ringed when the node is the cursor's current node, dotted when it has a
 * comment.
 */
public class NodeIcon extends Drawable {
    private final int size;
    private final int color;
    private final boolean current;
    private final boolean commented;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    NodeIcon(int size, int color, boolean current, boolean commented) {
        this.size = size;
        this.color = color;
        this.current = current;
        this.commented = commented;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The radius is 40% of the shorter side: bounds of 32 by 32 px give r = 12.8.
        float r = Math.min(b.width(), b.height()) * 0.4f;
        float cx = b.exactCenterX();
        float cy = b.exactCenterY();
        paint.setStyle(Paint.Style.FILL);
        // Colour 1 fills black, 2 white and any other value grey; only colour 0 draws a square, so
        // any other colour gets a grey circle.
        paint.setColor(color == 1 ? 0xFF000000 : color == 2 ? 0xFFFFFFFF : 0xFF9E9E9E);
        if (color == 0) {
            canvas.drawRect(cx - r, cy - r, cx + r, cy + r, paint);
        } else {
            canvas.drawCircle(cx, cy, r, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is a sixth of the radius but at least 1 px, for example 2.13 for r = 12.8.
        paint.setStrokeWidth(Math.max(1, r / 6));
        paint.setColor(current ? 0xFFE53935 : 0xFF000000);
        // The current node's ring is red and drawn at 1.2r, outside the shape, for example 15.36
        // for r = 12.8.
        canvas.drawCircle(cx, cy, current ? r * 1.2f : r, paint);
        if (commented) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF1E88E5);
            // The dot is centred on the shape's top-right corner point, with radius r/3.
            canvas.drawCircle(cx + r, cy - r, r / 3, paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder {
        private final Context context;
        private Node node;
        private DiagramCursor cursor;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setNode(Node node) {
            this.node = node;
            return this;
        }

        public Builder setCursor(DiagramCursor cursor) {
            this.cursor = cursor;
            return this;
        }

        public Drawable build() {
            BoardMove move = node.getBoardMove();
            // 32 dp converted to pixels and truncated: density 2.625 gives 84.
            int size = (int) (32 * context.getResources().getDisplayMetrics().density);
            boolean current = cursor != null && cursor.getCurrentNode() == node;
            String comment = node.getComment();
            return new NodeIcon(size, move != null ? move.getColor() : 0, current,
                    comment != null && comment.length() > 0);
        }
    }
}
