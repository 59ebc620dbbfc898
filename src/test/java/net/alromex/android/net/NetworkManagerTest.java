/*
 * Exercises NetworkManager and EventManagement against a HactarStubServer that is started once for
 * the class. It covers device creation and login, logging in again after the server refuses
 * sessions, the message-of-the-day poll, batched upload of logged events, and the error code when
 * there is no network. The tests share the server and these classes' static state, so each test
 * sets up what it relies on, such as clearing the event cache. EventManagement's cache and log
 * file are read under EventManagement.lock, which every check here takes.
 */
package net.alromex.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import com.google.gson.JsonElement;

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
        // ensureReady comes before login; after both, the session is logged in and the stored
        // device credentials are registered.
        NetworkManager.ensureReady();
        NetworkManager.login(RuntimeEnvironment.getApplication());
        assertTrue(NetworkManager.isLoggedIn());
        assertTrue(AlroMex.getDeviceCredentials().isRegistered());
    }

    @Test
    public void unauthorizedCallLogsInAgainAtMostTwice() throws Exception {
        NetworkManager.ensureReady();
        // After the sessions expire, the next call still returns a body, so a lapsed session is
        // renewed without the caller seeing it.
        server.expireSessions();
        assertNotNull(NetworkManager.getService().getThreads().execute().body());
        ApiService service = NetworkManager.getService();
        int before = server.getRefusedCount();
        // While the server refuses every session, the call ends with 401. The refused count rising
        // by exactly 3 is the first attempt plus two log-ins again, and no more.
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
        // After a private message, the poll gets back a "feedback_response" message of the day and
        // stores it where loadMessage reads it.
        NetworkManager.sendPrivateMessage(RuntimeEnvironment.getApplication(), null, null, "hello", null, null);
        NetworkManager.pollMessageOfTheDay();
        assertEquals("feedback_response", MessageOfTheDay.loadMessage(RuntimeEnvironment.getApplication()).getAction());
    }

    @Test
    public void cachedEventsAreUploadedOnceThereAreEnough() throws Exception {
        // Cleared under the same lock the event code uses.
        synchronized (EventManagement.lock) {
            EventManagement.cache = null; // a static that outlives an earlier test's application
        }
        for (int i = 0; i < 30; i++)
            EventManagement.logEvent("test", "upload");
        // Thirty events stay in the cache with none uploaded; the 31st makes all 31 go up, after
        // which the cache is empty and the log file is gone.
        waitFor(() -> EventManagement.cache != null && EventManagement.cache.size() == 30);
        assertEquals(0, uploaded());
        EventManagement.logEvent("test", "upload");
        waitFor(() -> uploaded() == 31);
        synchronized (EventManagement.lock) {
            assertTrue(EventManagement.cache.isEmpty());
            assertFalse(EventManagement.logFile.exists());
        }
    }

    /**
     * Counts the server's stats entries whose JSON holds "test.upload", the category and action
     * passed to logEvent joined by a dot.
     */
    private static int uploaded() {
        int n = 0;
        for (JsonElement e : server.getStats())
            if (e.toString().contains("\"test.upload\"")) n++;
        return n;
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 300 tries, 100 ms apart (about 30 seconds); the final assert checks once more, so
        // a timeout fails the test.
        for (int i = 0; i < 300 && !check(done); i++)
            Thread.sleep(100);
        assertTrue(check(done));
    }

    private static boolean check(java.util.function.BooleanSupplier done) {
        // Holding the lock keeps a check from reading the cache or log file while they change.
        synchronized (EventManagement.lock) {
            return done.getAsBoolean();
        }
    }

    @Test
    public void withoutNetworkTheCodeIs1004() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // With no active network, ensureReady throws ApiException, and getErrorCode maps that
        // exception to 1004 when given 0 as its first argument.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        try {
            NetworkManager.ensureReady();
            fail();
        } catch (ApiException e) {
            assertEquals(1004, NetworkManager.getErrorCode(0, e));
        }
    }
}
