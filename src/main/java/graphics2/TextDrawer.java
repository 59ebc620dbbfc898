/*
 * Sizes a paint's text for a board cell by measuring a row of '8' characters as long as the label,
 * then scaling the size once from that measurement.
 */
package graphics2;

import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Text sizing for board labels.
 */
public class TextDrawer {

    /**
     * Sets the paint's text size so that a label of length characters fits the width. The
     * measured bounds are left in the rect.
     */
    public static void fitTextSize(Rect bounds, int width, Paint paint, int length) {
        char[] sample = new char[Math.max(1, length)];
        java.util.Arrays.fill(sample, '8');
        String text = new String(sample);
        float size = width;
        paint.setTextSize(size);
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Text width grows with the size, so one scaling step fits it; the height stays within the
        // cell as well.
        int measured = Math.max(bounds.width(), bounds.height());
        if (measured > 0) {
            // Targets 80% of width on the larger side: width 40 with a measured 50 px gives size
            // 40 * 40 * 0.8 / 50 = 25.6.
            size = size * width * 0.8f / measured;
            paint.setTextSize(size);
            paint.getTextBounds(text, 0, text.length(), bounds);
        }
    }
}
