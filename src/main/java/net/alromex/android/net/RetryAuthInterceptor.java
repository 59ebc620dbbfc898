/*
 * Acts as both an OkHttp Interceptor and an OkHttp Authenticator to keep API requests supplied
 * with a session. intercept logs in before any request not marked "no-auth", attaches the current
 * session id as X-hsid, and turns response codes above 401 into IOException. OkHttp calls
 * authenticate on a 401 response. It logs in again and retries with a counter header, retrying at
 * most twice. A static lock serializes logins across threads.
 */
package net.alromex.android.net;

import java.io.IOException;

import net.alromex.android.AlroMex;

import okhttp3.Authenticator;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class RetryAuthInterceptor implements Interceptor,Authenticator {

    private boolean hasNoAuthHeader(Request headers) {
        return headers.header("x-hactarNoAuth") != null;
    }
    private boolean isNoAuth(Request request) {
        String hdr = request.header("x-hactarNoAuth");
        return hdr != null && hdr.equals("no-auth");
    }

    /**
     * This reads the counter from the request that produced the response. The first attempt
     * carries no header, so it counts as 0.
     */
    private int readRetryCounter(Response response) {
        Request request = response.request();
        String rc = request.header("x-hactarRetryCounter");
        return rc != null ? Integer.parseInt(rc) : 0;
    }

    private final static Object lock = new Object();

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        if (!isNoAuth(request)) { // nothing required from us -> go w/o any login
            // Checking isLoggedIn inside the lock means concurrent requests trigger only one
            // login.
            synchronized (lock) {
                if (!NetworkManager.isLoggedIn()) {
                    NetworkManager.login(AlroMex.getContext());
                }
            }
        }
        Response response = chain.proceed(withSessionId(request));
        if (response.code() == 423) {
            AlroMex.reportError(new RuntimeException(), "403 " + AlroMex.getAppName() + " " + AlroMex.getClientSettings().username.substring(6));
        }
        // Codes from 402 upward become an IOException; 401 and below, including success, are
        // returned normally.
        if (response.code() > 401) {
            throw new IOException("HTTP error " + response.code());
        }
        return response;
    }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        Request request = response.request();
        // Counter 0 retries with 1, and 1 retries with 2; at 2, null tells OkHttp to stop and
        // deliver the 401. Requests with any x-hactarNoAuth value are never retried.
        int retryCounter = readRetryCounter(response);
        if (!hasNoAuthHeader(request)) { // nothing required from us -> go w/o any login
            if (retryCounter < 2) {
                synchronized (lock) {
                    NetworkManager.login(AlroMex.getContext());
                }
                return withRetryCounter(withSessionId(request), ++retryCounter);
            }
        }
        return null;
    }

    /**
     * This replaces any existing X-hsid value, so a retry sends the session from the new login.
     * With no session yet, the request is sent unchanged.
     */
    private Request withSessionId(Request request) {
        String sessionId = NetworkManager.getSessionId();
        if (sessionId == null) {
            return request;
        }
        Headers headers = request.headers().newBuilder()
                .removeAll("X-hsid")
                .add("X-hsid", sessionId)
                .build();
        return request.newBuilder().headers(headers).build();
    }

    /**
     * The old counter value is removed first, so the header always carries a single number for
     * readRetryCounter to parse.
     */
    private Request withRetryCounter(Request authenticate, int retryCounter) {
        Headers h = authenticate.headers().newBuilder()
                .removeAll("x-hactarRetryCounter")
                .add("x-hactarRetryCounter", Integer.toString(retryCounter))
                .build();
        return authenticate.newBuilder().headers(h).build();
    }

}
