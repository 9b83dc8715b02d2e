package tv.belsario.config.controller;

import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import tv.belsario.utils.NetworkUtils;

/**
 * Identity of this device as the sync channel, the metrics and the config service see it, plus
 * the network look-ups those need.
 */
public class IDUtils {

    private static final String DEVICE_TYPE_FIRE_TV = "firetv";
    /**
     * Not "androidtv": sender ids that start with "android" are taken for phones.
     */
    private static final String DEVICE_TYPE_ANDROID_TV = "atv";

    /**
     * Storage key of the random part of the device id, so the id stays the same across launches.
     */
    private static final String KEY_DEVICE_UUID = "device_uuid";

    private static String sDeviceID = null;

    /**
     * One session per process.
     */
    private static final String sSessionID = UUID.randomUUID().toString();

    /**
     * The device type followed by a random id stored on first use, e.g. "firetv-1b4e28ba-...".
     * Senders tell TVs apart by the type prefix.
     */
    public static synchronized String getMyDeviceID() {
        if (sDeviceID == null) {
            ConfigLocalStorageManager storage = new ConfigLocalStorageManager();
            String uuid = storage.getFromDB(KEY_DEVICE_UUID);
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                storage.putInDB(KEY_DEVICE_UUID, uuid);
            }
            sDeviceID = getMyDeviceType() + "-" + uuid;
        }
        return sDeviceID;
    }

    /**
     * "firetv" on Amazon devices, "atv" on any other.
     */
    public static String getMyDeviceType() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER) ? DEVICE_TYPE_FIRE_TV : DEVICE_TYPE_ANDROID_TV;
    }

    public static String getMyDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * Sender type sent in message headers and hellos; a TV is typed by its device type.
     */
    public static String getMySenderType() {
        return getMyDeviceType();
    }

    public static String getMySenderSubType() {
        return Build.MODEL;
    }

    public static String getSessionID() {
        return sSessionID;
    }

    public static boolean isConnectedToLAN() {
        return NetworkUtils.isConnectedToWiFiOrLAN();
    }

    public static String getInternalIPV4Address() {
        return new NetworkUtils().getIPV4Address();
    }

    /**
     * Lower-case hex MD5 of "appID:deviceType:deviceId". A sender that knows the three values
     * derives the same channel id.
     */
    public static String getChannelIDWithMD5Hash(String appID, String deviceType, String deviceId) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((appID + ":" + deviceType + ":" + deviceId).getBytes(StandardCharsets.UTF_8));
            StringBuilder channelID = new StringBuilder();
            for (byte b : digest) {
                channelID.append(String.format("%02x", b));
            }
            return channelID.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform ships MD5.
            throw new IllegalStateException(e);
        }
    }
}
