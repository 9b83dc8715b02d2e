package tv.belsario.screen.controller;

import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.playback.sanitizer.StatusSanitizer;
import tv.belsario.screen.playback.sanitizer.StatusSanitizerFactory;
import tv.belsario.utils.Logger;

/**
 * Holds the video now playing on this screen, its latest sanitized status and ad status, and a
 * separate switch target that never touches the current video.
 */
public class VideoSession {

    private static final String TAG = "d";

    private VideoInfo currentVideoInfo;
    private VideoStatus currentVideoStatus;
    public AdStatus adStatus = null;
    /**
     * pollVideoStatus is set with a new video, so the status task asks the player for updates.
     * adPlaying runs from ad start to ad completion and inAdPod from pod start to pod end; both
     * steer the sanitizer.
     */
    public boolean pollVideoStatus;
    public boolean adPlaying;
    public boolean inAdPod;

    private StatusSanitizer statusSanitizer;

    /**
     * The video to start once the current one is closed, and its start position.
     */
    public VideoInfo pendingVideo;
    public int pendingPosition;

    // --------------------------------------------------------------------------
    // Private helper methods
    // --------------------------------------------------------------------------

    private boolean idsMatch(String id1, String id2)
    {
        // Null or empty IDs never match, so two statuses both missing an ID are not taken as the
        // same video.
        if (id1 != null && id2 != null && !id1.equalsIgnoreCase("") && !id2.equalsIgnoreCase("")) {
            return id1.equals(id2);
        } else {
            return false;
        }
    }

    private boolean isNonEmptyId(String id) {
        if (id != null && !id.equalsIgnoreCase("")) {
            return true;
        } else {
            return false;
        }
    }
    // --------------------------------------------------------------------------
    // Public interface
    // --------------------------------------------------------------------------

    public void reset() {
        resetCurrentVideo();
        resetSwitchVideo();
    }

    /**
     * Dropping the sanitizer here means the next video starts with no sanitizer history. The
     * switch target is kept.
     */
    public void resetCurrentVideo() {
        Logger.v(TAG, String.format("Resetting current video info"));

        currentVideoInfo = null;
        currentVideoStatus = null;
        adStatus = null;
        pollVideoStatus = false;
        adPlaying = false;
        inAdPod = false;
        statusSanitizer = null;
    }

    public void resetSwitchVideo() {
        Logger.v(TAG, String.format("Resetting switch video info"));

        pendingVideo = null;
        pendingPosition = 0;
    }

    public void setVideoInfo(VideoInfo pNewVideo) {
        if (pNewVideo == null) {
            return;
        }

        Logger.v(TAG, String.format("Setting video info to %s", pNewVideo.getTitle()));

        // Each new video gets a fresh status, ad status and sanitizer, so sanitizer history never
        // carries over from the previous video.
        currentVideoInfo = pNewVideo;

        // For now, clobber old video status
        currentVideoStatus = new VideoStatus();
        // Stamp the GUID now so readers can tie the status to this video before any player update
        // arrives.
        currentVideoStatus.mGUID = currentVideoInfo.getGUID();

        // For now, clobber old ad status
        adStatus = new AdStatus();

        // Poll the player for the new video's status
        pollVideoStatus = true;

        // Disable ad fences for now
        adPlaying = false;

        // Disables buffering interception for now
        inAdPod = false;

        // Initialize the sanitizer
        statusSanitizer = StatusSanitizerFactory.create(currentVideoInfo);
    }

    public VideoInfo getVideoInfo() { return currentVideoInfo; }

    public void switchVideoInfo(VideoInfo videoInfo, int pos) {
        // videoInfo must be non-null, since its title is read for the log.
        Logger.v(TAG, String.format("Switching video info to %s @ %d",videoInfo.getTitle(), pos));

        pendingVideo = videoInfo;
        pendingPosition = pos;
    }

    public void clearSwitchVideoInfo(VideoInfo videoInfo, int pos) {
        pendingVideo = null;
        pendingPosition = 0;
    }

    public void setPendingVideo(VideoInfo videoInfo, int pos) {
        switchVideoInfo(videoInfo, pos);
    }

    public void clearPendingVideo() {
        resetSwitchVideo();
    }

    public void updateVideoStatus(VideoStatus pNewStatus)
    {
        // Reject null video statuses
        if (pNewStatus == null) {
            return;
        }

        // Avoid setting the status before the video has been set
        if (currentVideoInfo == null) {
            Logger.w(TAG,"Setting video status when video info is null!");
            return;
        }

        // Apply some integrity checks on the ID: accept statuses without any ID,
        // or with a GUID or LUID matching the current video.
        if ( (!isNonEmptyId(pNewStatus.mGUID) && !isNonEmptyId(pNewStatus.mLUID)) ||
                idsMatch(currentVideoInfo.getGUID(), pNewStatus.mGUID) || idsMatch(currentVideoInfo.getLUID(), pNewStatus.mLUID)
            ) {
            // The sanitizer may rewrite pNewStatus in place before it is copied. A false result
            // drops the update, and the session keeps its previous status.
            if (!statusSanitizer.sanitize(pNewStatus,adPlaying,inAdPod)) {
                Logger.w(TAG,"Dropped per sanitizer");
                return;
            }

            // If the ID looks good, copy the status into the session. For now,
            // clobber the old status.
            currentVideoStatus = new VideoStatus(pNewStatus);

            // The incoming status may carry no GUID, so take the current video's.
            currentVideoStatus.mGUID = currentVideoInfo.getGUID();
            } else {
            Logger.w(TAG, "Neither GUIDs nor LUIDs match");
            Logger.w(TAG, "VideoInfo = " + currentVideoInfo.toString());
            Logger.w(TAG, "VideoStatus = " + pNewStatus.toString());
        }
    }

    public void setVideoStatus(VideoStatus pNewStatus) {
        updateVideoStatus(pNewStatus);
    }

    public VideoStatus getVideoStatus() {
        // Only return the status while a video is set.
        if (currentVideoInfo != null) {
            return currentVideoStatus;
        } else {
            return null;
        }
    }

    public boolean isActive()
    {
        // setVideoInfo always creates a status, so this is true from the moment a video is set
        // until an INTERRUPTED or FINISHED status is stored. FAILED and ZOMBIED still count as
        // active.
        if ((currentVideoInfo != null) &&
            (currentVideoStatus != null) &&
            (
              currentVideoStatus.mPlaybackStatus != PlaybackStatus.INTERRUPTED &&
              currentVideoStatus.mPlaybackStatus != PlaybackStatus.FINISHED
            ))
        {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasActiveVideo() {
        return isActive();
    }

    public boolean isVideoPlaying() {
        return isActive();
    }

    /**
     * Ends the current video; a pending video is kept so that it can be started next.
     */
    public void close() {
        resetCurrentVideo();
    }
}
