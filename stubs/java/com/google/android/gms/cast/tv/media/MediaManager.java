/*
 * Stand-in for the Cast TV receiver library (com.google.android.gms.cast.tv), which is not served to
 * this build. Written from its callers in this tree (only the members they call), not from the
 * library itself; it stores what it is given and talks to no Cast sender.
 */
package com.google.android.gms.cast.tv.media;

import android.support.v4.media.session.MediaSessionCompat;

import com.google.android.gms.cast.MediaLoadRequestData;

/**
 * The receiver's media side: the command callbacks, the media session token and the media status
 * being built. broadcastMediaStatus has no sender to reach here.
 */
public class MediaManager {

    private final MediaStatusModifier mediaStatusModifier = new MediaStatusModifier();
    private MediaLoadCommandCallback mediaLoadCommandCallback;
    private MediaCommandCallback mediaCommandCallback;
    private MediaSessionCompat.Token sessionCompatToken;

    public void setMediaLoadCommandCallback(MediaLoadCommandCallback callback) {
        mediaLoadCommandCallback = callback;
    }

    public void setMediaCommandCallback(MediaCommandCallback callback) {
        mediaCommandCallback = callback;
    }

    public void setSessionCompatToken(MediaSessionCompat.Token token) {
        sessionCompatToken = token;
    }

    public MediaStatusModifier getMediaStatusModifier() {
        return mediaStatusModifier;
    }

    /** The loaded request's media becomes the media of the status. */
    public void setDataFromLoad(MediaLoadRequestData request) {
        mediaStatusModifier.getMediaInfoModifier().setDataFromMediaInfo(request.getMediaInfo());
    }

    public void broadcastMediaStatus() {
    }
}
