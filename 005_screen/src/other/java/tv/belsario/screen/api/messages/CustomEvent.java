/*
 * Holds a named event and its JSON payload, filled either from a sync message event or from a raw
 * JSON object with "type" and "data" keys. Both fill methods overwrite the same two fields, so the
 * last successful call wins, and the getters return whatever was stored, null until a fill
 * happens.
 */
package tv.belsario.screen.api.messages;

import org.json.JSONObject;

import tv.belsario.sync.message.SyncMessageEvent;
import tv.belsario.utils.Logger;

public class CustomEvent {

    // ******************************************************************************
    // region Members
    // ******************************************************************************

    private static final String LOG_TAG = CustomEvent.class.getSimpleName();

    // Event that was broadcasted
    private String mEventType = null;
    private JSONObject mEventData = null;

    // endregion

    // ******************************************************************************
    // region Construction
    // ******************************************************************************

    public CustomEvent() {

    }

    // endregion

    // ******************************************************************************
    // region Conversion
    // ******************************************************************************

    public void fromSyncMessageEvent(SyncMessageEvent event) {

        // A null source leaves both fields as they were rather than clearing them.
        if (null == event)
            return;

        mEventType = event.getEventName();
        mEventData = event.getEventData();
    }

    public void fromJSON(JSONObject event) {

        if (null == event)
            return;

        try {
            // With the null fallback, a missing "type" key yields null instead of an empty string;
            // optJSONObject likewise yields null when "data" is absent or is not an object.
            mEventType = event.optString("type", null);
            mEventData = event.optJSONObject("data");

        } catch (Exception e) {
            // Failures are logged and swallowed, so callers see whatever fields were assigned
            // before the error.
            Logger.e(LOG_TAG, "Failed to parse JSONObject=" + event, e);
        }
    }

    // endregion

    // ******************************************************************************
    // region Accessors
    // ******************************************************************************

    public String getEventType() {
        return mEventType;
    }

    public JSONObject getEventData() {
        return mEventData;
    }

    // endregion

    // ******************************************************************************
    // region Utils
    // ******************************************************************************

    @Override
    public String toString() {
        return "CustomEvent [ type=" + mEventType + " data=" + mEventData + "]";
    }

    // endregion

}
