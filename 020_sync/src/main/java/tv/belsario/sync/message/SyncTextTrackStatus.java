/*
 * Holds the text-track state of a sync message: the current track and the list of available
 * tracks, each a SyncTextTrack, filled from JSON by deserialize or set through the setters.
 */
package tv.belsario.sync.message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.belsario.sync.SyncMessages;

public class SyncTextTrackStatus {
    private SyncTextTrack currentTextTrack;
    private List<SyncTextTrack> availableTracks = new ArrayList<>();

    public SyncTextTrackStatus() {

    }

    public SyncTextTrackStatus(JSONObject jsonObject) {
        this();
        deserialize(jsonObject);
    }

    /**
     * Adds to the existing state rather than replacing it: each call appends to availableTracks.
     * The available tracks are read only when the object also has the current-track key.
     */
    public void deserialize(JSONObject json) {
        if (null != json) {
            if (json.has(SyncMessages.CC_CURRENT_TEXT_TRACK)){
                if (null != json.optJSONObject(SyncMessages.CC_CURRENT_TEXT_TRACK)) {
                    JSONObject trackObj = json.optJSONObject(SyncMessages.CC_CURRENT_TEXT_TRACK);
                    // An empty current-track object leaves currentTextTrack as it was, which is
                    // null on a new object.
                    if (trackObj.length() > 0) {
                        currentTextTrack = new SyncTextTrack(json.optJSONObject(SyncMessages.CC_CURRENT_TEXT_TRACK));
                    }
                }
                if (null != json.optJSONArray(SyncMessages.CC_AVAILABLE_TRACKS)){
                    JSONArray tracks = json.optJSONArray(SyncMessages.CC_AVAILABLE_TRACKS);
                    for (int i = 0; i < tracks.length(); i++){
                        // optJSONObject gives null for an entry that is not an object, and
                        // SyncTextTrack keeps id -1 and a null language code for it, so such an
                        // entry still adds a track.
                        availableTracks.add(new SyncTextTrack(tracks.optJSONObject(i)));
                    }
                }
            }
        }
    }

    /**
     * Looks only at the list; the current track plays no part.
     */
    public boolean areTracksAvailable() {
        return !availableTracks.isEmpty();
    }

    public void setCurrentTextTrack(SyncTextTrack track) {
        currentTextTrack = track;
    }

    public SyncTextTrack getCurrentTextTrack() {
        return currentTextTrack;
    }

    public void setAvailableTracks(List<SyncTextTrack> tracks) {
        // Keeps the given list itself, so later deserialize calls append to the caller's list.
        availableTracks = tracks;
    }

    public List<SyncTextTrack> getAvailableTracks() {
        return availableTracks;
    }

    public String toString() {
        return String.format("availableTracks = %d currentTrack = %s",
            availableTracks.size(), String.valueOf(currentTextTrack));
    }
}
