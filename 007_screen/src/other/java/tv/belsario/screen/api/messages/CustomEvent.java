/*
 * Parses a JSON event into a type string and a data object, read back through getters. Both stay
 * null when the input is null or lacks them.
 */
package tv.belsario.screen.api.messages;

import org.json.JSONObject;

import tv.belsario.utils.Logger;

public class CustomEvent {
    private final static String LOG_TAG = CustomEvent.class.getSimpleName();

    private String mEventType = null;
    private JSONObject mEventData = null;

    // ----------------------------------------------------
    // Initializers and parsers
    // ----------------------------------------------------

    public CustomEvent() {
    }

    public void fromJSON(JSONObject event) {

        if (null == event) {
            return;
        }

        try {
            // The explicit null fallback makes a missing type come back as null, not the empty
            // string optString would otherwise give. optJSONObject likewise yields null when data
            // is absent or not an object.
            mEventType = event.optString("type", null);
            mEventData = event.optJSONObject("data");
        } catch (Exception e) {
            Logger.w(LOG_TAG, "Failed to parse JSONObject=" + event.toString());
        }
    }

    public String getEventType() {
        return mEventType;
    }

    public JSONObject getEventData() {
        return mEventData;
    }

    // ----------------------------------------------------
    // Custom formatters
    // ----------------------------------------------------

    @Override
    public String toString() {
        return "CustomEvent [ " + "type=" + mEventType + " data=" + mEventData + "]";
    }
}
