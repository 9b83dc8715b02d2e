/*
 * Answers connectivity questions from Android system services: whether the active network is
 * Wi-Fi, or Wi-Fi or Ethernet, and the current Wi-Fi SSID and BSSID. It also finds the device's
 * IPv4 address on eth0 or wlan0. The static queries fetch their managers through
 * UtilsManager.getContext() on every call. getIPV4Address instead walks the JVM's network
 * interfaces and needs an instance.
 */
package tv.belsario.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

public class NetworkUtils {
    private static final String LOG_TAG = NetworkUtils.class.getSimpleName();

    /**
     * Each getActiveNetworkInfo call overwrites this with its latest result.
     */
    private static NetworkInfo sActiveNetworkInfo;

    /**
     * Returns if wifi is available or not
     *
     * @return True if wifi is available
     */
    public static boolean isWifiAvailable() {
        NetworkInfo activeNetworkInfo = getActiveNetworkInfo();
        // A null info means there is no active network, which gives false. Only TYPE_WIFI passes,
        // so an Ethernet link returns false here.
        return activeNetworkInfo != null &&
                activeNetworkInfo.isConnected() &&
                activeNetworkInfo.isConnectedOrConnecting() &&
                activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Returns if the active network is a connected Wi-Fi or Ethernet network
     *
     * @return True if connected over Wi-Fi or LAN
     */
    public static boolean isConnectedToWiFiOrLAN() {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        // Unlike isWifiAvailable, an Ethernet connection also counts here.
        return networkInfo != null &&
                networkInfo.isConnected() &&
                (networkInfo.getType() == ConnectivityManager.TYPE_WIFI ||
                        networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    /**
     * Returns SSID associated with current wifi connection
     *
     * @return SSID
     */
    public static String getWifiSSID() {

        String ssid = null;

        ConnectivityManager connManager =
                (ConnectivityManager) UtilsManager.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Asks for the Wi-Fi network's own state rather than the active network's, and checks for
        // null before using it.
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // A device without Wi-Fi has no Wi-Fi network info.
        if (wifi != null && wifi.isConnected()) {
            WifiManager wifiManager = (WifiManager) UtilsManager.getContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (null != wifiInfo) {
                ssid = wifiInfo.getSSID();
            }
        }

        // Null when Wi-Fi is not connected or the manager reports no connection info.
        return ssid;
    }

    /**
     * Returns BSSID associated with current wifi connection
     *
     * @return BSSID
     */
    public static String getWifiBSSID() {

        String bssid = null;

        ConnectivityManager connManager =
                (ConnectivityManager) UtilsManager.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (wifi != null && wifi.isConnected()) {
            WifiManager wifiManager = (WifiManager) UtilsManager.getContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (null != wifiInfo) {
                bssid = wifiInfo.getBSSID();
            }
        }

        // Null under the same conditions as getWifiSSID.
        return bssid;
    }

    /**
     * Returns active network information
     *
     * @return Network Information
     */
    public static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) UtilsManager.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // The platform returns null when there is no active network, so every caller here checks
        // for null.
        sActiveNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return sActiveNetworkInfo;
    }

    public String getIPV4Address() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                // Only interfaces named eth0 or wlan0, compared case-insensitively, are
                // considered.
                if (!intf.getName().equalsIgnoreCase("eth0") && !intf.getName().equalsIgnoreCase("wlan0"))
                    continue;
                if (!intf.isUp())
                    continue;
                if (intf.getInetAddresses().hasMoreElements()) {
                    for (Enumeration<InetAddress> enumIpAddr = intf
                            .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        // IPv6 addresses are skipped. The first IPv4 address of the first
                        // qualifying interface, in enumeration order, is returned.
                        if (InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
                            Logger.i(LOG_TAG, "IP = " + inetAddress.getHostAddress() + "| intf=" + intf.getName());
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Reached when no qualifying address exists or when any exception was thrown during the
        // scan.
        return null;
    }
}
