/*
 * Each action string pairs with one boolean extra key. ConfigHandler's receiver reads the
 * network-status pair to trigger a config fetch, and the config-status pair carries that fetch's
 * result.
 */
package tv.belsario.screen.repackaged;

/**
 * Contains keys that this module sends/receives when using {@link androidx.localbroadcastmanager.content.LocalBroadcastManager}
 */
public class NetworkConfigKeys {
    public static final String ACTION_NETWORK_STATUS_NOTIFICATION = "tv.belsario.NETWORK_STATUS_NOTIFICATION";
    public static final String EXTRA_NETWORK_STATUS = "tv.belsario.EXTRA.NETWORK_STATUS";

    public static final String ACTION_CONFIG_STATUS_NOTIFICATION = "tv.belsario.CONFIG_STATUS_NOTIFICATION";
    public static final String EXTRA_CONFIG_STATUS = "tv.belsario.EXTRA.CONFIG_STATUS";
}
