/*
 * Asks the connected TV to power on with an HDMI-CEC one-touch-play command, reaching a hidden
 * system service through reflection. turnOnTVIfSupported tries the first service and interface
 * name pair, then the second only if the first fails, and logs when neither succeeds. Each attempt
 * fetches the binder from android.os.ServiceManager, wraps it with the interface's
 * Stub.asInterface, and invokes sendAsynchronousCECOneTouchCmd on the result. Any missing class,
 * method or service ends in the catch block as a false result, never as a thrown exception.
 * removeScreenSaver separately takes and drops a wake lock to wake the screen.
 */
package tv.belsario.screen.controller;

import android.content.Context;
import android.os.IBinder;
import android.os.PowerManager;

import java.lang.reflect.Method;

import tv.belsario.utils.Logger;

/*
 * Tries to turn on the TV using CEC.
 */
public class HDMIController  {

    private static final String LOG_TAG = HDMIController.class.getSimpleName();

    private static final String SERVICE_MANAGER =
            "android.os.ServiceManager";

    /*
     * For FireOS4 devices, special hidden class, used to
     * get the hidden method to turn on the TV
     */
    private static final String DEVICE_HDMI_SERVICE_FOS4 =
            "amazon_audio_video";
    private static final String HDMI_SERVICE_MANAGER_FOS4 =
            "com.amazon.device.settings.IAmazonSystemSettingsManager";

    /*
     * For FireOS5 devices, special hidden class, used to
     * get the hidden method to turn on the TV
     */
    private static final String DEVICE_HDMI_SERVICE_FOS5 =
            "AmazonHdmiService";
    private static final String HDMI_SERVICE_MANAGER_FOS5 =
            "com.amazon.android.service.hdmi.IAmazonHdmiServiceManager";

    /**
     * Stops after the first pair that returns true, so only one command is sent.
     */
    public static final void turnOnTVIfSupported() {
        boolean turnedOn = turnOnTVIfSupportedImpl(DEVICE_HDMI_SERVICE_FOS4, HDMI_SERVICE_MANAGER_FOS4);
        if (!turnedOn) {
            // Try FOS5
            turnedOn = turnOnTVIfSupportedImpl(DEVICE_HDMI_SERVICE_FOS5, HDMI_SERVICE_MANAGER_FOS5);
        }
        if (!turnedOn) {
            Logger.v(LOG_TAG, "Could not turn on TV using CEC");
        }
    }


    @SuppressWarnings({"rawtypes", "unchecked"})
    private static boolean turnOnTVIfSupportedImpl(String serviceName, String managerName) {
        boolean ret = false;
        try {

            // Classes are looked up by name; on a device without them loadClass throws, and the
            // attempt returns false.
            Class serviceManager = ClassLoader.getSystemClassLoader().loadClass(SERVICE_MANAGER);
            Class settingsMgr = ClassLoader.getSystemClassLoader().loadClass(managerName);
            Class settingsMgrStub = ClassLoader.getSystemClassLoader().loadClass(managerName + "$Stub");

            if (serviceManager != null && settingsMgr != null && settingsMgrStub!= null) {

                Method getService = serviceManager.getMethod("getService", String.class);
                // A null parameter-type array selects the no-argument overload, matching the null
                // argument array used when invoking it.
                Method callOneTouch = settingsMgr.getMethod("sendAsynchronousCECOneTouchCmd", (Class[]) null);
                Method asInterface = settingsMgrStub.getMethod("asInterface", IBinder.class);

                if (getService != null && asInterface != null && callOneTouch != null) {

                    // Both calls are static, hence the null receiver; if no service is registered
                    // under the name, the null binder makes a generated stub's asInterface return
                    // null, which the check below rejects.
                    IBinder ibinder = (IBinder) getService.invoke(null, serviceName);
                    Object settingsMgrInst =  asInterface.invoke(null, ibinder);

                    if (settingsMgrInst != null) {

                        Logger.d(LOG_TAG, "Sending One Touch Playback command to the TV");
                        callOneTouch.invoke(settingsMgrInst, (Object[])null);
                        // True means the command was dispatched, not that the TV actually turned
                        // on, since the call is asynchronous.
                        ret = true;
                    }
                }
            }
        } catch (Exception e) {
            Logger.d(LOG_TAG, "Exception when trying to turn on TV using CEC " + e.toString());
        }
        return ret;
    }

    /**
     * Acquiring a full wake lock with ACQUIRE_CAUSES_WAKEUP forces the screen on; releasing it at
     * once leaves no held lock behind.
     */
    public static void removeScreenSaver(Context context) {
        PowerManager pwrMgr = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pwrMgr.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "tv.belsario.sync");
        wl.acquire();
        wl.release();
    }
}
