/*
 * Connects the app to its backend over HTTPS and keeps one shared, static connection state for the
 * whole process. ensureReady waits for a network, builds two OkHttp clients, asks a discovery
 * endpoint which host to use, and builds the Retrofit services against that host; every public
 * call that talks to the server goes through it first. login then runs the hello or
 * device-creation handshake, computes a device token and stores the session id. The poll
 * timestamp, the login timestamp and the refresh flag are static fields shared by ensureReady,
 * login and the poll handlers.
 */
package net.alromex.android.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import net.alromex.android.AlroMex;
import net.alromex.android.help.MessageOfTheDay;
import net.alromex.android.util.ApiException;
import net.alromex.android.util.CrashStore;
import net.alromex.hactarLite.R;
import net.alromex.protocols.json.CrashMsg;
import net.alromex.protocols.json.NotifyPollResponse;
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
import net.alromex.util.StreamUtil;

import access.AccessChecker;
import access.UserSession;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.tls.Certificates;
import okhttp3.tls.HandshakeCertificates;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class NetworkManager {

    /**
     * Returns true for every host name; only apiClient installs it, so for that client the
     * certificate check alone decides whether a connection is accepted.
     */
    public static class TrustAllHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String s, SSLSession sslSession) {
            return true;
        }
    }

    /**
     * Serialises the setup block in ensureReady, so only one thread rebuilds the clients and
     * services at a time.
     */
    static final Object lock = new Object();

    /**
     * System property with the discovery server's base URL; a test or run points it at the stand-in
     * server of stubs/ on this machine.
     */
    public static final String SERVER_PROPERTY = "hactar.server";

    /**
     * Both services are null until ensureReady has built them, and initClients sets them to null
     * again; the sync service carries the no-auth calls used by login, crash reports and the
     * feedback fallback.
     */
    private static NoAuthApi syncService;
    private static ApiService asyncService;
    private static Retrofit syncRetrofit;
    private static Retrofit asyncRetrofit;
    private static OkHttpClient httpClient;
    private static OkHttpClient apiClient;
    /**
     * Set from the hello response's hsid during login and cleared at the start of every login, so
     * a failed login leaves isLoggedIn false.
     */
    private static String sessionId;
    private static boolean loggedIn;
    /**
     * Set by invalidateService; ensureReady rebuilds everything on its next full pass, but a
     * caller that takes the early return in ensureReady does not see the flag.
     */
    private static boolean needsRefresh;
    /**
     * Starts at 0, so the first isPollDue check after startup is always true.
     */
    private static long lastPollTime;
    /**
     * Starts at 0, so the first successful login always takes the refresh path.
     */
    private static long lastLoginTime;

    /**
     * Checks connectivity only, not whether the server can be reached.
     */
    protected static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) AlroMex.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetwork() != null;
    }

    /**
     * Hashes the prefix, then the lower-cased clientId, nonce and key, in that order, with SHA-1
     * using the platform default charset, and keeps only the first 8 of the 20 digest bytes.
     * Returns null if SHA-1 is unavailable.
     */
    public static String computeAuthToken(String clientId, String key, String nonce) {
        try {
            MessageDigest buf = MessageDigest.getInstance("SHA-1");
            buf.update("hactar-".getBytes());
            buf.update(clientId.toLowerCase().getBytes());
            buf.update(nonce.toLowerCase().getBytes());
            byte[] digest = buf.digest(key.toLowerCase().getBytes());
            StringBuilder b = new StringBuilder(16);
            // Each byte gives two hex digits, so the token is always 16 characters; a byte of 0x0a
            // gets the padding zero and comes out as "0a", not "a".
            for (int i = 0; i < 8; i++) {
                int b2 = digest[i] & 0xff;
                if (b2 < 0x10)
                    b.append('0');
                b.append(Integer.toHexString(b2));
            }
            return b.toString();
        }
        catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Runs the call on the calling thread; Retrofit yields a null body for a non-2xx response, so
     * callers must handle null.
     */
    public static <T> T execute(Call<T> call) throws IOException { return call.execute().body(); }

    static final X509TrustManager trustAllManager = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {}

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {}

                @Override
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0];
                }
            };

    /**
     * Asks the discovery endpoint for the API host and returns it as an https base URL with a
     * trailing slash. It also sets serverInfo when the reply carries a third token, and uses
     * httpClient, so initClients must have run first.
     */
    private static String fetchServerHost(UserSession session) throws IOException {
        String user = "";
        String market = "";
        String nick = "";
        if (session != null) {
            user = session.user;
            market = session.getMarket();
            nick = session.getNick();
        }
        // The time parameter is whole days since the epoch: integer division by 86,400,000 ms
        // means the value changes only once per UTC day.
        String url = System.getProperty(SERVER_PROPERTY, "https://hactar-api.alromex.net") + "/noa1/backend?v=" + AlroMex.getVersionCode()
                + "&user=" + Uri.encode(user)
                + "&nick=" + Uri.encode(nick)
                + "&market=" + Uri.encode(market)
                + "&time=" + (System.currentTimeMillis() / 86400000);
        Request request = new Request.Builder().url(url).post(RequestBody.create(new byte[0])).build();
        try (Response response = httpClient.newCall(request).execute()) {
            BufferedReader r = new BufferedReader(new InputStreamReader(response.body().byteStream(), "utf-8"), 128);
            String text = r.readLine();
            if (text != null) {
                String[] args = text.trim().split("\\s");
                if (args.length > 1) {
                    int returnCode = Integer.parseInt(args[0]);
                    // A code of 1000 or more is treated as a server-side error, and the second
                    // token becomes the exception message instead of a host.
                    if (returnCode >= 1000)
                        throw new ApiException(0, returnCode, args[1]);
                    String host = args[1];
                    if (args.length > 2)
                        serverInfo = new ServerInfo(returnCode, args[2]);
                    return "https://" + host + "/";
                }
            }
            // Reached when the body is empty or the line has fewer than two tokens.
            throw new ApiException(R.string.server_error_server_no_response);
        }
    }

    /**
     * Never triggers setup: it returns the service only if ensureReady has already built it, which
     * lets callers fail fast instead of blocking on network waits.
     */
    public static ApiService requireService() throws IOException {
        ApiService as = asyncService;
        if (as != null)
            return as;
        else
            throw new IOException("No network");
    }

    /**
     * Blocks through the full setup when needed, including the network wait and the discovery
     * request.
     */
    public static ApiService getService() throws IOException {
        ensureReady();
        return asyncService;
    }

    /**
     * Builds both HTTP clients from the certificate bundled as a classpath resource.
     */
    private static void initClients() throws IOException {
        try (InputStream cis = NetworkManager.class.getResourceAsStream(
                "/net/alromex/android/net/hactarcert.pem")) {
            String cert = StreamUtil.readStreamString(cis);
            X509Certificate certificate = Certificates.decodeCertificatePem(cert);
            HandshakeCertificates hostCerts = new HandshakeCertificates.Builder()
                    .addTrustedCertificate(certificate).addPlatformTrustedCertificates().build();
            // The discovery client trusts the bundled certificate plus the platform roots and
            // keeps default host name checks.
            httpClient = new OkHttpClient.Builder()
                    .followRedirects(true)
                    .sslSocketFactory(hostCerts.sslSocketFactory(), hostCerts.trustManager())
                    .build();
            // The API client trusts only the bundled certificate; the same RetryAuthInterceptor
            // object acts as both the interceptor and the authenticator.
            HandshakeCertificates apiCerts = new HandshakeCertificates.Builder()
                    .addTrustedCertificate(certificate).build();
            RetryAuthInterceptor interceptor = new RetryAuthInterceptor();
            apiClient = new OkHttpClient
                    .Builder()
                    .followRedirects(true)
                    .sslSocketFactory(apiCerts.sslSocketFactory(), apiCerts.trustManager())
                    .hostnameVerifier(new TrustAllHostnameVerifier())
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .connectionPool(new ConnectionPool(3, 30,
                            TimeUnit.SECONDS))
                    .addInterceptor(interceptor)
                    .authenticator(interceptor)
                    .build();
            // Clearing the services forces ensureReady to rebuild them, so no service keeps
            // pointing at a client that has been replaced.
            syncService = null;
            asyncService = null;
        }
    }

    /**
     * Counts the callers currently inside ensureReady; it is decremented in the finally block, so
     * early returns and exceptions also release the count.
     */
    private static AtomicInteger activeCalls = new AtomicInteger();

    /**
     * Makes the services usable, building them on the first call or after invalidateService. Once
     * they are built, it also sends any pending crash report and flushes events, or polls the
     * message of the day when a poll is due.
     */
    public static void ensureReady() throws IOException {
        Log.d("AlroMex", "DBG IN 1 " + activeCalls.get());
        int count = 0;
        boolean needsInit = false;
        try {
            synchronized (lock) {
                // Only the first of concurrent callers does the setup; the others return at once when the services are ready
                count = activeCalls.incrementAndGet();
                // The early return skips waitForNetwork and the needsRefresh check. This is also
                // how the nested ensureReady inside sendCrashReport returns at once: the outer
                // call is still counted, so the nested count is at least 2.
                if (count > 1 && syncService != null && asyncService != null)
                    return;
                Log.d("AlroMex", "DBG IN 2 " + activeCalls.get() + " " + count);
                // Runs while the lock is held, so other callers can block here for up to about 5.5
                // seconds.
                waitForNetwork();
                Log.d("AlroMex", "DBG IN 3 " + activeCalls.get() + " " + count);
                // needsInit is read again after the lock is released, to choose between the
                // post-init work and the message-of-the-day poll.
                needsInit = syncService == null || asyncService == null || needsRefresh;
                if (needsInit) {
                    initClients();
                    String uri = fetchServerHost(AlroMex.getDataStore());
                    buildRetrofit(uri);
                    needsRefresh = false;
                    syncService = syncRetrofit.create(NoAuthApi.class);
                    asyncService = asyncRetrofit.create(ApiService.class);
                }
                Log.d("AlroMex", "DBG IN 4 " + activeCalls.get() + " " + count);
            }
            Log.d("AlroMex", "DBG IN 5 " + activeCalls.get() + " " + count);
            if (needsInit) {
                if (asyncService != null) {
                    try {
                        // A crash report failure is only printed, so setup still counts as
                        // successful and the event flush still runs.
                        CrashMsg crashMsg = CrashStore.takePending();
                        if (crashMsg != null) {
                            sendCrashReport(crashMsg);
                        }
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    EventManagement.flushIfFull();
                }
            }
            else if (isPollDue()) {
                // The poll runs only on calls that did not rebuild the services, because the login
                // that follows a rebuild also applies a poll response.
                pollMessageOfTheDay();
            }
        }
        finally {
            activeCalls.decrementAndGet();
        }
    }

    /**
     * Both Retrofit instances share apiClient and one Gson converter; only the async one adds the
     * RxJava2 call adapter.
     */
    private static void buildRetrofit(String uri) {
        GsonConverterFactory gsonFactory = GsonConverterFactory.create(GsonHelpers.getGson());
        syncRetrofit = new Retrofit.Builder().baseUrl(uri)
                .client(apiClient)
                .addConverterFactory(gsonFactory).build();
        asyncRetrofit = new Retrofit.Builder().baseUrl(uri)
                .client(apiClient)
                .addConverterFactory(gsonFactory).addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build();
    }

    /**
     * Holds the optional code and one-word message from the discovery reply.
     */
    public static class ServerInfo {
        public final int code;
        public final String message;

        ServerInfo(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    /**
     * Stays null until a discovery reply has three or more tokens, and is not reset by later
     * replies that carry fewer.
     */
    protected static ServerInfo serverInfo;

    static void clearSession() { sessionId = null; }

    /**
     * Takes effect only on the next ensureReady call that gets past the early-return check.
     */
    public static void invalidateService() { needsRefresh = true; }

    private static String getLocale() { return Locale.getDefault().toString(); }

    /**
     * Returns whatever is there without setup, possibly null.
     */
    public static ApiService peekService() { return asyncService; }

    public static String getSessionId() { return sessionId; }

    /**
     * Creates a new server session and logs in with the device credentials. syncService must
     * already exist (ensureReady), otherwise the null dereference ends up wrapped as an
     * IOException by the generic catch below.
     */
    static void login(Context context) throws IOException, ApiException {
        try {
            clearSession();
            loggedIn = false;
            AccessChecker accessChecker = AccessChecker.getInstance(AlroMex.getContext());
            String access = accessChecker.getAccessToken();
            HelloResponse hello;
            try {
                // An unregistered device is created first and its returned id and key are stored;
                // the creation response doubles as the hello response.
                if (!AlroMex.getDeviceCredentials().isRegistered()) {
                    DeviceCreatedResponse deviceResponse = NetworkManager.execute(syncService.createDevice(AlroMex.getVersionCode(), AlroMex.getAppName(), getLocale(),
                            AlroMex.getDeviceName(), access));
                    AlroMex.setDeviceCredentials(new AlroMex.DeviceCredentials(deviceResponse.getNewdevice().getId(), deviceResponse.getNewdevice().getKey()));
                    hello = deviceResponse;
                }
                else {
                    hello = NetworkManager.execute(syncService.hello(AlroMex.getVersionCode(), AlroMex.getAppName(), getLocale(), access));
                }
            }
            catch (IOException e) {
                Log.w("AlroMex", "Cannot connect to server: " + e.getMessage());
                // Any transport failure during hello or device creation becomes ApiException code
                // 1001, which the catch below logs without a stack trace.
                throw new ApiException(0, 1001);
            }
            SessionMsg sessionMsg = null;
            if (hello != null) {
                // Records the server's clock before checking the session, so a hello that carries
                // no session still updates the known time.
                AlroMex.setLastKnownTime(hello.getTime());
                sessionMsg = hello.getSession();
            }
            if (sessionMsg == null)
                throw new ApiException(0, 1001);
            sessionId = sessionMsg.getHsid();
            AlroMex.DeviceCredentials deviceId = AlroMex.getDeviceCredentials();
            String clientId = null;
            String basicAuth = null;
            // clientId is sent only when the device has an id, and the token only when it also has
            // a key; otherwise accessChecker.login receives nulls.
            if (deviceId.id != null) {
                clientId = Uri.encode(deviceId.id);
                if (deviceId.key != null)
                    basicAuth = Uri.encode(computeAuthToken(sessionId,
                            deviceId.id, deviceId.key));
            }
            LoginResponse loginResponse = accessChecker.login(syncService, sessionId, clientId, basicAuth);
            if (loginResponse != null) {
                LoginMsg loginMsg = loginResponse.getLogin();
                // Only a "ok" result counts as a login; anything else falls through to
                // ApiException code 1002.
                if (loginMsg != null && loginMsg.getRes().equals("ok")) {
                    loggedIn = true;
                    AlroMex.saveIdentity(loginMsg.getNick(), null, loginMsg.getId());

                    AccessChecker checker = AccessChecker.getInstance(context);

                    // Within 10 minutes (600,000 ms) of the last refresh, and with no refresh
                    // requested, the login response is applied at once. Otherwise the access
                    // checker refreshes first and applies it in its callback, and the timestamp is
                    // restarted.
                    if (lastLoginTime + 10 * 60 * 1000L >= System.currentTimeMillis() && !checker.isRefreshNeeded()) {
                        handlePollResponse(loginResponse);
                    }
                    else {
                        checker.refresh(refresh -> handleLoginRefresh(loginResponse, refresh));
                        lastLoginTime = System.currentTimeMillis();
                    }

                    return;
                }
            }
            throw new ApiException(0, 1002, "Cannot login");
        }
        catch (ApiException x) {
            // ApiException is rethrown unchanged, and other exceptions are converted to
            // IOException, so callers see only these two types.
            if (x.getCode() == 1001) {
                Log.w("AlroMex", "Login error: " + x.getMessage());
            }
            else {
                Log.w("AlroMex", "Login error: " + x.getMessage(), x);
            }
            throw x;
        }
        catch (Exception x) {
            Log.w("AlroMex", "Login error: " + x.getMessage(), x);
            if (x instanceof IOException) {
                throw (IOException)x;
            }
            else {
                throw new IOException(x);
            }
        }
    }

    /**
     * Ignores the refresh outcome and always applies the login response.
     */
    private static void handleLoginRefresh(LoginResponse loginResponse, boolean refresh) {
        handlePollResponse(loginResponse);
    }

    /**
     * Both flags are needed, because loggedIn alone stays true if a later login clears the session
     * before it fails.
     */
    public static boolean isLoggedIn() { return sessionId != null && loggedIn; }

    /**
     * Checks up to 12 times with a 500 ms sleep between checks, about 5.5 seconds at most, then
     * throws ApiException code 1004. An interrupt only cuts one sleep short.
     */
    protected static void waitForNetwork() throws ApiException {
        long maxtime = 12;
        for (int j = 0; j < maxtime; j++) {
            if (j > 0) {
                try {
                    Thread.sleep(500);
                }
                catch (InterruptedException ex) {
                    /* do nothing */
                }
            }
            if (isNetworkAvailable()) return;
        }
        throw new ApiException(0, 1004);
    }

    /**
     * Walks the whole cause chain, returning the timeout string if any cause is a
     * SocketTimeoutException. Otherwise it prefers the deepest cause's message: IOException("a")
     * caused by an exception with a null message yields "a". A top-level timeout is not matched.
     */
    public static String getErrorMessage(int code, Throwable x) {
        String defaultMessage = x.getLocalizedMessage();
        while (x.getCause() != null) {
            x = x.getCause();
            if (x instanceof SocketTimeoutException)
                return AlroMex.getContext().getString(R.string.server_error_timeout);
        }
        if (x.getLocalizedMessage() != null) defaultMessage = x.getLocalizedMessage();
        return defaultMessage;
    }

    /**
     * The ApiException code is used only when the caller passes 0: getErrorCode(0, an ApiException
     * with code 1004) gives 1004, while getErrorCode(5, the same) gives 5.
     */
    public static int getErrorCode(int defaultCode, Throwable x) {
        int error = defaultCode;
        if (x instanceof ApiException) {
            ApiException cx = (ApiException)x;
            if (defaultCode == 0)
                error = cx.getCode();
        }
        return error;
    }

    private NetworkManager() {}

    /**
     * A poll is due when more than four hours (14,400,000 ms) have passed since the last applied
     * response.
     */
    public static boolean isPollDue() {
        return System.currentTimeMillis() - lastPollTime > 4 * 60 * 60 * 1000L;
    }

    /**
     * Stores the message and feature set, then stamps lastPollTime. A null response returns before
     * the stamp, so the next ensureReady polls again.
     */
    static void handlePollResponse(NotifyPollResponse response) {
        if (response == null)
            return;
        MessageOfTheDay.storeMessage(AlroMex.getContext(), response.getMsg());
        AccessChecker access = AccessChecker.getInstance(AlroMex.getContext());
        if (access != null)
            access.setFeatures(response.getFeatures());
        lastPollTime = System.currentTimeMillis();
    }

    static void pollMessageOfTheDay() {
        try {
            // Executes synchronously on the caller's thread; an HTTP error gives a null body,
            // which handlePollResponse ignores.
            handlePollResponse(asyncService.pollNotifications().execute().body());
        }
        catch (IOException ex) {
            // A failed poll leaves lastPollTime unchanged, so it is retried on the next
            // ensureReady that does not rebuild the services.
            EventManagement.logEvent("exception", "pollMessageOfTheDay");
        }
    }

    /**
     * The response is executed but ignored; a missing service makes this a silent no-op instead of
     * an error.
     */
    public static void sendCrashReport(CrashMsg crashMsg) throws IOException {
        ensureReady();
        if (syncService == null)
            return;
        String accessToken = AccessChecker.getInstance(AlroMex.getContext()).getAccessToken();
        syncService.sendCrashReport(AlroMex.getVersionCode(), AlroMex.getAppName(), getLocale(),
                accessToken, crashMsg).execute();
    }

    /**
     * Logs in again before every send, then replies to the given thread or posts a new message. If
     * any IOException occurs, the same message is resent through the no-auth feedback call and
     * null is returned.
     */
    public static MessageData sendPrivateMessage(Context context, String recipient, String subject, String message,
                                                 String sgf, String thread_id) throws IOException {
        ensureReady();
        String accessToken = AccessChecker.getInstance(AlroMex.getContext()).getAccessToken();
        Map<String, Attachment> attachments = new HashMap<>();
        // The sgf text is attached only when it is non-empty, so plain messages are sent with an
        // empty attachment map.
        if (sgf != null && sgf.length() > 0)
            attachments.put("sgf", new Attachment("application/x-go-sgf", sgf));
        PrivateMessage msg = new PrivateMessage(message, attachments);
        try {
            login(context);
            ApiService service = asyncService;
            if (service != null) {
                PrivateMessageResponse privResponse;
                if (thread_id != null)
                    privResponse = service.replyToThread(thread_id, AlroMex.getVersionCode(), AlroMex.getAppName(), getLocale(),
                            accessToken, msg).execute().body();
                else
                    privResponse = service.postMessage(AlroMex.getVersionCode(), AlroMex.getAppName(), getLocale(),
                            accessToken, msg).execute().body();
                return privResponse != null ? privResponse.getMsg() : null;
            }
        }
        catch (IOException e) {
            AlroMex.reportException(e);
            NoAuthApi fallback = syncService;
            if (fallback != null) {
                fallback.sendFeedback(AlroMex.getVersionCode(), AlroMex.getAppName(), getLocale(),
                        accessToken, msg).execute();
                return null;
            }
        }
        // Reached when the async service is missing after a successful login, or when the fallback
        // service is missing after a failure.
        throw new IOException("No network");
    }
}
