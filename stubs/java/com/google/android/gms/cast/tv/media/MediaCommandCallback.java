/*
 * Stand-in for the Cast TV receiver library (com.google.android.gms.cast.tv), which is not served to
 * this build. Written from its callers in this tree (only the members they call), not from the
 * library itself; it stores what it is given and talks to no Cast sender.
 */
package com.google.android.gms.cast.tv.media;

import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.RequestData;
import com.google.android.gms.cast.TextTrackStyle;
import com.google.android.gms.tasks.Task;

import java.util.List;

/** Handles the media commands of a sender; each command's task completes when it is handled. */
public abstract class MediaCommandCallback {

    public abstract Task<Void> onPlay(String senderId, RequestData requestData);

    public abstract Task<Void> onPause(String senderId, RequestData requestData);

    public abstract Task<Void> onSeek(String senderId, SeekRequestData seekRequestData);

    public abstract Task<Void> onSelectTracksByType(String senderId, int type, List<MediaTrack> tracks);

    public abstract Task<Void> onSetTextTrackStyle(String senderId, TextTrackStyle textTrackStyle);
}
