package tv.belsario.screen.controller;

import android.content.Context;
import android.os.IBinder;
import android.os.PowerManager;

import java.lang.reflect.Method;

import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/**
 * Helpers that wake the TV, used only shortly after the app comes to the foreground.
 */
public class PowerRuleActions {
    private static final String LOG_TAG = "a";

    private static final String SERVICE_MANAGER_CLASS = "android.os.ServiceManager";
    // Amazon Fire
    private static final String AMAZON_AUDIO_VIDEO_SERVICE = "amazon_audio_video";
    private static final String AMAZON_SETTINGS_MANAGER_INTERFACE = "com.amazon.device.settings.IAmazonSystemSettingsManager";
    private static final String AMAZON_HDMI_SERVICE = "AmazonHdmiService";
    private static final String AMAZON_HDMI_MANAGER_INTERFACE = "com.amazon.android.service.hdmi.IAmazonHdmiServiceManager";

    // Commands are ignored once the app has been in the foreground longer than this
    private static final long FOREGROUND_WINDOW_MS = 4000;

    /**
     * Sends the HDMI-CEC one touch play command, first through the Amazon system settings
     * service and, if that fails, through the Amazon HDMI service.
     */
    public static final void resetScreenSaver() {
        // The check is strict. At 4000 ms the command still runs, and at 4001 ms it is ignored.
        long timeSinceAppForegrounded = AppStateMonitor.getInstance().timeSinceAppForegrounded();
        if (timeSinceAppForegrounded > FOREGROUND_WINDOW_MS) {
            Logger.v(LOG_TAG, "IGNORING TurnOnTV command as timeSinceAppForegrounded = " + timeSinceAppForegrounded);
            return;
        } else {
            // Use One Touch Playback Command
            if (!sendOneTouchPlayCommand(AMAZON_AUDIO_VIDEO_SERVICE, AMAZON_SETTINGS_MANAGER_INTERFACE)) {
                if (!sendOneTouchPlayCommand(AMAZON_HDMI_SERVICE, AMAZON_HDMI_MANAGER_INTERFACE)) {
                    Logger.v(LOG_TAG, "Could not turn on TV using CEC");
                }
            }
        }
    }

    /**
     * The first argument is the name passed to ServiceManager.getService, and the second is the
     * binder interface class. Returns true only after the CEC call returns without throwing. Any
     * missing class, method or service, or any failure, is caught and gives false.
     */
    private static boolean sendOneTouchPlayCommand(String amazon_audio_video_service, String amazon_settings_manager_interface) {
        boolean success = false;
        try {
            /*
            Load the system service manager and the given service interface with its stub via reflection
             */
            Class<?> serviceManager = ClassLoader.getSystemClassLoader().loadClass(SERVICE_MANAGER_CLASS);
            Class<?> amazonSettingsManager = ClassLoader.getSystemClassLoader().loadClass(amazon_settings_manager_interface);
            // "$Stub" is the binary name of the interface's nested Stub class, which provides
            // asInterface.
            Class<?> amazonSettingsManagerStub = ClassLoader.getSystemClassLoader().loadClass(amazon_settings_manager_interface + "$Stub");
            if (serviceManager != null && amazonSettingsManager != null && amazonSettingsManagerStub != null) {
                Method getService = serviceManager.getMethod("getService", new Class[]{String.class});
                Method sendCecCmd = amazonSettingsManager.getMethod("sendAsynchronousCECOneTouchCmd", new Class[]{});
                Method amazonPowerManagerStubAsInterface = amazonSettingsManagerStub.getMethod("asInterface", new Class[]{IBinder.class});
                if (getService != null && amazonPowerManagerStubAsInterface != null && sendCecCmd != null) {
                    /*
                    Retrieve the service binder and wrap it in the service interface
                     */
                    Object amazonSettingsManagerObject = amazonPowerManagerStubAsInterface.invoke(null, (IBinder) getService.invoke(null, new Object[]{amazon_audio_video_service}));
                    // If asInterface returns null, no command is sent and the result stays false.
                    if (amazonSettingsManagerObject != null) {
                        Logger.d(LOG_TAG, "Sending One Touch Playback command to the TV");
                        sendCecCmd.invoke(amazonSettingsManagerObject, new Object[]{});
                        success = true;
                    }
                }
            }
        } catch (Exception e) {
            Logger.d(LOG_TAG, "Exception when trying to turn on TV using CEC " + e.toString());
        }
        return success;
    }

    /**
     * Briefly acquires a wake lock that turns the screen on, removing any screen saver.
     */
    public static void keepScreenOn(Context activity) {
        // This uses the same 4000 ms window as resetScreenSaver.
        long timeSinceAppForegrounded = AppStateMonitor.getInstance().timeSinceAppForegrounded();
        if (timeSinceAppForegrounded > FOREGROUND_WINDOW_MS) {
            Logger.v(LOG_TAG, "IGNORING RemoveScreenSaver command as timeSinceAppForegrounded = " + timeSinceAppForegrounded);
            return;
        }

        if (activity == null || activity.getApplicationContext() == null) {
            return;
        }

        PowerManager pm = (PowerManager) activity.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired. The 500 ms
            // timeout caps how long the lock can be held.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "tv::wakelock");
            wl.acquire(500);
            wl.release();
        }
    }
}
