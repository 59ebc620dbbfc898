/*
 * Checks that ConfirmDialog's buttons reach handler methods named by string on the hosting
 * activity. HostActivity records each call and keeps the dialog it was handed. The test builds a
 * dialog with a title, a formatted message, positive and cancel handler names and a payload, and
 * shows it through the activity's fragment manager. It then clicks the positive button and checks
 * that only the ok handler ran, that it got this very dialog, and that the payload reads back
 * through getData.
 */
package net.alromex.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import net.alromex.hactarLite.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfirmDialogTest {

    public static class HostActivity extends AppCompatActivity {
        /**
         * Handler calls in order, so one positive click leaves toString as "[ok]".
         */
        final List<String> calls = new ArrayList<>();
        ConfirmDialog dialog;

        void dialogOk(ConfirmDialog d) {          // package-private, as some handlers are
            // Kept so the test can check it is the same dialog and read its payload.
            dialog = d;
            calls.add("ok");
        }

        public void dialogCancel(ConfirmDialog d) {
            calls.add("cancel");
        }
    }

    @Test
    public void buttonsCallTheHandlersNamedOnTheHost() {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        ConfirmDialog dialog = new ConfirmDialog.DialogBuilder()
                .setTitle(R.string.app_name)
                .setMessage("%s", "text")
                .setPositiveButton(R.string.menu_about, "dialogOk")
                .setCancelButton(R.string.menu_help, "dialogCancel")
                .setPayload("data")
                .build();
        dialog.show(host.getSupportFragmentManager(), "dialog");
        // Runs the pending fragment transaction so that getDialog has a dialog to return.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog shown = (AlertDialog) dialog.getDialog();
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets anything the click posted run before the calls are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[ok]", host.calls.toString());
        assertSame(dialog, host.dialog);
        assertEquals("data", host.dialog.getData());
    }
}
