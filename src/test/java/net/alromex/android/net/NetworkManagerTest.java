package net.alromex.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hactarstub.HactarStubServer;
import net.alromex.android.AlroMex;
import net.alromex.android.StubServerHelper;
import net.alromex.android.help.MessageOfTheDay;
import net.alromex.android.util.ApiException;

/** The app's connection to its server, against the stand-in server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {
    private static HactarStubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServerHelper.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServerHelper.stop(server);
    }

    @Test
    public void firstStartCreatesDeviceAndLogsIn() throws Exception {
        NetworkManager.ensureReady();
        NetworkManager.login(RuntimeEnvironment.getApplication());
        assertTrue(NetworkManager.isLoggedIn());
        assertTrue(AlroMex.getDeviceCredentials().isRegistered());
    }

    @Test
    public void unauthorizedCallLogsInAgainAtMostTwice() throws Exception {
        NetworkManager.ensureReady();
        server.expireSessions();
        assertNotNull(NetworkManager.getService().getThreads().execute().body());
        ApiService service = NetworkManager.getService();
        int before = server.getRefusedCount();
        server.refuseSessions(true);
        try {
            assertEquals(401, service.getThreads().execute().code());
        } finally {
            server.refuseSessions(false);
        }
        assertEquals(3, server.getRefusedCount() - before);
    }

    @Test
    public void notifyPollDeliversMessageOfTheDay() throws Exception {
        NetworkManager.sendPrivateMessage(RuntimeEnvironment.getApplication(), null, null, "hello", null, null);
        NetworkManager.pollMessageOfTheDay();
        assertEquals("feedback_response", MessageOfTheDay.loadMessage(RuntimeEnvironment.getApplication()).getAction());
    }

    @Test
    public void withoutNetworkTheCodeIs1004() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        try {
            NetworkManager.ensureReady();
            fail();
        } catch (ApiException e) {
            assertEquals(1004, NetworkManager.getErrorCode(0, e));
        }
    }
}
