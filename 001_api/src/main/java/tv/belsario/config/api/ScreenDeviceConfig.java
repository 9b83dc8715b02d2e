/*
 * Describes how to launch an app on one screen device type and converts that description to and
 * from JSON. serialize writes the named fields under fixed keys, the filters as an array of
 * property/matcher objects, the stream info as a nested object and the custom params as extra
 * top-level keys. deserialize maps the known keys back and stores every other top-level key as a
 * custom param, so a round trip keeps the custom params in mCustomParams. JSON errors are logged,
 * and the partly built result is returned instead of throwing.
 */
package tv.belsario.config.api;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Logger;

/**
 * Configuration parameters that are required to launch apps on the screen device.
 */
public class ScreenDeviceConfig {

    private static final String LOG_TAG = "ScreenDeviceConfig";

    /**
     * Left null by the constructor, like mAppType, so serialize omits the type key until one is
     * set: org.json's put removes a key whose value is null.
     */
    public String mDeviceType;

    /**
     * App store id of the screen app
     */
    public String mAppStoreId = "";

    /**
     * DIAL name of the screen app
     */
    public String mDialName = "";

    /**
     * Allows you to specify exact package name of screen app
     */
    public String mPackageName = "";

    /**
     * Allows you to specify the app name
     */
    public String mAppName = "";

    /**
     * Allows you to specify the custom id of the screen app
     */
    public String mTargetAppId = "";


    public String mAppType;

    /**
     * Maps each filter property to its matcher, so there is one matcher per property.
     */
    public HashMap<String, String> mFilters;

    /**
     * Values are kept as org.json read them, so nested objects and arrays stay JSONObject and
     * JSONArray.
     */
    public HashMap<String, Object> mStreamInfo;

    /**
     * Holds every top-level JSON key that deserialize does not recognise, with its value read as a
     * string.
     */
    public HashMap<String, String> mCustomParams;

    /**
     * The three maps start empty, so serialize can walk them on a new instance.
     */
    public ScreenDeviceConfig() {
        super();
        mAppName = "";
        mFilters = new HashMap<>();
        mStreamInfo = new HashMap<>();
        mCustomParams = new HashMap<>();
    }

    /*
     * Serialization and De-serializing helper
     */
    public static final String KEY_TYPE = "type";
    /**
     * These key names are used by both serialize and deserialize; renaming one changes the JSON
     * format in both directions.
     */
    public static final String KEY_APP_STORE_ID = "appStoreId";
    public static final String KEY_DIAL_NAME = "dialName";
    public static final String KEY_PACKAGE_NAME = "packageName";
    public static final String KEY_APP_NAME = "appName";
    public static final String KEY_TARGET_APP_ID = "targetAppId";
    public static final String KEY_APP_TYPE = "appType";
    public static final String KEY_FILTERS = "filters";
    public static final String KEY_FILTER_PROPERTY = "property";
    public static final String KEY_FILTER_MATCHER = "matcher";
    public static final String KEY_STREAM_INFO = "streamInfo";

    /**
     * Writes type, app store id, DIAL name, package name, app name, target app id, app type,
     * filters and stream info, then the custom params.
     */
    public static JSONObject serialize(ScreenDeviceConfig screenDeviceConfig) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(KEY_TYPE, screenDeviceConfig.mDeviceType);
            jsonObject.put(KEY_APP_STORE_ID, screenDeviceConfig.mAppStoreId);
            jsonObject.put(KEY_DIAL_NAME, screenDeviceConfig.mDialName);
            jsonObject.put(KEY_PACKAGE_NAME, screenDeviceConfig.mPackageName);
            jsonObject.put(KEY_APP_NAME, screenDeviceConfig.mAppName);
            jsonObject.put(KEY_TARGET_APP_ID, screenDeviceConfig.mTargetAppId);
            jsonObject.put(KEY_APP_TYPE, screenDeviceConfig.mAppType);
            jsonObject.put(KEY_FILTERS, serializeFilters(screenDeviceConfig.mFilters));
            jsonObject.put(KEY_STREAM_INFO, serializeStreamInfo(screenDeviceConfig.mStreamInfo));
            // Custom params are written as top-level keys
            if (screenDeviceConfig.mCustomParams != null) {
                // Custom params are written after the fixed keys. A custom param whose name equals
                // one of them, such as "appName", replaces that field's value in the output.
                for (Iterator<String> iterator = screenDeviceConfig.mCustomParams.keySet().iterator(); iterator.hasNext(); ) {
                    String key = iterator.next();
                    jsonObject.put(key, screenDeviceConfig.mCustomParams.get(key));
                }
            }
        } catch (JSONException e) {
            Logger.w(LOG_TAG, e.getLocalizedMessage());
        }

        return jsonObject;
    }

    /**
     * Keys are read in the JSON object's own order. The first JSONException, such as a filters
     * value that is not an array, ends the loop; later keys stay unread and the fields set so far
     * keep their values. Input that is not a JSON object gives a config with the constructor
     * defaults.
     */
    public static ScreenDeviceConfig deserialize(String jsonStr) {
        ScreenDeviceConfig screenDeviceConfig = new ScreenDeviceConfig();

        try {
            JSONObject jsonObject = new JSONObject(jsonStr);

            for (Iterator<String> iterator = jsonObject.keys(); iterator.hasNext(); ) {
                String key = iterator.next();

                switch (key) {
                    case KEY_TYPE:
                        screenDeviceConfig.mDeviceType = jsonObject.getString(key);
                        break;
                    case KEY_APP_STORE_ID:
                        screenDeviceConfig.mAppStoreId = jsonObject.getString(key);
                        break;
                    case KEY_DIAL_NAME:
                        screenDeviceConfig.mDialName = jsonObject.getString(key);
                        break;
                    case KEY_PACKAGE_NAME:
                        screenDeviceConfig.mPackageName = jsonObject.getString(key);
                        break;
                    case KEY_APP_NAME:
                        screenDeviceConfig.mAppName = jsonObject.getString(key);
                        break;
                    case KEY_TARGET_APP_ID:
                        screenDeviceConfig.mTargetAppId = jsonObject.getString(key);
                        break;
                    case KEY_APP_TYPE:
                        screenDeviceConfig.mAppType = jsonObject.getString(key);
                        break;
                    case KEY_FILTERS:
                        screenDeviceConfig.mFilters = deserializeFilters(jsonObject.getJSONArray(key));
                        break;
                    case KEY_STREAM_INFO:
                        screenDeviceConfig.mStreamInfo = deserializeStreamInfo(jsonObject.getJSONObject(key));
                        break;
                    default:
                        // Any key not matched above lands here, so a misspelt known key becomes a
                        // custom param.
                        screenDeviceConfig.mCustomParams.put(key, jsonObject.getString(key));
                        break;

                }
            }
        } catch (JSONException e) {
            Logger.w(LOG_TAG, e.getLocalizedMessage());
        }

        return screenDeviceConfig;
    }

    /**
     * Each element must be an object with property and matcher keys; an element missing either is
     * logged and skipped, and the rest are kept. A later element with the same property overwrites
     * an earlier one: [{property:"a",matcher:"x"},{property:"a",matcher:"y"}] gives a→y.
     */
    private static HashMap<String, String> deserializeFilters(JSONArray jsonArray) {
        HashMap<String, String> filters = new HashMap<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = null;
            try {
                jsonObject = jsonArray.getJSONObject(i);
                filters.put(jsonObject.getString(KEY_FILTER_PROPERTY),
                        jsonObject.getString(KEY_FILTER_MATCHER));
            } catch (JSONException e) {
                Logger.w(LOG_TAG, e.getLocalizedMessage());
            }
        }

        return filters;
    }

    /**
     * The element order follows the HashMap's iteration order. It is unspecified and need not
     * match the order in which filters were added or read.
     */
    private static JSONArray serializeFilters(HashMap<String, String> filters) {
        JSONArray jsonArray = new JSONArray();

        for (Map.Entry entry : filters.entrySet()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(KEY_FILTER_PROPERTY, (String) entry.getKey());
                jsonObject.put(KEY_FILTER_MATCHER, (String) entry.getValue());
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                Logger.w(LOG_TAG, e.getLocalizedMessage());
            }
        }

        return jsonArray;
    }


    /**
     * A key whose read fails is logged and skipped, and the other keys are still copied.
     */
    private static HashMap<String, Object> deserializeStreamInfo(JSONObject jsonObject) {
        HashMap<String, Object> streamInfo = new HashMap<>();

        for (Iterator<String> iterator = jsonObject.keys(); iterator.hasNext(); ) {
            String key = iterator.next();

            try {
                streamInfo.put(key, jsonObject.get(key));
            } catch (JSONException e) {
                Logger.w(LOG_TAG, e.getLocalizedMessage());
            }
        }

        return streamInfo;
    }


    /**
     * Values go back in unchanged, and an entry whose value is null is left out of the output.
     */
    private static JSONObject serializeStreamInfo(HashMap<String, Object> streamInfo) {

        JSONObject jsonObject = new JSONObject();
        for (Map.Entry entry : streamInfo.entrySet()) {

            try {
                jsonObject.put((String) entry.getKey(), entry.getValue());

            } catch (JSONException e) {
                Logger.w(LOG_TAG, e.getLocalizedMessage());
            }
        }

        return jsonObject;
    }

    @Override
    public String toString() {
        // Meant for logging; the output is not JSON and can't be read back by deserialize.
        final StringBuilder sb = new StringBuilder("ScreenDeviceConfig{");
        sb.append("mDeviceType=").append(mDeviceType);
        sb.append(", mAppStoreId='").append(mAppStoreId).append('\'');
        sb.append(", mDialName='").append(mDialName).append('\'');
        sb.append(", mPackageName='").append(mPackageName).append('\'');
        sb.append(", mAppName='").append(mAppName).append('\'');
        sb.append(", mTargetAppId='").append(mTargetAppId).append('\'');
        sb.append(", mFilters='").append(mFilters).append('\'');
        sb.append(", mStreamInfo='").append(mStreamInfo).append('\'');
        sb.append(", mCustomParams=").append(mCustomParams);
        sb.append('}');
        return sb.toString();
    }
}
