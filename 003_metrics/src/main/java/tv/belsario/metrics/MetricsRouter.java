package tv.belsario.metrics;

import tv.belsario.config.api.ConfigDBException;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.MetricsConfig;
import tv.belsario.utils.Logger;

/**
 * logs metrics to MixPanel
 */
public class MetricsRouter {

    // Constants
    private static final String LOG_TAG = "MetricsRouter";


    /**
     * sends a metrics event to MixPanel
     * @param Event the event that needs to be sent out
     */
    public static void send(Metrics.Event Event, PropertyObject metricsObject){
        String data;
        try {
            // If the payload cannot be built, the event is dropped and only logged; no request is
            // made.
            data = Metrics.getInstance().getEncodedData(Event.toString(), metricsObject);
        } catch (ConfigDBException e) {
            Logger.e(LOG_TAG, "Error sending metrics event, " + e.toString());
            return;
        }

        // Send to MixPanel
        try {
            String mixPanelURL = getMixpanelURL(data);
            Logger.v(LOG_TAG, "MixPanel URL = " + mixPanelURL);
            // One request per event; nothing here queues or retries on failure.
            new HttpGet().execute(mixPanelURL);

        } catch (ConfigDBException e) {
            Logger.e(LOG_TAG, "Error logging to MixPanel, " + e.toString());
        }
    }

    /**
     * builds the MixPanel URL from the configured endpoint and
     * the base64 encoded data that needs to be sent to mixpanel
     * @throws ConfigDBException
     */
    private static String getMixpanelURL(String data) throws ConfigDBException {
        MetricsConfig metricsConfig = ConfigManager.getInstance().getMetricsConfig();
        // The Base64 payload is percent-encoded and appended after ?data= on the configured endpoint.
        String encoded = data.replace("+", "%2B").replace("/", "%2F").replace("=", "%3D");
        return String.format("%s?data=%s", metricsConfig.getMetricsURL(), encoded);
    }

}
