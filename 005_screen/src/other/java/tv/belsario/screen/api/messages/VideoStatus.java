/*
 * Tracks the playback state of one video, identified by GUID and LUID, with duration and position
 * held both as int and as long milliseconds. The setters write both forms of a value together,
 * keeping each pair in step, and copy updates every field of an existing instance under a lock on
 * that instance.
 */
package tv.belsario.screen.api.messages;

import androidx.annotation.NonNull;

public class VideoStatus {

    public String mGUID;

    public String mLUID;

    // Present status of the playback
    @NonNull
    public PlaybackStatus mPlaybackStatus;

    protected long mDurationMs;
    protected long mPositionMs;

    /**
	 * The total duration of the video
     */
    public int mDuration;  // = mDurationMs

    /**
	 * The time since the beginning of the content that is currently being
	 * played
     */
    public int mPosition;  // = mPositionMs

	public VideoStatus() {
		super();
		mPlaybackStatus = PlaybackStatus.UNKNOWN;
        mDurationMs = -1L;
        mPositionMs = -1L;
		mDuration = -1;
		mPosition = -1;
		mGUID = "";
		mLUID = "";
	}

	/**
	 * Unlike the default constructor, this one uses the given id as both GUID and LUID.
	 */
	public VideoStatus(String iGUID) {
		super();
		mPlaybackStatus = PlaybackStatus.UNKNOWN;
		mDurationMs = -1L;
		mPositionMs = -1L;
		mDuration = -1;
		mPosition = -1;
		mGUID = iGUID;
		mLUID = iGUID;
	}

	public VideoStatus(VideoStatus iStatus) {
		super();
		mPlaybackStatus = iStatus.mPlaybackStatus;
        mDurationMs = iStatus.mDurationMs;
        mPositionMs = iStatus.mPositionMs;
		mDuration = iStatus.mDuration;
		mPosition = iStatus.mPosition;
		mGUID = iStatus.mGUID;
		mLUID = iStatus.mLUID;
	}

	public void copy(VideoStatus iStatus) {
		// Locks only this object, so readers that synchronize on it never see a half-copied
		// status.
		synchronized (this) {
			mPlaybackStatus = iStatus.mPlaybackStatus;
            mDurationMs = iStatus.mDurationMs;
            mPositionMs = iStatus.mPositionMs;
			mDuration = iStatus.mDuration;
			mPosition = iStatus.mPosition;
			mGUID = iStatus.mGUID;
			mLUID = iStatus.mLUID;
		}
	}

	public int getDuration() {
		return mDuration;
	}

	public int getPosition() {
		return mPosition;
	}

    public void setDuration(int iDuration) {
        mDuration = iDuration;
        mDurationMs = iDuration;
    }

    public void setPosition(int iPosition) {
        mPosition = iPosition;
        mPositionMs = iPosition;
    }

    public long getDurationMs() {
        return mDurationMs;
    }

    public long getPositionMs() {
        return mPositionMs;
    }

	public void setDurationMs(long iDuration) {
		mDurationMs = iDuration;
		// The cast keeps only the low 32 bits, so the int copy matches the long only up to
		// 2147483647 ms, about 24.8 days.
		mDuration = (int)iDuration;
	}

	public void setPositionMs(long iPosition) {
		mPositionMs = iPosition;
		mPosition = (int)iPosition;
	}

	@Override
	public String toString() {
		return "VideoStatus [ GUID=" + mGUID + " LUID=" + mLUID + " Status="
				+ mPlaybackStatus + " du=" + mDuration + " po=" + mPosition
				+ "]";
	}

}
