/*
 * Wraps a JSONObject of event properties keyed by PropertyKeys names. put stores a value under the
 * key's enum name. getProperties hands out that same JSONObject, which Metrics copies into each
 * event or uses as the base properties at init. PropertyKeys names every key and groups related
 * keys into EnumSets.
 */
package tv.belsario.metrics;

import java.util.EnumSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds metrics event properties as a JSON Object.
 */
public class PropertyObject {

    /**
     * Created empty in the constructor and never replaced, so every getProperties call returns the
     * same object.
     */
    private JSONObject properties;

    public PropertyObject(){
        properties = new JSONObject();
    }

    public void put(PropertyKeys key, Object value){
        try {
            // A second put with the same key replaces the first value; on Android's JSONObject a
            // null value removes the key, and a NaN or infinite number raises JSONException, which
            // is printed and leaves the object unchanged.
            properties.put(key.toString(), value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getProperties(){
        // Returns the live object, not a copy, so changes made through it show up in later puts
        // and in events built from it.
        return properties;
    }

    public enum PropertyKeys {
        /* Generic keys */
        APP_ID,
        AD_ID,
        AD_DURATION,

        WIFI_CONNECTED,
        WIFI_BSSID,
        WIFI_SSID,
        EXTERNAL_IP_ADDRESS,

        /* Video related keys */
        VIDEO_ID,
        VIDEO_TITLE,
        VIDEO_IS_LIVE,
        IS_LIVE,
        VIDEO_LENGTH,
        VIDEO_POSITION_MS,
        VIDEO_DURATION_MS,
        VIDEO_POSITION_MIN,
        VIDEO_ELAPSED_TIME_MS,
        VIDEO_ELAPSED_TIME_MIN,
        VIDEO_POSITION_4XMIN,

        /* device selection keys */
        SDK_ENTRY_POINT,
        IS_ANY_SCREEN_DEVICE_AVAILABLE,
        IS_ALLOWED_SCREEN_DEVICE_AVAILABLE,
        IS_SCREEN_DEVICE_SELECTED,
        IS_VIDEO_LAUNCHED_FROM_PHONE,
        ALL_SCREEN_DEVICES_LIST,
        ALLOWED_SCREEN_DEVICES_LIST,

        /* Screen device keys */
        SCREEN_DEVICE_ID,
        SCREEN_DEVICE_TYPE,
        SCREEN_DEVICE_MAKE,
        SCREEN_DEVICE_MODEL,
        SCREEN_FRIENDLY_NAME,
        SCREEN_SERIAL_NUMBER,
        SCREEN_DEVICE_VERSION,
        SCREEN_MODEL_NAME,
        SCREEN_MODEL_NUMBER,
        SCREEN_MANUFACTURER,
        SCREEN_ALLOWED_STATUS,
        SCREEN_MAC_ADDRESS,
        SCREEN_INTERNAL_IP,
        SCREEN_IDFA,
        SCREEN_LIMIT_AD_TRACKING,
        SCREEN_LAUNCHED_WITH_BELSARIO,
        VZB_SCREEN_APP_ID,
        SCREEN_REQUIRES_APP_INSTALL,
        SCREEN_APP_INSTALLED,

        /* App Install keys */
        CURRENT_STAGE,
        CURRENT_STAGE_TIME,
        PREVIOUS_STAGE_TIME,
        TOTAL_STAGE_TIME,
        APP_INSTALL_STAGE,
        APP_INSTALL_STAGE_TIME,

        /* App Install Error keys */
        APP_INSTALL_ERROR_VALUE,
        CANCELLATION_VALUE,
        FAILURE_VALUE,
        EXCEEDED_TIMEOUT,
        COMMAND_FAILED,

        /* VTV keys */
        EXIT_WITH_OLLEH,
        RECONNECTION,
        /**
         * A key named UNKNOWN, separate from the UNKNOWN string value Metrics stores for missing
         * WiFi names and IP.
         */
        UNKNOWN,
        NONE,

        /* Remote device keys */
        REMOTE_FRIENDLY_NAME,
        REMOTE_SDK_VERSION,
        REMOTE_OS_VERSION,
        REMOTE_DEVICE_TYPE,
        REMOTE_DEVICE_MAKE,
        REMOTE_DEVICE_MODEL,
        REMOTE_DEVICE_ID,
        IDFA,
        REMOTE_DEVICE_SCREEN_TYPE,
        REMOTE_REFERRER,
        REMOTE_SESSION_ID,
        SOURCE_APPLICATION,
        GEO_LAT,
        GEO_LONG,
        TIMEZONE,
        /**
         * Metrics stamps events under the key time, not under this constant.
         */
        TIME_STAMP,

        /* Generic keys */
        VZB_SESSION_ID,
        /**
         * These lowercase constants become the exact strings distinct_id, token, mobile and
         * tablet, which Metrics uses as keys as they stand.
         */
        distinct_id,
        token,
        mobile,
        tablet
        ;


        /**
         * An EnumSet iterates in declaration order, not in the order listed, so this set yields
         * IS_SCREEN_DEVICE_SELECTED before TIME_STAMP.
         */
        public static EnumSet<PropertyKeys> generic = EnumSet.of(
                APP_ID,
                WIFI_CONNECTED,
                TIME_STAMP,
                IS_SCREEN_DEVICE_SELECTED);

        public static EnumSet<PropertyKeys> video = EnumSet.of(
                VIDEO_ID,
                VIDEO_LENGTH,
                VIDEO_TITLE);

        /**
         * Iteration follows declaration order, so REMOTE_DEVICE_TYPE comes before
         * REMOTE_DEVICE_MAKE although it is listed last; mobile and tablet are grouped with the
         * remote device keys.
         */
        public static EnumSet<PropertyKeys> remote = EnumSet.of(
                REMOTE_SDK_VERSION,
                REMOTE_DEVICE_MAKE,
                REMOTE_DEVICE_MODEL,
                REMOTE_DEVICE_TYPE,
                mobile,
                tablet);

        /**
         * Likewise iterates SCREEN_DEVICE_TYPE first, then make and model.
         */
        public static EnumSet<PropertyKeys> screen = EnumSet.of(
                SCREEN_DEVICE_MAKE,
                SCREEN_DEVICE_MODEL,
                SCREEN_DEVICE_TYPE);

        public static EnumSet<PropertyKeys> device_selection = EnumSet.of(
                ALL_SCREEN_DEVICES_LIST,
                ALLOWED_SCREEN_DEVICES_LIST);

        /**
         * Holds descriptive screen-device fields and shares no key with the screen set above,
         * which covers type, make and model.
         */
        public static EnumSet<PropertyKeys> screen_device = EnumSet.of(
                SCREEN_FRIENDLY_NAME,
                SCREEN_SERIAL_NUMBER,
                SCREEN_DEVICE_VERSION,
                SCREEN_MODEL_NAME,
                SCREEN_MODEL_NUMBER,
                SCREEN_MANUFACTURER);
    }

}
