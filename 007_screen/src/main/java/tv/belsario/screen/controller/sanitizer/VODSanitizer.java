package tv.belsario.screen.controller.sanitizer;

import java.util.Calendar;

import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.utils.Logger;

/**
 * Fills gaps in position and duration from earlier updates and infers FINISHED, LOADING and stuck
 * BUFFERING from them; all times are in milliseconds.
 */
public class VODSanitizer implements ISanitizer {

    private VideoStatus mVideoStatus = new VideoStatus();
    /**
     * -1 means no positive value has been seen yet; the checks below treat -1 as unknown.
     */
    private int mLastPos = -1;
    private int mLastDur = -1;

    private long mLastPosUpdateTime = Calendar.getInstance().getTimeInMillis();
    /**
     * A playing position within 2 s of the duration counts as FINISHED.
     */
    private final static long POS_UPDATE_INTR = 2000;
    /**
     * A terminal update within 15 s of the duration is reported as FINISHED.
     */
    private final static long INTERRUPTED_VIDEO_FINSH_WINDOW = 15000;
    /**
     * A repeated position counts as stuck after more than 3 s since a positive position last
     * changed.
     */
    private final static long STUCK_UPDATE_INTR = 3000;

    @Override
    public boolean sanitize(VideoStatus vs, boolean isAdMonitored, boolean inAdBreak) {

        Logger.v(LOG_TAG, "BEFORE sanitizing video = " + vs.toString());

        //if the video update has been sent by sdk:: already mark it as INTERRUPTED,
        //then do not sanitize this update
        if ((vs.mPlaybackStatus == PlaybackStatus.INTERRUPTED || vs.mPlaybackStatus == PlaybackStatus.FINISHED)
                && mVideoStatus.mPlaybackStatus == PlaybackStatus.UNKNOWN) {
            Logger.v(LOG_TAG, "AFTER sanitizing video = DROPPED ");
            return false;
        }

        //if the video started sending the updates/ leftover update and now
        //its coming out as interrupted mark it as delayed event ZOMBIED
        if(null != mVideoStatus &&
                (mVideoStatus.mPlaybackStatus == PlaybackStatus.INTERRUPTED ||
                        mVideoStatus.mPlaybackStatus == PlaybackStatus.FINISHED ||
                        mVideoStatus.mPlaybackStatus == PlaybackStatus.FAILED)){
            vs.mPlaybackStatus = PlaybackStatus.ZOMBIED;

            Logger.v(LOG_TAG, "AFTER sanitizing video = " + vs.toString());
            return true;
        }

        // Terminal updates skip the gap filling below, so -1 here means the app sent no value. For
        // example, pos 590000 with dur 600000 falls inside the window and becomes FINISHED, even
        // for FAILED or INTERRUPTED.
        if(vs.mPlaybackStatus == PlaybackStatus.INTERRUPTED ||
                vs.mPlaybackStatus == PlaybackStatus.FINISHED ||
                vs.mPlaybackStatus == PlaybackStatus.FAILED) {

            /** if the last pos is close to the current dur we might
             *  have missed a finished update from the app so mark the finished status to close
             *  out any state
             */
            if(vs.getPosition() != -1 && vs.getDuration() != -1
                    && (vs.getPosition()+ INTERRUPTED_VIDEO_FINSH_WINDOW) >= vs.getDuration()) {

                /**
                 * mark playbackstatus to be finished
                 */
                vs.mPlaybackStatus = PlaybackStatus.FINISHED;
            }

            if (null != mVideoStatus) {
                // Stored so that every later update becomes ZOMBIED.
                mVideoStatus.copy(vs);
            }

            Logger.v(LOG_TAG, "AFTER sanitizing video = " + vs.toString());

            return true;
        }

        if(vs.getPosition() > 0) {
            // Only positive values count. A position of 0 or less reuses the last one and does not
            // restart the stuck timer.
            //update the last update time only when the position has moved
            if (vs.getPosition() != mLastPos) {
                mLastPosUpdateTime = Calendar.getInstance().getTimeInMillis();
            }
            mLastPos = vs.getPosition();
        }
        else {
            // Stays -1 until a positive position has been seen, which leads to LOADING or
            // PAUSED_BY_AD below.
            vs.setPosition(mLastPos);
        }

        if(vs.getDuration() > 0) {
            mLastDur = vs.getDuration();
        }
        else {
            vs.setDuration(mLastDur);
        }

        /**
         * If pos update receives curr pos greater than total duration
         * then most likely this is an ad and since we do not have filtered
         * the ad flag it as loading
         * DO NOT assign paused as it can produce weird results, if some parts
         * of the ad start playing and android is not monitoring the ad in some way
         */
        if(vs.getPosition() > vs.getDuration()) {
            /** if the app is not monitoring ads, treat instances where current pos is
             * greater than total duration as loading
             */
            vs.setDuration(-1);
            // This also catches a positive position while no duration has been seen, since -1 is
            // smaller. Both become -1, so the FINISHED and stuck checks are skipped.
            vs.setPosition(-1);
        }

        if(vs.mPlaybackStatus == PlaybackStatus.UNKNOWN) {
            vs.mPlaybackStatus = PlaybackStatus.PLAYING;
        }

        /**
         * If the app is not monitoring ad events, treat instances
         * when ad is playing as buffering on the second screen,
         * assuming the app is still playing an ad
         */
        if(inAdBreak && !isAdMonitored && PlaybackStatus.PAUSED_BY_AD != vs.mPlaybackStatus) {
            vs.mPlaybackStatus = PlaybackStatus.BUFFERING;
        }

        //convert any playerstatus paused to paused_by_ad when ad is going on

        if(isAdMonitored && PlaybackStatus.PAUSED_BY_AD != vs.mPlaybackStatus) {
            vs.mPlaybackStatus = PlaybackStatus.PAUSED_BY_AD;
        }

        if(!isAdMonitored && PlaybackStatus.PAUSED_BY_UNKNOWN == vs.mPlaybackStatus) {
            vs.mPlaybackStatus = PlaybackStatus.PAUSED_BY_USER;
        }

        // Runs after the ad mappings, so an unknown position or duration overrides them; when ads
        // are not monitored, that means LOADING.
        if(vs.getDuration() == -1 || vs.getPosition() == -1) {
            if (isAdMonitored) {
                if (PlaybackStatus.PAUSED_BY_AD != vs.mPlaybackStatus) {
                    vs.mPlaybackStatus = PlaybackStatus.PAUSED_BY_AD;
                }
            } else {
                if (PlaybackStatus.LOADING != vs.mPlaybackStatus) {
                    vs.mPlaybackStatus = PlaybackStatus.LOADING;
                }
            }
        }

        // Past the steps above, a position other than -1 is positive and never exceeds a positive
        // duration.
        if(null != mVideoStatus && vs.getPosition() != -1) {

            /**
             * if the current pos is close to the dur of the video
             * then mark the playback status finished
             */
            if((vs.getPosition()+POS_UPDATE_INTR) >= vs.getDuration()) {
                vs.mPlaybackStatus = PlaybackStatus.FINISHED;
            }

            else if ((mVideoStatus.getPosition() == vs.getPosition()) &&
                    (Calendar.getInstance().getTimeInMillis() - mLastPosUpdateTime) > STUCK_UPDATE_INTR) {
                //if the pos has not been changed for a long time
                //and its not an ad /paused/buffering/finished/interrupted state, mark it as stuck( usually
                //ends in buffering)

                if(!isAdMonitored
                        && vs.mPlaybackStatus != PlaybackStatus.PAUSED_BY_USER
                        && vs.mPlaybackStatus != PlaybackStatus.BUFFERING
                        && vs.mPlaybackStatus != PlaybackStatus.FINISHED
                        && vs.mPlaybackStatus != PlaybackStatus.INTERRUPTED) {
                    vs.mPlaybackStatus = PlaybackStatus.BUFFERING;
                }
            }
        }

        Logger.v(LOG_TAG, "AFTER sanitizing video = " + vs.toString());

        if (null != mVideoStatus) {
            // Read by the next call for the ZOMBIED check and the stuck comparison.
            mVideoStatus.copy(vs);
        }

        return true;
    }
}
