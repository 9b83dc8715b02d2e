/*
 * Carries a playback snapshot: a PlaybackStatus, duration and position each kept both as int and
 * as long, and two identifier strings. Every setter writes the int and long field together so the
 * two views agree, and copy lets one instance take over another's values.
 */
package tv.belsario.screen.api.messages;

public class VideoStatus {

    public PlaybackStatus mPlaybackStatus;
    protected long mDurationMs, mPositionMs;

    public int mDuration, mPosition;

    public String mGUID, mLUID;

    /**
     * Numeric fields start at -1 and identifiers at empty strings until a setter or copy replaces
     * them.
     */
    public VideoStatus() {
        mPlaybackStatus = PlaybackStatus.UNKNOWN;
        mDurationMs = -1;
        mPositionMs = -1;
        mDuration = -1;
        mPosition = -1;

        mGUID = "";
        mLUID = "";
    }

    public VideoStatus(VideoStatus copyObj) {
        mPlaybackStatus = copyObj.mPlaybackStatus;
        mDurationMs = copyObj.mDurationMs;
        mPositionMs = copyObj.mPositionMs;
        mDuration = copyObj.mDuration;
        mPosition = copyObj.mPosition;

        mGUID = copyObj.mGUID;
        mLUID = copyObj.mLUID;
    }

    public void copy(VideoStatus copyObj) {

        // Holding this instance's monitor means code that also synchronizes on it never observes
        // this copy half done.
        synchronized (this) {
            mPlaybackStatus = copyObj.mPlaybackStatus;
            mDurationMs = copyObj.mDurationMs;
            mPositionMs = copyObj.mPositionMs;
            mDuration = copyObj.mDuration;
            mPosition = copyObj.mPosition;

            mGUID = copyObj.mGUID;
            mLUID = copyObj.mLUID;
        }
    }

    public int getDuration() {
        return mDuration;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setDuration(int duration) {
        mDuration = duration;
        mDurationMs = duration;
    }

    public void setPosition(int position) {
        mPosition = position;
        mPositionMs = position;
    }

    public long getDurationMs() {
        return mDurationMs;
    }

    public long getPositionMs() {
        return mPositionMs;
    }

    public void setDurationMs(long duration) {
        mDurationMs = duration;
        // The narrowing cast keeps only the low 32 bits, so 3,000,000,000 stored here reads back
        // from getDuration as -1,294,967,296 while getDurationMs keeps the full value.
        mDuration = (int) duration;
    }

    public void setPositionMs(long position) {
        mPositionMs = position;
        mPosition = (int) position;
    }

    @Override
    public String toString() {
        return "VideoStatus [ GUID=" + mGUID + " LUID=" + mLUID + " Status=" + mPlaybackStatus.toString() + " du=" + mDuration + " po=" + mPosition + "]";
    }
}
