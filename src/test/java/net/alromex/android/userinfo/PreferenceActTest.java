package net.alromex.android.userinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import app.dialogs.NumberPreferenceDialog;
import net.alromex.android.AlroMex;
import net.alromex.hactarLite.R;
import preferences.SettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceActTest {

    @Test
    public void aSettingChangedOnTheScreenIsWhatAlroMexReads() {
        // on a device the manifest's startup provider sets up WorkManager; Robolectric creates no providers
        try {
            WorkManager.getInstance(RuntimeEnvironment.getApplication());
        } catch (IllegalStateException e) {
            WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
        }
        PreferenceAct act = Robolectric.buildActivity(PreferenceAct.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment settings = (SettingsFragment) act.getSupportFragmentManager()
                .findFragmentById(R.id.preference_frame_layout);

        assertFalse(AlroMex.isShowCoordinates());
        settings.findPreference("showCoordinatesPref").performClick();
        assertTrue(AlroMex.isShowCoordinates());

        // the nickname lives with the account settings
        settings.findPreference("registerNickname").performClick();
        assertEquals(UserRegisterAct.class.getName(),
                shadowOf(act).getNextStartedActivity().getComponent().getClassName());

        // a number setting opens the app's number dialog
        settings.findPreference("zoomLimit").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") instanceof NumberPreferenceDialog);
    }
}
