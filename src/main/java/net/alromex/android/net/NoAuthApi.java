package net.alromex.android.net;

import i7.b_2;

import l7.a_2;
import l7.k_2;
import l7.o_2;
import l7.t_2;

import net.alromex.protocols.json.CrashMsg;
import net.alromex.protocols.json.messaging.PrivateMessage;
import net.alromex.protocols.json.session.DeviceCreatedResponse;
import net.alromex.protocols.json.session.HelloResponse;
import net.alromex.protocols.json.session.LoginResponse;

public interface NoAuthApi {

    /**
     * "no-auth" is the exact value RetryAuthInterceptor.isNoAuth checks in order to skip logging
     * in before these calls.
     */
    @k_2("x-hactarNoAuth: no-auth")
    @o_2("/noa1/login")
    b_2<LoginResponse> loginWithAmSign(
            @t_2("hsid") String session_id,
            @t_2("amuser") String amuser,
            @t_2("amsign") String amsign,
            @t_2("cl") String client_id,
            @t_2("ch") String channel_id
    );

    @k_2("x-hactarNoAuth: no-auth")
    @o_2("/noa1/login")
    b_2<LoginResponse> loginWithHsid(
            @t_2("hsid") String session_id,
            @t_2("cl") String client_id,
            @t_2("ch") String channel_id,
            @t_2("type") String type
    );

    @k_2("x-hactarNoAuth: no-auth")
    @o_2("/noa1/hello")
    b_2<HelloResponse> hello(
            @t_2("v") int v,
            @t_2("cl") String cl,
            @t_2("lang") String lang,
            @t_2("type") String type
    );

    @k_2("x-hactarNoAuth: no-auth")
    @o_2("/noa1/createDevice")
    b_2<DeviceCreatedResponse> createDevice(
            @t_2("v") int v,
            @t_2("cl") String cl,
            @t_2("lang") String lang,
            @t_2("deviceId") String deviceId,
            @t_2("type") String type
    );

    /**
     * "opt-auth" does not match isNoAuth, so a login is still attempted first. Any x-hactarNoAuth
     * value, though, stops the login-and-retry path in RetryAuthInterceptor.
     */
    @k_2("x-hactarNoAuth: opt-auth")
    @o_2("/noa1/feedback")
    b_2<HelloResponse> sendFeedback(
            @t_2("v") int v,
            @t_2("cl") String cl,
            @t_2("lang") String lang,
            @t_2("type") String type,
            @a_2 PrivateMessage pm
    );

    @k_2("x-hactarNoAuth: opt-auth")
    @o_2("/noa1/crashReport")
    b_2<HelloResponse> sendCrashReport(
            @t_2("v") int v,
            @t_2("cl") String cl,
            @t_2("lang") String lang,
            @t_2("type") String type,
            @a_2 CrashMsg cmsg
    );

}
