/*
 * Turns system connectivity-change broadcasts into an app-internal network status broadcast that
 * is sent only when the Wi-Fi/LAN state flips. The constructor initializes UtilsManager with the
 * context and registers a receiver for CONNECTIVITY_ACTION. On each event the receiver asks
 * NetworkUtils for the current state and routes to a connect or disconnect handler. Each handler
 * compares that state against mIsConnectedToWiFiOrLAN and broadcasts only on a change.
 * ConfigHandler listens for this broadcast.
 */
package tv.belsario.screen.environment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import tv.belsario.utils.Logger;
import tv.belsario.utils.NetworkUtils;
import tv.belsario.utils.UtilsManager;

public class NetworkHandler {

    private static final String LOG_TAG = "VZBSDK_NetworkManager";

    private final Context context;

    /**
     * Starts false, so a first connected event broadcasts true, while a first disconnected event
     * broadcasts nothing.
     */
    private boolean mIsConnectedToWiFiOrLAN = false;

    public NetworkHandler(final Context appContext) {

        this.context = appContext;

        // Initialize reference to context and utils manager
        UtilsManager.init(context);

        // Register for connectivity updates
        registerNetworkConnectivityReceiver(context);        
    }

    private void registerNetworkConnectivityReceiver(Context context) {
        Logger.v(LOG_TAG, "NetworkManager initialized and registered for connectivity updates");
        NetworkConnectivityReceiver mNetowrkConnectivityReceiver =  new NetworkConnectivityReceiver();        
        context.registerReceiver(mNetowrkConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private class NetworkConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
          Logger.v(LOG_TAG, "Received Broadcast status");

          // The state is read fresh from NetworkUtils rather than from the intent's extras.
          if (NetworkUtils.isConnectedToWiFiOrLAN()) {
            initOnWiFiOrLANConnected();
          } else {
            uninitOnWiFiOrLANDisconnected();
          }
        }
    }

    private void initOnWiFiOrLANConnected() {
      Logger.v(LOG_TAG, "initOnWiFiOrLANConnected");

      // For example, two connected events in a row: the first flips false to true and broadcasts,
      // and the second returns here.
      if (mIsConnectedToWiFiOrLAN) {
        // Ignore duplicate calls
        Logger.v(LOG_TAG, "Ignore duplicate network callbacks");
        return;
      }

      mIsConnectedToWiFiOrLAN = true;
      broadcastNetworkStatus();
    }
  
    private void uninitOnWiFiOrLANDisconnected() {
      Logger.v(LOG_TAG, "uninitOnWiFiOrLANDisconnected");

      // Mirrors the connect case: a disconnect is broadcast only when the last known state was
      // connected.
      if (!mIsConnectedToWiFiOrLAN) {
        // Ignore duplicate calls
        Logger.v(LOG_TAG, "Ignore duplicate network callbacks");
        return;
      }

      mIsConnectedToWiFiOrLAN = false;
      broadcastNetworkStatus();
    }

    private void broadcastNetworkStatus() {
        if (null != this.context) {
            Logger.v(LOG_TAG, "Broadcast network status " + mIsConnectedToWiFiOrLAN);
            Intent intent = new Intent("tv.belsario.NETWORK_STATUS_NOTIFICATION");
            // The extra carries the field's new value, and setPackage keeps delivery within this
            // app's package.
            intent.putExtra("tv.belsario.EXTRA.NETWORK_STATUS", mIsConnectedToWiFiOrLAN);
            intent.setPackage(this.context.getPackageName());
            this.context.sendBroadcast(intent);
        }
    }
}
