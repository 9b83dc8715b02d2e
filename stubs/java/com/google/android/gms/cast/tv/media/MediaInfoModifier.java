/*
 * Stand-in for the Cast TV receiver library (com.google.android.gms.cast.tv), which is not served to
 * this build. Written from its callers in this tree (only the members they call), not from the
 * library itself; it stores what it is given and talks to no Cast sender.
 */
package com.google.android.gms.cast.tv.media;

import com.google.android.gms.cast.MediaInfo;

/** Holds the media of the status. */
public class MediaInfoModifier {

    private MediaInfo mediaInfo;

    public void setDataFromMediaInfo(MediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
    }
}
