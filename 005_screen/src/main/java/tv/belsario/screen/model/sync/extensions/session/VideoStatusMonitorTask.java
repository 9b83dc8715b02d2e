/*
 * Polls one video's playback state from the player adapter on a timer and turns it into a filtered
 * status for a callback. Each run posts its work through AsyncManager.runOnUI, picks ad or content
 * status depending on the ad flag, checks that the status belongs to this video, passes it through
 * the sanitizer and stores an accepted copy. An unknown status is not reported, a zombied one
 * triggers resetStatus, and any other is sent with track info through updateStatus.
 */
package tv.belsario.screen.model.sync.extensions.session;

import androidx.annotation.NonNull;

import java.util.TimerTask;

import tv.belsario.screen.api.adapter.IPlayerAdapter;
import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.api.messages.VideoTrackStatus;
import tv.belsario.screen.model.sync.extensions.session.sanitizer.ISanitizer;
import tv.belsario.screen.model.sync.extensions.session.sanitizer.SanitizerFactory;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

public class VideoStatusMonitorTask extends TimerTask {

    private static final String LOG_TAG = "VZBSDK_" + VideoStatusMonitorTask.class.getSimpleName();

    private final IPlayerAdapter mPlayerAdapter;
    private final VideoInfo mVideoInfo;
    /**
     * Last accepted status; it is replaced by a fresh copy on each accepted update, and only fresh
     * objects are written to.
     */
    private VideoStatus mVideoStatus;
    private AdStatus mAdStatus;
    /**
     * Flags set from the owner's ad listeners: mContentPausedForAd spans an ad pod, mCanMonitorAd
     * a single ad, and mCanMonitorContent gates content polling.
     */
    private boolean mCanMonitorContent;
    private boolean mContentPausedForAd;
    private boolean mCanMonitorAd;
    private final IStatusCallback mStatusCallback;

    private final ISanitizer mSanitizer;

    public VideoStatusMonitorTask(IPlayerAdapter playerAdapter,
                                  VideoInfo livePlayingVideo,
                                  IStatusCallback statusMonitor) {
        mPlayerAdapter = playerAdapter;
        mVideoInfo = livePlayingVideo;
        mStatusCallback = statusMonitor;
        mSanitizer = SanitizerFactory.getSanitizer(mVideoInfo);
        mVideoStatus = new VideoStatus();
        // Both IDs start as the video's GUID, so the initial status already matches this video in
        // updateVideoStatus.
        mVideoStatus.mGUID = mVideoStatus.mLUID = mVideoInfo.getGUID();
        mAdStatus = new AdStatus();
        mCanMonitorContent = true;
        mContentPausedForAd = false;
        mCanMonitorAd = false;
    }

    @Override
    public void run() {
        if (null == mPlayerAdapter) {
            Logger.v(LOG_TAG, "Monitor task kicked when PlayerAdapter is null");
            return;
        }

        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                // Reads the field once so the ad branch copies one snapshot even though
                // updateVideoStatus replaces the field later in this run.
                VideoStatus currVideoStatus = mVideoStatus;
                VideoStatus updatedVideoStatus = null;
                AdStatus updatedAdStatus = null;

                if (null == mVideoInfo || null == currVideoStatus) {
                    return;
                }

                // Ad monitoring takes priority over content: the last content status is reused
                // with PAUSED_BY_AD, so the content position stays frozen during the ad.
                if (mCanMonitorAd) {
                    updatedVideoStatus = new VideoStatus(currVideoStatus);
                    updatedVideoStatus.mPlaybackStatus = PlaybackStatus.PAUSED_BY_AD;
                    updatedAdStatus = mPlayerAdapter.getAdStatus();
                    if (null != updatedAdStatus) {
                        Logger.v(LOG_TAG, "[AD STATUS] " + updatedAdStatus);
                    }

                } else if (mCanMonitorContent) {
                    // Resetting the status, if video is not playing
                    updatedVideoStatus = getVideoStatusFromAdapters();
                }

                // Null when the adapter returned no status or both monitoring flags are off;
                // nothing is reported on that tick.
                if (null == updatedVideoStatus) {
                    Logger.w(LOG_TAG, "UPDATED video status is null");
                    return;
                }

                // Log before update so that we don't modify the object
                Logger.v(LOG_TAG, "[VIDEO STATUS - BEFORE] " + updatedVideoStatus.toString());

                // Update the video status even if it the same as the old one, timestamp may not be same
                updateVideoStatus(updatedVideoStatus);

                // Valid status reported, send it to the messenger
                VideoStatus finalVS = getVideoStatus();
                if (null == finalVS) {
                    Logger.v(LOG_TAG, "[VIDEO STATUS - AFTER] NULL");
                    return;
                }

                // Copied so the callback cannot change the stored status.
                finalVS = new VideoStatus(finalVS);
                Logger.v(LOG_TAG, "[VIDEO STATUS - AFTER] " + finalVS.toString());

                if (finalVS.mPlaybackStatus == PlaybackStatus.UNKNOWN) {
                    Logger.d(LOG_TAG, "[VIDEO STATUS - VOID] Not sending video status unknown");
                    return;
                }

                if (finalVS.mPlaybackStatus == PlaybackStatus.ZOMBIED) {
                    if (null != mStatusCallback) {
                        // A zombied status asks the owner to reset instead of being reported.
                        mStatusCallback.resetStatus();
                    }
                    Logger.d(LOG_TAG, "[VIDEO STATUS - VOID] Not sending video status zombied");
                    return;
                }

                VideoTrackStatus videoTrackStatus = new VideoTrackStatus();
                // Available tracks come from the video info, and the active track is read from the
                // adapter at send time.
                videoTrackStatus.setAvailableTracks(mVideoInfo.getTracks());
                videoTrackStatus.setCurrentTrack(mPlayerAdapter.getActiveTrackInfo());

                if (null != mStatusCallback) {
                    mStatusCallback.updateStatus(finalVS, updatedAdStatus, videoTrackStatus);
                }

            }
        });
    }

    @NonNull
    VideoStatus updateVideoStatus(@NonNull VideoStatus updatedVideoStatus) {
        if (null == mVideoInfo) {
            Logger.w(LOG_TAG, "Setting video status when video info is null!");
            return updatedVideoStatus;
        }

        // A status carrying any ID must match this video by GUID or LUID. With video GUID A and no
        // LUID, a status with GUID B fails both matches and is rejected. A status with no usable
        // IDs skips this check.
        if ((isValid(updatedVideoStatus.mGUID) || isValid(updatedVideoStatus.mLUID))
                && !doIDsMatch(mVideoInfo.getGUID(), updatedVideoStatus.mGUID)
                && !doIDsMatch(mVideoInfo.getLUID(), updatedVideoStatus.mLUID)) {
            // If both LUIDs/GUIDs are present, they should be matched
            Logger.w(LOG_TAG, "Neither GUIDs nor LUIDs match");
            Logger.w(LOG_TAG, "VideoInfo = " + mVideoInfo);
            Logger.w(LOG_TAG, "VideoStatus = " + updatedVideoStatus);
            // Rejected statuses are returned unchanged and not stored, so getVideoStatus still
            // returns the previous stored status.
            return updatedVideoStatus;
        }

        // The sanitizer receives the current ad flags and decides whether this status is stored;
        // false keeps the previous one.
        boolean shouldUpdateVideoStatus = mSanitizer.sanitize(updatedVideoStatus, mCanMonitorAd, mContentPausedForAd);

        if (!shouldUpdateVideoStatus) {
            Logger.w(LOG_TAG, "Dropped per sanitizer");
            return updatedVideoStatus;
        }

        // Stores a copy stamped with this video's GUID and returns that stored instance rather
        // than the argument.
        mVideoStatus = new VideoStatus(updatedVideoStatus);
        mVideoStatus.mGUID = mVideoInfo.getGUID();
        return mVideoStatus;
    }

    private boolean isValid(String id) {
        return ((null != id) && (!id.equalsIgnoreCase(""))) ? true : false;
    }

    /**
     * Null or empty IDs never match, not even each other.
     */
    private boolean doIDsMatch(String id1, String id2) {
        if ((null == id1) || (null == id2)
                || id1.equalsIgnoreCase("") || id2.equalsIgnoreCase("")) {
            // Id is not valid
            return false;
        }
        return id1.equals(id2);
    }

    private VideoStatus getVideoStatusFromAdapters() {
        // Returning a default status lets the tick continue through the ID check and sanitizer
        // instead of stopping at the null check in run.
        if (!isVideoPlaying()) {
            // Video is not playing
            // Do not return null here, return an empty video status
            return new VideoStatus();
        }

        // A null result stops this tick in run without changing the stored status.
        VideoStatus userVideoStatus = mPlayerAdapter.getVideoStatus();
        if (null == userVideoStatus) {
            // User should handle this returning us a NULL oject
            return null;
        }

        // Tag the adapter's status with the current video's GUID
        userVideoStatus.mGUID = mVideoInfo.getGUID();

        return userVideoStatus;
    }

    VideoStatus getVideoStatus() {
        return mVideoStatus;
    }

    public void setmCanMonitorContent(boolean canMonitorContent) {
        this.mCanMonitorContent = canMonitorContent;
    }

    public void setContentPausedForAd(boolean contentPausedForAd) {
        this.mContentPausedForAd = contentPausedForAd;
    }

    public void setCanMonitorAd(boolean canMonitorAd) {
        this.mCanMonitorAd = canMonitorAd;
    }

    public boolean isVideoPlaying() {
        Logger.w(LOG_TAG, "isVideoPlaying =  mVideoInfo " + mVideoInfo.toShortInlineString() + " mVideoStatus "+ mVideoStatus);
        // True once the task has video info and a stored status.
        return (null != mVideoInfo) && (null != mVideoStatus);
    }

    /**
     * Implemented by the owner: updateStatus receives a copy of the accepted status, and
     * resetStatus is called when the status is ZOMBIED.
     */
    public interface IStatusCallback {
        void updateStatus(
                VideoStatus finalVS,
                AdStatus updatedAdStatus,
                VideoTrackStatus videoTrackStatus);

        void resetStatus();
    }

}
