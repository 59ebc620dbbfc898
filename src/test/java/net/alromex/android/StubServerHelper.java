/*
 * Helpers for Robolectric tests that talk to the HactarStubServer. They start and stop the server,
 * setting and clearing NetworkManager's server property. They also null the static instance fields
 * of GameDatabase and AccessChecker through reflection, so the next use creates them anew for the
 * current test's application.
 */
package net.alromex.android;

import java.lang.reflect.Field;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.SSLContext;

import access.AccessChecker;
import app.sgf.GameDatabase;
import hactarstub.HactarStubServer;
import net.alromex.android.net.NetworkManager;

/**
 * For the screens' tests: the stand-in server of stubs/ on this machine, and app statics that
 * outlive the application that Robolectric makes for each test.
 */
public final class StubServerHelper {

    private StubServerHelper() {
    }

    /** Starts the stand-in server and points the app at it. */
    public static HactarStubServer start() throws Exception {
        // Robolectric puts Conscrypt first, with which the JDK's TLS server cannot set up its
        // EC groups; they are set up once without it.
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt != null)
            Security.removeProvider(conscrypt.getName());
        try {
            // Creating an engine with Conscrypt removed sets up the JDK's TLS state; finally puts
            // Conscrypt back at position 1 even if this throws.
            SSLContext.getDefault().createSSLEngine();
        } finally {
            if (conscrypt != null)
                Security.insertProviderAt(conscrypt, 1);
        }
        HactarStubServer server = HactarStubServer.start(0);
        System.setProperty(NetworkManager.SERVER_PROPERTY, server.getUrl());
        // The service is invalidated after the property is set, so NetworkManager does not keep
        // one made before this server's URL was known.
        NetworkManager.invalidateService();
        return server;
    }

    public static void stop(HactarStubServer server) {
        System.clearProperty(NetworkManager.SERVER_PROPERTY);
        server.stop();
    }

    /** The game database of this test's application (the singleton keeps the first one opened). */
    public static void resetDatabase() throws Exception {
        Field instance = GameDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the target object is null; only the reference is dropped, and
        // nothing is closed here.
        instance.set(null, null);
    }

    /** The access checker (and its session) of this test's application. */
    public static void resetAccess() throws Exception {
        Field instance = AccessChecker.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
