package tv.belsario.screen.playback.sanitizer;

import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.utils.Logger;

/**
 * Live sanitizer: position and duration are always zeroed, and there is no end-of-content
 * detection.
 */
public class LiveStatusSanitizer implements StatusSanitizer
{
    /*
     * Private
     */

    private VideoStatus lastStatus = new VideoStatus();
    /**
     * Set on the first PLAYING and never cleared, so BUFFERING before that point is reported as
     * LOADING.
     */
    private boolean wasPlaying;

    /*
     * Public interface
     */

    @Override
    public boolean sanitize(VideoStatus status, boolean adBreakActive, boolean bufferingAllowed)
    {
        Logger.v(TAG,"BEFORE sanitizing video = " + status.toString());

        // Drop an Interrupted or Finished update that arrives before any other status
        if ((status.mPlaybackStatus == PlaybackStatus.INTERRUPTED || status.mPlaybackStatus == PlaybackStatus.FINISHED)
                && lastStatus.mPlaybackStatus == PlaybackStatus.UNKNOWN) {
            Logger.v(TAG,"AFTER sanitizing video = DROPPED ");
            return false;
        }

        // Follow any Finished, Interrupted or Failed update with zombified updates.
        if (lastStatus != null) {
            if (lastStatus.mPlaybackStatus == PlaybackStatus.INTERRUPTED || lastStatus.mPlaybackStatus == PlaybackStatus.FINISHED
                    || lastStatus.mPlaybackStatus == PlaybackStatus.FAILED) {
                // Once an end state is stored, every later update becomes ZOMBIED and lastStatus
                // stops changing. This lasts until setVideoInfo creates a new sanitizer.
                status.mPlaybackStatus = PlaybackStatus.ZOMBIED;
                Logger.v(TAG,"AFTER sanitizing video = " + status.toString());
                return true;
            }
        }

        /*
         * STEP 0:  Handle interrupted state.
         * This must come before anything that can tweak the player
         * status from Interrupted above.
         */

        if (status.mPlaybackStatus == PlaybackStatus.INTERRUPTED) {
            if (lastStatus != null) {
                // Store INTERRUPTED so the next update is zombified.
                lastStatus.copy(status);
            }
            Logger.v(TAG,"AFTER sanitizing video = " + status.toString());
            return true;
        }

        /*
         * STEP 1:  Correct for unknown player status and paused_by_user
         * where needed.
         */

        // If our cue is UNKNOWN, set it to be PLAYING
        if (status.mPlaybackStatus == PlaybackStatus.UNKNOWN) {
            status.mPlaybackStatus = PlaybackStatus.PLAYING;
        }

        // Buffering interception
        if (bufferingAllowed && !adBreakActive && PlaybackStatus.PAUSED_BY_AD != status.mPlaybackStatus) {
            status.mPlaybackStatus = PlaybackStatus.BUFFERING;
        }

        // Ad break interception
        if (adBreakActive && PlaybackStatus.PAUSED_BY_AD != status.mPlaybackStatus) {
            // This runs after buffering interception, so PAUSED_BY_AD wins during an ad break.
            status.mPlaybackStatus = PlaybackStatus.PAUSED_BY_AD;
        }

        // Set to Loading status if player is buffering but we have not yet
        // started playing.
        if (!adBreakActive && PlaybackStatus.BUFFERING == status.mPlaybackStatus && wasPlaying == false) {
            // This runs after both interceptions, so a forced BUFFERING still becomes LOADING
            // before the first PLAYING.
            status.mPlaybackStatus = PlaybackStatus.LOADING;
        }

        // correct for paused_by_unknown
        if (!adBreakActive && PlaybackStatus.PAUSED_BY_UNKNOWN == status.mPlaybackStatus) {
            status.mPlaybackStatus = PlaybackStatus.PAUSED_BY_USER;
        }

        // Update wasPlaying if it is not already set
        if (status.mPlaybackStatus == PlaybackStatus.PLAYING) {
            wasPlaying = true;
        }

        /*
         * STEP 2:  Zero out position/duration.
         */

        status.setPosition(0);
        status.setDuration(0);

        // ----------------------------------------------------------------------

        Logger.v(TAG,"AFTER sanitizing video = " + status.toString());

        // Update the last status to track sequence history
        if (lastStatus != null) {
            // The stored copy is the sanitized version, so later checks compare against corrected
            // states.
            lastStatus.copy(status);
        }

        return true;
    }
}
