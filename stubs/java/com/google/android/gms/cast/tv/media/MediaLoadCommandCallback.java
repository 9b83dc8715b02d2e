/*
 * Stand-in for the Cast TV receiver library (com.google.android.gms.cast.tv), which is not served to
 * this build. Written from its callers in this tree (only the members they call), not from the
 * library itself; it stores what it is given and talks to no Cast sender.
 */
package com.google.android.gms.cast.tv.media;

import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.tasks.Task;

/** Handles a sender's load request; the task gives back the request as loaded. */
public abstract class MediaLoadCommandCallback {

    public abstract Task<MediaLoadRequestData> onLoad(String senderId, MediaLoadRequestData request);
}
