/*
 * Mirrors the sync receiver's playback into an Android media session that the Cast media manager
 * advertises, and turns transport commands from that session into sync messages fed back through
 * onReceive. The session is either created here, once senders are active, or taken from a
 * MediaSessionCompatPlayerAdapter. usingAppMediaSession records which kind it is, so that only a
 * session created here is activated, given the callback and released. Outgoing VideoStatusMessage
 * traffic through send drives updateMediaSessionStatus. The connect listener wrapper and
 * setPlayerAdapter drive updateMediaSession. Both methods broadcast the Cast media status after
 * changing the session.
 */
package tv.belsario.screen.repackaged;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.tv.CastReceiverContext;
import com.google.android.gms.cast.tv.media.MediaManager;

import java.util.List;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.screen.api.BelsarioStatusCodes;
import tv.belsario.screen.api.adapter.IPlayerAdapter;
import tv.belsario.screen.api.adapter.MediaSessionCompatPlayerAdapter;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.sync.message.PauseMessage;
import tv.belsario.sync.message.PlayMessage;
import tv.belsario.sync.message.SeekMessage;
import tv.belsario.sync.message.SkipNextMessage;
import tv.belsario.sync.message.SkipPrevMessage;
import tv.belsario.sync.message.StopMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.SyncTextTrack;
import tv.belsario.sync.message.SyncTextTrackStatus;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Extension that exposes the current video through a {@link MediaSessionCompat} registered with
 * the Cast receiver's media manager, and forwards media session commands as sync messages.
 */
@SuppressLint("LongLogTag")
public class ProxyMediaSessionExtension extends SyncReceiverExtension {

    public static final String TAG = "VZBSDK_ProxyMediaSessionExtension";

    /**
     * Session currently exposed to Cast. It is null until updateMediaSession creates one or
     * setPlayerAdapter adopts the app's, and it is set back to null when released or reset.
     */
    public MediaSessionCompat mediaSessionCompat;
    /**
     * Callback created alongside a session built here; it is attached to that session only while
     * the session is owned here, never to the app's session.
     */
    public MediaSessionCallback callback;

    /**
     * True once the app's session has been adopted. While it is true, this class never activates,
     * sets a callback on or releases the session, and setPlaybackState merges into the app's
     * existing state instead of replacing it.
     */
    public boolean usingAppMediaSession;
    /**
     * Maintained by the connect listener wrapper; updateMediaSession does nothing while it is
     * false, so no session is created or published before a sender is active.
     */
    public boolean sendersActive;

    public ProxyMediaSessionExtension(@NonNull Context context, @NonNull BaseSyncReceiverClient2 receiver) {
        super(context, receiver);
    }

    /**
     * Passes super.connect a wrapper listener that forwards every event to the caller's listener.
     * On the senders-active and senders-inactive events, it first updates sendersActive and builds
     * or tears down the session.
     */
    @Override
    public void connect(
            SyncChannelConfig syncChannelConfig,
            String shoshiptKey,
            boolean shouldPlayVideo,
            final BelsarioSessionListener listener) {

        super.connect(syncChannelConfig, shoshiptKey, shouldPlayVideo, new BelsarioSessionListener() {

            @Override
            public void onConnectionSuccess() {
                listener.onConnectionSuccess();
            }

            @Override
            public void onConnectionFailure(BelsarioError error) {
                listener.onConnectionFailure(error);
            }

            @Override
            public void onDisconnection(BelsarioError error) {
                listener.onDisconnection(error);
            }

            @Override
            public void onSenderConnected(String senderId) {
                listener.onSenderConnected(senderId);
            }

            @Override
            public void onSendersActive() {
                // Must be set before updateMediaSession, which otherwise returns early at its
                // sendersActive check.
                sendersActive = true;
                if ( getVideoInfo() != null) {
                    Logger.i(TAG, "Creating and activating the media session");
                    updateMediaSession(getVideoInfo());
                }
                listener.onSendersActive();
            }

            @Override
            public void onSenderDisconnected(String senderId) {
                listener.onSenderDisconnected(senderId);
            }

            @Override
            public void onSendersInactive() {
                sendersActive = false;
                // An adopted app session is left untouched. Only a session created here is
                // detached from its callback, deactivated, released and dropped, so the next
                // active event builds a fresh one.
                if (!usingAppMediaSession && mediaSessionCompat != null) {
                    Logger.i(TAG, "Deactivating the media session");
                    mediaSessionCompat.setCallback(null);
                    mediaSessionCompat.setActive(false);
                    mediaSessionCompat.release();
                    mediaSessionCompat = null;
                }
                listener.onSendersInactive();
            }
        });
    }

    /**
     * Mirrors a status message into the media session before the message goes on to super.send. A
     * null or empty status is skipped, which keeps mapVideoStatus from switching on a null string.
     */
    @Override
    public void send(SyncMessage syncMessage, ICommandCallback callback) {
        if ( syncMessage instanceof VideoStatusMessage) {
            VideoStatusMessage videoStatusMessage = (VideoStatusMessage) syncMessage;
            String videoStatus = videoStatusMessage.getVideoStatus();
            if (!TextUtils.isEmpty(videoStatus)) {
                updateMediaSessionStatus(videoStatusMessage);
            }
        }
        super.send(syncMessage, callback);
    }

    /**
     * Adopts the app's media session when the adapter wraps one, releasing a session created here
     * first, then republishes the session and video info to Cast. For any other adapter the
     * current session is kept, and updateMediaSession builds one if none exists and senders are
     * active.
     */
    @Override
    public void setPlayerAdapter(VideoInfo videoInfo, IPlayerAdapter playerAdapter) {
        super.setPlayerAdapter(videoInfo, playerAdapter);
        if ( playerAdapter instanceof MediaSessionCompatPlayerAdapter) {
            if (!usingAppMediaSession && mediaSessionCompat != null) {
                mediaSessionCompat.setCallback(null);
                mediaSessionCompat.setActive(false);
                mediaSessionCompat.release();
            }
            // Set only after the release check above, so the old session is released only when it
            // was created here.
            usingAppMediaSession = true;
            MediaSessionCompatPlayerAdapter mediaSessionCompatPlayerAdapter = (MediaSessionCompatPlayerAdapter) playerAdapter;
            mediaSessionCompat = mediaSessionCompatPlayerAdapter.getMediaSessionCompat();
        }
        updateMediaSession(videoInfo);
    }

    @Override
    public void resetPlayerAdapter(boolean clearVideo) {
        Logger.d(TAG, String.format("RESET_PLAYER_ADAPTER called - shouldClearVideo %s", clearVideo));
        // With no session, this runs super.resetPlayerAdapter and returns before the Cast token
        // is cleared.
        if (mediaSessionCompat == null) {
            Logger.i(TAG, "resetVideoInfo called when media session is null");
            super.resetPlayerAdapter(clearVideo);
            return;
        }
        // The app's session is only dropped here, not released, since this class does not own it.
        if (!usingAppMediaSession) {
            Logger.v(TAG, "Deactivating and releasing the media session");
            callback = null;
            mediaSessionCompat.setCallback(null);
            mediaSessionCompat.setActive(false);
            mediaSessionCompat.release();
        }
        mediaSessionCompat = null;
        // Clearing the token stops Cast from being handed the session just dropped.
        final CastReceiverContext castReceiverContext = CastReceiverContext.getInstance();
        if (castReceiverContext != null) {
            final MediaManager mediaManager = castReceiverContext.getMediaManager();
            mediaManager.setSessionCompatToken(null);
        }
        super.resetPlayerAdapter(clearVideo);
    }

    /**
     * Bitmask of the six transport actions advertised for a session created here. Skip to next and
     * previous are not included, although the callback handles them.
     */
    @PlaybackStateCompat.Actions
    public long getSupportedActions() {
        @PlaybackStateCompat.Actions long supportedActions =
                PlaybackStateCompat.ACTION_PLAY |
                PlaybackStateCompat.ACTION_PAUSE |
                PlaybackStateCompat.ACTION_STOP |
                PlaybackStateCompat.ACTION_REWIND |
                PlaybackStateCompat.ACTION_FAST_FORWARD |
                PlaybackStateCompat.ACTION_SEEK_TO;
        return supportedActions;
    }

    /**
     * Publishes the session token to the Cast media manager, copies video info into the Cast
     * status and session metadata, resets playback to buffering at position 0, and broadcasts. It
     * returns without effect when the Cast receiver context is missing or no sender is active. A
     * null videoInfo still publishes the token and state but leaves metadata and MediaInfo
     * unchanged.
     */
    public final void updateMediaSession(VideoInfo videoInfo) {
        if (CastReceiverContext.getInstance() == null) {
            Logger.v(TAG, "CastReceiverContext is not initialized");
            return;
        }

        // Ignore any state change if senders are not active
        if (!sendersActive) {
            Logger.v(TAG, "Senders not active, ignore broadcasting message");
            return;
        }

        // Only this branch sets usingAppMediaSession to false. An existing session, whether
        // created earlier here or adopted, is reused as is.
        if (mediaSessionCompat == null) {
            Logger.v(TAG, "Creating MediaSession for video " + (videoInfo != null ? videoInfo.getTitle() : null));
            mediaSessionCompat = new MediaSessionCompat(context, TAG);
            callback = new MediaSessionCallback(mediaSessionCompat);
            usingAppMediaSession = false;
        } else {
            Logger.v(TAG, "App set MediaSession for video " + (videoInfo != null ? videoInfo.getTitle() : null));
        }

        MediaManager mediaManager = CastReceiverContext.getInstance().getMediaManager();
        // Set on every call, so after an adoption Cast is given the app's session token instead of
        // the one created here.
        mediaManager.setSessionCompatToken(mediaSessionCompat.getSessionToken());
        // MediaInfo is copied into the Cast status only for a video, and only when the status
        // modifier exposes a MediaInfo modifier.
        if (videoInfo != null && mediaManager.getMediaStatusModifier().getMediaInfoModifier() != null) {
            VideoInfoConverter converter = new VideoInfoConverter();
            final MediaInfo mediaInfo = converter.toMediaInfo(videoInfo);
            Logger.v(TAG, "Setting MediaInfo " + mediaInfo);
            mediaManager.getMediaStatusModifier().getMediaInfoModifier().setDataFromMediaInfo(mediaInfo);
        }

        if (videoInfo != null) {
            MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, videoInfo.getTitle())
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, videoInfo.getSubtitle())
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, videoInfo.getImageURL())
                    .build();
            mediaSessionCompat.setMetadata(metadata);
        }

        // Each update restarts at buffering and position 0. Later status messages through
        // updateMediaSessionStatus replace this with the real state and position.
        setPlaybackState(PlaybackState.STATE_BUFFERING, 0);

        // Activation and the callback apply only to a session created here; an app session keeps
        // whatever activation and callback the app gave it.
        if (!usingAppMediaSession) {
            Logger.v(TAG, "Activating the media session and broadcasting the status");
            mediaSessionCompat.setCallback(callback);
            mediaSessionCompat.setActive(true);
        }
        mediaManager.broadcastMediaStatus();
    }

    /**
     * Applies one status message to an existing session. It sets the playback state and position
     * from mapVideoStatus, rebuilds the metadata including duration, and sets the current text
     * track as the only active Cast track, then broadcasts. It returns without effect when the
     * Cast context, its media manager or the session is missing, and never creates a session.
     */
    public final void updateMediaSessionStatus(VideoStatusMessage videoStatusMessage) {
        final CastReceiverContext castReceiverContext = CastReceiverContext.getInstance();
        if (castReceiverContext == null) {
            return;
        }
        MediaManager mediaManager = CastReceiverContext.getInstance().getMediaManager();
        if (mediaManager == null) {
            return;
        }

        if (mediaSessionCompat == null) {
            Logger.i(TAG, "Trying to update MediaSession when it is not created yet");
            return;
        }

        setPlaybackState(mapVideoStatus(videoStatusMessage), videoStatusMessage.getVideoPosition());
        // The duration stored here is what onFastForward later reads to clamp its seek target.
        MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, videoStatusMessage.getTitle())
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, videoStatusMessage.getSubTitle())
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, videoStatusMessage.getImageURL())
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, videoStatusMessage.getVideoDuration())
                .build();
        mediaSessionCompat.setMetadata(metadata);

        // Check for subtitle update
        SyncTextTrackStatus closedCaptions = videoStatusMessage.getClosedCaptions();
        if (closedCaptions != null) {
            SyncTextTrack currentTextTrack = closedCaptions.getCurrentTextTrack();
            if (currentTextTrack != null) {
                // Send the active track information to MediaManager
                Logger.v(TAG, "Updating active track " + currentTextTrack.getLanguageCode());
                // Exactly one active track id is set, replacing any others. A status with no
                // current track leaves the active tracks as they were.
                CastReceiverContext.getInstance().getMediaManager().getMediaStatusModifier().getMediaTracksModifier().setActiveTrackIds(new long[]{currentTextTrack.getTrackId()});
            }
        }

        Logger.v(TAG, "Broadcasting videoStatus " + videoStatusMessage.getVideoStatus());
        CastReceiverContext.getInstance().getMediaManager().broadcastMediaStatus();
    }

    /**
     * Maps a status string to a PlaybackStateCompat state, defaulting to playing for any status
     * not listed, for example "PLAYING" or an unknown value. The status must not be null, since
     * switching on a null string throws; send checks for empty first.
     */
    public final int mapVideoStatus(VideoStatusMessage videoStatusMessage) {
        int playbackState = PlaybackStateCompat.STATE_PLAYING;
        String videoStatus = videoStatusMessage.getVideoStatus();
        switch (videoStatus) {
            case "INTERRUPTED":
            case "ZOMBIED":
            case "FINISHED":
                playbackState = PlaybackStateCompat.STATE_STOPPED;
                break;
            case "LOADING":
            case "BUFFERING":
                playbackState = PlaybackStateCompat.STATE_BUFFERING;
                break;
            case "FAILED":
                playbackState = PlaybackStateCompat.STATE_ERROR;
                break;
            case "PAUSED_BY_AD":
            case "PAUSED_BY_USER":
                playbackState = PlaybackStateCompat.STATE_PAUSED;
                break;
        }
        return playbackState;
    }

    /**
     * For an adopted app session, rebuilds the app's current playback state with only the state,
     * position and update time replaced, keeping its actions, speed, queue item, buffered
     * position, custom actions and extras. For a session created here, it sets a plain state at
     * speed 1.0 with getSupportedActions. If any step of reading the app's state yields null,
     * nothing is set and only a warning is logged.
     */
    public final void setPlaybackState(@PlaybackStateCompat.State int state, long position) {

        PlaybackStateCompat.Builder playbackStateBuilder;

        if ( usingAppMediaSession ) {

            //
            // If using App's media session, we need to first get existing PlaybackState information
            // and merge it with update for current state, position etc.
            //
            playbackStateBuilder = new PlaybackStateCompat.Builder();
            final Object mediaSessionObject = mediaSessionCompat.getMediaSession();
            if ( mediaSessionObject instanceof MediaSession) {
                final MediaSession mediaSession = (MediaSession) mediaSessionObject;
                final MediaController mediaController = mediaSession.getController();
                if ( mediaController != null ) {
                    final PlaybackState playbackState = mediaController.getPlaybackState();
                    if ( playbackState != null ) {
                        // Convert to PlaybackStateCompat object to deal with all getters and setters
                        final PlaybackStateCompat playbackStateCompat = PlaybackStateCompat.fromPlaybackState(playbackState);
                        if (playbackStateCompat != null) {
                            playbackStateBuilder.setActions(playbackStateCompat.getActions());
                            // The update time is elapsedRealtime, so controllers extrapolate the
                            // position from this moment at the app's own playback speed.
                            playbackStateBuilder.setState(state, position, playbackStateCompat.getPlaybackSpeed(), SystemClock.elapsedRealtime());
                            playbackStateBuilder.setActiveQueueItemId(playbackStateCompat.getActiveQueueItemId());
                            playbackStateBuilder.setBufferedPosition(playbackStateCompat.getBufferedPosition());

                            final List<PlaybackStateCompat.CustomAction> customActions = playbackStateCompat.getCustomActions();
                            if (customActions != null && !customActions.isEmpty()) {
                                for (PlaybackStateCompat.CustomAction customAction : customActions) {
                                    playbackStateBuilder.addCustomAction(customAction);
                                }
                            }

                            final Bundle extras = playbackStateCompat.getExtras();
                            if (extras != null) {
                                playbackStateBuilder.setExtras(extras);
                            }

                            // Special handling for Error updates
                            if (state == PlaybackStateCompat.STATE_ERROR) {
                                // An error state carries over the app's existing error code and
                                // message; the status message supplies none.
                                playbackStateBuilder.setErrorMessage(playbackStateCompat.getErrorCode(), playbackStateCompat.getErrorMessage());
                            }
                            mediaSessionCompat.setPlaybackState(playbackStateBuilder.build());
                        } else {
                            Logger.w(TAG, "PlaybackStateCompat created out of PlaybackState is null");
                        }
                    } else {
                        Logger.w(TAG, "PlaybackState from MediaController is null");
                    }
                } else {
                    Logger.w(TAG, "MediaController from MediaSession is null");
                }
            } else {
                Logger.w(TAG, "Framework MediaSession object from MediaSessionCompat is not valid - mediaSessionObject = " + mediaSessionObject);
            }

        } else {
            // If we are using a dummy session, setup a simple playback state object
            playbackStateBuilder = new PlaybackStateCompat.Builder()
                .setState(state, position, 1.0f)
                .setActions(getSupportedActions());
            mediaSessionCompat.setPlaybackState(playbackStateBuilder.build());
        }

    }

    /**
     * Receives transport commands for a session created here. Play, pause, seek, skip and stop
     * become sync messages passed to the owner's onReceive. Rewind and fast forward compute a
     * target, update the session state at once, and then seek through the session's own transport
     * controls.
     */
    public class MediaSessionCallback extends MediaSessionCompat.Callback {

        /**
         * Both skips are in milliseconds, matching positions in the playback state.
         */
        public static final int REWIND_SKIP_MS = 10000;
        public static final int FORWARD_SKIP_MS = 10000;

        public final MediaSessionCompat session;
        public final ProxyMediaSessionExtension owner = ProxyMediaSessionExtension.this;

        public MediaSessionCallback(MediaSessionCompat sessionCompat) {
            session = sessionCompat;
        }

        @Override
        public void onPlay() {
            super.onPlay();
            Logger.v(TAG, "BelsarioMediaSessionCallback onPlay");
            // Each message is built from the owner's video info, so nothing is sent while there is
            // none; the same guard appears in every message-building handler.
            if (owner.getVideoInfo() != null) {
                PlayMessageBuilder playMessageBuilder = new PlayMessageBuilder();
                PlayMessage playMessage = playMessageBuilder.buildPlayMessage(owner.getVideoInfo());
                owner.onReceive(playMessage);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            Logger.v(TAG, "BelsarioMediaSessionCallback onPause");
            if (owner.getVideoInfo() != null) {
                final PauseMessageFactory factory = new PauseMessageFactory();
                PauseMessage pauseMessage = factory.createPauseMessage(owner.getVideoInfo());
                owner.onReceive(pauseMessage);
            }
        }

        @Override
        public void onRewind() {
            MediaControllerCompat.TransportControls transportControls = session.getController().getTransportControls();

            long currentPosition = session.getController().getPlaybackState().getPosition();
            // The target is 10000 ms back but never before 1000 ms. Position 25000 gives 15000,
            // and position 4000 gives max(-6000, 1000) = 1000.
            long seekPosition = Math.max(currentPosition - REWIND_SKIP_MS, 1000);
            Logger.v(TAG, "BelsarioMediaSessionCallback onRewind adjusted seek position " + (seekPosition / 1000));

            // Update the media session immediately
            PlaybackStateCompat.Builder playbackStateBuilder = new PlaybackStateCompat.Builder()
                    .setState(session.getController().getPlaybackState().getState(), seekPosition, 1.0f)
                    .setActions(owner.getSupportedActions());
            // The new position is shown to controllers before the seek is requested, and the state
            // code is kept. The seek through transport controls is then dispatched to this
            // session's callback, so it arrives at onSeekTo and becomes a SeekMessage.
            session.setPlaybackState(playbackStateBuilder.build());

            // Send seek to the player
            transportControls.seekTo(seekPosition);
        }

        @Override
        public void onFastForward() {
            MediaControllerCompat.TransportControls transportControls = session.getController().getTransportControls();
            long currentPosition = session.getController().getPlaybackState().getPosition();
            // The duration comes from metadata set by updateMediaSessionStatus. getLong gives 0
            // when no duration is stored, which skips the clamp.
            long duration = session.getController().getMetadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
            // When a duration is known, clamped to 2000 ms before it. For example, position 95000
            // with duration 100000 gives min(105000, 98000) = 98000.
            long seekPosition = currentPosition + FORWARD_SKIP_MS;
            if (duration > 0) {
                // The outer max keeps the target non-negative for durations under 2000 ms.
                // Duration 1500 gives min(target, -500) = -500, then 0.
                seekPosition = Math.max(Math.min(seekPosition, duration - 2000), 0);
            }
            Logger.v(TAG, "BelsarioMediaSessionCallback onFastForward adjusted seek position " + (seekPosition / 1000) + " duration " + duration);

            // Update the media session immediately
            PlaybackStateCompat.Builder playbackStateBuilder = new PlaybackStateCompat.Builder()
                    .setState(session.getController().getPlaybackState().getState(), seekPosition, 1.0f)
                    .setActions(owner.getSupportedActions());
            // As in onRewind, the session state moves first, and the seek below then reaches
            // onSeekTo through the session's callback.
            session.setPlaybackState(playbackStateBuilder.build());

            // Send seek to the player
            transportControls.seekTo(seekPosition);
        }

        @Override
        public void onSeekTo(long pos) {
            super.onSeekTo(pos);
            Logger.v(TAG, "BelsarioMediaSessionCallback onSeekTo " + (pos / 1000));
            if (owner.getVideoInfo() != null) {
                SeekMessageBuilder seekMessageBuilder = new SeekMessageBuilder();
                // pos is passed through in milliseconds; the log shows it in whole seconds.
                SeekMessage seekMessage = seekMessageBuilder.createSeekMessage(owner.getVideoInfo(), pos);
                owner.onReceive(seekMessage);
            }
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            Log.d(TAG, "BelsarioMediaSessionCallback onSkipToNext");
            if (owner.getVideoInfo() != null) {
                final SkipNextMessageFactory factory = new SkipNextMessageFactory();
                final SkipNextMessage skipNextMessage = factory.createSkipNextMessage(owner.getVideoInfo());
                owner.onReceive(skipNextMessage);
            }
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            Log.d(TAG, "BelsarioMediaSessionCallback onSkipToPrevious");
            if (owner.getVideoInfo() != null) {
                final SkipPrevMessageFactory factory = new SkipPrevMessageFactory();
                final SkipPrevMessage skipPrevMessage = factory.createSkipPrevMessage(owner.getVideoInfo());
                owner.onReceive(skipPrevMessage);
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            if (owner.getVideoInfo() != null) {
                final StopMessageFactory factory = new StopMessageFactory();
                // The stop message is built with the debug string BelsarioStatusCodes gives for
                // code 101.
                final StopMessage stopMessage = factory.createStopMessage(owner.getVideoInfo(), BelsarioStatusCodes.debugString(101));
                owner.onReceive(stopMessage);
            }

            Log.d(TAG, "BelsarioMediaSessionCallback onStop");
        }

    }

}
