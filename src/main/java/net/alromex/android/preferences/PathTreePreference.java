/*
 * Stores one string preference and opens a dialog built from the pathtree_preference layout, with
 * a fixed title and a Close button. The initial value is read from shared preferences under the
 * preference key; the declared default, or an empty string if there is none, is used when nothing
 * is stored. setValue keeps the string in the field and persists it.
 */
package net.alromex.android.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.preference.DialogPreference;

import net.alromex.hactarLite.R;

public class PathTreePreference extends DialogPreference {

    private String value;
    public PathTreePreference(Context context) {
        this(context, null);
    }

    public PathTreePreference(
            @NonNull Context context,
            AttributeSet attributeSet
    ) {
        this(context, attributeSet, R.attr.preferenceStyle);
    }

    public PathTreePreference(
            @NonNull Context context,
            AttributeSet attributeSet,
            int defStyle
    ) {
        this(context, attributeSet, defStyle, defStyle);
    }

    public PathTreePreference(
            @NonNull Context context,
            AttributeSet attributeSet,
            int defStyle,
            int defStyleRes
    ) {
        super(context, attributeSet, defStyle, defStyleRes);

        // Without attributes the layout, button text and title are not set here, but
        // getDialogLayoutResource still returns the same layout.
        if (attributeSet==null)
            return;

        setDialogLayoutResource(R.layout.pathtree_preference);
        setPositiveButtonText("Close");
        setDialogTitle("File paths");
    }

    @Override
    public int getDialogLayoutResource() {
        return R.layout.pathtree_preference;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        setValue(getPersistedString(defaultValue));
    }

    private String getPersistedString(Object defaultValue) {
        // A missing default becomes an empty string, so the lookup never gets a null default.
        String def = defaultValue!=null ? defaultValue.toString() : "";
        return getSharedPreferences().getString(getKey(), def);
    }

    public void setValue(String value) {
        this.value = value;
        persistString(value);
    }
}
