package tv.belsario.metrics;

import android.content.Context;

import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;

/**
 * Interface for logging metrics
 */
public interface IMetrics {
    boolean log(Metrics.Event eventID);
    /**
     * In Metrics, keys given here override base and super properties with the same name.
     */
    boolean log(Metrics.Event eventID, PropertyObject metricsObject);
    void init(boolean isRemote);
    void init(PropertyObject metricsObject, boolean isRemote);
    /**
     * Sets a global property object that will be appended to all Analytics events that
     * are subsequently sent out
     */
    void setSuperProperties(PropertyObject metricsObject);
    void clearSuperProperties();

    void init(boolean isRemote, Context context);
    /**
     * Called once the config has been fetched; events logged before it are held until then.
     */
    void initPostConfig(ConfigManager configManager);
    /**
     * Attributes of the app, added to every event sent out after this call.
     */
    void addCustomAttributes(JSONObject attributes);
    /**
     * Attributes of the SDK and the device, added to every event sent out after this call.
     */
    void addDefaultAttributes(JSONObject attributes);
    /**
     * The provider's attributes are added to every event whose name matches the regular expression
     * eventPattern.
     */
    void addProvider(BelsarioAttributesProvider provider, String eventPattern);
    /**
     * Keys given here override default, custom and provider attributes with the same name.
     */
    void log(String eventName, JSONObject properties);
    void log(MetricsEvent event, MetricsProperties properties);
}
