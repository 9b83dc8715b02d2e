package tv.belsario.metrics;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link PropertyObject} keyed by {@link Key}, the keys of the screen SDK's events.
 */
public class MetricsProperties extends PropertyObject {

    public void put(Key key, Object value){
        try {
            // Stored under the enum name, as PropertyObject does with its keys.
            getProperties().put(key.name(), value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean has(Key key){
        return getProperties().has(key.name());
    }

    /**
     * Copies the top-level keys of src, replacing equal keys; nested values are shared, not cloned.
     */
    public void append(JSONObject src){
        Iterator<String> keysIter = src.keys();
        while (keysIter.hasNext()){
            String key = keysIter.next();
            try {
                getProperties().put(key, src.get(key));
            } catch (JSONException e) {
                // Skip the failed key
            }
        }
    }

    /**
     * The constant name is the JSON key sent, so renaming a constant changes the key.
     */
    public enum Key {
        /* Generic keys */
        distinct_id,
        AD_ID,
        AD_DURATION,
        WIFI_CONNECTED,
        WIFI_BSSID,
        WIFI_SSID,
        EXTERNAL_IP_ADDRESS,
        INTERNAL_IP_ADDRESS,
        IPV6_ADDRESS,

        /* Video related keys */
        VIDEO_ID,
        VIDEO_TITLE,
        IS_LIVE,
        IS_VIDEO_LAUNCHED_FROM_PHONE,
        VIDEO_POSITION_MS,
        VIDEO_DURATION_MS,
        VIDEO_POSITION_MIN,
        VIDEO_ELAPSED_TIME_MS,
        VIDEO_ELAPSED_TIME_MIN,

        /* Screen device keys */
        SCREEN_SDK_VERSION,
        SCREEN_SDK_ID,
        SCREEN_OS_VERSION,
        SCREEN_APP_SESSION_ID,
        SCREEN_DEVICE_ID,
        SCREEN_DEVICE_TYPE,
        SCREEN_DEVICE_MAKE,
        SCREEN_DEVICE_MODEL,
        SCREEN_FRIENDLY_NAME,
        SCREEN_SERIAL_NUMBER,
        SCREEN_MAC_ADDRESS,
        SCREEN_INTERNAL_IP,
        SCREEN_IDFV,
        SCREEN_LAUNCHED_WITH_BELSARIO,
        SCREEN_VZB_LAUNCH_PARAM,
        SCREEN_INIT_TRIGGER_APP_STATE,
        SCREEN_INIT_TRIGGER_TIMESTAMP,
        SCREEN_INIT_EXECUTION_APP_STATE,
        SCREEN_INIT_EXECUTION_TIMESTAMP,
        SCREEN_INIT_DUPLICATE_INIT_COUNT,
        SCREEN_MODAL_ENTRY_POINT,
        SCREEN_ROUTE,

        /* Remote device keys */
        CONNECTED_REMOTE,
        REMOTE_FRIENDLY_NAME,
        REMOTE_DEVICE_ID,
        REMOTE_DEVICE_TYPE,
        REMOTE_NETWORK_SESSION_ID,

        /* Sign-in keys */
        USER_ID,
        USER_LOGIN,
        USER_FULLNAME
    }
}
