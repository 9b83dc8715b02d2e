package tv.belsario.sync.message;

import org.json.JSONObject;

/**
 * Custom event ("event" in the video namespace): a name and its data, sent as "einfo".
 */
public class SyncMessageEvent extends SyncMessage {

	protected String mEventName;
	protected JSONObject mEventData;

	public SyncMessageEvent() {
		super();

		mNamespace = "video";
		mName = "event";
		mType = "req";
	}

	public String getEventName() {
		return mEventName;
	}

	public void setEventName(String eventName) {
		mEventName = eventName;
	}

	public JSONObject getEventData() {
		return mEventData;
	}

	public void setEventData(JSONObject eventData) {
		mEventData = eventData;
	}
}
