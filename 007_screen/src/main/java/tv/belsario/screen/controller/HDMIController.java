package tv.belsario.screen.controller;

import android.content.Context;
import android.os.IBinder;
import android.os.PowerManager;

import java.lang.reflect.Method;

import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/**
 * This class encapsulates functionality to talk to HDMI service on the Fire TV.
 * Currently it just implements the ability to send CEC commands
 *
 */
public class HDMIController {

	private final static String LOG_TAG = HDMIController.class.getSimpleName();
	private final static String SERVICE_MANAGER = "android.os.ServiceManager";
	
	private final static String DEVICE_HDMI_SERVICE_FOS4 = "amazon_audio_video";
	private final static String HDMI_SERVICE_MANAGER_FOS4 = "com.amazon.device.settings.IAmazonSystemSettingsManager";

	private final static String DEVICE_HDMI_SERVICE_FOS5 = "AmazonHdmiService";
	private final static String HDMI_SERVICE_MANAGER_FOS5 = "com.amazon.android.service.hdmi.IAmazonHdmiServiceManager";

	
	/**
	 * Milliseconds after the app reaches the foreground during which CEC and screen-saver commands
	 * are still honoured; e.g. a command arriving 4.5 s after foregrounding is dropped.
	 */
	private final static long maxTimeSinceAppWasForegrounded = 4000;
	
	/**
	 * Static method - just does it.!
	 */	
	public static final void turnOnTVIfSupported() {
		// We cannot perform these operations without being in the foreground
		long tsf = AppStateMonitor.getInstance().timeSinceAppForegrounded();
		
		// A value exactly equal to the limit still passes; only longer times are ignored.
		if ( tsf > maxTimeSinceAppWasForegrounded ) {
			Logger.v(LOG_TAG, "IGNORING TurnOnTV command as timeSinceAppForegrounded = " + tsf);
			return;
		}
		
		// The FOS4 service is tried first, and FOS5 only when that attempt returns false, so at
		// most one one-touch command is sent.
		if (!turnOnTVIfSupportedImpl(DEVICE_HDMI_SERVICE_FOS4, HDMI_SERVICE_MANAGER_FOS4)) {
			if (!turnOnTVIfSupportedImpl(DEVICE_HDMI_SERVICE_FOS5, HDMI_SERVICE_MANAGER_FOS5)) {
				Logger.v(LOG_TAG, "Could not turn on TV using CEC");
			}
		}
	}
	
	/**
	 * Implement the actual CEC turn On functionality for the specified
	 * HDMI service.
	 * 
	 * @param deviceHdmiService name of the HDMI system service
	 * @param hdmiServiceManager class name of the HDMI service manager interface
	 * @return true if the one touch command was sent
	 */
	private static boolean turnOnTVIfSupportedImpl(String deviceHdmiService, String hdmiServiceManager) {
		
		// Stays false on any missing class, missing method, null interface or thrown exception,
		// which makes the caller fall through to the next service.
		boolean ret = false;
		
		try {
			
			// The HDMI service classes are loaded and called through reflection.
			Class<?> serviceManagerClass = ClassLoader.getSystemClassLoader().loadClass(SERVICE_MANAGER);
			Class<?> hdmiSettingsManagerClass = ClassLoader.getSystemClassLoader().loadClass(hdmiServiceManager);
			Class<?> hdmiSettingsManagerStubClass = ClassLoader.getSystemClassLoader().loadClass(hdmiServiceManager  + "$Stub");

			if ( (null != serviceManagerClass) && (null != hdmiSettingsManagerClass) && (null != hdmiSettingsManagerStubClass) ) {
				// Ok, all classes loaded exist. Load method references

				Method mGetService = serviceManagerClass.getMethod("getService", String.class);									
				Method mSendAsyncCECOneTouchCmd = hdmiSettingsManagerClass.getMethod("sendAsynchronousCECOneTouchCmd");
				Method mAsInterface = hdmiSettingsManagerStubClass.getMethod("asInterface", IBinder.class);

				if ( (null != mGetService) && (null != mAsInterface) && (null != mSendAsyncCECOneTouchCmd) ) {
					// Looks up the binder by service name, then wraps it in the manager interface
					// through the generated Stub.asInterface.
					Object amazonSystemSettingsManagerBinder = mGetService.invoke(null, deviceHdmiService);
					Object hdmiService = mAsInterface.invoke(null, amazonSystemSettingsManagerBinder);

					// A null interface means the named service gave nothing usable here, so false
					// is returned and nothing is sent.
					if ( null != hdmiService ) {
						Logger.d(LOG_TAG, "Sending One Touch Playback command to the TV");
						mSendAsyncCECOneTouchCmd.invoke(hdmiService);
						ret = true;
					}
				}								
			}
		} catch(Exception e) {
			Logger.d(LOG_TAG, "Exception when trying to turn on TV using CEC " + e.toString());
		}
		
		return ret;
	}
	
	
	/**
	 * Static method to hack our way in to waking the screen and removing the screen 
	 * saver (if possible)
	 * 
	 */
	public static void removeScreenSaver(Context context) {
				
		long tsf = AppStateMonitor.getInstance().timeSinceAppForegrounded();
		
		if ( tsf > maxTimeSinceAppWasForegrounded ) {
			Logger.v(LOG_TAG, "IGNORING RemoveScreenSaver command as timeSinceAppForegrounded = " + tsf);
			return;
		}
				
		// With no context or application context the screen wake is skipped without logging.
		if (null != context && null != context.getApplicationContext()) {
			PowerManager pwrMgr = 
					(PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			if (pwrMgr != null){
				PowerManager.WakeLock wl = pwrMgr.newWakeLock(PowerManager.FULL_WAKE_LOCK | 
						PowerManager.ACQUIRE_CAUSES_WAKEUP, "tv::wakelock"); 
				// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired. The 500 ms
				// timeout and the immediate release keep the lock from being held afterwards.
				wl.acquire(500);
				wl.release();
			}
		}				
	}
}
