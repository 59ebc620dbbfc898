package net.alromex.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import hactarstub.HactarStubServer;
import net.alromex.protocols.json.session.DeviceCreatedResponse;
import net.alromex.protocols.json.session.HelloResponse;
import net.alromex.protocols.json.session.LoginResponse;
import net.alromex.util.GsonHelpers;
import okhttp3.OkHttpClient;
import okhttp3.tls.Certificates;
import okhttp3.tls.HandshakeCertificates;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The session calls of NoAuthApi against the stand-in server, over TLS pinned to the app's
 * certificate and with the app's Gson.
 */
public class NoAuthApiTest {
    private HactarStubServer server;
    private NoAuthApi api;

    @Before
    public void setUp() throws Exception {
        server = HactarStubServer.start(0);
        X509Certificate cert;
        try (InputStream in = NoAuthApi.class.getResourceAsStream("/net/alromex/android/net/hactarcert.pem")) {
            cert = Certificates.decodeCertificatePem(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        HandshakeCertificates certs = new HandshakeCertificates.Builder().addTrustedCertificate(cert).build();
        OkHttpClient client = new OkHttpClient.Builder().sslSocketFactory(certs.sslSocketFactory(), certs.trustManager()).build();
        api = new Retrofit.Builder().baseUrl(server.getUrl() + "/").client(client)
                .addConverterFactory(GsonConverterFactory.create(GsonHelpers.getGson())).build().create(NoAuthApi.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void createDeviceHelloAndLogin() throws Exception {
        DeviceCreatedResponse device = api.createDevice(1, "hactarLite", "en", "phone", "client-lite").execute().body();
        String id = device.getNewdevice().getId(), key = device.getNewdevice().getKey();
        HelloResponse hello = api.hello(1, "hactarLite", "en", "client-lite").execute().body();
        String hsid = hello.getSession().getHsid();
        assertNotNull(hello.getTime());

        LoginResponse wrong = api.loginWithHsid(hsid, id, "0000000000000000", "client-lite").execute().body();
        assertEquals("failed", wrong.getLogin().getRes());
        LoginResponse login = api.loginWithHsid(hsid, id, HactarStubServer.authHash(hsid, id, key), "client-lite").execute().body();
        assertEquals("ok", login.getLogin().getRes());
        assertEquals(1, login.getLogin().getId());
        assertFalse(login.getFeatures().getFeature("NetBasic").isEnabled());
    }
}
