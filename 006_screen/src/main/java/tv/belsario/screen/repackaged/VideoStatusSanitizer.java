package tv.belsario.screen.repackaged;

import androidx.annotation.NonNull;

import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.utils.Logger;

/**
 * Mutates the incoming status in place and keeps a copy of the last reported one. Returns false
 * only to drop a status.
 */
public class VideoStatusSanitizer implements VideoStatusFilter {
    public VideoStatus videoStatus = new VideoStatus();

    /**
     * Set once a sanitized PLAYING is reported. Nothing in this class resets it.
     */
    public boolean hasPlayed;
    @Override
    public boolean shouldUpdateStatus(@NonNull VideoStatus videoStatus, boolean isPlayingAd, boolean hasVideoLoadOrStartPending) {
        Logger.v(NAME, "BEFORE sanitizing video = " + videoStatus);

        // Drop interrupted or finished statuses while the last reported status is still unknown
        PlaybackStatus playbackStatus = videoStatus.mPlaybackStatus;
        if ( playbackStatus == PlaybackStatus.INTERRUPTED || playbackStatus == PlaybackStatus.FINISHED ) {
            if ( this.videoStatus.mPlaybackStatus == PlaybackStatus.UNKNOWN ) {
                Logger.v(NAME, "AFTER sanitizing video = DROPPED");
                // A dropped status is not copied, so the last reported status stays UNKNOWN.
                return false;
            }
        }

        // Once the last reported video has ended, report any further status as zombied.
        if (this.videoStatus != null &&
                (this.videoStatus.mPlaybackStatus == PlaybackStatus.INTERRUPTED
                        || this.videoStatus.mPlaybackStatus == PlaybackStatus.FINISHED
                        || this.videoStatus.mPlaybackStatus == PlaybackStatus.FAILED)) {
            // The ZOMBIED status is not copied back, so the stored terminal status stays and every
            // later status is also zombied.
            videoStatus.mPlaybackStatus = PlaybackStatus.ZOMBIED;

            Logger.v(NAME, "AFTER sanitizing video = " + videoStatus);
            return true;
        }

        // Report an interrupted status directly without sanitizing it.
        if (playbackStatus == PlaybackStatus.INTERRUPTED) {
            if (this.videoStatus != null) {
                // This path keeps the reported position and duration, unlike the zeroing below.
                this.videoStatus.copy(videoStatus);
            }

            Logger.v(NAME, "AFTER sanitizing video = " + videoStatus);
            return true;
        }

        // Treat an unknown status as playing
        if (playbackStatus == PlaybackStatus.UNKNOWN) {
            // The rules below run in order on the rewritten value. For example, UNKNOWN with a
            // load pending, no ad and no prior playback becomes PLAYING, then BUFFERING, then
            // LOADING.
            videoStatus.mPlaybackStatus = PlaybackStatus.PLAYING;
        }

        // Report buffering while a video load or start is pending,
        // unless an ad is playing or the status indicates paused by ad
        if (hasVideoLoadOrStartPending &&
                !isPlayingAd &&
                videoStatus.mPlaybackStatus != PlaybackStatus.PAUSED_BY_AD) {
            videoStatus.mPlaybackStatus = PlaybackStatus.BUFFERING;
        }

        // While an ad is playing, report the status as "paused-by-ad".
        if (isPlayingAd && videoStatus.mPlaybackStatus != PlaybackStatus.PAUSED_BY_AD) {
            videoStatus.mPlaybackStatus = PlaybackStatus.PAUSED_BY_AD;
        }

        // Buffering before the first playback is reported as loading.
        if (!isPlayingAd && PlaybackStatus.BUFFERING == videoStatus.mPlaybackStatus && !hasPlayed) {
            videoStatus.mPlaybackStatus = PlaybackStatus.LOADING;
        }

        // Outside of ads, a pause for an unknown reason is reported as paused by user.
        if (!isPlayingAd && PlaybackStatus.PAUSED_BY_UNKNOWN == videoStatus.mPlaybackStatus) {
            videoStatus.mPlaybackStatus = PlaybackStatus.PAUSED_BY_USER;
        }

        // Only the final value counts, so a PLAYING rewritten to BUFFERING does not set hasPlayed.
        if (videoStatus.mPlaybackStatus == PlaybackStatus.PLAYING) {
            hasPlayed = true;
        }

        // Position and duration are not reported
        videoStatus.setPosition(0);
        videoStatus.setDuration(0);

        // Log video status change
        Logger.v(NAME, "AFTER sanitizing video = " + videoStatus);

        if ( this.videoStatus != null ) {
            this.videoStatus.copy(videoStatus);
        }

        return true;
    }

}
