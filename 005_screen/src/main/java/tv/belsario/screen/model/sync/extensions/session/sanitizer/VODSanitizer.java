package tv.belsario.screen.model.sync.extensions.session.sanitizer;

import androidx.annotation.NonNull;

import java.util.Calendar;

import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.utils.Logger;

/**
 * VOD specific sanitization which ensures the following:
 * 1. If the app sends position > duration, duration corrects to -1, position
 * to -1
 * 2. If position doesn't increase over a period of time for a playing video,
 * mark playback state as BUFFERING
 *
 */
public class VODSanitizer implements ISanitizer {


    // Handle for handling sanity cases
    private VideoStatus mVideoStatus = new VideoStatus();
    /**
     * -1 means position or duration is not yet known; later checks treat -1 as missing.
     */
    private int mLastPos = -1;
    private int mLastDur = -1;
    private long mLastPosUpdateTime;

    /**
     * Starting the clock here gives the stall check a reference time before any position arrives.
     */
    public VODSanitizer() {
        Calendar now = Calendar.getInstance();

        mLastPosUpdateTime = now.getTimeInMillis();
    }

    @Override
    public boolean sanitize(@NonNull VideoStatus videoStatus, boolean canMonitorAd, boolean contentPausedForAd) {

        Logger.v(LOG_TAG,"BEFORE sanitizing video = " + videoStatus.toString());

        // Drop interrupted/finished updates that arrive before playback has started
        if (((videoStatus.mPlaybackStatus == PlaybackStatus.INTERRUPTED)
                || (videoStatus.mPlaybackStatus == PlaybackStatus.FINISHED))
                && (mVideoStatus.mPlaybackStatus == PlaybackStatus.UNKNOWN)) {
            // Interrupted without starting at all, so lets drop this
            Logger.v(LOG_TAG,"AFTER sanitizing video = DROPPED");
            return false;
        } else {
            if (null != mVideoStatus &&
                    ((mVideoStatus.mPlaybackStatus == PlaybackStatus.INTERRUPTED) ||
                            (mVideoStatus.mPlaybackStatus == PlaybackStatus.FINISHED) ||
                            (mVideoStatus.mPlaybackStatus == PlaybackStatus.FAILED)
                    )) {
                videoStatus.mPlaybackStatus = PlaybackStatus.ZOMBIED;
                Logger.v(LOG_TAG,"AFTER sanitizing video = " + videoStatus);
                return true;
            } else if ((videoStatus.mPlaybackStatus == PlaybackStatus.INTERRUPTED) ||
                    (videoStatus.mPlaybackStatus == PlaybackStatus.FAILED) ||
                    (videoStatus.mPlaybackStatus == PlaybackStatus.FINISHED)) {
                // Lets handle this now
                if ((videoStatus.getPosition() != -1) && videoStatus.getDuration() != -1) {
                    // If we are close to end of video, lets mark it finished
                    if ((videoStatus.getPosition() + 15000) >= videoStatus.getDuration()) {
                        videoStatus.mPlaybackStatus = PlaybackStatus.FINISHED;
                    }
                }
                // End states are stored, so every later update becomes ZOMBIED.
                if (null != mVideoStatus) mVideoStatus.copy(videoStatus);
                Logger.v(LOG_TAG,"AFTER sanitizing video = " + videoStatus);
                return true;
            }

            // Belsario should know last pos and duration responsibly,
            // and give apps the benefit of the doubt that they may (not due to their fault)
            // not know it all the time
            if (videoStatus.getPosition() > 0) {
                if (videoStatus.getPosition() != mLastPos) {
                    Calendar now = Calendar.getInstance();
                    mLastPosUpdateTime = now.getTimeInMillis();
                }
                mLastPos = videoStatus.getPosition();
            } else {
                videoStatus.setPosition(mLastPos);
            }
            if (videoStatus.getDuration() > 0) {
                mLastDur = videoStatus.getDuration();
            } else {
                videoStatus.setDuration(mLastDur);
            }

            // Sanity checks can begin here

            // If we got last played pos > last playable pos, lets correct it
            if (videoStatus.getPosition() > videoStatus.getDuration()) {
                videoStatus.setDuration(-1);
                videoStatus.setPosition(-1);
            }

            // Currently we don't handle unknown - so always assume it is playing
            if (videoStatus.mPlaybackStatus == PlaybackStatus.UNKNOWN) {
                videoStatus.mPlaybackStatus = PlaybackStatus.PLAYING;
            }

            if ((contentPausedForAd) && (!canMonitorAd) && (PlaybackStatus.PAUSED_BY_AD != videoStatus.mPlaybackStatus)) {
                videoStatus.mPlaybackStatus = PlaybackStatus.BUFFERING;
            }

            if (canMonitorAd && (PlaybackStatus.PAUSED_BY_AD != videoStatus.mPlaybackStatus)) {
                videoStatus.mPlaybackStatus = PlaybackStatus.PAUSED_BY_AD;
            }

            if ((!canMonitorAd) && (PlaybackStatus.PAUSED_BY_UNKNOWN == videoStatus.mPlaybackStatus)) {
                videoStatus.mPlaybackStatus = PlaybackStatus.PAUSED_BY_USER;
            }

            // With position or duration missing, the update reads PAUSED_BY_AD when ads are
            // monitored, otherwise LOADING.
            if ((videoStatus.getDuration() == -1) || (videoStatus.getPosition() == -1)) {
                if (canMonitorAd) {
                    // Before sending ad information, lets sanitize a little more
                    if (PlaybackStatus.PAUSED_BY_AD != videoStatus.mPlaybackStatus) {
                        videoStatus.mPlaybackStatus = PlaybackStatus.PAUSED_BY_AD;
                    }
                } else {
                    if (PlaybackStatus.LOADING != videoStatus.mPlaybackStatus) {
                        videoStatus.mPlaybackStatus = PlaybackStatus.LOADING;
                    }
                }
            }


            // Now start some playhead checks
            if (null != mVideoStatus) {
                if (videoStatus.getPosition() != -1) {

                    // If video is currently finishing, mark it so
                    if ((videoStatus.getPosition() + 2000) >= videoStatus.getDuration()) {
                        videoStatus.mPlaybackStatus = PlaybackStatus.FINISHED;
                    } else if (mVideoStatus.getPosition() == videoStatus.getPosition()) {
                        Calendar now = Calendar.getInstance();
                        if (((now.getTimeInMillis() - mLastPosUpdateTime) > 3000)) {
                            if (!canMonitorAd) {
                                if ((videoStatus.mPlaybackStatus != PlaybackStatus.PAUSED_BY_USER) &&
                                        (videoStatus.mPlaybackStatus != PlaybackStatus.BUFFERING) &&
                                        (videoStatus.mPlaybackStatus != PlaybackStatus.FINISHED) &&
                                        (videoStatus.mPlaybackStatus != PlaybackStatus.INTERRUPTED)) {
                                    videoStatus.mPlaybackStatus = PlaybackStatus.BUFFERING;
                                }
                            }
                        }
                    }
                }
            }

            // Stored only after every rewrite, so the next call compares against what was actually
            // sent.
            if (null != mVideoStatus) mVideoStatus.copy(videoStatus);
            Logger.v(LOG_TAG,"AFTER sanitizing video = " + videoStatus);
            return true;
        }
    }
}
