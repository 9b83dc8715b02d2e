/*
 * Wraps a map of metrics parameters and reads the URL and the token under two fixed keys.
 */
package tv.belsario.config.api;

import java.util.Map;

public class MetricsConfig {
	
	private Map<String, String> metricsMap;
	
	public MetricsConfig (Map<String, String> metricsMap) {
		this.metricsMap = metricsMap;
	}
	
	public String getMetricsURL() {
		return metricsMap.get("mixpanel_url");
	}
	
	public String getMetricsToken() {
		return metricsMap.get("mixpanel_token");
	}
}
