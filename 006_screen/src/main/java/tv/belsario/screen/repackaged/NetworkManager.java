/*
 * Listens for system connectivity-change broadcasts and republishes them inside the app as a local
 * broadcast carrying one boolean: whether Wi-Fi or LAN is up. The constructor initializes the
 * utility layer, then registers an inner receiver. Each system broadcast is checked with a live
 * Wi-Fi/LAN test and routed to the connected or disconnected handler. Both handlers share the
 * networkAvailable flag and broadcast only when it flips, so repeated reports of the same state
 * are dropped.
 */
package tv.belsario.screen.repackaged;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import tv.belsario.utils.Logger;
import tv.belsario.utils.NetworkUtils;
import tv.belsario.utils.UtilsManager;

public class NetworkManager {

    public static final String TAG = "VZBSDK_NetworkManager";

    public final Context context;

    /**
     * Starts false, so a first report of no Wi-Fi/LAN is treated as a duplicate and sends nothing,
     * while the first connected report does broadcast.
     */
    public boolean networkAvailable;

    public NetworkManager(Context context) {
        this.context = context;

        UtilsManager.init(context);

        registerConnectivityReceiver(context);
    }

    public final void registerConnectivityReceiver(Context context) {
        Logger.v(TAG, "NetworkManager initialized and registered for connectivity updates");
        ConnectivityReceiver mConnReceiver = new ConnectivityReceiver();
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        context.registerReceiver(mConnReceiver, filter);
    }

    public final void onWifiOrLanConnected() {
        Logger.v(TAG, "initOnWiFiOrLANConnected");

        // Ignore repeated callbacks for the same state
        if (networkAvailable) {
            Logger.v(TAG, "Ignore duplicate network callbacks");
            return;
        }

        networkAvailable = true;

        broadcastNetworkStatus();
    }

    public final void onWifiOrLanDisconnected() {
        Logger.v(TAG, "uninitOnWiFiOrLANDisconnected");

        // Ignore repeated callbacks for the same state
        if (!networkAvailable) {
            Logger.v(TAG, "Ignore duplicate network callbacks");
            return;
        }

        networkAvailable = false;

        broadcastNetworkStatus();
    }

    /**
     * Sends the flag's current value under the status extra key; nothing is sent when context is
     * null.
     */
    public final void broadcastNetworkStatus() {
        if (context != null) {
            Logger.v(TAG, "Broadcast network status " + networkAvailable);
            // Broadcast Network Availability Status
            Intent downloadStatusIntent = new Intent("tv.belsario.NETWORK_STATUS_NOTIFICATION");
            downloadStatusIntent.putExtra("tv.belsario.EXTRA.NETWORK_STATUS", networkAvailable);
            LocalBroadcastManager.getInstance(context).sendBroadcast(downloadStatusIntent);
        }
    }


    public class ConnectivityReceiver extends BroadcastReceiver {

        public final NetworkManager manager;

        public ConnectivityReceiver() {
            // Binds to the enclosing instance, so callbacks update that manager's flag.
            manager = NetworkManager.this;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.v(TAG, "Received Broadcast status");

            // The intent's contents are not read; the state comes from the Wi-Fi/LAN check alone.
            if (NetworkUtils.isConnectedToWiFiOrLAN()) {
                // Wi-Fi or LAN is connected
                manager.onWifiOrLanConnected();
            } else {
                // Lost Wi-Fi or LAN
                manager.onWifiOrLanDisconnected();
            }
        }
    }
}
