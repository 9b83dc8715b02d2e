/*
 * Works out which SSDP DIAL service on the network belongs to this device and remembers that
 * service's ID. init saves the Application, creates the pending-listener set, loads the stored ID
 * and starts a scanner with scanListener attached. The scanner reports each described service and
 * each failed description, and scanListener keeps only one whose internalIp equals the local
 * address. On a match it records the instance, stops and leaves the scanner, and hands the
 * instance to every queued listener under the set's lock. getDeviceAsync answers at once or queues
 * under that same lock, and it needs init to have created the set first.
 */
package tv.belsario.screen.ssdp;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;

import tv.belsario.screen.controller.ScreenController;
import tv.belsario.utils.Logger;
import tv.belsario.utils.NetworkUtils;
import tv.belsario.utils.BelsarioError;

/**
 * A singleton that finds this device's own SSDP DIAL service and keeps its device ID
 *
 * On init:
 * 1. Reads the last stored device ID from {@link SharedPreferences}
 * 2. Starts a {@link SsdpScanner} and adds itself as a {@link tv.belsario.screen.ssdp.SsdpScanner.ScanListener}
 * 3. Each listener of {@link #getDeviceAsync} is called when:
 *     - This device's service instance is already known
 *     - This device's service is found by the scan
 *     - Fetching this device's service info fails, so the instance is given
 *       the name found via {@link BluetoothAdapter} or the device settings
 */
public class SsdpIdManager {

    /**
     * volatile so that a thread which sees a non-null value in the unlocked first check also sees
     * the object fully constructed.
     */
    private static volatile SsdpIdManager instance;

    /**
     * Double-checked locking: only calls made while instance is still null take the class lock.
     * The second check stops two such callers from both constructing an instance.
     */
    public static SsdpIdManager getInstance() {
        if (instance == null) {
            synchronized (SsdpIdManager.class) {
                if (instance == null) {
                    instance = new SsdpIdManager();
                }
            }
        }
        return instance;
    }

    private static final String TAG = "SSDPIDManager";

    private static final String PREFS_NAME = "belsario_ssdp_id_manager";
    private static final String DEVICE_ID_KEY = "belsario_device_id";

    private SsdpScanner scanner;
    /**
     * Starts as the stored value (null if none was stored). It is replaced by the matched
     * service's getUuid result, which is also written back to preferences.
     */
    private volatile String deviceId;
    private CopyOnWriteArraySet<DeviceAvailableListener> pendingListeners;
    @NonNull
    private Application application;
    private long startTimeMillis;
    /**
     * Null until a matching service is reported; once set, getDeviceAsync answers directly instead
     * of queueing.
     */
    private volatile SsdpServiceInstance serviceInstance;

    private SsdpScanner.ScanListener scanListener = new SsdpScanner.ScanListener() {

        @Override
        public void onDeviceFound(@NonNull SsdpServiceInstance serviceInstance) {
            Logger.d(TAG, "Service detected: " + serviceInstance.internalIp);

            // The ADDRESS_PROPERTY system property, when set, takes the place of the detected IPv4
            // address. If the result is null, no service matches.
            String ipAddy = System.getProperty(SsdpSocket.ADDRESS_PROPERTY, new NetworkUtils().getIPV4Address());

            if (ipAddy != null && ipAddy.equals(serviceInstance.internalIp)) {
                // If the usn fails getUuid's length check, this is "NONE", and that value is
                // stored like any other ID.
                deviceId = serviceInstance.getUuid();
                // Set before the flush below, so a getDeviceAsync call that takes the lock
                // afterwards sees it and answers directly rather than joining a set that will not
                // be drained again.
                SsdpIdManager.this.serviceInstance = serviceInstance;

                Logger.d(TAG, String.format(Locale.US,
                        "This device's service found!\n" +
                                "\tIP = %s\n" +
                                "\tID = %s\n" +
                                "\tDiscovered in: %dms",
                        serviceInstance.internalIp, deviceId, getElapsedMs()));

                storeDeviceId(deviceId);
                scanner.stop();
                // Removing this listener while the scanner is still looping over its listeners
                // works because CopyOnWriteArraySet iterators walk a snapshot.
                scanner.removeListener(this);
                if (pendingListeners != null) {
                    synchronized (pendingListeners) {
                        for (DeviceAvailableListener listener : pendingListeners) {
                            // getDeviceAsync can queue a null listener, so nulls are skipped here.
                            if (listener != null) {
                                listener.onDeviceAvailable(serviceInstance);
                            }
                        }

                        pendingListeners.clear();
                    }
                }
            }
        }

        @Override
        public void onDiscoveryFailed(@NonNull SsdpServiceInstance serviceInstance, @NonNull BelsarioError error) {
            Logger.d(TAG, "Service detection failed for " + serviceInstance.internalIp);
            String ipAddy = System.getProperty(SsdpSocket.ADDRESS_PROPERTY, new NetworkUtils().getIPV4Address());

            if (ipAddy != null && ipAddy.equals(serviceInstance.internalIp)) {
                // Unlike the found path, deviceId is neither updated nor stored, so the ID read in
                // init stays; only the friendly name is filled in.
                SsdpIdManager.this.serviceInstance = serviceInstance;

                serviceInstance.friendlyName = getFriendlyName();
                Logger.d(TAG, String.format(Locale.US, "Device instance created as service detection failed!\n" +
                                "\tIP = %s\n" +
                                "\tFriendly Name = %s\n" +
                                "\tDiscovered in: %dms",
                        serviceInstance.internalIp, serviceInstance.friendlyName, getElapsedMs()));

                scanner.stop();
                scanner.removeListener(this);
                if (pendingListeners != null) {
                    synchronized (pendingListeners) {
                        for (DeviceAvailableListener listener : pendingListeners) {
                            if (listener != null) {
                                listener.onDeviceAvailable(serviceInstance);
                            }
                        }

                        pendingListeners.clear();
                    }
                }
            }
        }
    };

    private String readStoredDeviceId() {
        // Reads through ScreenController's context, not the Application given to init, so that
        // context has to exist before init runs.
        SharedPreferences prefs = ScreenController.getInstance().context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(DEVICE_ID_KEY, null);
    }

    private void storeDeviceId(String id) {
        SharedPreferences prefs = ScreenController.getInstance().context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously on the calling thread, here the thread that delivered the
        // scan result.
        prefs.edit().putString(DEVICE_ID_KEY, id).commit();
    }

    @NonNull
    private String getFriendlyName() {
        if (application == null) {
            return SsdpServiceInstance.DEFAULT_VALUE;
        }

        try {

            if ((ContextCompat.checkSelfPermission(application, "android.permission.BLUETOOTH")) == PackageManager.PERMISSION_GRANTED) {
                try {
                    String friendlyName = BluetoothAdapter.getDefaultAdapter().getName();

                    Logger.d(TAG, "Friendly name from Bluetooth = " + friendlyName);

                    if (!TextUtils.isEmpty(friendlyName)) {
                        return friendlyName;
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "Exception while reading Bluetooth name", e);
                }
            }

            // Settings.Global exists only from API level 17, so older releases stop at
            // DEFAULT_VALUE.
            if (Build.VERSION.SDK_INT < 17) {
                return SsdpServiceInstance.DEFAULT_VALUE;
            }
            String friendlyName = android.provider.Settings.Global
                    .getString(application.getContentResolver(), "device_name");
            Logger.i(TAG, "Friendly name from Settings = " + friendlyName);
            if (!TextUtils.isEmpty(friendlyName)) {
                return friendlyName;
            }

        } catch (Exception e) {
            // Any failure reading the device settings ends in DEFAULT_VALUE instead of
            // propagating.
            Logger.e(TAG, "Exception while trying to find friendly name", e);
        }
        return SsdpServiceInstance.DEFAULT_VALUE;
    }

    private long getElapsedMs() {
        return System.currentTimeMillis() - startTimeMillis;
    }

    /**
     * The listener and the search target are added before start, so the first send round already
     * searches for DIAL and no early result is missed.
     */
    public void init(@NonNull Application application) {
        this.application = application;
        this.pendingListeners = new CopyOnWriteArraySet<>();
        this.startTimeMillis = System.currentTimeMillis();

        this.deviceId = readStoredDeviceId();
        Logger.d(TAG, String.format("Reading initial device id from storage: %s in %dms", deviceId, getElapsedMs()));

        SsdpScanner scanner = new SsdpScanner();
        this.scanner = scanner;
        scanner.addListener(scanListener);
        scanner.addSearchTarget();
        scanner.start();
    }

    /**
     * Answers at once if this device's instance is already known. Otherwise the listener waits
     * until the scan finds, or fails to describe, this device's service. A null listener is
     * skipped.
     */
    public void getDeviceAsync(DeviceAvailableListener listener) {
        if (serviceInstance != null) {
            Logger.d(TAG, "Device available! " + serviceInstance);
            if (listener != null) {
                listener.onDeviceAvailable(serviceInstance);
            }
        } else {
            Logger.d(TAG, "DeviceId not available, waiting for update...");
            // The second check pairs with the flush in scanListener, which sets serviceInstance
            // before taking this lock. Either the listener is queued before the flush drains the
            // set, or the instance is already visible here.
            synchronized (pendingListeners) {
                if (serviceInstance == null) {
                    pendingListeners.add(listener);
                    return;
                }
            }
            // Reached when a match arrived between the unlocked check and taking the lock.
            if (listener != null) {
                listener.onDeviceAvailable(serviceInstance);
            }
        }
    }

    /**
     * Called on the caller's thread when the instance is already known, otherwise on whichever
     * thread delivered the scan result.
     */
    public interface DeviceAvailableListener {
        void onDeviceAvailable(SsdpServiceInstance serviceInstance);
    }
}
