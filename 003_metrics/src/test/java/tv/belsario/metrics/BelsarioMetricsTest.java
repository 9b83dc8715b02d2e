/*
 * Runs a loopback HTTP server in place of the config and tracking endpoints and points
 * ConfigManager at it, then takes one BelsarioMetrics instance through init, attribute and
 * provider setup, logging, config fetch and initPostConfig. The server records the raw query of
 * each tracking request. The test decodes those queries back into event JSON to check which
 * attributes each event carried. setUp and tearDown both remove the ConfigManager instance, so
 * each test starts from a fresh singleton.
 */
package tv.belsario.metrics;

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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SDKMode;
import tv.belsario.config.api.URLMode;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

/**
 * Events logged before the config are held, then sent to the metrics URL of the config, served
 * with the config by a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class BelsarioMetricsTest {

    private HttpServer server;
    /**
     * The server's handler thread writes to this list while the test thread reads it, so it is a
     * copy-on-write list.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which the next line reads back to build the
        // base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        final String config = "{\"data\":{\"isActive\":true,\"metrics\":{"
                + "\"mixpanel_url\":\"" + base + "/track\",\"mixpanel_token\":\"tok\"}}}";
        // A context path matches by prefix, so any request under /config/ gets this config, whose
        // metrics section names the tracking URL and the token.
        server.createContext("/config/", exchange -> respond(exchange, config));
        server.createContext("/ipv4", exchange -> respond(exchange, "{\"ip\":\"203.0.113.7\"}"));
        server.createContext("/track", exchange -> {
            received.add(exchange.getRequestURI().getRawQuery());
            respond(exchange, "1");
        });
        server.start();

        ConfigManager.removeInstance();
        ConfigManager.getInstance().initWithoutFetch(RuntimeEnvironment.getApplication(), "app-1", false, false,
                URLMode.PROXY_HOST, base);
    }

    @After
    public void tearDown() {
        server.stop(0);
        ConfigManager.removeInstance();
    }

    private static void respond(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The exact byte length is sent as the content length, because with HttpServer a length of
        // 0 would switch to chunked encoding.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    public void eventsHeldUntilConfigAreSentWithCustomAndProviderAttributes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BelsarioMetrics metrics = new BelsarioMetrics();
        metrics.init(false, context);
        metrics.addCustomAttributes(new JSONObject().put("APP_PLAN", "gold"));
        JSONObject provided = new JSONObject().put("SIGNED_IN", true);
        // The provider answers synchronously, and the pattern limits it to SCREEN_ events, so the
        // test expects it on SCREEN_LAUNCHED and not on OTHER_EVENT.
        metrics.addProvider(callback -> callback.onSuccess(provided), "SCREEN_.*");

        metrics.log(MetricsEvent.SCREEN_LAUNCHED.name(), new JSONObject().put("VIDEO_ID", "v1"));
        metrics.log("OTHER_EVENT", new JSONObject());

        // A one-element array lets the anonymous callback hand its result back to the test.
        final SDKMode[] mode = new SDKMode[1];
        ConfigManager.getInstance().fetchConfigInfo(new ICommandCallback<SDKMode>() {
            @Override
            public void onSuccess(SDKMode sdkMode) {
                mode[0] = sdkMode;
            }

            @Override
            public void onFailure(BelsarioError error) {
                fail("config fetch failed: " + error.getMessage());
            }
        });
        // Polls up to 500 times at 10 ms, about 5 seconds, and idles the main looper each time so
        // callbacks posted to it under Robolectric run.
        for (int i = 0; i < 500 && mode[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(SDKMode.ACTIVE, mode[0]);
        // The config is known by now, yet both events must still be held until initPostConfig.
        assertTrue("sent before initPostConfig", received.isEmpty());

        metrics.initPostConfig(ConfigManager.getInstance());
        // Uses the same 5-second bound, but the main looper is not idled here, so the sends are
        // expected to complete without it.
        for (int i = 0; i < 500 && received.size() < 2; i++) {
            Thread.sleep(10);
        }
        assertEquals(2, received.size());

        Map<String, JSONObject> sent = new HashMap<>();
        for (String query : received) {
            // Expects the whole query to be one data parameter holding URL-encoded Base64 of the
            // event JSON.
            String data = URLDecoder.decode(query.substring("data=".length()), "UTF-8");
            JSONObject event = new JSONObject(new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8));
            sent.put(event.getString("event"), event.getJSONObject("properties"));
        }

        JSONObject launched = sent.get("SCREEN_LAUNCHED");
        assertEquals("v1", launched.getString("VIDEO_ID"));
        assertEquals("gold", launched.getString("APP_PLAN"));
        assertTrue(launched.getBoolean("SIGNED_IN"));
        // The token comes from the served config's mixpanel_token, and APP_ID comes from the app
        // ID given to initWithoutFetch.
        assertEquals("tok", launched.getString("token"));
        assertEquals("app-1", launched.getString("APP_ID"));
        assertTrue(launched.getLong("time") > 0);

        JSONObject other = sent.get("OTHER_EVENT");
        assertEquals("gold", other.getString("APP_PLAN"));
        assertFalse(other.has("SIGNED_IN"));
    }
}
