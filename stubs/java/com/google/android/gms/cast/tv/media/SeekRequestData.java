/*
 * Stand-in for the Cast TV receiver library (com.google.android.gms.cast.tv), which is not served to
 * this build. Written from its callers in this tree (only the members they call), not from the
 * library itself; it stores what it is given and talks to no Cast sender.
 */
package com.google.android.gms.cast.tv.media;

/** A seek request: the position to seek to (null when absent) and the resume state. */
public class SeekRequestData {

    private final Long currentTime;
    private final int resumeState;

    public SeekRequestData(Long currentTime, int resumeState) {
        this.currentTime = currentTime;
        this.resumeState = resumeState;
    }

    public Long getCurrentTime() {
        return currentTime;
    }

    public int getResumeState() {
        return resumeState;
    }
}
