package tv.belsario.screen.playback.sanitizer;

import java.util.Calendar;

import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.utils.Logger;

/**
 * On-demand sanitizer: fills in missing position and duration from earlier updates, detects the
 * end of content, and reports stalls as BUFFERING.
 */
public class VodStatusSanitizer implements StatusSanitizer
{
    /*
     * Private
     */

    private VideoStatus lastStatus = new VideoStatus();
    /**
     * -1 means no value seen yet. It is copied into statuses that lack one, and this later forces
     * LOADING.
     */
    private int lastPosition = -1;
    private int lastDuration = -1;
    /**
     * The time the positive position last changed. It starts at creation, so the first stall is
     * measured from then.
     */
    private long lastUpdateTime = Calendar.getInstance().getTimeInMillis();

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
            if (lastStatus.mPlaybackStatus == PlaybackStatus.INTERRUPTED ||
                lastStatus.mPlaybackStatus == PlaybackStatus.FINISHED ||
                lastStatus.mPlaybackStatus == PlaybackStatus.FAILED)
            {
                status.mPlaybackStatus = PlaybackStatus.ZOMBIED;
                Logger.v(TAG,"AFTER sanitizing video = " + status.toString());
                return true;
            }
        }

        /*
         * STEP 0:  Handle Interrupted, Finished and Failed statuses
         */

        if (status.mPlaybackStatus == PlaybackStatus.INTERRUPTED ||
            status.mPlaybackStatus == PlaybackStatus.FINISHED ||
            status.mPlaybackStatus == PlaybackStatus.FAILED)
        {
            // If we are within 15 seconds of the end of the content, force finish.
            if (status.getPosition() != -1 && status.getDuration() != -1
                    && status.getPosition() + 15000 >= status.getDuration()) {
                // Positions are in milliseconds. Position 3,590,000 with duration 3,600,000 is
                // inside the 15,000 margin, so it is reported as FINISHED.
                status.mPlaybackStatus = PlaybackStatus.FINISHED;
            }
            if (lastStatus != null) {
                // Storing the end state makes every following update ZOMBIED.
                lastStatus.copy(status);
            }
            Logger.v(TAG, "AFTER sanitizing video = " + status.toString());
            return true;
        }

        /*
         * STEP 1:  Correct for unknown player status and paused_by_user
         * where needed.
         */

        // duration and position sanity checks and correction: replace
        // non-positive values with the stored ones.
        if (status.getPosition() > 0) {
            // Update the lastUpdateTime with the current time when the position has moved
            if (status.getPosition() != lastPosition) {
                lastUpdateTime = Calendar.getInstance().getTimeInMillis();
            }
            lastPosition = status.getPosition();
        } else {
            // A zero or negative position is replaced by the last positive one. Before any
            // positive position arrives, this is -1, which forces LOADING.
            status.setPosition(lastPosition);
        }

        if (status.getDuration() > 0) {
            lastDuration = status.getDuration();
        } else {
            status.setDuration(lastDuration);
        }

        // reset position and duration if position is somehow larger than duration
        if (status.getPosition() > status.getDuration()) {
            // Both are set to -1 so that the LOADING rule below applies.
            status.setDuration(-1);
            status.setPosition(-1);
        }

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
            status.mPlaybackStatus = PlaybackStatus.PAUSED_BY_AD;
        }

        // correct for paused_by_unknown
        if (!adBreakActive && PlaybackStatus.PAUSED_BY_UNKNOWN == status.mPlaybackStatus) {
            status.mPlaybackStatus = PlaybackStatus.PAUSED_BY_USER;
        }

        // force into LOADING status (or PAUSED_BY_AD during an ad break) if
        // position and/or duration is invalid.
        if ((status.getDuration() == -1 || status.getPosition() == -1) &&
            ((!adBreakActive && PlaybackStatus.LOADING != status.mPlaybackStatus) ||
             (adBreakActive  && PlaybackStatus.PAUSED_BY_AD != status.mPlaybackStatus)))
         {
            // This runs after the interceptions, so invalid timing overrides BUFFERING and
            // PAUSED_BY_USER as well.
            status.mPlaybackStatus = adBreakActive ? PlaybackStatus.PAUSED_BY_AD : PlaybackStatus.LOADING ;
        }

        /*
         * STEP 2:  Override player states if the player position
         * has not changed for 3.0 seconds.
         */

        if ((lastStatus != null) && (status.getPosition() != -1)) {
            // force into finished if within 2.0 seconds of duration
            if ((status.getPosition() + 2000) >= status.getDuration()) {
                // This applies in any state, including ad breaks. Position 598,500 of 600,000
                // gives 600,500 >= 600,000, so the status becomes FINISHED. Once stored, it
                // zombifies all later updates.
                status.mPlaybackStatus = PlaybackStatus.FINISHED;
            } else {
                PlaybackStatus playbackState;
                // override by buffering if position has not changed
                if (lastStatus.getPosition() == status.getPosition() &&
                    (Calendar.getInstance().getTimeInMillis()-lastUpdateTime) > 3000 && !adBreakActive &&
                    (playbackState = status.mPlaybackStatus) != PlaybackStatus.PAUSED_BY_USER &&
                    playbackState != PlaybackStatus.BUFFERING &&
                    playbackState != PlaybackStatus.FINISHED &&
                    playbackState != PlaybackStatus.INTERRUPTED
                    ) {
                    status.mPlaybackStatus = PlaybackStatus.BUFFERING;
                }
            }
        }

        // ----------------------------------------------------------------------

        // Update the last status to track sequence history
        if (lastStatus != null) {
            lastStatus.copy(status);
        }

        Logger.v(TAG,"AFTER sanitizing video = " + status.toString());

        return true;
    }
}
