/*
 * A compact stepper of a "-" button, a centred text and a "+" button, holding an int that is
 * clamped to a range. With decimals set, the int counts hundredths, thousandths and so on, and
 * each press moves it by one such unit.
 */
package net.alromex.android.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Picks a whole number in a range with "-" and "+" buttons. With decimals set, the number is in
 * scaled units (value times 10^decimals) and is shown with that many decimals.
 */
public class NumberPicker extends LinearLayout {

    private final TextView text;
    /**
     * current is in scaled units; for example 650 with decimals 2 stands for 6.50.
     */
    private int min = 0, max = 100, current, decimals;

    /** @return 10 to the power of decimals, the scale of a number with that many decimals. */
    public static int scaleFactor(int decimals) {
        // For example decimals 2 gives 100; 0 or a negative count gives 1.
        int factor = 1;
        for (int i = 0; i < decimals; i++)
            factor *= 10;
        return factor;
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        Button minus = new Button(context);
        minus.setText("-");
        // One step is one scaled unit, so with 2 decimals a press changes the shown value by 0.01.
        minus.setOnClickListener(v -> setCurrent(current - 1));
        text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        text.setMinEms(4);
        Button plus = new Button(context);
        plus.setText("+");
        plus.setOnClickListener(v -> setCurrent(current + 1));
        addView(minus);
        addView(text);
        addView(plus);
        // Must come after text is created, since setCurrent writes to it; it clamps 0 into the
        // default range 0 to 100.
        setCurrent(0);
    }

    public void setRange(int min, int max) {
        this.min = min;
        this.max = max;
        // Re-clamps the current value into the new range and refreshes the text.
        setCurrent(current);
    }

    public void setDecimals(int decimals) {
        this.decimals = decimals;
        setCurrent(current);
    }

    public void setCurrent(int value) {
        // If min is above max, min wins; for example min 10 and max 5 always give 10.
        current = Math.max(min, Math.min(max, value));
        // Uses the default locale, so the decimal separator follows the device; 650 with 2
        // decimals shows as 6.50, or 6,50 in some locales.
        text.setText(String.format(Locale.getDefault(), "%." + decimals + "f",
                current / (double) scaleFactor(decimals)));
    }

    public int getCurrent() {
        return current;
    }
}
