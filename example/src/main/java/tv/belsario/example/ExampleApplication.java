package tv.belsario.example;

import android.app.Application;
import android.util.Log;

import java.util.Collections;

import kotlin.Unit;
import org.json.JSONObject;
import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.homesso.BelsarioHomeSSOManager;
import tv.belsario.screen.launcher.CapabilityNotifier;
import tv.belsario.screen.search.api.BelsarioSearchManager;
import tv.belsario.screen.status.api.BelsarioContinuityStatusManager;
import tv.belsario.screen.status.api.config.BelsarioContinuityStatusConfig;
import tv.belsario.screen.ui.api.BelsarioContinuityUIManager;
import tv.belsario.screen.x.api.BelsarioX;
import tv.belsario.screen.x.api.model.message.BelsarioXMessage;
import tv.belsario.screen.x.api.model.options.BelsarioXConnectionType;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

/**
 * The host app: starts the SDK when the app starts, with verbose logging and the config service
 * named by the system property belsario.example.configHost (e.g. "127.0.0.1:8443"); the code holds
 * no config-service address, so without it every config fetch fails and the SDK stays inactive.
 */
public class ExampleApplication extends Application {

    public static final String APP_ID = "belsario-example";
    public static final String X_NAMESPACE = "tv.belsario.example.chat";

    @Override
    public void onCreate() {
        super.onCreate();
        BelsarioOptions options = new BelsarioOptions.Builder()
                .setConfigServiceProxyHost(System.getProperty("belsario.example.configHost"))
                .setLoggingPreference(BelsarioOptions.LoggingPreference.ENABLE_VERBOSE_LEVEL)
                .setCustomMetricsAttributes(new JSONObject(Collections.singletonMap("EXAMPLE_PLAN", "demo")))
                .build();
        Belsario.getInstance().initialize(this, APP_ID, new ExampleAppAdapter(this), options);
        // The continuity UIs, after the SDK's start (they take its session manager once): the status
        // manager (017) with search continuity (015), and the UI manager (018).
        BelsarioContinuityStatusManager.Companion.getInstance().initialize(
                new BelsarioContinuityStatusConfig(Collections.emptyList(), true));
        BelsarioSearchManager.Companion.getInstance().initialize(() -> Log.i("BelsarioExample", "search started"));
        BelsarioContinuityUIManager.Companion.getInstance().init(this);
        // The launcher may play this app's videos through the SDK's BelsarioActivity.
        CapabilityNotifier.enableAmazonLauncher(this, APP_ID, "Belsario Example");
        Belsario.getInstance().addCustomEventAttributes(new JSONObject(Collections.singletonMap("EXAMPLE_BUILD", "1")));
        // Sign-in from the phone (the event tv.belsario.homesso.signin), answered by ExampleHomeSSOAdapter.
        BelsarioHomeSSOManager.INSTANCE.initialize(this, new ExampleHomeSSOAdapter());

        // Answers the phone's "example.ping" event with an "example.pong" event carrying the same data;
        // events of other names go to ExampleAppAdapter.onEvent.
        Belsario.getInstance().getEventManager().registerForEvent("example.ping", event -> {
            Log.i("BelsarioExample", "ping " + event.getEventData());
            Belsario.getInstance().getEventManager().sendEventWithName("example.pong", event.getEventData());
        });
        // The phone's "example.ad" event starts an ad break (ExampleAds) over the video playing.
        Belsario.getInstance().getEventManager().registerForEvent("example.ad", event -> ExampleAds.start());

        // One BelsarioX connection on X_NAMESPACE (or -Dbelsario.example.xNamespace), over the bicast
        // session (or, with -Dbelsario.example.x=BROADCAST, over the broadcast channel of that name):
        // logs its events and messages and answers each message with {"echo": payload}.
        BelsarioX x = new BelsarioX();
        x.connect(BelsarioXConnectionType.valueOf(System.getProperty("belsario.example.x", "BICAST")),
                System.getProperty("belsario.example.xNamespace", X_NAMESPACE),
                (event, info) -> { Log.i("BelsarioExample", "x " + event + " " + info); return Unit.INSTANCE; });
        x.receive(message -> {
            Log.i("BelsarioExample", "x message " + message);
            x.send(BelsarioXMessage.Companion.create(new JSONObject(Collections.singletonMap("echo", message.getPayload()))),
                    new ICommandCallback<Unit>() {
                        @Override public void onSuccess(Unit unit) { Log.i("BelsarioExample", "x echo sent"); }
                        @Override public void onFailure(BelsarioError error) { Log.i("BelsarioExample", "x echo failed " + error); }
                    });
            return Unit.INSTANCE;
        });
    }
}
