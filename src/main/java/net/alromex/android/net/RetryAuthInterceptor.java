package net.alromex.android.net;

import java.io.IOException;

import net.alromex.android.AlroMex;

import p6.b0_2;
import p6.b_2;
import p6.d0_2;
import p6.f0_2;
import p6.u_2;
import p6.w_2;

public class RetryAuthInterceptor implements w_2,b_2 {

    /**
     * Any value of this header counts here, including "opt-auth"; isNoAuth matches only "no-auth".
     */
    private boolean hasNoAuthHeader(b0_2 headers) {
        return headers.d("x-hactarNoAuth") != null;
    }
    private boolean isNoAuth(b0_2 request) {
        String hdr = request.d("x-hactarNoAuth");
        return hdr != null && hdr.equals("no-auth");
    }

    private int readRetryCounter(d0_2 response) {
        b0_2 request = response.k0();
        String rc = request.d("x-hactarRetryCounter");
        // Only withRetryCounter writes this header, as a decimal int; any other text would make
        // parseInt throw.
        return rc != null ? Integer.parseInt(rc) : 0;
    }

    private final static Object lock = new Object();

    @Override
    public d0_2 a(w_2.a_2 chain) throws IOException {
        b0_2 request = chain.c();
        if (!isNoAuth(request)) { // nothing required from us -> go w/o any login
            // Checking and logging in under one lock means threads that waited find the session
            // ready and do not log in again.
            synchronized (lock) {
                if (!NetworkManager.isLoggedIn()) {
                    NetworkManager.login(AlroMex.getContext());
                }
            }
        }
        d0_2 response = chain.a(withSessionId(request));
        if (response.g() == 423) {
            AlroMex.reportError(new RuntimeException(), "403 " + AlroMex.getClientId() + " " + AlroMex.getClientSettings().username.substring(6));
        }
        // Values above 401 become an IOException; anything up to 401 is returned.
        if (response.g() > 401) {
            throw new IOException("HTTP error " + response.g());
        }
        return response;
    }

    @Override
    public b0_2 b(f0_2 route, d0_2 response) {
        b0_2 request = response.k0();
        int retryCounter = readRetryCounter(response);
        if (!hasNoAuthHeader(request)) { // nothing required from us -> go w/o any login
            // Counters 0 and 1 retry, so each request gets at most two fresh logins; returning
            // null stops retrying.
            if (retryCounter < 2) {
                synchronized (lock) {
                    NetworkManager.login(AlroMex.getContext());
                }
                return withRetryCounter(withSessionId(request), ++retryCounter);
            }
        }
        return null;
    }

    private b0_2 withSessionId(b0_2 request) {
        String sessionId = NetworkManager.getSessionId();
        if (sessionId == null) {
            return request;
        }
        u_2 headers = request.e().g()
                .g("X-hsid")
                .a("X-hsid", sessionId)
                .e();
        return request.h().c(headers).a();
    }

    private b0_2 withRetryCounter(b0_2 authenticate, int retryCounter) {
        u_2 h = authenticate.e().g()
                .g("x-hactarRetryCounter")
                .a("x-hactarRetryCounter", Integer.toString(retryCounter))
                .e();
        return authenticate.h().c(h).a();
    }

}
