package tv.belsario.screen.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import tv.belsario.config.controller.IDUtils;
import tv.belsario.screen.api.adapter.BelsarioAppAdapter;
import tv.belsario.screen.controller.ScreenController;
import tv.belsario.screen.init.factory.InitBuilder;
import tv.belsario.screen.init.state.InitState;
import tv.belsario.screen.ssdp.SsdpIdManager;
import tv.belsario.screen.ssdp.SsdpServiceInstance;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;
import tv.belsario.utils.appstatemonitor.base.BaseAppStateMonitor;

/**
 * The SDK's start from Belsario.initialize as a host app calls it, against a config service, the TV's
 * DIAL service (SSDP and device description) and a PubNub service, all on 127.0.0.1 in the test.
 * The SSDP address setting (127.0.0.1) names the TV's own address, so that DIAL service is its own.
 */
@RunWith(RobolectricTestRunner.class)
public class BelsarioInitTest {

    private static final String APP_ID = "belsario-test";
    private static final String USN = "uuid:12345678-abcd-abcd-abcd-0123456789ab";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer http;
    private HttpsServer pubnub;
    private DatagramSocket ssdp;
    private SSLSocketFactory defaultSocketFactory;
    private final List<String> pubnubCalls = new CopyOnWriteArrayList<>();

    private static void respond(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Before
    public void setUp() throws Exception {
        // PubNub over HTTPS (the client forces it) with a certificate the JVM trusts for this test.
        String store = folder.getRoot() + "/tls.p12";
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-alias", "pubnub", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store, "-storepass", "changeit").start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(store), "changeit".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        pubnub = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pubnub.setHttpsConfigurator(new HttpsConfigurator(tls));
        pubnub.setExecutor(Executors.newCachedThreadPool());
        pubnub.createContext("/", exchange -> {
            String call = exchange.getRequestURI().getRawPath();
            pubnubCalls.add(call);
            if (call.startsWith("/v2/subscribe/")) {
                if (!exchange.getRequestURI().getRawQuery().contains("tt=0")) {
                    try {
                        Thread.sleep(1000); // a long-poll with no news
                    } catch (InterruptedException ignored) {
                    }
                }
                respond(exchange, "{\"t\":{\"t\":\"1\",\"r\":1},\"m\":[]}");
            } else {
                respond(exchange, call.startsWith("/publish/") ? "[1,\"Sent\",\"1\"]" : "{\"status\":200}");
            }
        });
        pubnub.start();

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/config/", exchange -> respond(exchange, "{\"data\":{\"isActive\":true,\"pubnub\":"
                + "{\"publishKey\":\"pub\",\"subscribeKey\":\"sub\",\"origin\":\"127.0.0.1:"
                + pubnub.getAddress().getPort() + "\"}}}"));
        http.createContext("/dd.xml", exchange -> respond(exchange, "<?xml version=\"1.0\"?>"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                + "<deviceType>urn:dial-multiscreen-org:device:dial:1</deviceType><friendlyName>Test TV</friendlyName>"
                + "<manufacturer>Test</manufacturer><modelName>TV 1</modelName><UDN>" + USN + "</UDN>"
                + "</device></root>"));
        http.start();

        // The TV's DIAL service answers M-SEARCH sent to the SSDP address setting.
        ssdp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        System.setProperty("tv.belsario.ssdp.address", "127.0.0.1");
        System.setProperty("tv.belsario.ssdp.port", String.valueOf(ssdp.getLocalPort()));
        String reply = "HTTP/1.1 200 OK\r\nST: urn:dial-multiscreen-org:service:dial:1\r\nUSN: " + USN
                + "\r\nLOCATION: http://127.0.0.1:" + http.getAddress().getPort() + "/dd.xml\r\n\r\n";
        Thread responder = new Thread(() -> {
            try {
                while (true) {
                    DatagramPacket search = new DatagramPacket(new byte[4096], 4096);
                    ssdp.receive(search);
                    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                    ssdp.send(new DatagramPacket(bytes, bytes.length, search.getSocketAddress()));
                }
            } catch (IOException closed) {
            }
        });
        responder.setDaemon(true);
        responder.start();

        // The TV is on the LAN.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        ssdp.close();
        http.stop(0);
        pubnub.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
        System.clearProperty("tv.belsario.ssdp.address");
        System.clearProperty("tv.belsario.ssdp.port");
    }

    private BelsarioOptions options(BelsarioOptions.LoggingPreference logging) {
        return new BelsarioOptions.Builder()
                .setConfigServiceProxyHost("http://127.0.0.1:" + http.getAddress().getPort())
                .setUseDeviceIPSyncChannel(false)
                .setLoggingPreference(logging)
                .build();
    }

    /** The first PubNub call whose path starts with the prefix, or "". */
    private String pubnubCall(String prefix) {
        return pubnubCalls.stream().filter(c -> c.startsWith(prefix)).findFirst().orElse("");
    }

    @Test
    public void startWaitsForTheForegroundThenReachesConfigOwnDialServiceChannelAndHello() throws Exception {
        Belsario belsario = Belsario.getInstance();
        belsario.setCore(new InitBuilder().create());
        Application app = RuntimeEnvironment.getApplication();
        BelsarioOptions options = options(BelsarioOptions.LoggingPreference.ENABLE_VERBOSE_LEVEL);

        // In the background (no activity started) the start waits.
        belsario.initialize(app, APP_ID, new BelsarioAppAdapter(), options);
        InitState state = belsario.getSdkState();
        assertTrue(state.isInitialized());
        assertEquals(BaseAppStateMonitor.AppState.BACKGROUND, state.getInitTriggerAppState());
        assertEquals(0, state.getInitExecutionTimestamp());
        assertEquals(0, pubnubCalls.size());

        // The first activity brings the app to the foreground: config, self-discovery, channel, hello.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        for (int i = 0; i < 200 && !pubnubCall("/publish/").contains("hello"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BaseAppStateMonitor.AppState.FOREGROUND, state.getInitExecutionAppState());
        assertTrue(ScreenController.getInstance().isSdkActive());

        AtomicReference<SsdpServiceInstance> device = new AtomicReference<>();
        SsdpIdManager.getInstance().getDeviceAsync(device::set);
        assertEquals("Test TV", device.get().friendlyName);
        String channel = IDUtils.getChannelIDWithMD5Hash(APP_ID, "atv", "uuid:0123456789ab");
        assertFalse(pubnubCalls.toString(), pubnubCall("/v2/subscribe/sub/" + channel).isEmpty());
        assertTrue(pubnubCall("/publish/pub/sub/0/" + channel + "/0/").contains("hello"));

        // A second start is refused and counted; the running SDK stays as it is.
        belsario.initialize(app, APP_ID, new BelsarioAppAdapter(), options);
        assertEquals(1, state.getDuplicateInitCount());
        assertTrue(ScreenController.getInstance().isSdkActive());

        activity.pause().stop().destroy();
        ScreenController.removeInstance(); // leaves the channel
    }

    @Test
    public void loggingSwitchesApplyAtTheNextInit() {
        Belsario belsario = Belsario.getInstance();
        String sdkLine = "VZBSDK_EventManager"; // a debug line of every init
        for (boolean verbose : new boolean[] {false, true}) {
            if (verbose) {
                belsario.enableVerboseLogging();
            } else {
                belsario.disableLogging();
            }
            // A fresh start (as in a new process) that stays in the background with its own monitor.
            InitBuilder builder = new InitBuilder();
            builder.setAppStateMonitor(new AppStateMonitor());
            belsario.setCore(builder.create());
            ShadowLog.clear();
            belsario.initialize(RuntimeEnvironment.getApplication(), APP_ID, new BelsarioAppAdapter(),
                    options(verbose ? BelsarioOptions.LoggingPreference.DISABLE
                            : BelsarioOptions.LoggingPreference.ENABLE_VERBOSE_LEVEL));
            assertEquals(verbose ? 1 : 0, ShadowLog.getLogsForTag(sdkLine).size());
        }
    }
}
