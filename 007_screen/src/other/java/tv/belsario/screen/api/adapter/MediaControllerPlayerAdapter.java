/*
 * Routes remote transport commands to a media controller's transport controls, and builds a
 * VideoStatus from that controller's playback state and metadata. Each call resolves the
 * controller afresh through getMediaController. A controller set by setMediaController wins;
 * otherwise it is looked up from the current activity, and if neither exists the command does
 * nothing. None of the overrides here calls super, so these commands end at this adapter. Only the
 * int seek overload is overridden, so seek(long) keeps the inherited behaviour.
 */
package tv.belsario.screen.api.adapter;

import android.media.MediaMetadata;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.utils.Logger;

/**
 * Extend this class to create your BelsarioPlayerAdapter.
 * This adapter will receive remote commands and send them to a
 * {@link MediaControllerCompat} that your app has setup.
 *
 *
 */
public class MediaControllerPlayerAdapter extends BelsarioPlayerAdapter {

    private static final String LOG_TAG = "VZBSDK_MediaControllerPlayerAdapter";

    /**
     * Stays null until setMediaController is called; setting null again falls back to the activity
     * lookup.
     */
    private MediaControllerCompat mMediaControllerCompat;

    /**
     * A controller set here takes priority over the activity's controller for every later command
     * and status call.
     */
    public void setMediaController(MediaControllerCompat mediaControllerCompat) {
        mMediaControllerCompat = mediaControllerCompat;
    }

    /**
     * Lazy load the media controller. Get from current activity if not already set through setMediaController
     *
     * @return Media controller object or null
     */
    protected MediaControllerCompat getMediaController() {
        if (null != mMediaControllerCompat) {
            return mMediaControllerCompat;
        } else if (null != getActivity()) {
            // The lookup result is not cached, so a controller attached to the activity later is
            // picked up on the next call; this lookup can still return null.
            return MediaControllerCompat.getMediaController(getActivity());
        } else {
            Logger.w(LOG_TAG, "MediaControllerCompat is null!");
            return null;
        }
    }

    @Override
    public void play() {
        // Logged under the same tag the chained adapters use, not under this class's own LOG_TAG.
        Logger.v("VZBSDKPlayerAdapter", "PLAY         | " + getClass().getName());

        MediaControllerCompat mediaController = getMediaController();

        if (null != mediaController) {
            mediaController.getTransportControls().play();
        }
    }

    @Override
    public void pause() {
        Logger.v("VZBSDKPlayerAdapter", "PAUSE        | " + getClass().getName());

        MediaControllerCompat mediaController = getMediaController();

        if (null != mediaController) {
            mediaController.getTransportControls().pause();
        }
    }

    @Override
    public void seek(int position) {

        Logger.v("VZBSDKPlayerAdapter", "SEEK         | " + getClass().getName());

        MediaControllerCompat mediaController = getMediaController();

        if (null != mediaController) {
            mediaController.getTransportControls().seekTo(position);
        }
    }

    @Override
    public void skipNext() {
        Logger.v("VZBSDKPlayerAdapter", "SKIPNEXT     | " + getClass().getName());

        MediaControllerCompat mediaController = getMediaController();

        if (null != mediaController) {
            mediaController.getTransportControls().skipToNext();
        }
    }

    @Override
    public void skipPrev() {
        Logger.v("VZBSDKPlayerAdapter", "SKIPPREV     | " + getClass().getName());

        MediaControllerCompat mediaController = getMediaController();

        if (null != mediaController) {
            mediaController.getTransportControls().skipToPrevious();
        }
    }

    @Override
    public void stop(int reason) {
        Logger.v("VZBSDKPlayerAdapter", "STOP         | " + getClass().getName());

        MediaControllerCompat mediaController = getMediaController();

        if (null != mediaController) {
            mediaController.getTransportControls().stop();
        }
    }

    @Override
    public VideoStatus getVideoStatus() {
        Logger.v("VZBSDKPlayerAdapter", "VIDEO_STATUS | " + getClass().getName());

        VideoStatus videoStatus = new VideoStatus();

        // UNKNOWN and a duration of -1 are what gets reported when there is no controller, no
        // playback state or no positive duration.
        videoStatus.mPlaybackStatus = PlaybackStatus.UNKNOWN;

        videoStatus.setDuration(-1);

        MediaControllerCompat mediaController = getMediaController();

        if (null != mediaController) {

            PlaybackStateCompat playbackState = mediaController.getPlaybackState();

            if (null != playbackState) {

                // Five playback states are mapped; any other state, such as fast-forwarding,
                // leaves the UNKNOWN set above.
                if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                    videoStatus.mPlaybackStatus = PlaybackStatus.PLAYING;

                } else if (playbackState.getState() == PlaybackStateCompat.STATE_PAUSED) {
                    videoStatus.mPlaybackStatus = PlaybackStatus.PAUSED_BY_USER;

                } else if (playbackState.getState() == PlaybackStateCompat.STATE_BUFFERING) {
                    videoStatus.mPlaybackStatus = PlaybackStatus.BUFFERING;

                } else if (playbackState.getState() == PlaybackStateCompat.STATE_ERROR) {
                    videoStatus.mPlaybackStatus = PlaybackStatus.FAILED;

                } else if (playbackState.getState() == PlaybackStateCompat.STATE_STOPPED) {
                    videoStatus.mPlaybackStatus = PlaybackStatus.INTERRUPTED;

                } else if (playbackState.getState() == PlaybackStateCompat.STATE_NONE) {
                    videoStatus.mPlaybackStatus = PlaybackStatus.UNKNOWN;
                }

                // The long position in milliseconds is narrowed to int, so it is reported
                // unchanged only while it stays at or below 2,147,483,647 ms.
                videoStatus.setPosition((int)playbackState.getPosition());

                // Get duration
                Bundle bundle = playbackState.getExtras();

                if (null != bundle) {
                    // Bundle.getLong returns 0 for a missing key, so the positive check treats an
                    // absent duration and a zero duration alike. For example, an extra of 120000
                    // sets the duration, and the metadata fallback below is then skipped.
                    long duration = bundle.getLong(MediaMetadata.METADATA_KEY_DURATION);
                    if (duration > 0) {
                        videoStatus.setDuration((int) duration);
                        Logger.v(LOG_TAG, "Duration in PlaybackState = " + duration);
                    }
                }

            }

            MediaMetadataCompat mediaMetadata = mediaController.getMetadata();

            if (null != mediaMetadata) {
                if (mediaMetadata.containsKey(MediaMetadata.METADATA_KEY_MEDIA_ID)) {
                    // The same media id fills both identifiers.
                    videoStatus.mGUID = mediaMetadata.getString(MediaMetadata.METADATA_KEY_MEDIA_ID);
                    videoStatus.mLUID = mediaMetadata.getString(MediaMetadata.METADATA_KEY_MEDIA_ID);
                }

                // The metadata duration is only a fallback, read when the extras gave nothing
                // positive; an extra of 0 with 90000 in metadata yields 90000.
                if (videoStatus.getDuration() <= 0) {
                    if (mediaMetadata.containsKey(MediaMetadata.METADATA_KEY_DURATION)) {
                        long duration = mediaMetadata.getLong(MediaMetadata.METADATA_KEY_DURATION);
                        if (duration > 0) {
                            videoStatus.setDuration((int) duration);
                            Logger.v(LOG_TAG, "Duration in MediaMetadata = " + duration);
                        }
                    }
                }
            }

        }

        return videoStatus;
    }

}
