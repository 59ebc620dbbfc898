/*
 * Shows a preference dialog for a PathTreePreference whose layout hosts a PathTreeFragment child.
 * newInstance records the preference key, and onBindDialogView looks the child fragment up by id
 * and keeps it in pathTreeFragment.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.View;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import net.alromex.android.preferences.PathTreeFragment;
import net.alromex.android.preferences.PathTreePreference;
import net.alromex.hactarLite.R;

/**
 * Delegate to show path tree dialog.
 */

public class PathTreeDialog
        extends PreferenceDialogFragmentCompat {

    PathTreeFragment pathTreeFragment;

    /**
     * The key goes under "key", the argument PreferenceDialogFragmentCompat uses to resolve
     * getPreference().
     */
    public static PathTreeDialog newInstance(String key) {
        PathTreeDialog fragment = new PathTreeDialog();
        Bundle arg = new Bundle(1);
        arg.putString("key", key);
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // findFragmentById returns null if the bound layout holds no fragment with this id, so
        // pathTreeFragment can be null.
        pathTreeFragment = (PathTreeFragment) getChildFragmentManager()
                .findFragmentById(R.id.pathtree_fragment);
        DialogPreference preference = getPreference();
        boolean test = preference instanceof PathTreePreference;
    }

    @Override
    public void onDialogClosed(boolean positiveResult){
        if (positiveResult){
            DialogPreference preference = getPreference();
            if (preference instanceof PathTreePreference) {
                PathTreePreference pt = (PathTreePreference) preference;
            }
        }
    }
}
