/*
 * Tries to switch on the attached TV over HDMI-CEC by reaching platform binder services through
 * reflection, and can briefly take a wake lock to turn the device screen on. turnOnTvViaCec tries
 * the settings service first and uses the HDMI service only if that attempt returns false.
 * Reflection failures are caught and logged, so callers see only whether the command was sent.
 */
package tv.belsario.screen.device;

import android.content.Context;
import android.os.IBinder;
import android.os.PowerManager;

import java.lang.reflect.Method;

import tv.belsario.utils.Logger;

public class TvPowerHelper {

	private static final String TAG = TvPowerHelper.class.getSimpleName();

	private static final String SERVICE_MANAGER_CLASS = "android.os.ServiceManager";

	private static final String AMAZON_AUDIO_SERVICE = "amazon_audio_video";
	private static final String SETTINGS_MANAGER_INTERFACE = "com.amazon.device.settings.IAmazonSystemSettingsManager";

	private static final String HDMI_SERVICE_NAME = "AmazonHdmiService";
	private static final String HDMI_MANAGER_INTERFACE = "com.amazon.android.service.hdmi.IAmazonHdmiServiceManager";

    public static final void turnOnTvViaCec() {

        // The HDMI service is only tried when the settings service fails
        if (!sendCecCommand(AMAZON_AUDIO_SERVICE, SETTINGS_MANAGER_INTERFACE)
                && !sendCecCommand(HDMI_SERVICE_NAME, HDMI_MANAGER_INTERFACE)) {
            Logger.v(TAG, "Could not turn on TV using CEC");
        }
    }

    /**
     * Loads ServiceManager, the interface and its nested Stub class, looks up the named binder,
     * wraps it with asInterface and calls the no-argument one-touch command on it. loadClass and
     * getMethod throw instead of returning null, so a missing class, method or service ends in the
     * catch and returns false. It returns true only when the command was invoked on a non-null
     * interface.
     */
    private static boolean sendCecCommand(String serviceName, String interfaceName) {
        boolean success = false;
        try {
            Class<?> serverManager = ClassLoader.getSystemClassLoader().loadClass(SERVICE_MANAGER_CLASS);
            Class<?> iSettingsManager = ClassLoader.getSystemClassLoader().loadClass(interfaceName);
            Class<?> iSettingsManagerStub = ClassLoader.getSystemClassLoader().loadClass(interfaceName + "$Stub");
            
            if (serverManager != null && iSettingsManager != null && iSettingsManagerStub != null) {
                Method getService = serverManager.getMethod("getService", new Class[] {String.class});
                Method sendAsynchronousCECOneTouchCmd = iSettingsManager.getMethod("sendAsynchronousCECOneTouchCmd", new Class[] {});
                Method asInterface = iSettingsManagerStub.getMethod("asInterface", new Class[] {IBinder.class});

                if (getService != null && asInterface != null && sendAsynchronousCECOneTouchCmd != null) {
                    // getService and asInterface are static, hence the null receiver.
                    IBinder serviceObject = (IBinder) getService.invoke(null, serviceName);
                    Object tvService = asInterface.invoke(null, serviceObject);
                    
                    if (tvService != null){
                        Logger.d(TAG, "Sending One Touch Playback command to the TV");
                        sendAsynchronousCECOneTouchCmd.invoke(tvService, new Object[] {});
                        success = true;
                    }
                }
            }
        } catch (Exception e) {
            Logger.d(TAG,"Exception when trying to turn on TV using CEC " + e.toString());
        }
        return success;
    }

	/**
	 * FULL_WAKE_LOCK together with ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire; the lock
	 * is released at once, so only that wake-up is used.
	 */
	public static void wakeDevice(Context context) {

		PowerManager manager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		
		PowerManager.WakeLock wl = null;
		wl = manager.newWakeLock(PowerManager.FULL_WAKE_LOCK | 
																					 PowerManager.ACQUIRE_CAUSES_WAKEUP, 
																					 "tv.belsario.sync");
		wl.acquire();
		wl.release();
		
	}
}
