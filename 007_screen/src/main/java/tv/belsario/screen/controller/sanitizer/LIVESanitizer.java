package tv.belsario.screen.controller.sanitizer;

import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.utils.Logger;

/**
 * State persists across calls: the last stored status and whether PLAYING has ever been seen.
 */
public class LIVESanitizer implements ISanitizer {

    private VideoStatus mVideoStatus = new VideoStatus();
    private boolean videoStartedPlaying = false;

    @Override
    public boolean sanitize(VideoStatus vs, boolean isAdMonitored, boolean inAdBreak) {

        Logger.v(LOG_TAG, "BEFORE sanitizing video = " + vs.toString());

        //if the video update has been sent by sdk:: already mark it as INTERRUPTED,
        //then do not sanitize this update
        if ((vs.mPlaybackStatus == PlaybackStatus.INTERRUPTED || vs.mPlaybackStatus == PlaybackStatus.FINISHED)
                && mVideoStatus.mPlaybackStatus == PlaybackStatus.UNKNOWN) {
            // UNKNOWN is rewritten to PLAYING below, so once an update is stored the stored status
            // is never UNKNOWN. A terminal status against UNKNOWN is therefore dropped.
            Logger.v(LOG_TAG, "AFTER sanitizing video = DROPPED ");
            return false;
        }

        //if the video started sending the updates/ leftover update and now
        //its coming out as interrupted mark it as delayed event ZOMBIED
        if (null != mVideoStatus &&
                (mVideoStatus.mPlaybackStatus == PlaybackStatus.INTERRUPTED ||
                        mVideoStatus.mPlaybackStatus == PlaybackStatus.FINISHED ||
                        mVideoStatus.mPlaybackStatus == PlaybackStatus.FAILED)) {
            // vs is not stored here, so the stored status stays terminal and every later update
            // becomes ZOMBIED.
            vs.mPlaybackStatus = PlaybackStatus.ZOMBIED;

            Logger.v(LOG_TAG, "AFTER sanitizing video = " + vs.toString());
            return true;
        }

        if (vs.mPlaybackStatus == PlaybackStatus.INTERRUPTED) {
            if (null != mVideoStatus) {
                // Stored as-is, so every later update becomes ZOMBIED.
                mVideoStatus.copy(vs);
            }

            Logger.v(LOG_TAG, "AFTER sanitizing video = " + vs.toString());
            return true;
        }

        if (vs.mPlaybackStatus == PlaybackStatus.UNKNOWN) {
            vs.mPlaybackStatus = PlaybackStatus.PLAYING;
        }

        /** If the app is not monitoring ad events, treat an ongoing ad break
         * as buffering
         */
        if (inAdBreak && !isAdMonitored && PlaybackStatus.PAUSED_BY_AD != vs.mPlaybackStatus) {
            // Must run before the LOADING step, so an unmonitored ad break before the first
            // PLAYING shows as LOADING.
            vs.mPlaybackStatus = PlaybackStatus.BUFFERING;
        }

        //convert any playerstatus paused to paused_by_ad when ad is going on
        if (isAdMonitored && PlaybackStatus.PAUSED_BY_AD != vs.mPlaybackStatus) {
            // Overrides every earlier mapping: while ads are monitored, every update reports
            // PAUSED_BY_AD, whether or not inAdBreak is set.
            vs.mPlaybackStatus = PlaybackStatus.PAUSED_BY_AD;
        }

        /**
         * BUFFERING status getting fired when video starts playing in some of the apps,
         * if the app is not monitoring the ads and video did not start playing then
         * the PlaybackStatus would be set as LOADING
         */
        if (!isAdMonitored && (PlaybackStatus.BUFFERING == vs.mPlaybackStatus && !videoStartedPlaying)) {
            vs.mPlaybackStatus = PlaybackStatus.LOADING;
        }

        if (!isAdMonitored && PlaybackStatus.PAUSED_BY_UNKNOWN == vs.mPlaybackStatus) {
            vs.mPlaybackStatus = PlaybackStatus.PAUSED_BY_USER;
        }

        if (vs.mPlaybackStatus == PlaybackStatus.PLAYING) {
            // Set from the final status; once true, BUFFERING is no longer turned into LOADING.
            videoStartedPlaying = true;
        }

        /** Live streams report no position or duration */
        vs.setPosition(0);
        vs.setDuration(0);

        Logger.v(LOG_TAG, "AFTER sanitizing video = " + vs.toString());

        if (null != mVideoStatus) {
            // The next call's drop and ZOMBIED checks read this stored copy.
            mVideoStatus.copy(vs);
        }

        return true;
    }
}
