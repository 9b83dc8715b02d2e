/*
 * Holds one custom event as a type string, a JSON data object and optional sender details.
 * fromJSON reads the "type" and "data" keys of a plain object, while fromSyncMessageEvent takes
 * name and data from a SyncMessageEvent and sender details from its header. Each fill method
 * overwrites type and data but leaves senderInfo alone unless it finds one, and the setters let
 * callers change any part afterwards.
 */
package tv.belsario.screen.api.messages;

import org.json.JSONObject;

import tv.belsario.metrics.MetricsProperties;
import tv.belsario.sync.message.SyncMessageEvent;
import tv.belsario.utils.Logger;

public class CustomEvent {
    private static final String LOG_TAG = "CustomEvent";

    private String mEventType = null;
    private JSONObject mEventData = null;
    private SenderInfo senderInfo = null;

    /**
     * Builds a SenderInfo from four keys of the dictionary; optString yields an empty string, not
     * null, for any absent key.
     */
    private static SenderInfo readSenderInfo(JSONObject sidescar) {
        String senderFriendlyName = sidescar.optString(MetricsProperties.Key.REMOTE_FRIENDLY_NAME.toString());
        String senderDeviceId = sidescar.optString(MetricsProperties.Key.REMOTE_DEVICE_ID.toString());
        String senderDeviceType = sidescar.optString(MetricsProperties.Key.REMOTE_DEVICE_TYPE.toString());
        String senderNetworkSessionId = sidescar.optString(MetricsProperties.Key.REMOTE_NETWORK_SESSION_ID.toString());
        return new SenderInfo(senderFriendlyName, senderDeviceId, senderDeviceType, senderNetworkSessionId);
    }

    public void fromJSON(JSONObject customEvent) {
        if (customEvent == null)
            return;

        try {
            // The null fallback keeps a missing type as null rather than an empty string, and
            // optJSONObject also gives null when "data" is absent or not an object.
            mEventType = customEvent.optString("type", null);
            mEventData = customEvent.optJSONObject("data");
        } catch (Exception ex) {
            Logger.w(LOG_TAG, "Failed to parse JSONObject=" + customEvent.toString());
        }
    }

    public void fromSyncMessageEvent(SyncMessageEvent syncMessageEvent) {
        if (syncMessageEvent == null)
            return;

        mEventType = syncMessageEvent.getEventName();
        mEventData = syncMessageEvent.getEventData();

        // senderInfo is replaced only when both the header and its ssInfo are present; otherwise
        // an earlier value, such as one from setSenderInfo, is kept.
        JSONObject senderDict = null;

        if (syncMessageEvent.getHeader() != null) {
            senderDict = syncMessageEvent.getHeader().ssInfo;
        }

        if (senderDict != null) {
            senderInfo = readSenderInfo(senderDict);
        }
    }

    public void setSenderInfo(SenderInfo senderInfo) {
        this.senderInfo = senderInfo;
    }

    public SenderInfo getSenderInfo() {
        return this.senderInfo;
    }

    public void setEventType(String eventType) {
        mEventType = eventType;
    }

    public void setEventData(JSONObject eventData) {
        mEventData = eventData;
    }

    public String getEventType() {
        return mEventType;
    }

    public JSONObject getEventData() {
        return mEventData;
    }

    @Override
    public String toString() {
        return "CustomEvent [ type = " + mEventType + " data = " + mEventData + " sender = " + senderInfo + " ]";
    }
}
