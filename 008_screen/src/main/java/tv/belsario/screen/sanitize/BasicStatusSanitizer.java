package tv.belsario.screen.sanitize;

import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.utils.Logger;

/**
 * A sanitizer that does not rely on the player's position or duration:
 * <ol>
 * <li>An unknown playback status is translated to playing
 * <li>Ad and pause states are derived from the session flags; paused by
 * unknown becomes loading before playback has started, paused by user after
 * <li>Position and duration are cleared
 * </ol>
 * Once a finished or interrupted status has been recorded, further updates are
 * marked as zombied.
 */
public class BasicStatusSanitizer implements StatusSanitizer {
    
    private VideoStatus lastStatus = new VideoStatus();
    private boolean playedOnce;

    @Override
    public void sanitize(VideoStatus status, boolean userPaused, boolean adBreak) {
        // Log
        Logger.v(TAG, "BEFORE sanitizing video = " + status.toString());
        
        // If we have finished playing, set it to zombied
        if (lastStatus != null && (lastStatus.mPlaybackStatus == PlaybackStatus.FINISHED ||
        		lastStatus.mPlaybackStatus == PlaybackStatus.INTERRUPTED)) {
            // Once a FINISHED or INTERRUPTED status is recorded, every later update is ZOMBIED and
            // not recorded, for the life of this sanitizer.
            status.mPlaybackStatus = PlaybackStatus.ZOMBIED;
            return;
        }
        
        // Early return for interrupted
        if (status.mPlaybackStatus == PlaybackStatus.INTERRUPTED) {
            // Returns before lastStatus is updated, so an interrupted update alone does not zombie
            // later ones.
            Logger.v(TAG, "AFTER sanitizing video = " + status.toString());
            return;
        }

        // If status is unknown, assume it is playing
        if (status.mPlaybackStatus == PlaybackStatus.UNKNOWN) {
            status.mPlaybackStatus = PlaybackStatus.PLAYING;
        }
        
        // If an ad break, we are not paused and we are not paused by ad, then it is ad buffering
        if (adBreak && !userPaused && PlaybackStatus.PAUSED_BY_AD != status.mPlaybackStatus) {
            status.mPlaybackStatus = PlaybackStatus.BUFFERING;
        }

        // If user says he is paused but status is not, then set it to paused by ad
        if (userPaused && PlaybackStatus.PAUSED_BY_AD != status.mPlaybackStatus) {
            // Runs after the ad-break check, so a user pause wins: with userPaused set the result
            // is always PAUSED_BY_AD.
            status.mPlaybackStatus = PlaybackStatus.PAUSED_BY_AD;
        }

        // If status is paused by unknown, then if not played once then it is loading, or paused by user.
        if (!userPaused && PlaybackStatus.PAUSED_BY_UNKNOWN == status.mPlaybackStatus) {
            // playedOnce is set only once a status has resolved to PLAYING.
            if (!playedOnce) {
            status.mPlaybackStatus = PlaybackStatus.LOADING;
            } else {
                status.mPlaybackStatus = PlaybackStatus.PAUSED_BY_USER;
            }
        }
        
        if (status.mPlaybackStatus == PlaybackStatus.PLAYING) {
            playedOnce = true;
        }

        // Clear position and duration to avoid any odd data
        status.mPosition = 0;
        // Output never carries position or duration from this sanitizer.
        status.mDuration = 0;

        // Finished sanitizing, log final status
        Logger.v(TAG, "AFTER sanitizing video = " + status.toString());
        
        // Update last status
        if (null != lastStatus) {
            // Records the final form, so a FINISHED status passed in makes later updates zombied.
            lastStatus.copy(status);
        }
    }

}
