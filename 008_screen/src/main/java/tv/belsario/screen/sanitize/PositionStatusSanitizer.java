package tv.belsario.screen.sanitize;

import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.utils.Logger;

/**
 * An implementation that sanitizes status by cues such as video position not
 * changing over time.
 * <ol>
 * <li>If the playback status is unknown, it is resolved to playing
 * <li>Ad and pause states are derived from the session flags
 * </ol>
 * <p>
 * Positions:
 * <ol>
 * <li>If we have position and duration, use them. Otherwise use the last known
 * ones.
 * <li>If neither is known, the status becomes paused by ad or loading.
 * <li>If the position has not changed since the last status, the video is
 * finished when within 2 seconds of the end, otherwise it is buffering.
 * </ol>
 * <p>
 * An interrupted status within 15 seconds of the end is reported as finished.
 */

public class PositionStatusSanitizer implements StatusSanitizer {
    
    private VideoStatus lastStatus;
    private int lastPosition;
    private int lastDuration;

    public PositionStatusSanitizer() {
        lastStatus = new VideoStatus();
        // -1 means nothing seen yet; it is written into statuses until the player reports a
        // positive value.
        lastPosition = -1;
        lastDuration = -1;
    }

    @Override
    public void sanitize(VideoStatus status, boolean userPaused, boolean adBreak) {
        // Log
        Logger.v(TAG, "BEFORE sanitizing video = " + status.toString());

        // If we have finished playing, set it to zombied
        if (null != lastStatus && (lastStatus.mPlaybackStatus == PlaybackStatus.FINISHED || 
        		lastStatus.mPlaybackStatus == PlaybackStatus.INTERRUPTED)) {
            // FINISHED set by the stuck-position check below is recorded, so the update after it
            // becomes ZOMBIED.
            status.mPlaybackStatus = PlaybackStatus.ZOMBIED;
            return;
        }
        
        // Early return for interrupted
        if (status.mPlaybackStatus == PlaybackStatus.INTERRUPTED) {
            // If we are within 15 seconds of the end, treat it as finished
            if (status.mPosition != -1 && status.mDuration != -1
                    && status.mPosition + 15 * 1000 >= status.mDuration) {
                // Times are in milliseconds: duration 600000 and position 590000 give 605000 >=
                // 600000, so FINISHED. This path returns before lastStatus is updated.
                status.mPlaybackStatus = PlaybackStatus.FINISHED;
                Logger.v(TAG, "AFTER sanitizing video = " + status.toString());
                return;
            }
            
            Logger.v(TAG, "AFTER sanitizing video = " + status.toString());
            return;
        }
        
        // If position > 0, remember it as the last position. Otherwise, use the last position.
        if (status.mPosition > 0) {
            lastPosition = status.mPosition;
        } else {
            // A position of 0 counts as missing and is replaced by the last positive one, or -1.
            status.mPosition = lastPosition;
        }
        
        // If duration > 0, use that as the last duration. Otherwise, use the last duration.
        if (status.mDuration > 0) {
            lastDuration = status.mDuration;
        } else {
            status.mDuration = lastDuration;
        }

        // If status is unknown, assume it is playing
        if (status.mPlaybackStatus == PlaybackStatus.UNKNOWN) {
            status.mPlaybackStatus = PlaybackStatus.PLAYING;
        }
        
        // If an ad break, we are not paused and we are not paused by ad, then
        // it is ad buffering
        if (adBreak && !userPaused && PlaybackStatus.PAUSED_BY_AD != status.mPlaybackStatus) {
            status.mPlaybackStatus = PlaybackStatus.BUFFERING;
        }

        // If user says he is paused but status is not, then set it to paused by
        // ad
        if (userPaused && PlaybackStatus.PAUSED_BY_AD != status.mPlaybackStatus) {
            status.mPlaybackStatus = PlaybackStatus.PAUSED_BY_AD;
        }

        // If status is paused by unknown, then we are paused by user
        if (!userPaused && PlaybackStatus.PAUSED_BY_UNKNOWN == status.mPlaybackStatus) {
            // Unlike the basic sanitizer, LOADING comes only from the no-position check below.
            status.mPlaybackStatus = PlaybackStatus.PAUSED_BY_USER;
        }

        // No position or duration known yet
        if (status.mDuration == -1 && status.mPosition == -1) {

            // Paused by ad if the flag is set, otherwise still loading
            if (userPaused) {
                // Only when both are -1; if either is known the status stands.
                if (PlaybackStatus.PAUSED_BY_AD != status.mPlaybackStatus) {
                    status.mPlaybackStatus = PlaybackStatus.PAUSED_BY_AD;
                }
            } else {
                if (PlaybackStatus.LOADING != status.mPlaybackStatus) {
                    status.mPlaybackStatus = PlaybackStatus.LOADING;
                }
            }
        }
        
        // Position unchanged since the last status: finished if within 2
        // seconds of the end, otherwise buffering.
        if (null != lastStatus && status.mPosition != -1
                && lastStatus.mPosition == status.mPosition) {
            // Compares against the recorded, substituted position, so a missing position after a
            // known one matches too. Duration 600000: stuck at 598500 gives 600500, FINISHED;
            // stuck at 300000 gives BUFFERING unless paused.
            if (status.mDuration != -1 && status.mPosition + 2 * 1000 >= status.mDuration) {
                status.mPlaybackStatus = PlaybackStatus.FINISHED;
            } else if (!userPaused
                    && status.mPlaybackStatus != PlaybackStatus.PAUSED_BY_USER
                    && status.mPlaybackStatus != PlaybackStatus.BUFFERING
                    && status.mPlaybackStatus != PlaybackStatus.FINISHED
                    && status.mPlaybackStatus != PlaybackStatus.INTERRUPTED) {
                // Pause and buffering states reached above are kept; a user pause also leaves
                // PAUSED_BY_AD in place.
                status.mPlaybackStatus = PlaybackStatus.BUFFERING;
            }
        }

        Logger.v(TAG, "AFTER sanitizing video = " + status.toString());

        // Update last status
        if (null != lastStatus) {
            // The stored position is the substituted one that the stuck check compares against.
            lastStatus.copy(status);
        }
    }

}
