/*
 * Holds the state of one playback session, plus a separately selected video and its position.
 * startSession must run before updateStatus: it stores the video info, creates a status tagged
 * with that video's GUID and an ad status, and builds a sanitizer for that video. updateStatus
 * passes each incoming status through the sanitizer along with the userPaused and adBreak flags,
 * then keeps the result. resetSession and resetVideo clear the two halves independently, and reset
 * does both.
 */
package tv.belsario.screen.device;

import tv.belsario.screen.playback.sanitizer.StatusSanitizerFactory;
import tv.belsario.screen.playback.sanitizer.StatusSanitizer;
import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.utils.Logger;

/* 
 * Represents a video session and its state, along with the currently
 * selected video. Status updates are passed through a status sanitizer.
 */

public class VideoSession {
    
    private static final String TAG = VideoSession.class.getSimpleName();
    
    /////////////////////////////////////////////////////////////////////////////
    //
    // Data Members
    //
    /////////////////////////////////////////////////////////////////////////////
    
    // Video session variables
    
    private VideoInfo videoInfo;
    private VideoStatus videoStatus;
    
    public AdStatus adStatus;
    
    // State related variables
    
    public boolean active;
    public boolean adBreak;
    public boolean userPaused;

    // Selected video related variables (not necessarily related to
    // a session)
    
    public VideoInfo video;
    /**
     * Starts at 0 and is returned to 0 by resetVideo and clearVideo.
     */
    public int position;
    
    // Status sanitizer
    
    private StatusSanitizer sanitizer;

    /////////////////////////////////////////////////////////////////////////////
    //
    // Constructor
    //
    /////////////////////////////////////////////////////////////////////////////

    public VideoSession() {
        adStatus = null;
    }
    
    /////////////////////////////////////////////////////////////////////////////
    //
    // Management helpers
    //
    /////////////////////////////////////////////////////////////////////////////

    public void reset() {
        resetSession();
        resetVideo();
    }
    
    /**
     * Clears every field that startSession sets, so hasSession returns false afterwards.
     */
    public void resetSession() {
        videoInfo = null;
        videoStatus = null;
        adStatus = null;
        active = false;
        adBreak = false;
        userPaused = false;
        this.sanitizer = null;
    }

    public void resetVideo() {
        video = null;
        position = 0;
    }
    
    /////////////////////////////////////////////////////////////////////////////
    //
    // Session
    //
    /////////////////////////////////////////////////////////////////////////////

    public void startSession(VideoInfo info) {
        videoInfo = info;
        videoStatus = new VideoStatus();
        // info must not be null here, because its GUID is read straight away to tag the new
        // status.
        videoStatus.mGUID = videoInfo.getGUID();
        adStatus = new AdStatus();
        active = true;
        adBreak = false;
        userPaused = false;
        // A new sanitizer is built for each session, so no sanitizer state carries over from a
        // previous video.
        sanitizer = StatusSanitizerFactory.create(videoInfo);
    }
    
    public VideoInfo getVideoInfo() {
        return videoInfo;
    }
    
    /////////////////////////////////////////////////////////////////////////////
    //
    // Video
    //
    /////////////////////////////////////////////////////////////////////////////
    
    public void setVideo(VideoInfo v, int position) {
        this.video = v;
        this.position = position;
    }

    public void clearVideo(VideoInfo v, int position) {
        video = null;
        this.position = 0;
    }

    /////////////////////////////////////////////////////////////////////////////
    //
    // Status
    //
    /////////////////////////////////////////////////////////////////////////////
    
    public void updateStatus(VideoStatus status) {
        // videoInfo and the sanitizer are set together in startSession and cleared together in
        // resetSession, so this check also guards the sanitize call below. Updates that arrive
        // before a session starts are dropped with a warning.
        if (videoInfo == null) {
            Logger.w(TAG, "Setting video status when video info is null!");
            return;

        }
        
        sanitizer.sanitize(status, userPaused, adBreak);
        
        // Sanitizing runs first so the stored status is built from status after any changes the
        // sanitizer made.
        videoStatus = new VideoStatus(status);
    }
    
    public VideoStatus getVideoStatus() {
        return videoStatus;
    }

    public boolean hasSession() {

        // True only between startSession and the next resetSession, since those two methods set
        // and clear both fields together.
        if (null != videoInfo && null != videoStatus) {
            return true;
        }
        return false;
    }
    
}
