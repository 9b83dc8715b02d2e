/*
 * Holds a snapshot of the current video's playback: GUID, LUID, playback status, and duration and
 * position, each kept twice, as an int and as a long in milliseconds. A new instance starts with
 * UNKNOWN status, empty IDs and -1 for every time, which marks a value as not yet known. Each of
 * the four time setters writes both forms, so readers can use either. copy and the copy
 * constructor move all seven fields at once.
 */
package tv.belsario.screen.api.messages;

/**
 * Represents the status of the video currently being played by the player
 */
public class VideoStatus {

    // ----------------------------------------------------
    // Member variables
    // ----------------------------------------------------

    public String mGUID;
    public String mLUID;
    public PlaybackStatus mPlaybackStatus;
    protected long mDurationMs;
    protected long mPositionMs;
    public int mDuration;
    public int mPosition;

    // ----------------------------------------------------
    // Initializers
    // ----------------------------------------------------

    public VideoStatus() {
        mPlaybackStatus = PlaybackStatus.UNKNOWN;

        mDurationMs = -1;
        mPositionMs = -1;

        mDuration = -1;
        mPosition = -1;

        mGUID = "";
        mLUID = "";
    }

    public VideoStatus(VideoStatus copy) {
        mPlaybackStatus = copy.mPlaybackStatus;
        mDurationMs = copy.mDurationMs;
        mPositionMs = copy.mPositionMs;
        this.mDuration = copy.mDuration;
        this.mPosition = copy.mPosition;
        this.mGUID = copy.mGUID;
        this.mLUID = copy.mLUID;
    }

    /**
     * Assigns all fields while holding this object's monitor, so code synchronized on this
     * instance never sees a half-copied status.
     */
    public void copy(VideoStatus copy) {
        synchronized (this) {
            mPlaybackStatus = copy.mPlaybackStatus;
            mDurationMs = copy.mDurationMs;
            mPositionMs = copy.mPositionMs;
            this.mDuration = copy.mDuration;
            this.mPosition = copy.mPosition;
            this.mGUID = copy.mGUID;
            this.mLUID = copy.mLUID;
        }
    }

    // ----------------------------------------------------
    // Getters and Setters
    // ----------------------------------------------------

    public int getDuration() {
        return mDuration;
    }

    public int getPosition() {
        return mPosition;
    }

    /**
     * The int and long fields hold the same number with no unit conversion; widening int to long
     * loses nothing.
     */
    public void setDuration(int aDuration) {
        mDuration = aDuration;
        mDurationMs = mDuration;
    }

    public void setPosition(int aPosition) {
        mPosition = aPosition;
        mPositionMs = mPosition;
    }

    public long getDurationMs() {
        return mDurationMs;
    }

    public long getPositionMs() {
        return mPositionMs;
    }

    public void setDurationMs(long aDurationMs) {
        // Casting to int keeps only the low 32 bits, e.g. 3,000,000,000 ms leaves mDuration at
        // -1,294,967,296 while mDurationMs stays correct.
        mDurationMs = aDurationMs;
        mDuration = (int) mDurationMs;
    }

    public void setPositionMs(long aPositionMs) {
        mPositionMs = aPositionMs;
        mPosition = (int) mPositionMs;
    }

    // ----------------------------------------------------
    // Custom formatters
    // ----------------------------------------------------

    @Override
    public String toString() {
        return "VideoStatus [ " + "GUID=" + mGUID + " LUID=" + mLUID +
                " Status=" + mPlaybackStatus.toString() + " du=" + mDuration +
                " po=" + mPosition + "]";
    }
}
