/*
 * Shows a number picker for a NumberPreference as a preference dialog. newInstance records the
 * preference key, onBindDialogView copies the preference's min, max, scale and value into the
 * picker, and onDialogClosed writes the picker's value back only when the dialog closed with a
 * positive result. onDialogClosed uses the picker field that onBindDialogView sets, so the bind
 * must run first.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.View;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import net.alromex.android.preferences.NumberPreference;
import net.alromex.android.util.NumberPicker;
import net.alromex.hactarLite.R;

/**
 * Delegate to show number picker dialog.
 */

public class NumberPreferenceDialog
        extends PreferenceDialogFragmentCompat {

    private NumberPicker picker;

    /**
     * The "key" argument is the one PreferenceDialogFragmentCompat reads to find the preference
     * that getPreference() returns.
     */
    public static NumberPreferenceDialog newInstance(String key) {
        NumberPreferenceDialog fragment = new NumberPreferenceDialog();
        Bundle arg = new Bundle(1);
        arg.putString("key", key);
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        picker = view.findViewById(R.id.pref_num_picker);
        DialogPreference preference = getPreference();
        if (preference instanceof NumberPreference) {
            NumberPreference np = (NumberPreference) preference;
            picker.setRange(np.getMin(), np.getMax());
            picker.setDecimals(np.getScale());
            picker.setCurrent(np.getValue());
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult){
        if (positiveResult){
            DialogPreference preference = getPreference();
            if (preference instanceof NumberPreference) {
                NumberPreference np = (NumberPreference) preference;
                np.setValue(picker.getCurrent());
            }
        }
    }
}
