/*
 * Inflates the settings screen from R.xml.preferences and replaces the stock dialogs for two
 * custom preference types. Number and path tree preferences open the app's own dialog fragments,
 * keyed by the preference key; every other preference falls back to the library's dialog.
 */
package preferences;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.dialogs.NumberPreferenceDialog;
import app.dialogs.PathTreeDialog;

import net.alromex.android.preferences.NumberPreference;
import net.alromex.android.preferences.PathTreePreference;
import net.alromex.hactarLite.R;

/**
 * The settings screen: the preferences of R.xml.preferences, with the app's own dialogs for the
 * number and file path preferences.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Matches the tag the library uses for its own preference dialogs, so both kinds of dialog
     * share one fragment tag.
     */
    private static final String DIALOG_TAG = "androidx.preference.PreferenceFragment.DIALOG";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        DialogFragment dialog;
        if (preference instanceof NumberPreference)
            dialog = NumberPreferenceDialog.newInstance(preference.getKey());
        else if (preference instanceof PathTreePreference)
            dialog = PathTreeDialog.newInstance(preference.getKey());
        else {
            // Other preferences get the library's default handling, and nothing is shown from
            // here.
            super.onDisplayPreferenceDialog(preference);
            return;
        }
        // the dialog finds its preference through the target fragment
        dialog.setTargetFragment(this, 0);
        // The dialog is shown through the parent fragment manager under the shared tag.
        dialog.show(getParentFragmentManager(), DIALOG_TAG);
    }
}
