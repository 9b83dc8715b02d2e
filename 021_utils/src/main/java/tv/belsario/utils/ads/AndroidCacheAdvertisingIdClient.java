package tv.belsario.utils.ads;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;
import tv.belsario.utils.UtilsManager;
import tv.belsario.utils.appstatemonitor.AppStateListener;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/**
 * Reads the device's advertising id and its limit-ad-tracking flag from the secure settings and
 * keeps them, reading them again each time the app comes to the foreground, since the user may
 * have reset the id meanwhile.
 */
public class AndroidCacheAdvertisingIdClient implements AppStateListener {

	private static final String LOG_TAG = AndroidCacheAdvertisingIdClient.class.getSimpleName();

	private static AndroidCacheAdvertisingIdClient sInstance;

	private volatile String adId;
	private volatile boolean limitAdTracking;

	public static synchronized AndroidCacheAdvertisingIdClient getInstance() {
		if (sInstance == null) {
			sInstance = new AndroidCacheAdvertisingIdClient();
		}
		return sInstance;
	}

	/**
	 * Reads the id and the flag in the background from the context given to UtilsManager. A
	 * setting that cannot be read leaves the kept values as they were.
	 */
	public void fetchAndCacheAdId() {
		AsyncManager.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					Context context = UtilsManager.getContext();
					ContentResolver cr = context.getContentResolver();
					limitAdTracking = Settings.Secure.getInt(cr, "limit_ad_tracking", 0) != 0;
					adId = Settings.Secure.getString(cr, "advertising_id");
					Logger.d(LOG_TAG, "Advertising ID = " + adId + ", limit ad tracking = " + limitAdTracking);
				} catch (Exception e) {
					Logger.w(LOG_TAG, "Could not read advertising ID: " + e.getLocalizedMessage());
				}
			}
		});
	}

	/**
	 * Reads the id again each time the app comes to the foreground.
	 */
	public void listenForAppStateChanges() {
		AppStateMonitor.getInstance().addListener(this);
	}

	@Override
	public void onForeground() {
		fetchAndCacheAdId();
	}

	@Override
	public void onBackground() {
	}
}
