/*
 * Pairs the track now in use with the list of tracks on offer; toString summarises both and copes
 * with either being null.
 */
package tv.belsario.screen.api.messages;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VideoTrackStatus {
    private VideoTrackInfo currentTrack;
    private List<VideoTrackInfo> availableTracks = new ArrayList<>();

    public void setCurrentTrack(VideoTrackInfo currentTrack) {
        this.currentTrack = currentTrack;
    }

    @Nullable
    public VideoTrackInfo getCurrentTrack() {
        return currentTrack;
    }

    public void setAvailableTracks(List<VideoTrackInfo> availableTracks) {
        this.availableTracks = availableTracks;
    }

    public List<VideoTrackInfo> getAvailableTracks() {
        return availableTracks;
    }

    @Override
    public String toString() {
        // Locale.US keeps the digits plain. A null list counts as 0, and with no current track the
        // id shows -1 and the language "none", e.g. "Available=3 Id=-1 Lang=none".
        return String.format(Locale.US,
                "Available=%d Id=%d Lang=%s",
                null != availableTracks ? availableTracks.size() : 0,
                null != currentTrack ? currentTrack.getId() : -1L,
                null != currentTrack ? currentTrack.getLanguage() : "none");
    }
}
