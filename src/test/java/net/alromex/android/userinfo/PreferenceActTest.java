/*
 * Checks that the settings screen writes through to the values AlroMex reads. Toggling
 * showCoordinatesPref flips AlroMex.isShowCoordinates, registerNickname starts UserRegisterAct,
 * and zoomLimit opens the app's NumberPreferenceDialog. plusThen drives that dialog: it clicks the
 * picker's third child as +, presses the given button and reads the zoom limit back from AlroMex.
 * WorkManager is set up first because the screen needs it and Robolectric runs no startup
 * provider.
 */
package net.alromex.android.userinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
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
            // Initialize only when getInstance fails, since WorkManager throws if it is
            // initialized twice.
            WorkManager.getInstance(RuntimeEnvironment.getApplication());
        } catch (IllegalStateException e) {
            WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
        }
        PreferenceAct act = Robolectric.buildActivity(PreferenceAct.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment settings = (SettingsFragment) act.getSupportFragmentManager()
                .findFragmentById(R.id.preference_frame_layout);

        // Coordinates start off, so the click below must be what turns them on.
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
        // its + and OK store the next value, what AlroMex then reads; + and Cancel keep it
        assertEquals(8.1f, plusThen(settings, DialogInterface.BUTTON_POSITIVE), 0.001f);
        settings.findPreference("zoomLimit").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Still 8.1: + followed by Cancel leaves the value OK stored before.
        assertEquals(8.1f, plusThen(settings, DialogInterface.BUTTON_NEGATIVE), 0.001f);
    }

    /** Presses + in the open number dialog, then its button; returns AlroMex's zoom limit. */
    static float plusThen(SettingsFragment settings, int button) {
        AlertDialog dialog = (AlertDialog) ((DialogFragment) settings.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).getDialog();
        ((ViewGroup) dialog.findViewById(R.id.pref_num_picker)).getChildAt(2).performClick();
        dialog.getButton(button).performClick();
        // Runs the dialog's dismissal and the preference write, so AlroMex reads the stored value.
        shadowOf(Looper.getMainLooper()).idle();
        return AlroMex.getZoomLimit();
    }
}
