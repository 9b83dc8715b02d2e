/*
 * Wraps the metrics parameter map and reads the URL and the token from two fixed keys, returning
 * null for a key the map lacks.
 */
package tv.belsario.config.api;

import java.util.HashMap;

public class MetricsConfig {
    private HashMap<String, String> metricsMap;

    public MetricsConfig(HashMap<String, String> metricsMap) {
        this.metricsMap = metricsMap;
    }

    public String getMetricsURL() {
        return metricsMap.get("mixpanel_url");
    }

    public String getMetricsToken() {
        return metricsMap.get("mixpanel_token");
    }
}
