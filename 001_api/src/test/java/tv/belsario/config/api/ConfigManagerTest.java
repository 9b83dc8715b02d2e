/*
 * Tests ConfigManager's config fetch against an HTTP server on the loopback address, reached
 * through URLMode.PROXY_HOST. setUp starts a server that answers /config/ with whatever configBody
 * holds and /ipv4 with a fixed address. The fetch helper inits the manager, starts a fetch and
 * pumps the Robolectric main looper until a callback has answered. Each test sets configBody
 * before fetching, then checks the SDK mode and the values read from the stored config.
 */
package tv.belsario.config.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

/**
 * Fetches the config from a local config service through the proxy host setting.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    private HttpServer server;
    /**
     * Read on the server's own thread when a request comes in, so the value a test sets must be
     * visible there.
     */
    private volatile String configBody;
    private ConfigManager configManager;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; proxyHost() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/config/", exchange -> respond(exchange, configBody));
        server.createContext("/ipv4", exchange -> respond(exchange, "{\"ip\":\"203.0.113.7\"}"));
        server.start();

        // Drops any ConfigManager instance left by an earlier test before taking one.
        ConfigManager.removeInstance();
        configManager = ConfigManager.getInstance();
    }

    @After
    public void tearDown() {
        server.stop(0);
        ConfigManager.removeInstance();
    }

    private static void respond(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Fetches the config and returns the mode reached, or the error text on failure. */
    private Object fetch(String proxyHost) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // A null proxy host selects PRODUCTION, for which ConfigFetcher has no address, so the
        // fetch fails at once.
        configManager.initWithoutFetch(context, "app-1", false, false,
                proxyHost == null ? URLMode.PRODUCTION : URLMode.PROXY_HOST, proxyHost);
        // An array, because the anonymous callback can only write to an effectively final
        // variable.
        final Object[] result = new Object[1];
        configManager.fetchConfigInfo(new ICommandCallback<SDKMode>() {
            @Override
            public void onSuccess(SDKMode mode) {
                result[0] = mode;
            }

            @Override
            public void onFailure(BelsarioError error) {
                result[0] = error.getMessage();
            }
        });
        // Results are delivered on the main looper, which Robolectric runs only when idled; 500
        // rounds of 10 ms give the fetch about five seconds.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (result[0] == null) {
            fail("config fetch did not finish");
        }
        return result[0];
    }

    private String proxyHost() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void featureLookupsFollowDottedPathsAndFallBackToDefaults() throws Exception {
        configBody = "{\"data\":{\"isActive\":true,\"features\":{"
                + "\"api\":{\"timeout\":5000},"
                + "\"syncModule\":{\"shouldReconnectOnForeground\":false},"
                + "\"status\":{\"mobileAppUrl\":\"https://m.example/app\"}}}}";

        assertEquals(SDKMode.ACTIVE, fetch(proxyHost()));
        assertTrue(configManager.isActiveMode());
        assertEquals("203.0.113.7", configManager.getExternalIPV4Address());

        // found
        assertEquals(5000, configManager.getFeatureIntegerConfig("api.timeout", 60000));
        assertFalse(configManager.getFeatureBooleanConfig("syncModule.shouldReconnectOnForeground", true));
        assertEquals("https://m.example/app", configManager.getFeatureStringConfig("status.mobileAppUrl", ""));
        // missing
        assertEquals("dflt", configManager.getFeatureStringConfig("status.modal.title", "dflt"));
        // api.timeout is 5000, not an object, so the walk stops there and the default 10 comes
        // back.
        assertEquals(10, configManager.getFeatureIntegerConfig("api.timeout.seconds", 10));
        // wrong type
        assertEquals(7, configManager.getFeatureIntegerConfig("status.mobileAppUrl", 7));
        assertTrue(configManager.getFeatureBooleanConfig("api.timeout", true));
        assertEquals("x", configManager.getFeatureStringConfig("api", "x"));
    }

    @Test
    public void sdkStaysInactiveWhenConfigSaysSoOrCannotBeFetched() throws Exception {
        configBody = "{\"data\":{\"isActive\":false}}";
        // The config is fetched and stored, but isActive false makes ConfigFetcher report a
        // failure, which arrives as its message text.
        assertTrue(fetch(proxyHost()) instanceof String);
        assertEquals(SDKMode.INACTIVE, configManager.getSdkMode());
        assertFalse(configManager.isActiveMode());
        try {
            // The test expects the getters to throw ConfigDBException while the SDK is inactive.
            configManager.getChannelConfig();
            fail("channel config of an inactive SDK");
        } catch (ConfigDBException expected) {
        }

        // No proxy host: there is no config service to call.
        ConfigManager.removeInstance();
        configManager = ConfigManager.getInstance();
        assertTrue(fetch(null) instanceof String);
        assertFalse(configManager.isActiveMode());
    }

    @Test
    public void anAddressRequestMadeWhileTheLastAnswerIsToldIsAnsweredToo() throws Exception {
        configManager.initWithoutFetch(RuntimeEnvironment.getApplication(), "app-1", false, false,
                URLMode.PROXY_HOST, proxyHost());
        final int[] answers = new int[1];
        final ICommandCallback<SDKMode> second = new ICommandCallback<SDKMode>() {
            @Override
            public void onSuccess(SDKMode mode) {
                answers[0]++;
            }

            @Override
            public void onFailure(BelsarioError error) {
            }
        };
        configManager.fetchExternalIPV4Address(new ICommandCallback<SDKMode>() {
            @Override
            public void onSuccess(SDKMode mode) {
                // Issued from inside the first request's success callback, while that answer is
                // still being delivered.
                configManager.fetchExternalIPV4Address(second);
            }

            @Override
            public void onFailure(BelsarioError error) {
            }
        });
        for (int i = 0; i < 500 && answers[0] == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The loop stops at the first answer, so this checks that the nested request was answered
        // exactly once within the wait.
        assertEquals(1, answers[0]);
    }
}
