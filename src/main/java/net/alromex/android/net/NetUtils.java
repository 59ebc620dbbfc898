/*
 * Keeps a single static connection to the service and the upload queue for statistics. connect()
 * waits for an active network, asks the engine address endpoint for a host, builds both clients
 * and both API proxies, then sends any pending crash and cached events; later calls only poll for
 * the message of the day every four hours. login() needs the proxies that connect() creates, and
 * stores the session id and login flag that isLoggedIn() reads. Statistics events and counters sit
 * in memory under lock, are mirrored to files in the app's stat directory, and are uploaded in
 * batches through the extended API.
 */
package net.alromex.android.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import lombok.SneakyThrows;

import net.alromex.android.AlroMex;
import net.alromex.android.PostLoginAction;
import net.alromex.android.help.MessageOfTheDay;
import net.alromex.android.util.BackgroundExecutor;
import net.alromex.android.util.CrashReporter;
import net.alromex.android.util.ServerException;
import net.alromex.hactarLite.R;
import net.alromex.protocols.json.CrashMsg;
import net.alromex.protocols.json.NotifyPollResponse;
import net.alromex.protocols.json.StatisticsData;
import net.alromex.protocols.json.messaging.Attachment;
import net.alromex.protocols.json.messaging.MessageData;
import net.alromex.protocols.json.messaging.PrivateMessage;
import net.alromex.protocols.json.messaging.PrivateMessageResponse;
import net.alromex.protocols.json.session.DeviceCreatedResponse;
import net.alromex.protocols.json.session.HelloResponse;
import net.alromex.protocols.json.session.LoginMsg;
import net.alromex.protocols.json.session.LoginResponse;
import net.alromex.protocols.json.session.SessionMsg;
import net.alromex.util.GsonHelpers;
import net.alromex.util.NoObfuscation;
import net.alromex.util.StreamUtil;

import r7.u_2;

import s7.h_2;

import settings.Account;
import settings.Preferences;

import z6.b0_2;
import z6.d0_2;
import z6.k_2;
import z6.l_2;
import z6.z_2;

/**
 * Holds only static state, and the private constructor below keeps it from being instantiated, so
 * every caller shares one set of clients, one session and one event cache.
 */
@SuppressWarnings("WeakerAccess")
public class NetUtils {

    private static final String TAG = "AlroMex";
    /**
     * Classpath resource that setupClients reads and passes to l7.a_2.a; both clients are built
     * from the resulting certificate.
     */
    private static final String CERTIFICATE = "/net/alromex/android/net/hactarcert.pem";

    /**
     * Batch of statistics entries, written whole as JSON to stats.log and uploaded as one list by
     * flushEventCache.
     */
    static class EventCache extends ArrayList<StatisticsData> implements NoObfuscation {
    }

    /**
     * Running totals keyed by "category.event" or "category.event.detail", built by
     * incrementCount.
     */
    static class EventCounter extends HashMap<String, Integer> implements NoObfuscation {
    }

    /**
     * Client behind both API proxies, with a 20 second setting, a k_2(3, 30 seconds) setting and
     * the request interceptor added twice.
     */
    private static z_2 serviceClient;

    /**
     * Client used only by fetchServerAddress to look up the service host.
     */
    private static z_2 engineClient;

    private static u_2 apiRetrofit;
    private static ApiService api;
    /**
     * Set by login from the hello session and cleared at the start of each login, so a failed
     * login leaves it null.
     */
    private static String sessionId = null;
    private static boolean loggedIn;


    private static u_2 extendedRetrofit;
    private static ExtendedApi extendedApi;
    /**
     * Set by requestReconnect and cleared by connect only after a new server address has been
     * fetched, so a failed lookup keeps the request pending.
     */
    private static boolean forceReconnect;

    public static class ServerInfo {
        ServerInfo(int version, String url) {
        }
    }

    /**
     * Stays zero until the first poll response arrives, so isPollDue is true from process start.
     */
    private static long lastPollMillis;

    /**
     * A null response is ignored and does not restart the poll timer; login also passes its
     * LoginResponse here, so a successful login counts as a poll.
     */
    static void handlePollResponse(NotifyPollResponse response) {
        if (response == null) {
            return;
        }
        MessageOfTheDay.update(AlroMex.getContext(), response.getMsg());
        Preferences p = Preferences.get(AlroMex.getContext());
        if (p != null) {
            p.setFeatures(response.getFeatures());
        }
        lastPollMillis = System.currentTimeMillis();
    }

    /**
     * Only reached from connect's else branch, where extendedApi is already set; on IOException
     * the timer is left alone, so the next connect tries again.
     */
    static void pollMessageOfTheDay() {
        try {
            handlePollResponse(execute(extendedApi.poll()));
        } catch (IOException e) {
            NetUtils.recordEvent("exception", "pollMessageOfTheDay");
        }
    }

    public static boolean isPollDue() {
        // Four hours is 14,400,000 ms; a poll at 1,000 ms is due again once the clock passes
        // 14,401,000.
        return System.currentTimeMillis() - lastPollMillis > 1000 * 60 * 60 * 4;
    }

    private NetUtils() {
    }

    public static class AcceptAllHostnameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    }

    /**
     * Guards eventCache, eventCounter and their files; cacheStatistics and reportPendingCrash take
     * it only while already holding the class monitor.
     */
    static Object lock = new Object();
    static EventCache eventCache;
    static EventCounter eventCounter;
    static File eventCacheFile;
    static File eventCountFile;

    /**
     * Caller must hold lock. Files are read only while eventCache is null, so after the first call
     * nothing is read again; a missing, unreadable or null-parsing file leaves an empty collection
     * in place.
     */
    private static void loadStatsFiles() {

        if (eventCache == null) {
            Context ctx = AlroMex.getContext();

            File filesDir = ctx.getFilesDir();
            File statDir = new File(filesDir, "stat");
            if (!statDir.exists()) {
                statDir.mkdir();
            }

            eventCacheFile = new File(statDir, "stats.log");
            if (eventCacheFile.exists()) {
                try (Reader r = new FileReader(eventCacheFile)) {
                    eventCache = GsonHelpers.fromJson(r, EventCache.class);
                } catch (IOException ignore) {
                    // An unreadable cache is replaced by an empty one below
                }
            }

            eventCountFile = new File(statDir, "counts.log");
            if (eventCountFile.exists()) {
                try (Reader r = new FileReader(eventCountFile)) {
                    eventCounter = GsonHelpers.fromJson(r, EventCounter.class);
                } catch (IOException ignore) {
                    // Unreadable counts are replaced by empty ones below
                }
            }
        }

        if (eventCache == null) {
            eventCache = new EventCache();
        }

        if (eventCounter == null) {
            eventCounter = new EventCounter();
        }
    }

    /**
     * Does not connect, so it returns null before the first successful connect and again after
     * setupClients clears it; flushEventCache relies on this to avoid starting a connection.
     */
    public static ExtendedApi peekExtendedApi() {
        return extendedApi;
    }

    /**
     * Can block for up to about 11 seconds in waitForNetwork and then do a full reconnect.
     */
    public static ExtendedApi getExtendedApi() throws UnsupportedEncodingException, ServerException {
        connect();
        return extendedApi;
    }


    public static String getSessionId() {
        return sessionId;
    }

    private static String getClientType() {
        return AlroMex.fullVersion ? "client-am" : "client-lite";
    }

    /**
     * SneakyThrows lets the IOException from reading the certificate leave without being declared.
     */
    @SneakyThrows
    private static void setupClients() {
        X509Certificate pin;
        try (InputStream caIn = NetUtils.class.getResourceAsStream(CERTIFICATE)) {
            String ca = StreamUtil.readStreamString(caIn);
            pin = l7.a_2.a(ca);
        }

        // The engine client's settings come from a builder chain with an extra .a() call that the
        // service client's chain below lacks.
        l7.b_2 info = new l7.b_2.a_2().b(pin).a().c();

        engineClient = new z_2.a_2()
                .g(true)
                .N(info.b(), info.c())
                .M(new AcceptAllHostnameVerifier())
                .f(Arrays.asList(l_2.g, l_2.h, l_2.i))
                .c();

        l7.b_2 info2 = new l7.b_2.a_2().b(pin).c();


        RequestInterceptor interceptor = new RequestInterceptor();

        serviceClient = new z_2.a_2()
                .g(true)
                .N(info2.b(), info2.c())
                .M(new AcceptAllHostnameVerifier())
                .f(Arrays.asList(l_2.g, l_2.h))
                .d(20, TimeUnit.SECONDS)
                .e(new k_2(3, 30, TimeUnit.SECONDS))
                .a(interceptor)
                .b(interceptor)
                .c();

        // Clearing both proxies keeps connect rebuilding on its next call if anything after this
        // step fails.
        api = null;
        extendedApi = null;
    }

    /**
     * A null account sends empty user, nick and market values.
     */
    @SneakyThrows
    private static String fetchServerAddress(Account account) throws UnsupportedEncodingException, ServerException {
        String user = account != null ? account.user : "";
        String market = account != null ? account.getMarket() : "";
        String nick = account != null ? account.getNick() : "";

        // The time value is whole days since the epoch: 1,700,000,000,000 ms divided by 86,400,000
        // gives 19675, so the query changes once a day.
        String engineQuery = "https://engine.example/active_engine.php?" +
                "v=" + AlroMex.getVersion() +
                "&user=" + Uri.encode(user) +
                "&nick=" + Uri.encode(nick) +
                "&market=" + Uri.encode(market) +
                "&time=" + System.currentTimeMillis() / (24 * 60 * 60 * 1000);

        b0_2 request = new b0_2.a_2()
                .g(engineQuery)
                .a();

        String line;
        try (d0_2 response = engineClient.b(request).c()) {
            // Only the first line of the body is read; try-with-resources closes the response
            // before the line is parsed.
            BufferedReader responseBody = new BufferedReader(new InputStreamReader(response.a().a(), "utf-8"), 128);

            line = responseBody.readLine();
        }
        if (line != null) {
            line = line.trim();
            String[] r = line.split("[\t]");
            if (r.length > 1) {
                // A first field that is not an integer throws NumberFormatException out of this
                // method.
                int code = Integer.parseInt(r[0]);
                if (code >= 1000) {
                    throw new ServerException(0, code, r[1]);
                }
                String url = r[1];
                // A colon anywhere after the first character counts as a port, so "host:443" is
                // kept, but "host" or ":x" get the port appended.
                if (url.indexOf(":") <= 0) {
                    url += ":8087"; // missing port
                }
                if (r.length > 2) {
                    new ServerInfo(code, r[2]);
                }
                return "https://" + url + "/";
            }
        }

        // Reached when the body is empty or the line has fewer than two fields.
        throw new ServerException(R.string.server_error_server_no_response);
    }

    /**
     * Both builders share the base URL, the service client and one Gson converter; only the
     * extended one adds h_2.d().
     */
    private static void buildRetrofit(String gosUrl) {
        t7.a_2 converter = t7.a_2.f(GsonHelpers.getGson());

        apiRetrofit = new u_2.b_2()
                .c(gosUrl)
                .g(serviceClient)
                .b(converter)
                .e();

        extendedRetrofit = new u_2.b_2()
                .c(gosUrl)
                .g(serviceClient)
                .b(converter)
                .a(h_2.d())
                .e();
    }

    /**
     * Synchronized on the class, so connects, crash reports, messages and cached-event uploads run
     * one at a time. Without an active network it throws before touching any state.
     */
    public static synchronized void connect() throws UnsupportedEncodingException, ServerException {
        waitForNetwork();
        if (api == null || extendedApi == null || forceReconnect) {
            setupClients();

            String gosUrl = fetchServerAddress(AlroMex.getAccount());
            buildRetrofit(gosUrl);
            forceReconnect = false;

            api = apiRetrofit.b(ApiService.class);

            extendedApi = extendedRetrofit.b(ExtendedApi.class);
            // reportPendingCrash calls sendCrashReport, which calls connect again under the same
            // reentrant monitor; both proxies are set by then, so that inner call only polls if
            // due and does not rebuild.
            if (extendedApi != null) {
                reportPendingCrash();
            }
        } else {
            if (NetUtils.isPollDue()) {
                pollMessageOfTheDay();
            }
        }
    }

    /**
     * Runs while connect holds the class monitor, and takes lock second, in the same order as
     * cacheStatistics, so the two cannot deadlock.
     */
    private static void reportPendingCrash() {
        // Report a pending crash
        try {
            CrashMsg crash = CrashReporter.readPendingCrash();
            if (crash != null) {
                NetUtils.sendCrashReport(crash);
            }
        } catch (IOException e) {
            // A failure to read or send the crash is only printed; the cached events below are
            // still flushed.
            e.printStackTrace();
        }
        // Send the cached events once a few have gathered
        synchronized (lock) {
            NetUtils.ensureStatsLoaded();
            // At connect time as few as three cached entries are uploaded, while cacheStatistics
            // waits for more than 50.
            if (NetUtils.eventCache.size() >= 3) {
                NetUtils.flushEventCache();
            }
        }
    }

    /**
     * Its own connect call can set up everything first, so it may be used before any other network
     * call; the crash is not sent if the API is still null.
     */
    public static synchronized void sendCrashReport(CrashMsg msg) throws IOException {
        NetUtils.connect();
        if (api == null) {
            return;
        }
        api.sendCrash(AlroMex.getVersion(), AlroMex.getClientId(), getLocale(), getClientType(), msg).c();
    }

    public static void recordStatistics(StatisticsData s) {
        // The timestamp is set on the caller's thread, so it is the time of the call and not of
        // the background task.
        s.setTimestamp(System.currentTimeMillis());
        BackgroundExecutor.execute(()-> cacheStatistics(s));
    }

    /**
     * Send the cached events, together with the current event counts, to the server and clear the cache
     */
    private static void flushEventCache() {
        // record events counts as the last member
        try {
            ExtendedApi api = NetUtils.peekExtendedApi();
            if (api != null) {
                // eventCounter is sent as it is and not cleared, so each upload carries running
                // totals; if the send throws, this counts entry stays in the cache and goes out
                // with the next batch.
                eventCache.add(StatisticsData.builder().category("events").event("counts").
                        timestamp(System.currentTimeMillis()).value("current", eventCounter).build());
                api.sendStatistics(eventCache).c();
                eventCache.clear();
                eventCacheFile.delete();
            } else if (eventCache.size() > 200) {
               eventCache.clear();
               eventCacheFile.delete();
               recordEventWithDetail("events", "counts", "overflow");
            }
        } catch (IOException ignore) {
        }
    }

    /**
     * Connects and logs in again on every call. Empty email or SGF text adds no attachment, and a
     * non-null message_id sends a reply instead of a new message.
     */
    public static synchronized MessageData sendPrivateMessage(Context ctx, String towhom, String nick, String text, String sgf, String email, String message_id) throws IOException {
        connect();
        Map<String, Attachment> attachments = new HashMap<>();
        if (email != null && email.length() > 0) {
            attachments.put("email", new Attachment("text/plain", email));
        }
        if (sgf != null && sgf.length() > 0) {
            attachments.put("sgf", new Attachment("application/x-go-sgf", sgf));
        }
        PrivateMessage pm = new PrivateMessage(text, attachments);
        try {
            login(ctx);
            if (extendedApi != null) {
                PrivateMessageResponse reply;
                if (message_id != null) {
                    reply = NetUtils.execute(extendedApi.replyMessage(message_id, AlroMex.getVersion(), AlroMex.getClientId(), getLocale(), getClientType(), pm));
                } else {
                    reply = NetUtils.execute(extendedApi.postMessage(AlroMex.getVersion(), AlroMex.getClientId(), getLocale(), getClientType(), pm));
                }
                if (reply != null) {
                    return reply.getMsg();
                }
                return null;
            }
        } catch (IOException e) {
            AlroMex.logError(e);
            if (api != null) {
                api.sendMessage(AlroMex.getVersion(), AlroMex.getClientId(), getLocale(), getClientType(), pm).c();
                return null;
            }
        }
        throw new IOException("No network");
    }

    /**
     * Makes up to 12 checks with 11 one-second pauses between them, so it gives up after about 11
     * seconds and throws ServerException(0, 1004) through SneakyThrows.
     */
    @SneakyThrows
    protected static void waitForNetwork() {
        // Check the network up to 12 times, a second apart
        for (int i = 0; i < 12; i++) {
            if (i > 0) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Silently ignore interrupt
                }
            }
            if (isNetworkAvailable()) {
                return;
            }
        }
        throw new ServerException(0, 1004);
    }


    /**
     * True as soon as any active network exists, whether or not the server can be reached.
     */
    protected static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) AlroMex.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network activeNetworkInfo = connectivityManager.getActiveNetwork();
        return activeNetworkInfo != null;
    }

    /**
     * Compute the session hash over hactar-[sessionid]-[salt]-[username], all lower case,
     * as the hex form of the first 8 bytes of its SHA-1 digest.
     */
    public static String computeSessionHash(String sessionId, String username, String salt) {
        try {
            MessageDigest
                    mdEnc = MessageDigest.getInstance("SHA-1");
            // getBytes uses the platform default charset.
            mdEnc.update("hactar-".getBytes());
            mdEnc.update(sessionId.toLowerCase().getBytes());
            mdEnc.update(salt.toLowerCase().getBytes());

            byte[] mybytes = username.toLowerCase().getBytes();
            byte[] client_md5 = mdEnc.digest(mybytes);

            StringBuilder md5 = new StringBuilder(16);
            for (int i = 0; i < 8; i++) {
                int v = client_md5[i] & 0xff;
                if (v < 16) md5.append('0');
                md5.append(Integer.toHexString(v));
            }

            return md5.toString();

        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }


    public static <T> T execute(r7.b_2<T> call) throws IOException {
        return call.c().a();
    }

    /**
     * Makes isLoggedIn false until a later login succeeds.
     */
    static void clearSessionId() {
        sessionId = null;
    }

    /**
     * Set up the clients again on the next connect
     */
    public static void requestReconnect() {
        // Not synchronized; the flag takes effect at the start of the next connect.
        forceReconnect = true;
    }

    public static void recordEvent(String category, String eventName) {
        recordEventWithDetail(category, eventName, null);
    }

    /**
     * Stats files are loaded on the caller's thread, which may read from disk, before the
     * increment is queued.
     */
    public static void recordEventWithDetail(String category, String eventName, String detail) {
         ensureStatsLoaded();
         BackgroundExecutor.execute(()-> incrementCount(category, eventName, detail));
    }

    private static void ensureStatsLoaded() {
        synchronized (lock) {
            loadStatsFiles();
        }
    }

    /**
     * ("exception", "pollMessageOfTheDay", null) counts under "exception.pollMessageOfTheDay", and
     * ("events", "counts", "overflow") under "events.counts.overflow". Counts change only in
     * memory here.
     */
    private static void incrementCount(String category, String eventName, String detail) {
        synchronized (lock) {
           ensureStatsLoaded();

            String name = category + "." +
                    eventName +
                    (detail  != null ? "." + detail : "");
            Integer old = eventCounter.get(name);
            if (old != null) {
                eventCounter.put(name, old+1);
            } else {
                eventCounter.put(name, 1);
            }
        }
    }

    /**
     * Runs on the background executor. The 51st cached entry triggers connect and upload; below
     * that the whole cache is rewritten to stats.log after each addition.
     */
    private static void cacheStatistics(StatisticsData s) {
        // Either cache locally for later upload, or upload when enough events have gathered
        try {
            // Take the class monitor before the lock, in the same order as connect()
            synchronized (NetUtils.class) {
            synchronized (lock) {
                ensureStatsLoaded();
                eventCache.add(s);
                if (eventCache.size() > 50) {
                    connect();
                    flushEventCache();
                } else {
                    try (Writer w = new FileWriter(eventCacheFile)) {
                        w.write(GsonHelpers.toJson(eventCache));
                    }
                 }
            }
            }
        } catch (IOException ignore) {
            // Caching errors are ignored.
         }
    }

    /**
     * Requires api from a prior connect. It clears the session, registers the device or says
     * hello, takes the session id, builds the device hash, logs in with the account (full version)
     * or the device (lite), and accepts only the result "ok".
     */
    static void login(Context ctx) throws IOException {
        LoginResponse loginResponse = null;
        HelloResponse hello = null;
        try {
            clearSessionId();
            loggedIn = false;
            try {
                if (!AlroMex.getDeviceCredentials().isRegistered()) {
                    DeviceCreatedResponse dcr = execute(api.createDevice(AlroMex.getVersion(), AlroMex.getClientId(), getLocale(), AlroMex.getAndroidId(), getClientType()));
                    hello = dcr;
                    // New credentials are stored before they are read back below, so a freshly
                    // registered device logs in with its new id and key.
                    AlroMex.DeviceCredentials dc = new AlroMex.DeviceCredentials(dcr.getNewdevice().getId(), dcr.getNewdevice().getKey());
                    AlroMex.setDeviceCredentials(dc);
                } else {
                    hello = execute(api.hello(AlroMex.getVersion(), AlroMex.getClientId(), getLocale(), getClientType()));
                }
            } catch (IOException e) {

                Log.w(TAG, "Cannot connect to server: " + e.getMessage());
                throw new ServerException(0, 1001);
            }
            SessionMsg sessionMsg = null;
            if (hello != null) {
                AlroMex.setServerTime(hello.getTime());
                sessionMsg = hello.getSession();
            }
            if (sessionMsg == null) {
                throw new ServerException(0, 1001);
            }
            sessionId = sessionMsg.getHsid();

            String hash = null;
            String login = null;
            AlroMex.DeviceCredentials dc = AlroMex.getDeviceCredentials();
            if (dc.id != null) {
                // The login name and hash are both Uri-encoded; without an id both stay null, and
                // without a key only the hash stays null.
                login = Uri.encode(dc.id);
                if (dc.key != null) {
                    hash = Uri.encode(computeSessionHash(sessionId, dc.id, dc.key));
                }
            }

            try {
                Account account = AlroMex.getAccount();
                if (AlroMex.fullVersion) {
                    if (account.isValid()) {
                        loginResponse = execute(api.loginAccount(sessionId, account.getLogin(), account.getPassword(), login, hash));
                    } else {
                        // In the full version an invalid account stops login with code 1013 before
                        // any request is sent.
                        throw new ServerException(0, 1013);
                    }
                } else {
                    loginResponse = execute(api.login(sessionId, login, hash, getClientType()));
                }
            } catch (IOException e) {
                Log.w(TAG, "Cannot login to server", e);
                throw new ServerException(0, 1002);
            }

            LoginMsg loginMsg = null;
            if (loginResponse != null) {
                loginMsg = loginResponse.getLogin();
            }
            if (loginMsg != null &&
                    loginMsg.getRes().equals("ok")) {
                loggedIn = true;
                AlroMex.setUser(loginMsg.getNick(), null, null, loginMsg.getId());
                Preferences p = Preferences.get(ctx);
                if (p.isEnabled() && p.isAllowed()) {
                    PostLoginAction.run();
                }
                // The login response also carries the poll data, so it updates the message of the
                // day and restarts the poll timer.
                handlePollResponse(loginResponse);
            } else {
                throw new ServerException(0, 1002, "Cannot login");
            }
        } catch (ServerException se) {
            // A missing connection is logged without the stack trace
            if (se.getCode() == 1001) {
                Log.w(TAG, "Login error: " + se.getMessage());
            } else {
                Log.w(TAG, "Login error: " + se.getMessage(), se);
            }
            throw se;
        } catch (Exception e) {
            // Exceptions other than IOException, such as runtime errors from the response objects,
            // are rethrown wrapped in an IOException.
            Log.w(TAG, "Login error: " + e.getMessage(), e);

            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new IOException(e);
        }
    }

    public static synchronized boolean isLoggedIn() {
        // Both must hold: a session id alone, as left after a failed login step, is not enough.
        return sessionId != null && loggedIn;
    }

    private static String getLocale() {
        return Locale.getDefault().toString();
    }

    /**
     * Walks the cause chain: any SocketTimeoutException below the top gives the timeout text;
     * otherwise the deepest cause's message is used, falling back to the top-level one.
     * IOException("outer") wrapping an exception with a null message yields "outer".
     */
    public static String getErrorMessage(int defResId, Throwable t) {
        String defMessage = t.getLocalizedMessage();
        while (t.getCause() != null) {
            t = t.getCause();
            if (t instanceof SocketTimeoutException) {
                return AlroMex.getContext().getString(R.string.server_error_timeout);
            }

        }
        return t.getLocalizedMessage() != null ? t.getLocalizedMessage() : defMessage;
    }

    /**
     * A ServerException's code is used only when defResId is 0: (0, code 1002) gives 1002, while
     * (5, the same exception) gives 5.
     */
    public static int getErrorCode(int defResId, Throwable t) {
        if (t instanceof ServerException) {
            ServerException se = (ServerException) t;
            if (defResId == 0) {
                defResId = se.getCode();
            }
        }
        return defResId;
    }

}
