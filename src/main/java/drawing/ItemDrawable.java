/*
 * Composes a stone drawable with an optional centred move number. The Builder picks the stone
 * picture and the text colour from the item's colour. It reads the move number only when the item
 * is set to show one. draw sizes the text from the bounds on every call, so the number scales with
 * whatever size the drawable is given. Alpha and the colour filter pass through to the stone, and
 * alpha also reaches the number.
 */
package drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import net.alromex.hactarLite.R;
import net.alromex.sgf.BoardItem;

/**
 * Draws one board item as a stone picture of its colour, with its move number on it when the item
 * shows one. The comment flow puts one beside each commented move.
 */
public class ItemDrawable extends Drawable {

    private final Drawable stone;
    /**
     * Null means only the stone is drawn.
     */
    private final String number;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    protected ItemDrawable(Drawable stone, String number, int textColor) {
        this.stone = stone;
        this.number = number;
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        stone.setBounds(bounds);
        stone.draw(canvas);
        if (number != null) {
            // Three digits still fit inside the stone.
            textPaint.setTextSize(bounds.height() * (number.length() > 2 ? 0.4f : 0.5f));
            // Ascent is negative, so subtracting half of descent plus ascent centres the glyphs
            // vertically; for example, ascent -20 and descent 5 put the baseline 7.5 px below the
            // centre.
            float baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
            canvas.drawText(number, bounds.exactCenterX(), baseline, textPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        stone.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // The number's paint gets no filter, so the number keeps its own colour under a tint.
        stone.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return stone.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return stone.getIntrinsicHeight();
    }

    public static class Builder {
        private final Context context;
        private BoardItem item;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setItem(BoardItem item) {
            this.item = item;
            return this;
        }

        /**
         * Colour 1 is black with a white number; any other colour draws a white stone with a
         * black number.
         */
        public Drawable build() {
            boolean black = item.getStoneColor() == 1;
            Drawable stone = context.getResources().getDrawable(
                    black ? R.drawable.black_stone : R.drawable.white_stone, context.getTheme()).mutate();
            // A hidden number, or a move number of 0 or below, leaves the stone blank.
            int moveNumber = item.isViewStoneNumber() ? item.getMoveNumber(0) : 0;
            return new ItemDrawable(stone, moveNumber > 0 ? String.valueOf(moveNumber) : null,
                    black ? 0xffffffff : 0xff000000);
        }
    }
}
