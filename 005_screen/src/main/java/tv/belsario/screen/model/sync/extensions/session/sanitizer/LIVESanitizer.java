/*
 * Rewrites each live-stream status in place before it is sent, and returns false only to drop an
 * interrupted or finished update that arrives while the kept status is still UNKNOWN. mVideoStatus
 * holds a copy of the last status passed on, and videoStartedPlaying records whether PLAYING has
 * been seen; both carry over between calls. Once the kept status is INTERRUPTED, FINISHED or
 * FAILED, every later update is reported as ZOMBIED.
 */
package tv.belsario.screen.model.sync.extensions.session.sanitizer;

import androidx.annotation.NonNull;

import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.utils.Logger;

public class LIVESanitizer implements ISanitizer {

    private VideoStatus mVideoStatus = new VideoStatus();
    private boolean videoStartedPlaying;

    @Override
    public boolean sanitize(@NonNull VideoStatus videoStatus, boolean canMonitorAd, boolean contentPausedForAd) {

        Logger.v(LOG_TAG,"BEFORE sanitizing video = " + videoStatus);

        if (((videoStatus.mPlaybackStatus == PlaybackStatus.INTERRUPTED)
                || (videoStatus.mPlaybackStatus == PlaybackStatus.FINISHED))
                && (mVideoStatus.mPlaybackStatus == PlaybackStatus.UNKNOWN)) {
            // Interrupted without starting at all, so lets drop this
            Logger.v(LOG_TAG,"AFTER sanitizing video = DROPPED");
            return false;
        }
        else {
            if (null != mVideoStatus &&
                    ((mVideoStatus.mPlaybackStatus == PlaybackStatus.INTERRUPTED) ||
                            (mVideoStatus.mPlaybackStatus == PlaybackStatus.FINISHED) ||
                            (mVideoStatus.mPlaybackStatus == PlaybackStatus.FAILED)
                    )) {
                // The kept status is not overwritten here, so it stays terminal and all following
                // calls also end in this branch.
                videoStatus.mPlaybackStatus = PlaybackStatus.ZOMBIED;
                Logger.v(LOG_TAG,"AFTER sanitizing video = " + videoStatus);
                return true;
            } else if (videoStatus.mPlaybackStatus == PlaybackStatus.INTERRUPTED) {
                // Keeping the interrupted status is what makes the next call return ZOMBIED.
                if (null != mVideoStatus)
                    mVideoStatus.copy(videoStatus);
                Logger.v(LOG_TAG,"AFTER sanitizing video = " + videoStatus);
                return true;
            }

            // Currently we don't handle unknown - so always assume it is playing
            if (videoStatus.mPlaybackStatus == PlaybackStatus.UNKNOWN) {
                videoStatus.mPlaybackStatus = PlaybackStatus.PLAYING;
            }

            // Order matters: this BUFFERING is overridden by the next check when canMonitorAd is
            // true, and may become LOADING further down.
            if ((contentPausedForAd) && (!canMonitorAd) && (PlaybackStatus.PAUSED_BY_AD != videoStatus.mPlaybackStatus)) {
                videoStatus.mPlaybackStatus = PlaybackStatus.BUFFERING;
            }

            if (canMonitorAd && (PlaybackStatus.PAUSED_BY_AD != videoStatus.mPlaybackStatus)) {
                videoStatus.mPlaybackStatus = PlaybackStatus.PAUSED_BY_AD;
            }

            // Example: contentPausedForAd true, canMonitorAd false, incoming UNKNOWN becomes
            // PLAYING, then BUFFERING, then LOADING if PLAYING was never seen.
            if ((!canMonitorAd) && (PlaybackStatus.BUFFERING == videoStatus.mPlaybackStatus)) {
                if (!videoStartedPlaying) videoStatus.mPlaybackStatus = PlaybackStatus.LOADING;
            }

            if ((!canMonitorAd) && (PlaybackStatus.PAUSED_BY_UNKNOWN == videoStatus.mPlaybackStatus)) {
                videoStatus.mPlaybackStatus = PlaybackStatus.PAUSED_BY_USER;
            }

            // Set after all rewrites, so an UNKNOWN turned into PLAYING also counts as started.
            if (videoStatus.mPlaybackStatus == PlaybackStatus.PLAYING) {
                videoStartedPlaying = true;
            }

            // Zeroed before the copy below, so the kept status also holds 0 for both.
            videoStatus.setPosition(0);
            videoStatus.setDuration(0);

            Logger.v(LOG_TAG,"AFTER sanitizing video = " + videoStatus);

            if (null != mVideoStatus) mVideoStatus.copy(videoStatus);

            return true;
        }

    }
}
