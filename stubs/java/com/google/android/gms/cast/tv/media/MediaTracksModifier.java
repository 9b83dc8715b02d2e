/*
 * Stand-in for the Cast TV receiver library (com.google.android.gms.cast.tv), which is not served to
 * this build. Written from its callers in this tree (only the members they call), not from the
 * library itself; it stores what it is given and talks to no Cast sender.
 */
package com.google.android.gms.cast.tv.media;

import com.google.android.gms.cast.MediaTrack;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The active track ids of the status, each with its track type (TYPE_UNKNOWN when it was set by id
 * alone). Setting the tracks of one type replaces only the active tracks of that type.
 */
public class MediaTracksModifier {

    private final Map<Long, Integer> activeTracks = new LinkedHashMap<>();

    public synchronized void setActiveTrackIds(long[] trackIds) {
        activeTracks.clear();
        if (trackIds != null) {
            for (long id : trackIds) {
                activeTracks.put(id, MediaTrack.TYPE_UNKNOWN);
            }
        }
    }

    public synchronized void setActiveTracksByType(int type, List<MediaTrack> tracks) {
        for (Iterator<Integer> it = activeTracks.values().iterator(); it.hasNext(); ) {
            if (it.next() == type) {
                it.remove();
            }
        }
        if (tracks != null) {
            for (MediaTrack track : tracks) {
                activeTracks.put(track.getId(), type);
            }
        }
    }
}
