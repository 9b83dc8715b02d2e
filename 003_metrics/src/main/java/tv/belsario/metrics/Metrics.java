/*
 * Builds Metrics event payloads and hands them to MetricsRouter for sending. A single instance
 * holds base properties and optional super properties. init fills the base properties with app,
 * device, WiFi, IP and token values from ConfigManager, and super properties are set and cleared
 * separately. log passes the event to MetricsRouter.send, which calls back into getEncodedData on
 * the same instance. That method merges base, super and per-event properties, adds a timestamp in
 * seconds, and Base64-encodes the JSON, so init should run before logging or events carry no base
 * properties.
 */
package tv.belsario.metrics;

import android.util.Base64;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.api.ConfigDBException;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.utils.Logger;
import tv.belsario.utils.NetworkUtils;

/**
 * Class to log metrics
 */
public class Metrics extends BelsarioMetrics implements IMetrics {

    private static final String LOG_TAG = Metrics.class.getSimpleName();

    /**
     * Created on the first getInstance call and reused for every later call; MetricsRouter reaches
     * the stored properties through it.
     */
    private static Metrics metrics = null;

    // Persist base properties and super properties separately in
    // case super properties need to be cleared
    private JSONObject baseProperties;
    /**
     * Null until setSuperProperties runs, and null again after clearSuperProperties;
     * copyProperties treats null as nothing to add.
     */
    private JSONObject superProperties;

    private Metrics(){
    }

    public static Metrics getInstance(){
        if (metrics == null){
            metrics = new Metrics();
        }
        return metrics;
    }

    @Override
    public void init(boolean isRemote) {
        init(null, isRemote);
    }

    @Override
    public void init(PropertyObject metricsObject, boolean isRemote) {
        // When a PropertyObject is given, its own JSONObject becomes the base, so the defaults
        // below are written into the caller's object and later changes to that object appear in
        // every event.
        if (metricsObject != null){
            baseProperties = metricsObject.getProperties();
        }else{
            baseProperties = new JSONObject();
        }

        // Runs after baseProperties is assigned because each step writes into it; calling init
        // again replaces the base along with everything put there before.
        populateDefaultProperties(isRemote);
    }

    /**
     * method to add static/device specific properties that need to appear in all the
     * Analytics events
     */
    protected void populateDefaultProperties(boolean isRemote){
        try {
            baseProperties.put(PropertyObject.PropertyKeys.APP_ID.toString(), ConfigManager.getInstance().getAppID());
            // isRemote picks between the REMOTE_* and SCREEN_* keys; only the screen branch asks
            // ConfigManager for a device type, while the remote branch always reports Android.
            if (isRemote){
                baseProperties.put(PropertyObject.PropertyKeys.REMOTE_DEVICE_ID.toString(), ConfigManager.getInstance().getDeviceID());
                baseProperties.put(PropertyObject.PropertyKeys.REMOTE_DEVICE_TYPE.toString(), "Android");
                baseProperties.put(PropertyObject.PropertyKeys.REMOTE_DEVICE_MAKE.toString(), android.os.Build.MANUFACTURER);
                baseProperties.put(PropertyObject.PropertyKeys.REMOTE_DEVICE_MODEL.toString(), android.os.Build.MODEL);
            }else{
                baseProperties.put(PropertyObject.PropertyKeys.SCREEN_DEVICE_ID.toString(), ConfigManager.getInstance().getDeviceID());
                baseProperties.put(PropertyObject.PropertyKeys.SCREEN_DEVICE_TYPE.toString(), ConfigManager.getInstance().getDeviceType());
                baseProperties.put(PropertyObject.PropertyKeys.SCREEN_DEVICE_MAKE.toString(), android.os.Build.MANUFACTURER);
                baseProperties.put(PropertyObject.PropertyKeys.SCREEN_DEVICE_MODEL.toString(), android.os.Build.MODEL);
            }

            String SSID = NetworkUtils.getWifiSSID();
            String BSSID = NetworkUtils.getWifiBSSID();
            // A null SSID is read as no WiFi connection; for example, a null SSID and a null BSSID
            // give WIFI_CONNECTED false and UNKNOWN for both names.
            boolean isConnectedToWiFi = null != SSID;

            baseProperties.put(PropertyObject.PropertyKeys.WIFI_CONNECTED.toString(), isConnectedToWiFi);
            baseProperties.put(PropertyObject.PropertyKeys.WIFI_SSID.toString(), (null != SSID) ? SSID : "UNKNOWN");
            baseProperties.put(PropertyObject.PropertyKeys.WIFI_BSSID.toString(), (null != BSSID) ? BSSID : "UNKNOWN");

            String externalIP = "UNKNOWN";

            // A ConfigDBException here only leaves the address as UNKNOWN, unlike the outer
            // handlers, which abandon every put after the failing step.
            try {
                externalIP = ConfigManager.getInstance().getExternalIPV4Address();
            } catch (ConfigDBException e) {
                e.printStackTrace();
            }
            baseProperties.put(PropertyObject.PropertyKeys.EXTERNAL_IP_ADDRESS.toString(), externalIP);

            // Repeats the device ID under the lowercase key taken from the enum name.
            baseProperties.put(PropertyObject.PropertyKeys.distinct_id.toString(), ConfigManager.getInstance().getDeviceID());
            baseProperties.put(PropertyObject.PropertyKeys.token.toString(), ConfigManager.getInstance().getMetricsConfig().getMetricsToken());

        } catch (JSONException e) {
            Logger.v(LOG_TAG, "PopulateDefaultProperties failed");
            e.printStackTrace();
        } catch (ConfigDBException e) {
            Logger.v(LOG_TAG, "PopulateDefaultProperties failed");
            e.printStackTrace();
        }
    }

    /**
     * Sends the supplied event with all its properties to MixPanel
     *
     * @return always true
     */
    @Override
    public boolean log(Event eventName){
        // A null property object means the event carries only base and super properties.
        return log(eventName, null);
    }

    @Override
    public boolean log(Event eventName, PropertyObject metricsObject) {

        // Sending is delegated, and the return value does not reflect whether encoding or sending
        // worked.
        MetricsRouter.send(eventName, metricsObject);
        return true;
    }

    /**
     * Copies each key of src into dest, overwriting keys dest already has, and returns dest; a
     * null src leaves dest unchanged.
     */
    private JSONObject copyProperties(JSONObject dest, JSONObject src){
        if (src != null){
            Iterator<String> keysIter = src.keys();
            while(keysIter.hasNext()){
                String key = keysIter.next();
                try {
                    dest.put(key, src.get(key));
                } catch (JSONException e) {
                    // Skip the failed key
                }
            }
        }

        return dest;
    }

    public String getEncodedData(String eventName, PropertyObject metricsObject) throws ConfigDBException {
        JSONObject jsonObject = new JSONObject();
        JSONObject jsonProperties = new JSONObject();

        // The copy order sets precedence: if base, super and event properties give APP_ID as a, b
        // and c, the event is sent with c.
        jsonProperties = copyProperties(jsonProperties, baseProperties);
        jsonProperties = copyProperties(jsonProperties, superProperties);

        if (null != metricsObject){
            jsonProperties = copyProperties(jsonProperties, metricsObject.getProperties());
        }

        // Mixpanel expects timestamps in seconds
        try {
            // Put after merging, so it overwrites any property named time; integer division
            // truncates, for example 12345 ms becomes 12.
            jsonProperties.put("time", (Calendar.getInstance().getTimeInMillis())/1000);
            jsonObject.put("event", eventName);
            jsonObject.put("properties", jsonProperties);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String stringData = jsonObject.toString();
        // NO_WRAP keeps the Base64 text on one line, and MetricsRouter then percent-encodes its
        // plus, slash and equals signs and appends it as the data query value.
        String encodedData = Base64.encodeToString(stringData.getBytes(), Base64.NO_WRAP);

        return encodedData;
    }

    protected String getCurrentDateTime(){
        // Formats local time to the second, with no zone offset and no milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return sdf.format(Calendar.getInstance().getTime());
    }

    @Override
    public void setSuperProperties(PropertyObject metricsObject){
        // Replaces any previous super properties rather than merging with them, and keeps the
        // caller's JSONObject itself.
        superProperties = metricsObject.getProperties();
    }

    @Override
    public void clearSuperProperties(){
        superProperties = null;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Enums
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public enum Event {
        /**
         * MetricsRouter sends each constant by its enum name, so renaming a constant changes the
         * event name that is sent.
         */
        NEW_SESSION,
        SDK_ENTRY_POINT,
        DEVICE_SELECTION_CARD_SHOWN,
        DEVICE_SELECTED,
        APP_INSTALL_CARD_SHOWN,
        APP_INSTALL_COMPLETED,
        APP_INSTALL_CANCELLED,
        APP_INSTALL_ERROR,
        APP_INSTALL_APPSTORE_SCREEN_SHOWN,
        APP_INSTALL_CONFIRMATION_SCREEN_SHOWN,
        APP_INSTALL_WAITING_SCREEN_SHOWN,
        APP_LAUNCH_CONNECT_STARTED,
        APP_LAUNCH_FAILURE,
        APP_LAUNCH_SUCCESS,
        APP_CONNECTION_FAILURE,
        APP_CONNECTION_SUCCESS,
        APP_LAUNCH_CONNECT_SUCCESS,
        APP_LAUNCH_CONNECT_CANCELLED,
        APP_DISCONNECTED,
        VTV_LAUNCH_CONNECT_STARTED,
        VTV_LAUNCH_FAILURE,
        VTV_LAUNCH_SUCCESS,
        VTV_CONNECTION_FAILURE,
        VTV_CONNECTION_SUCCESS,
        VTV_LAUNCH_CONNECT_SUCCESS,
        VTV_LAUNCH_CONNECT_CANCELLED,
        VTV_DISCONNECTED,
        NEW_MOBILE_VIEW,
        NEW_TV_VIEW,
        DEVICE_DISCOVERED,
        VZB_LINK_RECEIVED,
        SCREEN_AD_VIEW,
        SCREEN_TV_VIEW,
        SCREEN_TV_VIEW_START,
        SCREEN_TV_VIEW_DURATION,
        SCREEN_LAUNCHED
    }
}
