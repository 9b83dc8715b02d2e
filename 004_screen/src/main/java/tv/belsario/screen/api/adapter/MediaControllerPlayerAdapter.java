/*
 * Routes Belsario player commands to a media session controller and reads playback state back from
 * it. Every command first resolves the controller through getMediaController, which prefers one
 * set explicitly and otherwise asks the activity held by the parent adapter, so setActivity or
 * setMediaController must have been called for commands to take effect. getVideoStatus merges the
 * controller's PlaybackState and MediaMetadata into one VideoStatus, with the state taking
 * priority for duration. Calls not overridden here, such as the no-argument stop and the long form
 * of seek, go to VZBAdapter's forwarding to its next adapter.
 */
package tv.belsario.screen.api.adapter;

import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.Nullable;

import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.utils.Logger;

/**
 * Sends Belsario commands to a MediaControllerCompat's transport controls and builds VideoStatus
 * from its PlaybackState and metadata. If no controller can be found, each command does nothing.
 */
public class MediaControllerPlayerAdapter extends BelsarioPlayerAdapter
{
    private static final String TAG = "VZBSDK_" + MediaControllerPlayerAdapter.class.getSimpleName();

    /**
     * Set only through setMediaController. While non-null it takes precedence over the activity's
     * controller, and setting it back to null restores the activity lookup.
     */
    private MediaControllerCompat controller = null;

    /**
     * Convenience method to allow apps to set the MediaControllerCompat at a later point in time and not at the very beginning.
     * Or set the MediaControllerCompat in order to override the automatically retrieved mediaController from activity
     */
    public void setMediaController(MediaControllerCompat mediaController) {
        controller = mediaController;
    }

    /**
     * Returns the MediaControllerCompat set by the app, or else the one attached to the activity.
     */
    @Nullable
    protected MediaControllerCompat getMediaController() {
        // When an activity is present, its controller is returned even if none is attached to it,
        // so a null result can come back without the warning below.
        if (controller != null) {
            return controller;
        }

        if (getActivity() != null) {
            return MediaControllerCompat.getMediaController(getActivity());
        }

        Logger.w(TAG, "MediaControllerCompat is null!");

        return null;
    }

    @Override
    public void play() {
        // Logs under the same tag that VZBAdapter uses, so these lines sit alongside the chain's
        // forwarding logs.
        Logger.v("VZBSDKPlayerAdapter", "PLAY         | " + MediaControllerPlayerAdapter.class.getName());
        MediaControllerCompat mediaController = getMediaController();
        if (mediaController != null) {
            mediaController.getTransportControls().play();
        }
    }


    @Override
    public void pause() {
        Logger.v("VZBSDKPlayerAdapter", "PAUSE        | " + MediaControllerPlayerAdapter.class.getName());
        MediaControllerCompat mediaController = getMediaController();
        if (mediaController != null) {
            mediaController.getTransportControls().pause();
        }
    }

    @Override
    public void seek(int msec) {
        Logger.v("VZBSDKPlayerAdapter", "SEEK         | " + MediaControllerPlayerAdapter.class.getName());
        MediaControllerCompat mediaController = getMediaController();
        if (mediaController != null) {
            // Only the int form of seek reaches the controller here; the value is widened to long
            // for seekTo.
            mediaController.getTransportControls().seekTo(msec);
        }
    }

    @Override
    public void skipNext() {
        Logger.v("VZBSDKPlayerAdapter", "SKIPNEXT     | " + MediaControllerPlayerAdapter.class.getName());
        MediaControllerCompat mediaController = getMediaController();
        if (mediaController != null) {
            mediaController.getTransportControls().skipToNext();
        }
    }

    @Override
    public void skipPrev() {
        Logger.v("VZBSDKPlayerAdapter", "SKIPPREV     | " + MediaControllerPlayerAdapter.class.getName());
        MediaControllerCompat mediaController = getMediaController();
        if (mediaController != null) {
            mediaController.getTransportControls().skipToPrevious();
        }
    }

    @Override
    public void stop(int stopReason) {
        Logger.v("VZBSDKPlayerAdapter", "STOP         | " + MediaControllerPlayerAdapter.class.getName());
        MediaControllerCompat mediaController = getMediaController();
        // The stop reason is not used; every reason results in the same transport stop.
        if (mediaController != null) {
            mediaController.getTransportControls().stop();
        }
    }

    @Override
    public VideoStatus getVideoStatus()
    {
        Logger.v("VZBSDKPlayerAdapter", "VIDEO_STATUS | " + MediaControllerPlayerAdapter.class.getName());

        VideoStatus videoStatus = new VideoStatus();
        // These defaults survive when there is no controller or no state: status UNKNOWN and
        // duration -1.
        videoStatus.mPlaybackStatus = PlaybackStatus.UNKNOWN;
        videoStatus.setDuration(-1);

        MediaControllerCompat mediaController = getMediaController();
        if (mediaController != null)
        {
            PlaybackStateCompat pbState = mediaController.getPlaybackState();
            // When the controller has no PlaybackState, status and duration keep their defaults,
            // but the metadata block below still runs and can supply the media id and duration.
            if (pbState != null)
            {
                // Get the video status information from the PlaybackState

                // playback status
                if (pbState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                    videoStatus.mPlaybackStatus = PlaybackStatus.PLAYING;
                } else if (pbState.getState() == PlaybackStateCompat.STATE_PAUSED) {
                    videoStatus.mPlaybackStatus = PlaybackStatus.PAUSED_BY_USER;
                } else if (pbState.getState() == PlaybackStateCompat.STATE_BUFFERING) {
                    videoStatus.mPlaybackStatus = PlaybackStatus.BUFFERING;
                } else if (pbState.getState() == PlaybackStateCompat.STATE_ERROR) {
                    videoStatus.mPlaybackStatus = PlaybackStatus.FAILED;
                } else if (pbState.getState() == PlaybackStateCompat.STATE_STOPPED) {
                    videoStatus.mPlaybackStatus = PlaybackStatus.INTERRUPTED;
                } else if (pbState.getState() == PlaybackStateCompat.STATE_NONE) {
                    videoStatus.mPlaybackStatus = PlaybackStatus.UNKNOWN;
                }

                // position
                videoStatus.setPosition((int) pbState.getPosition());

                // duration
                Bundle extras = pbState.getExtras();
                // Bundle.getLong yields 0 when the duration key is absent, which fails the > 0
                // test and leaves duration at -1.
                if (extras != null)
                {
                    long duration = extras.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
                    // Example: extras holding 120000 set the duration to 120000 ms; a stored 0 or
                    // a negative value is ignored.
                    if (duration > 0)
                    {
                        videoStatus.setDuration((int)duration);
                        Logger.v(TAG, "Duration in PlaybackState = " + duration);
                    }
                }
            }

            // Fill in properties that are only reported through the MediaMetadata
            MediaMetadataCompat metaData = mediaController.getMetadata();
            if (metaData != null) {

                // mediaId, if specified
                if (metaData.containsKey(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)) {
                    // The same media id is stored as both GUID and LUID; when the key is absent,
                    // both keep the values VideoStatus started with.
                    videoStatus.mGUID = metaData.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
                    videoStatus.mLUID = metaData.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
                }

                // duration -- only if the PlaybackState did not report one
                if (videoStatus.getDuration() <= 0 &&
                        metaData.containsKey(MediaMetadataCompat.METADATA_KEY_DURATION)) {
                    // Example: state extras without a duration leave -1, so a metadata duration of
                    // 90000 becomes the reported value. Had the extras given 60000, this block
                    // would be skipped.
                    long duration = metaData.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
                    if (duration > 0) {
                        videoStatus.setDuration((int)duration);
                        Logger.v(TAG, "Duration in MediaMetadata = " + duration);
                    }
                }
            }
        }
        // Never null here, unlike VZBAdapter, which returns null when there is no next adapter.
        return videoStatus;
    }

}
