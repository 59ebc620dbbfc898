/*
 * Declares the server's /noa1 endpoints for login, the session greeting, device registration,
 * feedback and crash reports. Every method carries an x-hactarNoAuth header that
 * RetryAuthInterceptor reads. "no-auth" lets a request go out without logging in first. "opt-auth"
 * still triggers a login in intercept, because intercept skips login only for "no-auth". Both
 * values stop authenticate from retrying a 401 response.
 */
package net.alromex.android.net;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

import net.alromex.protocols.json.CrashMsg;
import net.alromex.protocols.json.messaging.PrivateMessage;
import net.alromex.protocols.json.session.DeviceCreatedResponse;
import net.alromex.protocols.json.session.HelloResponse;
import net.alromex.protocols.json.session.LoginResponse;

public interface NoAuthApi {

    /**
     * This variant sends an amuser/amsign pair together with the session id, client and channel.
     */
    @Headers("x-hactarNoAuth: no-auth")
    @POST("/noa1/login")
    Call<LoginResponse> loginWithAmSign(
            @Query("hsid") String session_id,
            @Query("amuser") String amuser,
            @Query("amsign") String amsign,
            @Query("cl") String client_id,
            @Query("ch") String channel_id
    );

    /**
     * This uses the same login path, but replaces the amuser/amsign pair with a type.
     */
    @Headers("x-hactarNoAuth: no-auth")
    @POST("/noa1/login")
    Call<LoginResponse> loginWithHsid(
            @Query("hsid") String session_id,
            @Query("cl") String client_id,
            @Query("ch") String channel_id,
            @Query("type") String type
    );

    @Headers("x-hactarNoAuth: no-auth")
    @POST("/noa1/hello")
    Call<HelloResponse> hello(
            @Query("v") int v,
            @Query("cl") String cl,
            @Query("lang") String lang,
            @Query("type") String type
    );

    @Headers("x-hactarNoAuth: no-auth")
    @POST("/noa1/createDevice")
    Call<DeviceCreatedResponse> createDevice(
            @Query("v") int v,
            @Query("cl") String cl,
            @Query("lang") String lang,
            @Query("deviceId") String deviceId,
            @Query("type") String type
    );

    /**
     * "opt-auth" means intercept logs in before sending, but a 401 response is not retried.
     */
    @Headers("x-hactarNoAuth: opt-auth")
    @POST("/noa1/feedback")
    Call<HelloResponse> sendFeedback(
            @Query("v") int v,
            @Query("cl") String cl,
            @Query("lang") String lang,
            @Query("type") String type,
            @Body PrivateMessage pm
    );

    /**
     * This sends the crash message as the JSON body and reads the reply as a HelloResponse.
     */
    @Headers("x-hactarNoAuth: opt-auth")
    @POST("/noa1/crashReport")
    Call<HelloResponse> sendCrashReport(
            @Query("v") int v,
            @Query("cl") String cl,
            @Query("lang") String lang,
            @Query("type") String type,
            @Body CrashMsg cmsg
    );

}
