package tv.belsario.screen.repackaged;

import androidx.annotation.NonNull;

import java.util.Calendar;

import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.utils.Logger;

/**
 * Sanitizes each incoming video status in place, using the last status, position, duration and
 * update time kept across calls. It returns false only to drop a status; otherwise the caller gets
 * the edited object.
 */
public class VideoStatusSanitizer2 implements VideoStatusFilter {

    // region Member Variables

    public VideoStatus lastVideoStatus = new VideoStatus();
    /**
     * -1 means no positive position has been seen yet. Only positive values are ever stored here;
     * the same holds for lastDuration.
     */
    public int lastPosition = -1;
    public int lastDuration = -1;
    /**
     * Starts at construction time and is refreshed only when a positive position that differs
     * from the last one arrives. The stall check below compares against this time.
     */
    public long lastUpdateTime = Calendar.getInstance().getTimeInMillis();

    // endregion

    // region VideoStatusFilter
    @Override
    public boolean shouldUpdateStatus(@NonNull VideoStatus newVideoStatus, boolean isAdPlaying, boolean isAdBreak) {

        final String TAG = VideoStatusFilter.NAME;

        Logger.v(TAG, "BEFORE sanitizing video = " + newVideoStatus.toString());

        // Drop an interrupted or finished status while the last status is still unknown.
        if ((newVideoStatus.mPlaybackStatus == PlaybackStatus.INTERRUPTED || newVideoStatus.mPlaybackStatus == PlaybackStatus.FINISHED) && lastVideoStatus.mPlaybackStatus == PlaybackStatus.UNKNOWN) {
            Logger.v(TAG, "AFTER sanitizing video = DROPPED");
            return false;
        }

        // Once the stored status is INTERRUPTED, FINISHED or FAILED, every later status is
        // reported as ZOMBIED. The stored status is not updated on this path, so it stays terminal
        // for the life of this filter.
        if (lastVideoStatus != null && (lastVideoStatus.mPlaybackStatus == PlaybackStatus.INTERRUPTED ||
                lastVideoStatus.mPlaybackStatus == PlaybackStatus.FINISHED || lastVideoStatus.mPlaybackStatus == PlaybackStatus.FAILED)) {
            newVideoStatus.mPlaybackStatus = PlaybackStatus.ZOMBIED;
            Logger.v(TAG, "AFTER sanitizing video = " + newVideoStatus);
            return true;
        }

        if (newVideoStatus.mPlaybackStatus == PlaybackStatus.INTERRUPTED ||
                newVideoStatus.mPlaybackStatus == PlaybackStatus.FINISHED || newVideoStatus.mPlaybackStatus == PlaybackStatus.FAILED) {
            if (newVideoStatus.getPosition() != -1) {
                if (newVideoStatus.getDuration() != -1) {
                    // Near the end counts as finished. For example, position 90000 with duration
                    // 100000 gives 105000, which is at least 100000, so the status becomes
                    // FINISHED.
                    if (newVideoStatus.getPosition() + 15000 >= newVideoStatus.getDuration()) {
                        newVideoStatus.mPlaybackStatus = PlaybackStatus.FINISHED;
                    }
                }
            }
            if (lastVideoStatus != null) {
                // Storing the terminal status makes the ZOMBIED branch apply to all later calls.
                lastVideoStatus.copy(newVideoStatus);
            }
            Logger.v(TAG, "AFTER sanitizing video = " + newVideoStatus);
            return true;
        }

        // Update last position
        if (newVideoStatus.getPosition() > 0) {
            // This runs only when the positive position moves, so a repeated position lets the
            // stall check fire after more than 3000 ms.
            if (newVideoStatus.getPosition() != lastPosition) {
                lastUpdateTime = Calendar.getInstance().getTimeInMillis();
            }
            lastPosition = newVideoStatus.getPosition();
        } else {
            // A position of 0 or below is replaced with the last positive one. It stays -1 until
            // one arrives.
            newVideoStatus.setPosition(lastPosition);
        }

        // Update last duration
        if (newVideoStatus.getDuration() > 0) {
            lastDuration = newVideoStatus.getDuration();
        } else {
            newVideoStatus.setDuration(lastDuration);
        }

        // If position is more than duration, assume both are not available and set to -1
        if (newVideoStatus.getPosition() > newVideoStatus.getDuration()) {
            // This also catches a known position with no duration. For example, position 5000 with
            // duration -1 resets both to -1, which leads to LOADING below. After this step, a
            // position other than -1 means the duration is known and at least as large.
            newVideoStatus.setDuration(-1);
            newVideoStatus.setPosition(-1);
        }

        // Unknown to Playing
        if (newVideoStatus.mPlaybackStatus == PlaybackStatus.UNKNOWN) {
            newVideoStatus.mPlaybackStatus = PlaybackStatus.PLAYING;
        }

        // During an ad break with no ad playing, report buffering
        if (isAdBreak == true
                && isAdPlaying == false
                && PlaybackStatus.PAUSED_BY_AD != newVideoStatus.mPlaybackStatus) {
            newVideoStatus.mPlaybackStatus = PlaybackStatus.BUFFERING;
        }

        // Playing To Ad Pause
        if (isAdPlaying == true) {
            if (PlaybackStatus.PAUSED_BY_AD != newVideoStatus.mPlaybackStatus) {
                // Overrides the BUFFERING set for an ad break just above.
                newVideoStatus.mPlaybackStatus = PlaybackStatus.PAUSED_BY_AD;
            }
        }

        // Outside ads, an unknown pause is a user pause
        if (isAdPlaying == false
                && PlaybackStatus.PAUSED_BY_UNKNOWN == newVideoStatus.mPlaybackStatus) {
            newVideoStatus.mPlaybackStatus = PlaybackStatus.PAUSED_BY_USER;
        }

        // Without position or duration, report an ad pause or loading
        if ((newVideoStatus.getDuration() == -1 || newVideoStatus.getPosition() == -1) &&
                ((isAdPlaying == true && PlaybackStatus.PAUSED_BY_AD != newVideoStatus.mPlaybackStatus) ||
                (isAdPlaying == false && PlaybackStatus.LOADING != newVideoStatus.mPlaybackStatus))) {
            // Runs after the ad rules, so missing position or duration wins over them. A
            // PAUSED_BY_USER from the step above becomes LOADING here.
            newVideoStatus.mPlaybackStatus = isAdPlaying ? PlaybackStatus.PAUSED_BY_AD : PlaybackStatus.LOADING;
        }

        // If end of content, then finish
        if (lastVideoStatus != null && newVideoStatus.getPosition() != -1) {

            // Determine playback status
            if (newVideoStatus.getPosition() + 2000 >= newVideoStatus.getDuration()) {
                // Finished (Fuzzy Match)
                newVideoStatus.mPlaybackStatus = PlaybackStatus.FINISHED;
            } else {
                // Hanging on pause is the same as a buffering state
                // NOTE: Ignore logic when playback status is interrupted.
                if (lastVideoStatus.getPosition() == newVideoStatus.getPosition() &&
                        Calendar.getInstance().getTimeInMillis() - lastUpdateTime > 3000 &&
                        isAdPlaying == false &&
                        newVideoStatus.mPlaybackStatus != PlaybackStatus.PAUSED_BY_USER &&
                        newVideoStatus.mPlaybackStatus != PlaybackStatus.BUFFERING &&
                        newVideoStatus.mPlaybackStatus != PlaybackStatus.FINISHED &&
                        newVideoStatus.mPlaybackStatus != PlaybackStatus.INTERRUPTED) {
                    // Reached only when the position is more than 2000 short of the duration. For
                    // example, 97000 of 100000 reaches here, while 98000 of 100000 is FINISHED.
                    // The position matches the stored status, and no new positive position has
                    // arrived for over 3000 ms.
                    newVideoStatus.mPlaybackStatus = PlaybackStatus.BUFFERING;
                }
            }
        }

        if (lastVideoStatus != null) {
            // Every accepted status becomes the base for the next call's terminal and stall
            // checks.
            lastVideoStatus.copy(newVideoStatus);
        }

        Logger.v(TAG, "AFTER sanitizing video = " + newVideoStatus);
        return true;
    }
    // endregion
}
