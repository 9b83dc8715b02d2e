/*
 * Holds one text track of a sync message: a numeric track id and a language code, built directly
 * or read from a JSON object under the SyncMessages keys.
 */
package tv.belsario.sync.message;

import org.json.JSONObject;

import tv.belsario.sync.SyncMessages;

public class SyncTextTrack {
    private long id;
    private String languageCode;

    public SyncTextTrack() {
        this.id = -1;
    }

    public SyncTextTrack(long id, String languageCode) {
        this.id = id;
        this.languageCode = languageCode;
    }

    public SyncTextTrack(JSONObject jsonObject) {
        // Runs the no-arg constructor first, so an object without the track id key keeps id -1; a
        // missing language code stays null, and a null object keeps both defaults.
        this();
        deserialize(jsonObject);
    }

    private void deserialize(JSONObject jsonObject) {
        if (null != jsonObject){
            if (jsonObject.has(SyncMessages.CC_SCREEN_TRACK_ID)){
                id = jsonObject.optLong(SyncMessages.CC_SCREEN_TRACK_ID);
            }
            if (jsonObject.has(SyncMessages.CC_LANGUAGE_CODE)){
                languageCode = jsonObject.optString(SyncMessages.CC_LANGUAGE_CODE);
            }
        }
    }

    public long getTrackId() {
        return id;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public String toString(){
        return String.format("TrackId = %d LanguageCode = %s", id, languageCode);
    }
}
