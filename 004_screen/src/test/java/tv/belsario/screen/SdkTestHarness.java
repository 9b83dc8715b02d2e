// Shared test harness (a JUnit rule): a config service, the TV's DIAL service (SSDP + device description), a QR
// image service and a PubNub relay over HTTPS, all on 127.0.0.1; it starts the SDK as a host app does and plays the phone on the TV's
// channel. Use: @Rule public SdkTestHarness sdk = new SdkTestHarness(); sdk.start(adapter); sdk.phone(...); sdk.awaitTv(...).
package tv.belsario.screen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.controller.IDUtils;
import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.BelsarioAppAdapter;
import tv.belsario.screen.controller.ScreenController;
import tv.belsario.screen.init.factory.InitBuilder;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

public class SdkTestHarness extends ExternalResource {

    public static final String APP_ID = "belsario-test";
    public static final String USN = "uuid:12345678-abcd-abcd-abcd-0123456789ab";
    /** The TV's sync channel (app id, device type and the DIAL service's id). */
    public static final String CHANNEL = IDUtils.getChannelIDWithMD5Hash(APP_ID, "atv", "uuid:0123456789ab");
    public static final String PHONE = "phone-1";
    private static final long HOLD_MS = 1000; // how long a subscribe long-poll waits for news

    /** Paths of all PubNub calls, in order. */
    public final List<String> pubnubCalls = new CopyOnWriteArrayList<>();
    /** Bodies ("d") the TV published, in order. */
    public final List<JSONObject> tvMessages = new CopyOnWriteArrayList<>();
    /** The channel of each of tvMessages (the TV's channel, or e.g. a broadcast channel). */
    public final List<String> tvChannels = new CopyOnWriteArrayList<>();
    /** Metrics events ({event, properties}) the collector of the config received, in order. */
    public final List<JSONObject> metrics = new CopyOnWriteArrayList<>();
    /** The url parameter of each request to the QR image service. */
    public final List<String> qrRequests = new CopyOnWriteArrayList<>();
    /** The width and height of the QR images served. */
    public static final int QR_SIZE = 29;
    /** Feature flags the config serves (data.features) if not empty, e.g. syncModule.shouldUseSyncMessageX. */
    public final JSONObject features = new JSONObject();

    // The servers start once per JVM (the SDK keeps its PubNub client, and so the origin, for the process); they
    // serve the harness of the running test.
    private static volatile SdkTestHarness current;
    private static final List<Object[]> store = new ArrayList<>(); // {timetoken, channel, envelope}, guarded by itself
    private static long lastTimetoken = System.currentTimeMillis() * 10000;
    private static HttpServer http;
    private static HttpsServer pubnub;
    private static DatagramSocket ssdp;
    private volatile boolean tvPolling;
    private int tvCursor;
    private int phoneTx;
    private ActivityController<? extends Activity> activity;
    private boolean inForeground;

    @Override
    protected void before() throws Exception {
        current = this;
        // The TV is on the LAN.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        if (http == null) {
            startServers();
        }
    }

    private static void startServers() throws Exception {
        // PubNub over HTTPS (the client forces it) with a certificate the JVM trusts for this test.
        File tmp = Files.createTempDirectory("sdk-harness").toFile();
        String store = tmp + "/tls.p12";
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
        new File(store).delete();
        tmp.delete();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        pubnub = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pubnub.setHttpsConfigurator(new HttpsConfigurator(tls));
        pubnub.setExecutor(Executors.newCachedThreadPool());
        pubnub.createContext("/", exchange -> current.pubnubCall(exchange));
        pubnub.start();

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/config/", exchange -> respond(exchange, "{\"data\":{\"isActive\":true,\"pubnub\":"
                + "{\"publishKey\":\"pub\",\"subscribeKey\":\"sub\",\"origin\":\"127.0.0.1:"
                + pubnub.getAddress().getPort() + "\"},\"metrics\":{\"mixpanel_url\":\"http://127.0.0.1:"
                + http.getAddress().getPort() + "/track\",\"mixpanel_token\":\"t\"}"
                + (current.features.length() > 0 ? ",\"features\":" + current.features : "") + "}}"));
        http.createContext("/track", exchange -> {
            String data = exchange.getRequestURI().getRawQuery().replaceFirst("^data=", "");
            try {
                current.metrics.add(new JSONObject(new String(Base64.getDecoder().decode(URLDecoder.decode(data,
                        StandardCharsets.UTF_8)), StandardCharsets.UTF_8)));
            } catch (org.json.JSONException e) {
                throw new IOException(e);
            }
            respond(exchange, "1");
        });
        http.createContext("/generate", exchange -> {
            current.qrRequests.add(URLDecoder.decode(exchange.getRequestURI().getRawQuery().replaceFirst("^url=", ""),
                    StandardCharsets.UTF_8));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(QR_SIZE, QR_SIZE, BufferedImage.TYPE_INT_RGB), "png", png);
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                png.writeTo(out);
            }
        });
        System.setProperty("tv.belsario.qr.serviceUrl", "http://127.0.0.1:" + http.getAddress().getPort() + "/generate");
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
    }

    @Override
    protected void after() {
        if (activity != null) {
            setForeground(false);
            activity.destroy();
        }
        ScreenController.removeInstance(); // leaves the channel
        ConfigManager.removeInstance(); // the next start fetches its own config, with its own features
        // The next start gets a new app state monitor, without this one's listeners (the removed controller).
        try {
            Field monitor = AppStateMonitor.class.getDeclaredField("sInstance");
            monitor.setAccessible(true);
            monitor.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // ---- the SDK as a host app starts it

    /** Options with the config service of this harness. */
    public BelsarioOptions options(BelsarioOptions.LoggingPreference logging) {
        return new BelsarioOptions.Builder()
                .setConfigServiceProxyHost("http://127.0.0.1:" + http.getAddress().getPort())
                .setUseDeviceIPSyncChannel(false)
                .setLoggingPreference(logging)
                .build();
    }

    /** Belsario.initialize with a fresh init core and verbose logging; in the background until an activity starts. */
    public void initialize(BelsarioAppAdapter adapter) {
        Belsario.getInstance().setCore(new InitBuilder().create());
        Belsario.getInstance().initialize(RuntimeEnvironment.getApplication(), APP_ID, adapter,
                options(BelsarioOptions.LoggingPreference.ENABLE_VERBOSE_LEVEL));
    }

    /** Starts (once) and returns the visible activity; the app comes to the foreground. */
    public Activity startActivity() {
        return startActivity(Activity.class);
    }

    /** The same with an activity of the host app's own class. */
    public <T extends Activity> T startActivity(Class<T> type) {
        if (activity == null) {
            activity = Robolectric.buildActivity(type).setup();
            inForeground = true;
        }
        return type.cast(activity.get());
    }

    /** Moves the app to the background (its activity pauses and stops) or back to the foreground. */
    public void setForeground(boolean foreground) {
        if (foreground && !inForeground) {
            activity.restart().resume();
        } else if (!foreground && inForeground) {
            activity.pause().stop();
        }
        inForeground = foreground;
    }

    /** Waits until the SDK is active, subscribed to its channel (with presence) and has sent its hello. */
    public void awaitActive() {
        // pubnub 3.7.10 can lose a subscribe that it queues while its old workers stop (a worker takes it, sees
        // that it is to die and drops it). The SDK then waits for ever, and its own retry ignores a second init
        // while the first is connecting; after 10 s the channel is closed and the SDK's sync retry runs.
        for (int i = 0; i < 100 && !onChannel(); i++) {
            idle(100);
        }
        if (!onChannel()) {
            ScreenController.getInstance().syncController.cleanup();
            ScreenController.getInstance().handleSdkDisconnect();
        }
        awaitTv(SdkTestHarness.cmd("hello", null));
        for (int i = 0; i < 100 && !onChannel(); i++) {
            idle(100);
        }
        if (!onChannel()) {
            throw new AssertionError("SDK active " + ScreenController.getInstance().isSdkActive() + ", subscribed "
                    + tvPolling + "; PubNub calls: " + pubnubCalls);
        }
    }

    /** The SDK is active and polls its channel with presence. */
    private boolean onChannel() {
        return tvPolling && ScreenController.getInstance().isSdkActive();
    }

    /** initialize + startActivity + awaitActive. */
    public Activity start(BelsarioAppAdapter adapter) {
        initialize(adapter);
        Activity visible = startActivity();
        awaitActive();
        return visible;
    }

    /** Idles the main looper until done holds, for up to 10 s. */
    public void until(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle(50);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Runs the main looper for about ms of real time, moving its clock along. */
    public void idle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // ---- the phone

    /**
     * Publishes on the TV's channel, as the phone PHONE does, {h:{id,tx,ss},b:{vers:1,cmd:{ns:"video",name,type,
     * param},remoteinfo,...extra}} (a hello also carries hstatus). Returns the message.
     */
    public JSONObject phone(String name, String type, String param, JSONObject extra) {
        return phone(CHANNEL, "video", name, type, param, extra);
    }

    /** The same on another channel and in another namespace (ns), e.g. a namespaced "x" message with a payload. */
    public JSONObject phone(String channel, String ns, String name, String type, String param, JSONObject extra) {
        try {
            JSONObject body = extra == null ? new JSONObject() : new JSONObject(extra.toString());
            body.put("vers", 1);
            body.put("cmd", new JSONObject().put("ns", ns).put("name", name).put("type", type)
                    .put("param", param));
            body.put("remoteinfo", new JSONObject().put("REMOTE_FRIENDLY_NAME", "Test Phone")
                    .put("REMOTE_DEVICE_ID", PHONE).put("REMOTE_DEVICE_TYPE", "ANDROID_MOBILE")
                    .put("REMOTE_NETWORK_SESSION_ID", "ss-1"));
            if ("hello".equals(name) && !body.has("hstatus")) {
                body.put("hstatus", new JSONObject().put("id", PHONE).put("type", "ANDROID_MOBILE").put("vip", "false"));
            }
            JSONObject message = new JSONObject()
                    .put("h", new JSONObject().put("id", PHONE).put("tx", phoneTx++).put("ss", "ss-1"))
                    .put("b", body);
            post(channel, message, PHONE);
            return message;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The phone sends the custom event type with data: an event message with einfo {type, data}. */
    public void phoneEvent(String type, JSONObject data) {
        try {
            phone("event", "req", "NONE", new JSONObject().put("einfo", new JSONObject().put("type", type).put("data", data)));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The phone joins ("join") or leaves ("leave") the TV's channel: a presence event on CHANNEL-pnpres. */
    public void phonePresence(String action) {
        phonePresence(CHANNEL, action, null);
    }

    /** The same on another channel; data (if not null) is the phone's presence state, e.g. its REMOTE_* device info. */
    public void phonePresence(String channel, String action, JSONObject data) {
        phonePresence(channel, action, PHONE, data);
    }

    /** The same for the phone with that uuid. */
    public void phonePresence(String channel, String action, String uuid, JSONObject data) {
        try {
            post(channel + "-pnpres", new JSONObject().put("action", action).put("uuid", uuid)
                    .put("timestamp", System.currentTimeMillis() / 1000).put("occupancy", "join".equals(action) ? 2 : 1)
                    .put("data", data), PHONE);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits (idling the main looper, up to 10 s) for the first metrics event of that name and returns it. */
    public JSONObject awaitMetric(String event) {
        for (int i = 0; i < 200; i++) {
            for (JSONObject m : metrics) {
                if (event.equals(m.optString("event"))) {
                    return m;
                }
            }
            idle(50);
        }
        throw new AssertionError("no " + event + " in " + metrics);
    }

    // ---- what the TV publishes

    /** Matches a TV message by its cmd name and (if not null) type. */
    public static Predicate<JSONObject> cmd(String name, String type) {
        return m -> {
            JSONObject cmd = m.optJSONObject("b") == null ? null : m.optJSONObject("b").optJSONObject("cmd");
            return cmd != null && name.equals(cmd.optString("name")) && (type == null || type.equals(cmd.optString("type")));
        };
    }

    /** Matches a TV message that carries the custom event type (einfo.type). */
    public static Predicate<JSONObject> event(String type) {
        return m -> m.optJSONObject("b") != null && m.optJSONObject("b").optJSONObject("einfo") != null
                && type.equals(m.optJSONObject("b").optJSONObject("einfo").optString("type"));
    }

    /** awaitTv of the next custom event of that type the TV sends; returns its data (b.einfo.data). */
    public JSONObject awaitTvEvent(String type) {
        try {
            return awaitTv(event(type)).getJSONObject("b").getJSONObject("einfo").getJSONObject("data");
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits (idling the main looper, up to 30 s) for the next message the TV publishes that matches, after the
     * last one this returned, and returns it (the whole message {h,b}).
     */
    public JSONObject awaitTv(Predicate<JSONObject> match) {
        for (int i = 0; i < 600; i++) {
            for (int j = tvCursor; j < tvMessages.size(); j++) {
                if (match.test(tvMessages.get(j))) {
                    tvCursor = j + 1;
                    return tvMessages.get(j);
                }
            }
            idle(50);
        }
        throw new AssertionError("no such TV message after #" + tvCursor + " in " + tvMessages + "; SDK active "
                + ScreenController.getInstance().isSdkActive() + ", PubNub calls: " + pubnubCalls);
    }

    // ---- the PubNub relay

    private static void respond(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static long post(String channel, JSONObject payload, String issuer) throws Exception {
        synchronized (store) {
            long tt = ++lastTimetoken;
            store.add(new Object[] {tt, channel, new JSONObject().put("a", "1").put("f", 0).put("i", issuer)
                    .put("k", "sub").put("c", channel).put("b", channel)
                    .put("p", new JSONObject().put("t", String.valueOf(tt)).put("r", 1)).put("d", payload)});
            store.notifyAll();
            return tt;
        }
    }

    private void pubnubCall(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        pubnubCalls.add(path);
        String[] seg = path.split("/");
        try {
            if (path.startsWith("/v2/subscribe/") && seg.length > 4) {
                List<String> channels = List.of(URLDecoder.decode(seg[4], StandardCharsets.UTF_8).split(","));
                long tt = 0;
                for (String kv : query == null ? new String[0] : query.split("&")) {
                    if (kv.startsWith("tt=")) {
                        tt = Long.parseLong(kv.substring(3));
                    }
                }
                respond(exchange, subscribe(channels, tt));
            } else if (path.startsWith("/publish/") && seg.length > 7) {
                String raw = String.join("/", Arrays.copyOfRange(seg, 7, seg.length));
                JSONObject message = new JSONObject(URLDecoder.decode(raw, StandardCharsets.UTF_8));
                tvChannels.add(URLDecoder.decode(seg[5], StandardCharsets.UTF_8));
                tvMessages.add(message);
                respond(exchange, "[1,\"Sent\",\"" + post(URLDecoder.decode(seg[5], StandardCharsets.UTF_8),
                        message, "tv") + "\"]");
            } else {
                respond(exchange, "{\"status\":200,\"message\":\"OK\",\"service\":\"Presence\"}");
            }
        } catch (Exception e) {
            respond(exchange, "{\"status\":400,\"error\":true}");
        }
    }

    /** A subscribe long-poll: tt 0 gets the current timetoken; otherwise messages newer than tt, or none after HOLD_MS. */
    private String subscribe(List<String> channels, long tt) throws Exception {
        JSONArray found = new JSONArray();
        long outTt;
        synchronized (store) {
            if (tt != 0 && channels.contains(CHANNEL + "-pnpres")) {
                tvPolling = true;
            }
            long deadline = System.currentTimeMillis() + HOLD_MS;
            outTt = tt == 0 ? lastTimetoken : tt;
            while (tt != 0) {
                for (Object[] entry : store) {
                    if ((long) entry[0] > tt && channels.contains((String) entry[1])) {
                        found.put(entry[2]);
                        outTt = (long) entry[0];
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (found.length() > 0 || left <= 0) {
                    break;
                }
                store.wait(left);
            }
        }
        return new JSONObject().put("t", new JSONObject().put("t", String.valueOf(outTt)).put("r", 1))
                .put("m", found).toString();
    }
}
