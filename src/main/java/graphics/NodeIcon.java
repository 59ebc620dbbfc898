package graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import net.alromex.sgf.Node;
import net.alromex.sgf.board.BoardMove;
import net.alromex.sgf.view.GameCursor;

/**
 * Icon of one game-tree node in the edit path strip: the stone of the node's move with its move
 * number, or a small grey square for a node without a move. The cursor's current node is ringed.
 */
public class NodeIcon extends Drawable {

    public static class Builder {
        private final Context context;
        private Node node;
        private GameCursor cursor;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setNode(Node node) {
            this.node = node;
            return this;
        }

        public Builder setCursor(GameCursor cursor) {
            this.cursor = cursor;
            return this;
        }

        public Drawable build() {
            int size = Math.round(32 * context.getResources().getDisplayMetrics().density);
            boolean current = cursor != null && node != null && cursor.getCurrentNode() == node;
            return new NodeIcon(size, node == null ? null : node.getBoardMove(), current);
        }
    }

    private final int size;
    private final BoardMove move;
    private final boolean current;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    NodeIcon(int size, BoardMove move, boolean current) {
        this.size = size;
        this.move = move;
        this.current = current;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float cx = b.exactCenterX(), cy = b.exactCenterY();
        float r = Math.min(b.width(), b.height()) * 0.4f;
        paint.setStyle(Paint.Style.FILL);
        if (move == null || !move.getPosition().isBoard()) {
            paint.setColor(Color.GRAY);
            canvas.drawRect(cx - r / 2, cy - r / 2, cx + r / 2, cy + r / 2, paint);
        } else {
            boolean black = move.getColor() == 1;
            paint.setColor(black ? Color.BLACK : Color.WHITE);
            canvas.drawCircle(cx, cy, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLACK);
            canvas.drawCircle(cx, cy, r, paint);
            if (move.getCachedNumber() > 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(black ? Color.WHITE : Color.BLACK);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(r * 0.9f);
                canvas.drawText(Integer.toString(move.getCachedNumber()), cx, cy - (paint.ascent() + paint.descent()) / 2, paint);
            }
        }
        if (current) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(r * 0.15f);
            paint.setColor(Color.RED);
            canvas.drawCircle(cx, cy, r * 1.2f, paint);
            paint.setStrokeWidth(0);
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
}
