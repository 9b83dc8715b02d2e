package tv.belsario.metrics;

import android.content.Context;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.api.ConfigDBException;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.MetricsConfig;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

/**
 * Sends metrics events to the metrics URL of the config, one HTTP GET per event. Events logged
 * before initPostConfig are held and sent, in the order logged, once it runs.
 *
 * The properties of an event are, lowest precedence first: app id, device type and token from the
 * config, the default attributes, the custom attributes, the attributes of the matching
 * providers, the event's own properties, and "time" (seconds, taken when the event was logged).
 */
public class BelsarioMetrics implements IMetrics {

    private static final String LOG_TAG = "BelsarioMetrics";

    private final MetricsProperties defaultAttributes = new MetricsProperties();
    private MetricsProperties customAttributes = new MetricsProperties();
    private final Map<BelsarioAttributesProvider, Pattern> providers = new LinkedHashMap<>();
    private final List<PendingEvent> pendingEvents = new ArrayList<>();

    /**
     * Selects REMOTE_DEVICE_TYPE or SCREEN_DEVICE_TYPE as the key of the device type.
     */
    private boolean isRemote;

    /**
     * Null until initPostConfig; events are held while it is null.
     */
    private ConfigManager configManager;

    public BelsarioMetrics() {
    }

    /**
     * Takes the config manager at once, so events are sent as they are logged; each needs the
     * config to be active by then, or it is dropped.
     */
    public BelsarioMetrics(Context context, ConfigManager configManager, JSONObject customAttributes, boolean isRemote) {
        init(isRemote, context);
        if (customAttributes != null) {
            addCustomAttributes(customAttributes);
        }
        initPostConfig(configManager);
    }

    /**
     * May be called again, e.g. by each part of the SDK that uses metrics; attributes and held
     * events are kept. The context is not kept: all that is sent comes from the config and the
     * callers.
     */
    @Override
    public synchronized void init(boolean isRemote, Context context) {
        this.isRemote = isRemote;
    }

    @Override
    public synchronized void initPostConfig(ConfigManager configManager) {
        this.configManager = configManager;

        Logger.d(LOG_TAG, "Config is here, sending " + pendingEvents.size() + " held events");
        for (PendingEvent event : pendingEvents) {
            send(event.name, event.properties, event.timeMillis);
        }
        pendingEvents.clear();
    }

    @Override
    public synchronized void addCustomAttributes(JSONObject attributes) {
        customAttributes.append(attributes);
    }

    @Override
    public synchronized void addDefaultAttributes(JSONObject attributes) {
        defaultAttributes.append(attributes);
    }

    @Override
    public synchronized void addProvider(BelsarioAttributesProvider provider, String eventPattern) {
        providers.put(provider, Pattern.compile(eventPattern));
    }

    @Override
    public synchronized void log(String eventName, JSONObject properties) {
        long timeMillis = System.currentTimeMillis();
        if (configManager == null) {
            Logger.d(LOG_TAG, eventName + " held until the config is here");
            pendingEvents.add(new PendingEvent(eventName, properties, timeMillis));
            return;
        }
        send(eventName, properties, timeMillis);
    }

    @Override
    public void log(MetricsEvent event, MetricsProperties properties) {
        log(event.name(), properties == null ? null : properties.getProperties());
    }

    // The older interface, kept for callers of Metrics: the event name and properties take the
    // path above, and super properties are the custom attributes.

    @Override
    public boolean log(Metrics.Event eventID) {
        return log(eventID, null);
    }

    @Override
    public boolean log(Metrics.Event eventID, PropertyObject metricsObject) {
        log(eventID.toString(), metricsObject == null ? null : metricsObject.getProperties());
        return true;
    }

    @Override
    public void init(boolean isRemote) {
        init(isRemote, null);
    }

    @Override
    public void init(PropertyObject metricsObject, boolean isRemote) {
        if (metricsObject != null) {
            addDefaultAttributes(metricsObject.getProperties());
        }
        init(isRemote, null);
    }

    @Override
    public synchronized void setSuperProperties(PropertyObject metricsObject) {
        customAttributes = new MetricsProperties();
        customAttributes.append(metricsObject.getProperties());
    }

    @Override
    public synchronized void clearSuperProperties() {
        customAttributes = new MetricsProperties();
    }

    /**
     * Called with the lock held. Asks the providers whose pattern matches the whole event name for
     * their attributes, and posts the event once all have answered; a provider that fails is
     * left out.
     */
    private void send(final String eventName, final JSONObject eventProperties, final long timeMillis) {
        final MetricsConfig metricsConfig;
        try {
            metricsConfig = configManager.getMetricsConfig();
        } catch (ConfigDBException e) {
            Logger.e(LOG_TAG, "Dropping " + eventName + ", no metrics config", e);
            return;
        }

        final MetricsProperties properties = new MetricsProperties();
        properties.put(PropertyObject.PropertyKeys.APP_ID, configManager.getAppID());
        properties.put(isRemote ? PropertyObject.PropertyKeys.REMOTE_DEVICE_TYPE : PropertyObject.PropertyKeys.SCREEN_DEVICE_TYPE,
                configManager.getDeviceType());
        properties.put(PropertyObject.PropertyKeys.token, metricsConfig.getMetricsToken());
        properties.append(defaultAttributes.getProperties());
        properties.append(customAttributes.getProperties());

        List<BelsarioAttributesProvider> matching = new ArrayList<>();
        for (Map.Entry<BelsarioAttributesProvider, Pattern> entry : providers.entrySet()) {
            if (entry.getValue().matcher(eventName).matches()) {
                matching.add(entry.getKey());
            }
        }
        if (matching.isEmpty()) {
            post(metricsConfig, eventName, properties, eventProperties, timeMillis);
            return;
        }

        final AtomicInteger waiting = new AtomicInteger(matching.size());
        ICommandCallback<JSONObject> collector = new ICommandCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject attributes) {
                if (attributes != null) {
                    synchronized (properties) {
                        properties.append(attributes);
                    }
                }
                answered();
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "No provider attributes for " + eventName + ", " + error);
                answered();
            }

            private void answered() {
                if (waiting.decrementAndGet() == 0) {
                    post(metricsConfig, eventName, properties, eventProperties, timeMillis);
                }
            }
        };
        for (BelsarioAttributesProvider provider : matching) {
            provider.getAttributes(collector);
        }
    }

    /**
     * GET metricsURL?data=X, where X is the URL-encoded Base64 of
     * {"event": eventName, "properties": {...}}.
     */
    private static void post(MetricsConfig metricsConfig, String eventName, MetricsProperties properties,
                             JSONObject eventProperties, long timeMillis) {
        JSONObject event = new JSONObject();
        synchronized (properties) {
            if (eventProperties != null) {
                properties.append(eventProperties);
            }
            try {
                properties.getProperties().put("time", timeMillis / 1000);
                event.put("event", eventName);
                event.put("properties", properties.getProperties());
            } catch (JSONException e) {
                Logger.e(LOG_TAG, "Dropping " + eventName + ", cannot build it", e);
                return;
            }
        }

        String data = Base64.encodeToString(event.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        try {
            String url = String.format("%s?data=%s", metricsConfig.getMetricsURL(), URLEncoder.encode(data, "UTF-8"));
            Logger.v(LOG_TAG, "Sending " + eventName);
            new HttpGet().execute(url);
        } catch (UnsupportedEncodingException e) {
            Logger.e(LOG_TAG, "Dropping " + eventName, e);
        }
    }

    private static class PendingEvent {
        final String name;
        final JSONObject properties;
        final long timeMillis;

        PendingEvent(String name, JSONObject properties, long timeMillis) {
            this.name = name;
            this.properties = properties;
            this.timeMillis = timeMillis;
        }
    }
}
