/*
 * Drives the registration screen under Robolectric against a local stub server, which is started
 * once for the class and stopped after it, with access state reset before each test. Each
 * registration builds a fresh activity, types the name and clicks register. It then polls the main
 * looper until a new dialog shows, and its message is compared with the app's success or failure
 * string. Before the second attempt the device credentials are cleared and the server's sessions
 * expired, so that attempt reaches the server as a different user asking for a taken nickname.
 */
package net.alromex.android.userinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import hactarstub.HactarStubServer;
import net.alromex.android.AlroMex;
import net.alromex.android.StubServerHelper;
import net.alromex.hactarLite.R;

@RunWith(RobolectricTestRunner.class)
public class UserRegisterActTest {

    /**
     * Shared by every test of the class; set in startServer and handed back to
     * StubServerHelper.stop.
     */
    private static HactarStubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServerHelper.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServerHelper.stop(server);
    }

    @Before
    public void newApp() throws Exception {
        // Runs before every test so that access state from one test does not carry into the next.
        StubServerHelper.resetAccess();
    }

    /** Registers the name and waits for the answer's dialog; returns its message. */
    private static String register(String name) throws InterruptedException {
        // Remembered so that a dialog left from an earlier registration is not taken as this one's
        // answer.
        Dialog before = ShadowDialog.getLatestDialog();
        UserRegisterAct act = Robolectric.buildActivity(UserRegisterAct.class).setup().get();
        ((EditText) act.findViewById(R.id.usernameEdit)).setText(name);
        act.findViewById(R.id.registerButton).performClick();
        // Up to 200 rounds 50 ms apart, about 10 seconds in all; idling the main looper runs what
        // was queued on it, after which the answer's dialog may be showing.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != before && dialog.isShowing())
                return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
            Thread.sleep(50);
        }
        // fail throws an AssertionError, so the null return below is never reached.
        fail("no answer");
        return null;
    }

    @Test
    public void aNicknameIsRegisteredAndATakenOneRefused() throws Exception {
        assertEquals(text(R.string.register_execution_ok_msg), register("alice"));
        assertEquals("alice", AlroMex.getDataStore().getNick());

        // another device (another user) asks for the same nickname
        AlroMex.setDeviceCredentials(new AlroMex.DeviceCredentials(null, null));
        server.expireSessions();
        assertEquals(text(R.string.register_execution_fail_msg), register("alice"));
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
