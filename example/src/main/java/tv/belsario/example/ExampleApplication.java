package tv.belsario.example;

import android.app.Application;

import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.BelsarioOptions;

/**
 * The host app: starts the SDK when the app starts, with verbose logging and the config service
 * named by the system property belsario.example.configHost (e.g. "127.0.0.1:8443"); without it the
 * SDK keeps its own config service.
 */
public class ExampleApplication extends Application {

    public static final String APP_ID = "belsario-example";

    @Override
    public void onCreate() {
        super.onCreate();
        BelsarioOptions options = new BelsarioOptions.Builder()
                .setConfigServiceProxyHost(System.getProperty("belsario.example.configHost"))
                .setLoggingPreference(BelsarioOptions.LoggingPreference.ENABLE_VERBOSE_LEVEL)
                .build();
        Belsario.getInstance().initialize(this, APP_ID, new ExampleAppAdapter(), options);
    }
}
