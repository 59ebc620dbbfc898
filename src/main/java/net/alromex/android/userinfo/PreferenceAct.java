/*
 * Hosts SettingsFragment in the preference_root layout, replacing whatever is in its frame layout
 * when the activity is created.
 */
package net.alromex.android.userinfo;

import android.os.Bundle;

import preferences.SettingsFragment;

import net.alromex.android.util.BaseActivity;
import net.alromex.hactarLite.R;

public class PreferenceAct extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preference_root);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.preference_frame_layout, new SettingsFragment())
                .commit();
    }
}
