/*
 * Singleton that runs the receiver side of the SDK. init resets its state, creates the sync
 * controller, tries to wake the TV over CEC, sets up config without fetching, registers an
 * activity tracker and a connectivity receiver, then checks the LAN. The connection goes through
 * LAN up, config fetched, sync connected and SDK active, with each step calling
 * evaluateConnectionState again. disableSdk detaches the adapter listeners and rolls the dependent
 * flags back, retrying sync a limited number of times. While a video is selected, a 500 ms timer
 * polls the adapter chain, pushes status through the sync controller and sends ad and watch-time
 * metrics. Playback and volume commands are posted to the UI thread against the adapter chain.
 */
package tv.belsario.screen.device;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import java.util.Timer;
import java.util.TimerTask;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SDKMode;
import tv.belsario.config.api.URLMode;
import tv.belsario.config.controller.IDUtils;
import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.adapter.IAdStatusListener;
import tv.belsario.screen.api.adapter.IVideoStatusListener;
import tv.belsario.screen.api.adapter.IVolumeStatusListener;
import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.metrics.MetricsTracker;
import tv.belsario.screen.sync.SyncController;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

public class ScreenController implements
ActivityTracker.ForegroundListener,
IAdStatusListener, IVideoStatusListener, IVolumeStatusListener  {

	private static final String TAG = ScreenController.class.getSimpleName();

	/**
	 * One minute in milliseconds; used for the minimum forward seek and for the minute-based watch
	 * metrics.
	 */
	private static final int MINUTE_MS = 60000;

	public Context appContext;
	public SyncController syncManager;
	public ActivityTracker activityTracker;

	private BroadcastReceiver connectivityReceiver;

	// Playback monitor

	private Timer positionTimer = null;
	/**
	 * Held only around the userPaused reset in onAdCompleted.
	 */
	private final Object adLock = new Object();
	public VideoSession session;

	/**
	 * Minute of the last watch-duration report; reset to 0 for each selected video.
	 */
	int lastReportedMinute = 0;
	/**
	 * True once the current ad's view metric has been sent; cleared on ad start and on video
	 * selection.
	 */
	boolean adMetricsSent = false;

	/**
	 * Created on first getInstance; destroyInstance sets it back to null.
	 */
	public static ScreenController instance; 

	// SDK state variables
	private boolean sdkActive = false;
	private boolean lanConnected = false;
	private boolean configFetched = false;
	private boolean syncConnected = false;
	private boolean inForeground = false;
	/**
	 * Sync reconnect attempts made by disableSdk since the last evaluateConnectionState, which
	 * sets it back to 0; capped by maxRetries (10 unless setMaxRetries changes it).
	 */
	private int retryCount = 0;
	private int maxRetries = 10;

	// Public methods

	private ScreenController() {
		session = new VideoSession();
	}

	public static ScreenController getInstance() {

		if(null == instance) {
			instance = new ScreenController();
			Logger.d(TAG, "New instance of Screen Controller created");
		}

		return instance;
	}

	/**
	 * Can be called again: the previous tracker is unregistered before a new one is registered, so
	 * lifecycle events are not delivered twice. prod picks the PRODUCTION URL mode, otherwise
	 * STAGING.
	 */
	public void init(Application application, String appId, boolean prod) {

		Logger.v(TAG, "In Screen Controller init");

		// Reset all members
		session.reset();

		sdkActive = false;
		lanConnected = false;
		configFetched = false;
		syncConnected = false;
		inForeground = false;

		appContext = application.getApplicationContext();

		// Create the sync manager
		syncManager = new SyncController(true);

		// Turn on TV
		TvPowerHelper.turnOnTvViaCec();

		// Init the config manager

		URLMode urlMode = URLMode.PRODUCTION;
		
		if (prod) {
			urlMode = URLMode.PRODUCTION;
		} else {
			urlMode = URLMode.STAGING;
		}
		Logger.v(TAG, "Initializing config manager without fetch with URLMode=" + urlMode);
		// Only sets up the config manager; the fetch itself happens in evaluateConnectionState
		// once the LAN is up.
		ConfigManager.getInstance().initWithoutFetch(appContext, appId, false, false, urlMode);

		// Register for application lifecycle callbacks 

		if (null != activityTracker) {
			application.unregisterActivityLifecycleCallbacks(activityTracker);
		}
		activityTracker = new ActivityTracker();
		application.registerActivityLifecycleCallbacks(activityTracker);
		activityTracker.addListener(this);

		// Register for WIFI network events

		connectivityReceiver = new ConnectivityReceiver();
		// Registered on the application context; release unregisters it.
		appContext.registerReceiver(connectivityReceiver, 
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		// Initial evaluation of LAN state

		if (IDUtils.isConnectedToLAN()) {
			onLanConnected();
		} else {
			onLanDisconnected();
		}

	}

	public void release() {

		if (null != positionTimer) {
			positionTimer.cancel();
		}

		if (null != syncManager) {
			syncManager.cleanup();
			syncManager = null;
		}

		ConfigManager.removeInstance();

		if (null != activityTracker) {
			activityTracker.removeListener(this);
		}

		if (null != appContext) {
			appContext.unregisterReceiver(connectivityReceiver);
		}
	}

	// UI foreground event

	@Override
	public void onForeground() {
		if (inForeground) {
			return;
		}

		Logger.d(TAG, "App in foreground");

		inForeground = true;
	}

	@Override
	public void onBackground() {
		if (!inForeground) {
			return;
		}

		Logger.d(TAG, "App in background");

		inForeground = false;

		// Let the sync manager know

		if (null != syncManager) {
			syncManager.onAppInBackground();
		}

	}

	// LAN connected event

	private void onLanConnected() {
		// Connectivity broadcasts that leave the LAN state unchanged stop here.
		if (lanConnected) {
			return;
		}

		Logger.v(TAG, "LAN connected");

		lanConnected = true;

		// Process event

		evaluateConnectionState();
	}

	// LAN disconnected event

	private void onLanDisconnected() {
		if (!lanConnected) {
			return;
		}
		Logger.v(TAG, "LAN disconnected");
		lanConnected = false;

		// With lanConnected false, disableSdk also clears configFetched and syncConnected, so a
		// later reconnect starts again from the config fetch.
		disableSdk();
	}

	// Sync Connected event

	public void onSyncConnected() {
		if (syncConnected) {
			return;
		}

		Logger.v(TAG, "SYNC connected");

		syncConnected = true;

		// Process event

		evaluateConnectionState();
	}

	public void onSyncDisconnected() {
		if (!syncConnected) {
			return;
		}

		Logger.v(TAG, "SYNC disconnected");

		syncConnected = false;

		disableSdk();
	}

	// Connection state processing

	public void evaluateConnectionState() {

		// Moves one step per call. For example, with LAN up and no config it fetches the config;
		// on success it calls itself again and starts sync; once onSyncConnected calls it a third
		// time, it activates the SDK. Each call sets retryCount back to 0.
		Logger.v(TAG, "In ProcessOnEvent LAN=" + lanConnected + " Config=" + configFetched + " Sync=" + syncConnected);

		retryCount = 0;

		if(!lanConnected) {

			Logger.w(TAG, "SHOULD NOT HAPPEN - got ON message when not connected");
			return;
		}

		// Config transition

		if(lanConnected && !configFetched) {

			Logger.d(TAG, "Fetching config ...");

			ConfigManager.getInstance().fetchConfigInfo(new ICommandCallback<SDKMode>() {

				@Override
				public void onSuccess(SDKMode result) {

					Logger.d(TAG, "Successfully fetched config.");

					configFetched = true;

					Logger.d(TAG, "Initializing metrics adapter ...");

					MetricsTracker.init();
					MetricsTracker.enable();

					evaluateConnectionState();
				}

				@Override
				public void onFailure(BelsarioError error) {

					Logger.d(TAG, "Failed fetching config");

					// disableSdk then sees no config, clears syncConnected and returns, so the
					// fetch is not retried from here.
					configFetched = false;

					disableSdk();
				}

			});

			return;
		}

		// Sync transition

		if(lanConnected && configFetched && !syncConnected) {

			Logger.v(TAG, "Connecting to sync ...");

			syncManager.init();

			return;
		}

		if(lanConnected && configFetched && syncConnected) {

			Logger.v(TAG, "Activating SDK ...");

			sdkActive = true;

			// Set the listeners again on the current adapter if any

			Belsario.getInstance().getAdapterChain().setVolumeStatusListener(this);
			Belsario.getInstance().getAdapterChain().setAdStatusListener(this);
			Belsario.getInstance().getAdapterChain().setVideoStatusListener(this);
		}
	}

	/**
	 * Order matters: losing LAN clears config and sync, missing config clears sync and returns,
	 * and missing sync makes one init attempt per call while retryCount < maxRetries. With all
	 * three flags still true, it only detaches the listeners and clears sdkActive.
	 */
	public void disableSdk() {

		// Remove the listeners

		Belsario.getInstance().getAdapterChain().setVolumeStatusListener(null);
		Belsario.getInstance().getAdapterChain().setAdStatusListener(null);
		Belsario.getInstance().getAdapterChain().setVideoStatusListener(null);

		sdkActive = false;

		// LAN
		if (!lanConnected) {

			Logger.v(TAG, "Disabling Belsario Screen SDK (not connected to LAN)!");

			// Reset config
			configFetched = false;
			// Reset sync
			syncConnected = false;
		}

		// Config
		if (!configFetched) {

			Logger.v(TAG, "Disabling Belsario Screen SDK (config not fetched)!");

			// Reset sync
			syncConnected = false;

			return;
		}

		// Sync
		if (!syncConnected) {

			if (retryCount < maxRetries) {

				Logger.v(TAG, "OnProcessOFF Connecting to sync again");

				syncManager.init();

				retryCount++;
			}

			return;
		}
	}



	public boolean isSdkActive() {
		return sdkActive;
	}

	/**
	 * Clears the per-video metric state, then polls the adapter every 500 ms, starting at once.
	 */
	public void setSelectedVideo(VideoInfo video) {

		Logger.v(TAG, "In setSelectedVideo " + video);

		adMetricsSent = false;
		lastReportedMinute = 0;

		// Start a session for the video
		session.startSession(video);

		// Initialize the loop for posting status update to the remote
		positionTimer = new Timer();
		positionTimer.scheduleAtFixedRate(new PlaybackPollTask(), 0, 500);
	}

	/**
	 * Sends a last INTERRUPTED status, stops the poll, resets the session, then starts any video
	 * that startVideo queued while this session was running.
	 */
	public void clearSelectedVideo(VideoInfo video) {

		Logger.v(TAG, "In clearSelectedVideo " + video);

		// Send a final interrupted status

		if (null != session.getVideoStatus()) {

			VideoStatus finalStatus = new VideoStatus(session.getVideoStatus());
			finalStatus.mPlaybackStatus = PlaybackStatus.INTERRUPTED;
			session.updateStatus(finalStatus);

			// Send update to log off status

			VideoStatus status = session.getVideoStatus();
			VideoInfo videoToSend = session.getVideoInfo();

			Logger.d(TAG, "Sending sign off message " + status.toString());

			// The sign-off is skipped when the session's status still reads ZOMBIED after the
			// update; send results are ignored.
			if ((null != syncManager) && (status.mPlaybackStatus != PlaybackStatus.ZOMBIED)) {
				syncManager.sendStatus(videoToSend, status, null, new ICommandCallback<Boolean>() {

					@Override
					public void onSuccess(Boolean result) {
					}	

					@Override
					public void onFailure(BelsarioError error) {
					}
				});
			}

		}

		// Reset the playback poll task
		if (null != positionTimer) {
			positionTimer.cancel();
			positionTimer = null;
		}

		session.resetSession();

		// Start a new session based on the queue

		if (null != session.video) {

			Logger.i(TAG, "Switching to next video");

			// The queued video is copied before resetVideo clears the queue.
			startVideo(session.video.copy(), session.position);
			session.resetVideo();
		}
	}

	@Override
	public void onLoadEvent() {
		Logger.v(TAG, "In onLoadEvent");
	}

	@Override
	public void onBufferingEvent() {
		Logger.v(TAG, "In onBufferingEvent");
	}

	@Override
	public void onPausedEvent() {
		Logger.v(TAG, "In onPausedEvent");
	}

	@Override
	public void onFinishedEvent() {
		Logger.v(TAG, "In onFinishedEvent");		
	}

	@Override
	public void onFailedEvent() {
		Logger.v(TAG, "In onFailedEvent");
	}

	@Override
	public void onAdPodStart() {
		Logger.v(TAG, "In onAdPodStart");
		session.adBreak = true;
	}

	@Override
	public void onAdPodEnd() {
		Logger.v(TAG, "In onAdPodEnd");
		session.adBreak = false;
	}

	@Override
	public void onAdStart(String adGUID) {
		Logger.v(TAG, "In onStart");
		// While this is set, the poll task reports PAUSED_BY_AD with the adapter's ad status
		// instead of reading video status.
		session.userPaused = true;
		adMetricsSent = false;
	}

	@Override
	public void onAdFirstQuartile() {
	}

	@Override
	public void onAdMidPoint() {
	}

	@Override
	public void onAdThirdQuartile() {
	}

	@Override
	public void onAdCompleted() {
		Logger.v(TAG, "In onComplete");
		synchronized (adLock) {
			session.userPaused = false;
		}
	}

	@Override
	public void onVolumeChanged(float volume) {
		Logger.v(TAG, "In onVolumeChange");
	}

	public void reset() {

	}

	/**
	 * Does nothing without an app adapter. During a running session the new video is queued and
	 * playback is stopped, and clearSelectedVideo starts it later. Otherwise the app adapter
	 * starts it on the tracker's newest activity, which may be null.
	 */
	public void startVideo(VideoInfo video, int position) {

		Logger.v(TAG, "In start " + video);

		if (null == Belsario.getInstance().getAppAdapter()) {
			Logger.w(TAG, "Ignoring start, app adapter is not set!");
			return;
		}

		// Until session is not over, treat as a switch
		if (session.hasSession()) {

			Logger.d(TAG, "Stopping current video before switching to a new one");

			session.setVideo(video, position);
			stopPlayback();
		} else {
			Logger.d(TAG, "Calling start() on app adapter");
			Belsario.getInstance().getAppAdapter().start(activityTracker.getTopActivity(), video, position);
		}

	}

	public void resumePlayback() {

		// Resumes only from PAUSED_BY_USER; any other state is ignored.
		if (null == session.getVideoStatus()) {
			return;
		} else if (session.getVideoStatus().mPlaybackStatus == PlaybackStatus.PAUSED_BY_USER) {

			AsyncManager.runOnUI(new Runnable() {
				@Override
				public void run() {
					Belsario.getInstance().getAdapterChain().play();
				}
			});

		}
	}

	/**
	 * Pauses only from PLAYING or BUFFERING.
	 */
	public void pausePlayback() {

		if (null == session.getVideoStatus()) {
			return;
		} else if ((session.getVideoStatus().mPlaybackStatus == PlaybackStatus.PLAYING) ||
				(session.getVideoStatus().mPlaybackStatus == PlaybackStatus.BUFFERING) ) {

			// pause playback
			AsyncManager.runOnUI(new Runnable() {
				@Override
				public void run() {
					Belsario.getInstance().getAdapterChain().pause();
				}
			});

		}

	}	

	public void stopPlayback() {

		// Stop is sent only while a session exists.
		if (session.hasSession()) {
			Logger.v(TAG, "Calling stop");
			AsyncManager.runOnUI(new Runnable() {
				@Override
				public void run() {
					Belsario.getInstance().getAdapterChain().stop();
				}
			});

		} else {
			Logger.w(TAG, "Got stop command when video is not playing!");
		}
	}

	public void seekTo(int positionInMs) {

		if (null == session.getVideoStatus()) {
			return;
		}

		// Rejects targets outside 0..duration and, below, states other than PAUSED_BY_USER,
		// BUFFERING and PLAYING.
		if ((positionInMs < 0) || (positionInMs > session.getVideoStatus().mDuration)) {
			return;
		}

		if ((null == Belsario.getInstance().getAdapterChain())) {
			return;
		}

		if ((session.getVideoStatus().mPlaybackStatus != PlaybackStatus.PAUSED_BY_USER) &&
				(session.getVideoStatus().mPlaybackStatus != PlaybackStatus.BUFFERING) &&
				(session.getVideoStatus().mPlaybackStatus != PlaybackStatus.PLAYING)) {

			Logger.v(TAG, "Ignoring seek due to wrong state!");
			return;
		} 
		

		// On API < 19, a forward seek moves by at least one minute
		if ((Build.VERSION.SDK_INT < 19) && 
				(session.getVideoStatus().mPosition > 0) &&
				(positionInMs > session.getVideoStatus().mPosition)) {

			// Example: on API 18 at 120000 ms, a seek to 150000 (30 s ahead) becomes 180000, while
			// a seek to 200000 (80 s ahead) is kept. At position 0 no adjustment is made.
			if ((positionInMs - session.getVideoStatus().mPosition) > MINUTE_MS) {
				// Do nothing
			} else {
				positionInMs = session.getVideoStatus().mPosition + MINUTE_MS;
			}
		}
		// Copied into a final local so that the Runnable can capture it.
		final int finalPositionInMs = positionInMs;
		AsyncManager.runOnUI(new Runnable() {
			@Override
			public void run() {
				Belsario.getInstance().getAdapterChain().seek(finalPositionInMs);		
			};
		});
	}

	public void volumeUp() {
		AsyncManager.runOnUI(new Runnable() {
			@Override
			public void run() {
				// Read and write both happen on the UI thread in 0.1 steps, capped at 1.0 (for
				// example 0.95 becomes 1.0).
				float newVol = Belsario.getInstance().getAdapterChain().getVolume() + 0.1f;
				newVol = Math.min(newVol, 1.0f);
				Belsario.getInstance().getAdapterChain().setVolume(newVol);
			};
		});
	}

	public void volumeDown() {
		AsyncManager.runOnUI(new Runnable() {
			@Override
			public void run() {
				float newVol = Belsario.getInstance().getAdapterChain().getVolume() - 0.1f;
				// Floored at 0.0 (for example 0.05 becomes 0.0).
				newVol = Math.max(newVol, 0.0f);
				Belsario.getInstance().getAdapterChain().setVolume(newVol);
			};
		});
	}
	
	public void mute() {		
		AsyncManager.runOnUI(new Runnable() {
			@Override
			public void run() {
				Belsario.getInstance().getAdapterChain().setMute();
			};
		});
	}

	public VideoStatus getVideoStatus() {

		// Without a session this returns a fresh empty status, not null; null comes only from the
		// adapter chain.
		if (!session.hasSession()) {
			return new VideoStatus();
		}

		VideoStatus videoStatus = Belsario.getInstance().getAdapterChain().getVideoStatus();

		if (null == videoStatus) {
			return null;
		} 

		// Puts the session's GUID on the adapter's status so that reports name the selected video.
		videoStatus.mGUID = session.getVideoInfo().getGUID();

		return videoStatus;
	}

	/**
	 * Cleans up only the sync controller before dropping the instance; the next getInstance builds
	 * a new one that needs init.
	 */
	public static void destroyInstance() {

		if (null != instance) {
			if (null != instance.syncManager) {
				instance.syncManager.cleanup();
			}
		}

		instance = null;
	}

	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	// Inner classes

	private final class PlaybackPollTask extends TimerTask {

		public PlaybackPollTask() {
		}

		/**
		 * Runs on the Timer thread. With no stored status it does nothing. During an ad it copies
		 * the last status as PAUSED_BY_AD. When the session is active it reads a fresh status. The
		 * result is stored, then either sent with metrics or, if ZOMBIED, leads to removing the
		 * video adapter.
		 */
		@Override
		public void run() {

			VideoStatus videoStatus = null;
			AdStatus adStatus = null;

			if (null == session.getVideoStatus()) {
				return;
			} else if (session.userPaused) {

				videoStatus = new VideoStatus(session.getVideoStatus());
				videoStatus.mPlaybackStatus = PlaybackStatus.PAUSED_BY_AD;
				adStatus = Belsario.getInstance().getAdapterChain().getAdStatus();

				// When the adapter has no ad status an empty one is sent, and no ad metric is
				// recorded.
				if (null == adStatus) {
					adStatus = new AdStatus();
				} else {
					// send mAdStatus event to the metrics tracker
					if (!adMetricsSent) {
						// Set before tracking, so each ad is reported at most once until onAdStart
						// clears the flag.
						adMetricsSent = true;
						String adDuration = Integer.toString(adStatus.mDuration);
						String adId = adStatus.mGUID;
						MetricsTracker.trackScreenAdView(videoStatus.mGUID, adId, adDuration);
					}
				}

				Logger.v(TAG, "[AD STATUS] " + videoStatus.mDuration + " " + videoStatus.mPosition);

			} else if (session.active) {
				videoStatus = getVideoStatus();
				if (null != videoStatus) {
					Logger.v(TAG, "[VIDEO STATUS] " + videoStatus.mDuration + " " + videoStatus.mPosition);
				}
			}

			if (null != videoStatus) {

				// Update the local session as well
				session.updateStatus(videoStatus);

				VideoStatus latestVideoStatus = new VideoStatus(session.getVideoStatus());

				if (latestVideoStatus.mPlaybackStatus == PlaybackStatus.ZOMBIED) {
					Belsario.getInstance().removeVideoAdapter();
				} else {
					// The send is not awaited; both callbacks ignore the result.
					syncManager.sendStatus(session.getVideoInfo(), 
							latestVideoStatus, 
							adStatus,
							new ICommandCallback<Boolean>() {

						@Override
						public void onSuccess(Boolean result) {
						}	

						@Override
						public void onFailure(BelsarioError error) {
						}
					});

					// Send watch duration metrics

					if (lastReportedMinute != (videoStatus.mPosition / MINUTE_MS)) {

						// Report metrics every 4 minutes
						if (((videoStatus.mPosition / MINUTE_MS) % 4) == 0) {
							// Example: at 245000 ms the minute is 4, 4 % 4 == 0 and it differs
							// from the last minute 0, so "4" is reported; later ticks in minute 4
							// are skipped, minutes 5–7 fail the modulo test and minute 8 reports.
							// Minute 0 never reports because lastReportedMinute starts at 0.
							lastReportedMinute = (videoStatus.mPosition / MINUTE_MS);
							String watched = Integer.toString((videoStatus.mPosition / MINUTE_MS));
							MetricsTracker.trackScreenTVViewDuration(videoStatus.mGUID, "", 
									Integer.toString(videoStatus.mPosition), 
									Integer.toString(videoStatus.mDuration), 
									watched);
						}

					}

				}
			}


		}
	};

	/**
	 * Reads the LAN state again on every connectivity broadcast; the handlers ignore broadcasts
	 * that leave it unchanged.
	 */
	private class ConnectivityReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (IDUtils.isConnectedToLAN()) {
				onLanConnected();
			} else {
				onLanDisconnected();
			}

		}
	}
}
