/*
 * Finds this device's own SSDP service on the local network and keeps its ID. init loads any saved
 * ID from SharedPreferences, then starts an SSDPScanner. The first detected service whose internal
 * IP equals this device's IPv4 address becomes the device's service: its short USN is saved as the
 * ID, scanning stops, and queued callbacks fire once. getDeviceService answers at once when the
 * service is known and otherwise queues the callback. init must run before getDeviceService, since
 * mCallbacks is created there, and ScreenController's context must be set before init reads
 * preferences.
 */
package tv.belsario.screen.discovery;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;

import tv.belsario.screen.controller.ScreenController;
import tv.belsario.utils.Logger;
import tv.belsario.utils.NetworkUtils;

public class SSDPIDManager {

    // ------------------------------------------------------------------------
    // INTERFACES
    // ------------------------------------------------------------------------

    public interface DeviceServiceCallback {

        /**
         * Called either directly inside getDeviceService or from the scanner listener when the
         * match is found.
         */
        void onDeviceServiceDetected(SSDPServiceInstance rokuServiceInstance);
    }

    
    // ------------------------------------------------------------------------
    // PRIVATE MEMBERS
    // ------------------------------------------------------------------------

    private static final String LOG_TAG = "SSDPIDManager";

    /**
     * Preference file and key that hold the ID between runs.
     */
    private static final String KEY_SHARED_PREFERENCES = "belsario_ssdp_id_manager";
    private static final String KEY_DEVICE_ID = "belsario_device_id";

    /**
     * Callbacks waiting for detection; null until init. The set ignores duplicates and iterates
     * over a snapshot, so adds during notification do not disturb the loop.
     */
    private CopyOnWriteArraySet<DeviceServiceCallback> mCallbacks;
    /**
     * Volatile because the listener writes it while other threads may read it; it starts as the
     * stored value and is replaced on detection.
     */
    private volatile String deviceId;
    /**
     * Set by the listener and read in getDeviceService, both under the lock on this instance.
     */
    private SSDPServiceInstance mServiceInstance;

    private SSDPScanner mScanner;

    private long mInitTime;

    // ------------------------------------------------------------------------
    // SINGLETON
    // ------------------------------------------------------------------------

    private static volatile SSDPIDManager sInstance;

    /**
     * Double-checked locking; the volatile field makes the fully built instance visible to other
     * threads.
     */
    public static SSDPIDManager getInstance() {

        if (null == sInstance) {
            synchronized (SSDPIDManager.class) {
                if (null == sInstance) {
                    sInstance = new SSDPIDManager();
                }
            }
        }

        return sInstance;
    }

    /**
     * Calling init again replaces the callback set, dropping queued callbacks, and starts another
     * scanner.
     */
    public void init() {

        mCallbacks = new CopyOnWriteArraySet<>();

        mInitTime = System.currentTimeMillis();
        deviceId = readDeviceIdentifier();
        Logger.d(LOG_TAG, String.format("Reading initial device id from storage: %s in %dms", deviceId, getTimeSinceInit()));

        mScanner = new SSDPScanner();
        mScanner.addListener(mSSDPServiceUpdateListener);
        mScanner.initScan();
        mScanner.startScan();
    }

    public void getDeviceService(DeviceServiceCallback callback) {

        // Check and enqueue share the listener's lock, so a caller either sees the instance or is
        // queued before it is set, and the later notification loop then reaches it. Null callbacks
        // are ignored.
        synchronized (this) {
            if (null != mServiceInstance) {
                Logger.d(LOG_TAG, "Device available! " + mServiceInstance.toString());
                if (null != callback)
                    callback.onDeviceServiceDetected(mServiceInstance);
            } else {
                Logger.d(LOG_TAG, "DeviceId not available, waiting for update...");
                if (null != callback)
                    mCallbacks.add(callback);
            }
        }
    }

    private String readDeviceIdentifier() {

        SharedPreferences preferences = ScreenController.getInstance().context.getSharedPreferences(KEY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // Returns null on first run or when nothing has been saved.
        return preferences.getString(KEY_DEVICE_ID, null);
    }

    private void saveDeviceIdentifier(String deviceId) {

        SharedPreferences preferences = ScreenController.getInstance().context.getSharedPreferences(KEY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // commit() writes synchronously, so the listener blocks until the value is stored.
        preferences.edit().putString(KEY_DEVICE_ID, deviceId).commit();
    }

    // ------------------------------------------------------------------------
    // SSDP SERVICE UPDATE LISTENER
    // ------------------------------------------------------------------------

    private SSDPScanner.SSDPServiceUpdateListener mSSDPServiceUpdateListener = new SSDPScanner.SSDPServiceUpdateListener() {

        @Override
        public void onServiceDetected(SSDPServiceInstance ssdpServiceInfo) {

            Logger.d(LOG_TAG, "Service detected: " + ssdpServiceInfo.mInternalIP);
            NetworkUtils networkUtils = new NetworkUtils();
            // The result must be non-null, because equals is called on it next.
            String thisDeviceIp = networkUtils.getIPV4Address();

            // Services from other hosts are ignored, and the scan keeps running.
            if (thisDeviceIp.equals(ssdpServiceInfo.mInternalIP)) {

                deviceId = ssdpServiceInfo.getShortUSN();
                synchronized (SSDPIDManager.this) {
                    mServiceInstance = ssdpServiceInfo;
                }

                Logger.d(LOG_TAG, String.format(Locale.US, "This device's service found!\n\tIP = %s\n\tID = %s\n\tDiscovered in: %dms",
                        ssdpServiceInfo.mInternalIP, deviceId, getTimeSinceInit()));

                saveDeviceIdentifier(deviceId);

                // Stopping and detaching keeps a later service from replacing the match.
                mScanner.stopScan();
                mScanner.removeListener(this);

                if (null != mCallbacks) {
                    for (DeviceServiceCallback callback : mCallbacks) {

                        // Each queued callback fires once; clearing the set afterwards stops
                        // repeat calls.
                        callback.onDeviceServiceDetected(ssdpServiceInfo);
                    }
                    mCallbacks.clear();
                }
            }
        }
    };

    /**
     * Milliseconds since init, used only in log lines.
     */
    private long getTimeSinceInit() {

        return System.currentTimeMillis() - mInitTime;
    }
}
