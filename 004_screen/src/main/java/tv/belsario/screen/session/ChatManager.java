package tv.belsario.screen.session;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.screen.api.messages.VideoTrackInfo;
import tv.belsario.screen.json.SyncController;
import tv.belsario.utils.Logger;

/**
 * Sends what the screen has to tell its senders over the sync channel it was made with.
 */
public class ChatManager {

    private static final String TAG = "VZBSDK_ChatManager";

    /**
     * Event type of the track list. The event data is {"tracks": [track, ...]}.
     */
    private static final String EVENT_TRACKS = "tv.belsario.video.tracks";

    private final SyncController syncController;

    ChatManager(SyncController syncController) {
        this.syncController = syncController;
    }

    /**
     * Sends the tracks the player now offers as one event. Each track holds id, type and subtype,
     * and language, name, contentId, contentType and customData when they are set.
     */
    public void updateTracks(List<VideoTrackInfo> tracks) {
        try {
            JSONArray trackArray = new JSONArray();
            for (VideoTrackInfo track : tracks) {
                JSONObject trackJson = new JSONObject();
                trackJson.put("id", track.getId());
                trackJson.put("type", track.getType());
                trackJson.put("subtype", track.getSubtype());
                trackJson.put("language", track.getLanguage());
                trackJson.put("name", track.getName());
                trackJson.put("contentId", track.getContentId());
                trackJson.put("contentType", track.getContentType());
                trackJson.put("customData", track.getCustomData());
                trackArray.put(trackJson);
            }
            JSONObject eventData = new JSONObject();
            eventData.put("tracks", trackArray);

            Logger.d(TAG, "Sending " + tracks.size() + " tracks");
            syncController.sendEvent(EVENT_TRACKS, eventData);
        } catch (JSONException e) {
            Logger.e(TAG, "Could not build the tracks event", e);
        }
    }
}
