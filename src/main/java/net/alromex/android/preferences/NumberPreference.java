package net.alromex.android.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.preference.DialogPreference;

import net.alromex.android.util.NumberPicker;
import net.alromex.hactarLite.R;

/**
 * Dialog preference holding an int in scaled units. When scale is positive it is persisted as a
 * float equal to value / factor; otherwise it is persisted as the int itself.
 */
public class NumberPreference extends DialogPreference {
    /**
     * Scale of numbers shown in UI.
     * 0 if numbers are shown and stored as-is; otherwise the value
     * is stored as a float and multiplied by the scaling factor.
     * Minimum and maximum values are scaled.
     */
    private int scale;
    /** Scaling factor as a plain ratio */
    private int factor;
    /** Current limits in scaled units */
    private int min, max;

    /** Current preference value in scaled units */
    private int value;

    public NumberPreference(Context context) {
        this(context, null);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // The persisted value wins over the XML default, which is kept as a string by
        // onGetDefaultValue and parsed here.
        setValue(getPersistedInt(defaultValue));
    }

    private int getPersistedInt(Object defaultValue) {
        try {
            // Scale decides both how the default string is parsed and which persisted type is
            // read, so it must match how the key was first written.
            if (scale > 0) {
                // Get as float
                float v = defaultValue!=null ?
                        Float.parseFloat(defaultValue.toString()) :
                        0;
                v =  getSharedPreferences().getFloat(getKey(), v);
                // Converts back to scaled units: with a factor of 10, a stored 2.35 gives
                // round(23.5) = 24.
                return Math.round(v * factor);
            } else {
                // Get as int
                int v = defaultValue!=null ?
                        Integer.parseInt(defaultValue.toString()) :
                        0;
                return getSharedPreferences().getInt(getKey(), v);
            }
        } catch (ClassCastException ignored) {
            // A persisted value of the other type yields 0, not the parsed default.
            return 0;
        }
    }

    public NumberPreference(
            @NonNull Context context,
            AttributeSet attributeSet
    ) {
        this(context, attributeSet, R.attr.preferenceStyle);
    }

    public NumberPreference(
            @NonNull Context context,
            AttributeSet attributeSet,
            int defStyle
    ) {
        this(context, attributeSet, defStyle, defStyle);
    }

    public NumberPreference(
            @NonNull Context context,
            AttributeSet attributeSet,
            int defStyle,
            int defStyleRes
    ) {
        super(context, attributeSet, defStyle, defStyleRes);

        // Without attributes, scale, min and max stay 0, so the value is handled as a plain int.
        if (attributeSet==null) {
            return;
        }

        TypedArray a =
                context.obtainStyledAttributes(
                        attributeSet,
                        R.styleable.NumberPreference
                );
        // Indexes follow R.styleable.NumberPreference: 0 is scale, 1 is max, 2 is min.
        scale = a.getInteger(0, 0);
        factor = NumberPicker.scaleFactor(scale);
        Log.w("AlroMex", "prefs " + scale + " " + factor);
        // Limits are scaled like the value so they compare directly; with a factor of 100, a max
        // of 10 becomes 1000.
        if (scale > 0) {
            // Float case
            min = Math.round(factor * a.getFloat(2, 0F));
            max = Math.round(factor * a.getFloat(1, 10F));
        } else {
            // Int case
            min = a.getInteger(2, 0);
            max = a.getInteger(1, 100);
        }
        a.recycle();

        setDialogLayoutResource(R.layout.number_preference);
    }

    @Override
    public int getDialogLayoutResource() {
        return R.layout.number_preference;
    }

    /**
     * Scale of numbers shown in UI.
     * 0 if numbers are shown and stored as-is; otherwise the value
     * is stored as a float and multiplied by the scaling factor.
     * Minimum and maximum values are scaled.
     */
    public int getScale() {
        return scale;
    }

    /** Current limits in scaled units */
    public int getMax() {
        return max;
    }

    /** Current limits in scaled units */
    public int getMin() {
        return min;
    }

    /** Current preference value in scaled units */
    public int getValue() {
        return value;
    }
    public void setValue(int value) {
        // Stored in scaled units. The float division keeps the fraction, so 24 with a factor of 10
        // is persisted as 2.4.
        this.value = value;
        if (scale > 0) {
            float v = (float)value / (float)factor;
            persistFloat(v);
        } else
            persistInt(value);
    }
}
