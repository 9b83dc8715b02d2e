/*
 * Defines the string constants for two status notifications, network and config, each pairing a
 * notification intent string with the extra key that carries its status.
 */
package tv.belsario.screen;

public class Constants {

    /**
     * Network Status Notification
     */
    public static final String INTENT_EXTRA_NETWORK_STATUS = "tv.belsario.EXTRA.NETWORK_STATUS";
    public static final String INTENT_NETWORK_STATUS_NOTIFICATION = "tv.belsario.NETWORK_STATUS_NOTIFICATION";

    /**
     * Config Status Notification
     */
    public static final String INTENT_EXTRA_CONFIG_STATUS = "tv.belsario.EXTRA.CONFIG_STATUS";
    public static final String INTENT_CONFIG_STATUS_NOTIFICATION = "tv.belsario.CONFIG_STATUS_NOTIFICATION";
}
