package tv.belsario.screen.model.sync.implementations.atv;

import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.tv.CastReceiverContext;
import com.google.android.gms.cast.tv.media.MediaManager;
import com.google.android.gms.cast.tv.media.MediaTracksModifier;

import java.util.List;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.model.sync.base.BaseReceiverSyncClient;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.factory.SyncChannelFactory;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.SyncTextTrack;
import tv.belsario.sync.message.SyncTextTrackStatus;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

/**
 * Mirrors sync-channel video status into a MediaSessionCompat and the Cast receiver's MediaManager
 * so sender apps see playback state. appHandlesMediaSession decides who activates and releases
 * that session.
 */
public class ATVSyncClient extends
		BaseReceiverSyncClient
{

	private final static String LOG_TAG = "VZBSDK_ATVSyncClient";

	private Context context;

	private MediaSessionCompat mMediaSession;

	//Local flag to indicate if the app created the media session or the sdk created it
	private boolean appHandlesMediaSession;

	/**
	 * The context is used only when the SDK has to create its own media session.
	 */
	public ATVSyncClient(Context context) {
		this.context = context;
	}

	/**
	 * The channel is created only on the first call and reused after that, but this client is
	 * added as a receiver on every call.
	 */
	@Override
	public void postConnect(SyncChannelConfig channelConfig, String alias, boolean reconnect, IChannelProvider.IChannelStatusCallback callback) {
		Log.v(LOG_TAG, "postConnect");

		//Create channel based on the details passed here
		if (null == mSyncChannel) {
			//This postConnect method may be called repeatedly but only the first time the channel must be created
			//Else, each one results in an independent sync channel being created
			mSyncChannel = SyncChannelFactory.create(channelConfig);
			Log.v(LOG_TAG, "created sync channel with id " + mSyncChannel.getChannelID());
		}

		//we have a mSyncChannel
		mSyncChannel.addReceiver(this);
	}

	/**
	 * The order matters. The session must exist before its token goes to Cast, and the buffering
	 * state is set before the broadcast so senders get token, info and state together. If
	 * CastReceiverContext is missing, only the base class is updated and no session is created.
	 */
	@Override
	public void setVideoInfo(@NonNull VideoInfo videoInfo) {
		super.setVideoInfo(videoInfo);

		// Make sure that the Cast context is available
		if (null == CastReceiverContext.getInstance()) {
			Logger.v(LOG_TAG, "CastReceiverContext is not initialized");
			return;
		}

		// An existing session is reused, whoever created it. appHandlesMediaSession is cleared
		// only when a new session is created here.
		if (null == mMediaSession) {
			// No media session was supplied by the app, so the SDK creates one
			Logger.v(LOG_TAG, "Creating MediaSession for video " + videoInfo.getTitle());
			mMediaSession = new MediaSessionCompat(context, LOG_TAG);
			appHandlesMediaSession = false;	//Indicate that SDK created the media session
		} else {
			Logger.v(LOG_TAG, "App set MediaSession for video " + videoInfo.getTitle());
		}

		// Process Video, set different aspects
		// Tell GC that we have a session associated, along with details on the video being played
		MediaManager mediaManager = CastReceiverContext.getInstance().getMediaManager();

		// Tell GC to use a session token to communicate with the app for video details
		mediaManager.setSessionCompatToken(mMediaSession.getSessionToken());

		// MediaInfo is pushed only when the receiver exposes a MediaInfoModifier. Otherwise
		// senders rely on the session metadata alone.
		if (null != mediaManager.getMediaStatusModifier().getMediaInfoModifier()) {
			// Additionally set video details if supported
			MediaInfo mediaInfo = new GCTVConverter().videoInfoToMediaInfo(videoInfo);
			Logger.v(LOG_TAG, "Setting MediaInfo " + mediaInfo);
			mediaManager.getMediaStatusModifier().getMediaInfoModifier().setDataFromMediaInfo(mediaInfo);
		}

		if (null != videoInfo) {
			// Save media metadata in the media session
			MediaMetadataCompat metadataCompat = new MediaMetadataCompat.Builder().putString(
					MediaMetadataCompat.METADATA_KEY_TITLE, videoInfo.getTitle())
					.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, videoInfo.getSubtitle())
					.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, videoInfo.getImageURL())
					.build();
			mMediaSession.setMetadata(metadataCompat);
		}

		// Broadcast media state to the sender apps
		updatePlaybackState(PlaybackState.STATE_BUFFERING, 0);
		// An app-supplied session is never activated here; its lifecycle stays with the app.
		if (!appHandlesMediaSession) {
			Logger.v(LOG_TAG, "Activating the media session and broadcasting the status");
			//Only activate the media session when the SDK has created it

			mMediaSession.setActive(true);
		}

		mediaManager.broadcastMediaStatus();

	}

	/**
	 * The flag and session are set before delegating, so the one-argument overload finds a
	 * non-null session and skips creating its own.
	 */
	@Override
	public void setVideoInfo(@NonNull VideoInfo videoInfo, @NonNull MediaSessionCompat mediaSessionCompat) {
		super.setVideoInfo(videoInfo, mediaSessionCompat);

		if (null != mMediaSession && !appHandlesMediaSession && mMediaSession != mediaSessionCompat) {
			mMediaSession.setActive(false);
			mMediaSession.release();
		}
		appHandlesMediaSession = true;	//Indicate that App created media session
		mMediaSession = mediaSessionCompat;

		setVideoInfo(videoInfo);

	}

	/**
	 * Stops playback, then deactivates and releases the session only if the SDK owns it. The
	 * reference and Cast token are cleared either way, so the next setVideoInfo starts from a
	 * fresh session.
	 */
	@Override
	public void resetVideoInfo() {
		super.resetVideoInfo();

		// Make sure that the media session is valid
		if (null == mMediaSession) {
			Logger.i(LOG_TAG, "resetVideoInfo called when media session is null");
			return;
		}

		Logger.i(LOG_TAG, "Setting playback state to STOPPED");
		updatePlaybackState(PlaybackState.STATE_STOPPED, 0);

		if (!appHandlesMediaSession) {
			Logger.v(LOG_TAG, "Deactivating and releasing MediaSession");
			//Only deactivate and release the media session when the SDK has created it

			mMediaSession.setActive(false);
			mMediaSession.release();
		}

		mMediaSession = null;
		if (null != CastReceiverContext.getInstance()) {
			CastReceiverContext.getInstance().getMediaManager().setSessionCompatToken(null);
		}

	}

	/**
	 * Only a VideoStatusMessage with a non-empty status updates the session. Every message,
	 * including those, is still passed on to the base class.
	 */
	@Override
	public void send(SyncMessage message, ICommandCallback callback) {

		if (message instanceof VideoStatusMessage) {
			VideoStatusMessage statusMessage = (VideoStatusMessage) message;
			if (!TextUtils.isEmpty(statusMessage.getVideoStatus())) {
				updateMediaSession(statusMessage);
			}
		}

		super.send(message, callback);
	}

	/**
	 * This is a no-op until setVideoInfo has set up a session, and again after resetVideoInfo.
	 * Unlike setVideoInfo, it also publishes the duration.
	 */
	private void updateMediaSession(VideoStatusMessage videoStatusMessage) {

		// Make sure that the Cast context is available
		if (null == CastReceiverContext.getInstance() || null == CastReceiverContext.getInstance().getMediaManager()) {
			return;
		}

		if (null == mMediaSession) {
			// Media session is not created yet.
			// Log a message indicating this and return.
			Logger.i(LOG_TAG, "Trying to update MediaSession when it is not created yet");
			return;
		}

		Logger.v(LOG_TAG, "VideoStatus " + videoStatusMessage.getVideoStatus());

		// Tell Cast the real-time state of media playback so that it can
		// relay it to the sender apps
		int playbackState = getPlaybackState(videoStatusMessage);
		updatePlaybackState(playbackState, videoStatusMessage.getVideoPosition());

		// Save media metadata in the media session
		MediaMetadataCompat metadataCompat = new MediaMetadataCompat.Builder().putString(
				MediaMetadataCompat.METADATA_KEY_TITLE, videoStatusMessage.getTitle())
				.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, videoStatusMessage.getSubTitle())
				.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, videoStatusMessage.getImageURL())
				.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, videoStatusMessage.getVideoDuration())
				.build();
		mMediaSession.setMetadata(metadataCompat);

		// Set track information
		SyncTextTrackStatus textTrackStatus = videoStatusMessage.getClosedCaptions();
		// Only the current caption track is published, as the sole active track ID. This replaces
		// whatever active IDs were set before.
		if (null != textTrackStatus) {
			SyncTextTrack activeTextTrack = textTrackStatus.getCurrentTextTrack();
			if (null != activeTextTrack) {
				Logger.v(LOG_TAG, "Updating active track " + activeTextTrack.getLanguageCode());
				MediaTracksModifier tracksModifier =
						CastReceiverContext.getInstance().getMediaManager().getMediaStatusModifier().getMediaTracksModifier();
				tracksModifier.setActiveTrackIds(new long[] {
						activeTextTrack.getTrackId()
				});
			}
		}

		// Broadcast media state to the sender apps
		CastReceiverContext.getInstance().getMediaManager().broadcastMediaStatus();

	}

	/**
	 * Any status not listed maps to STATE_PLAYING. For example, "PAUSED_BY_AD" gives STATE_PAUSED
	 * and "ZOMBIED" gives STATE_STOPPED. Callers must not pass a null status, because switching on
	 * a null String throws.
	 */
	private int getPlaybackState(VideoStatusMessage videoStatusMessage)
	{
		int playbackState;
		switch (videoStatusMessage.getVideoStatus())
		{
			case "LOADING":
			case "BUFFERING":
				playbackState = PlaybackState.STATE_BUFFERING;
				break;
			case "PAUSED_BY_USER":
			case "PAUSED_BY_AD":
				playbackState = PlaybackState.STATE_PAUSED;
				break;
			case "FAILED":
				playbackState = PlaybackState.STATE_ERROR;
				break;
			case "INTERRUPTED":
			case "FINISHED":
			case "ZOMBIED":
				playbackState = PlaybackState.STATE_STOPPED;
				break;
			default:
				playbackState = PlaybackState.STATE_PLAYING;
				break;
		}

		return playbackState;
	}

	/**
	 * For an app-owned session, the app's current playback state is copied and only state and
	 * position are replaced with the SDK's values. If the framework session, controller, state or
	 * its compat conversion is missing, nothing is set and only a warning is logged. For an
	 * SDK-owned session, state and position are written at speed 1.0.
	 */
	private void updatePlaybackState(int sdkEvaluatedPlaybackState, long sdkEvaluatedPosition) {

		if (appHandlesMediaSession) {

			// Create the PlayBackState builder
			PlaybackStateCompat.Builder psBuilder = new PlaybackStateCompat.Builder();

			// If the app created the media session, then some things should be copied like actions
			Object mediaSessionObject = mMediaSession.getMediaSession();
			if (mediaSessionObject instanceof MediaSession) {
				MediaSession mediaSession = (MediaSession)mediaSessionObject;
				MediaController mediaController = mediaSession.getController();
				if (null != mediaController) {
					PlaybackState playbackState = mediaController.getPlaybackState();
					if (null != playbackState) {
						PlaybackStateCompat playbackStateCompat = PlaybackStateCompat.fromPlaybackState(playbackState);
						if (null != playbackStateCompat) {
							long actions = playbackStateCompat.getActions();
							psBuilder.setActions(actions);
							float playbackSpeed = playbackStateCompat.getPlaybackSpeed();	//This is really state information, but for sake of simplicity.
							// A fresh update time marks when the position was sampled, which is
							// what consumers extrapolate the current position from.
							long updateTime = SystemClock.elapsedRealtime();	//This is really state information, but for sake of simplicity.
							psBuilder.setState(sdkEvaluatedPlaybackState, sdkEvaluatedPosition, playbackSpeed, updateTime);
							long activeQueueItemId = playbackStateCompat.getActiveQueueItemId();
							psBuilder.setActiveQueueItemId(activeQueueItemId);
							long bufferedPosition = playbackStateCompat.getBufferedPosition();
							psBuilder.setBufferedPosition(bufferedPosition);
							List<PlaybackStateCompat.CustomAction> customActions = playbackStateCompat.getCustomActions();
							if (null != customActions && !customActions.isEmpty()) {
								for (PlaybackStateCompat.CustomAction customAction : customActions) {
									psBuilder.addCustomAction(customAction);
								}
							}
							Bundle extras = playbackStateCompat.getExtras();
							if (null != extras) {
								psBuilder.setExtras(extras);
							}
							// The app's error code and message are carried over only when the SDK
							// itself reports STATE_ERROR.
							if (sdkEvaluatedPlaybackState == PlaybackStateCompat.STATE_ERROR) {
								int errorCode = playbackStateCompat.getErrorCode();
								CharSequence errorMsg = playbackStateCompat.getErrorMessage();
								psBuilder.setErrorMessage(errorCode, errorMsg);
							}
							mMediaSession.setPlaybackState(psBuilder.build());
							Logger.v(LOG_TAG, "Setting app created MediaSessionCompat playback state with SDK evaluated state = " + sdkEvaluatedPlaybackState
									+ " and SDK evaluated position = " + sdkEvaluatedPosition
									+ " and also, values copied from app created MediaSession actions = " + actions + " playback speed = " + playbackSpeed
									+ " update time = " + updateTime + " active queue item id = " + activeQueueItemId + " buffered position = " + bufferedPosition
									+ " custom actions = " + customActions + " extras = " + extras
									+ " and any error message if relevant");
						} else {
							Logger.w(LOG_TAG, "PlaybackStateCompat created out of PlaybackState is null");
						}
					} else {
						Logger.w(LOG_TAG, "PlaybackState from MediaController is null");
					}
				} else {
					Logger.w(LOG_TAG, "MediaController from MediaSession is null");
				}
			} else {
				Logger.w(LOG_TAG, "Framework MediaSession object from MediaSessionCompat is not valid - mediaSessionObject = " + mediaSessionObject);
			}

		} else {
			// If the SDK created the media session, then only state and position are required to be updated
			Logger.v(LOG_TAG, "Setting SDK created MediaSessionCompat playback state - " + "state = " + sdkEvaluatedPlaybackState + " position = " + sdkEvaluatedPosition);
			// The three-argument setState stamps the current elapsedRealtime as the update time.
			PlaybackStateCompat.Builder psBuilder = new PlaybackStateCompat.Builder().setState(sdkEvaluatedPlaybackState, sdkEvaluatedPosition, 1.0f);
			// Tell Cast the real-time state of media playback so that it can
			// relay it to the sender apps
			mMediaSession.setPlaybackState(psBuilder.build());
		}

	}

}
