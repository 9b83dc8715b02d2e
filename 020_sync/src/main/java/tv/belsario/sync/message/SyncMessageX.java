package tv.belsario.sync.message;

import org.json.JSONObject;

/**
 * Namespaced message ("x"): the payload travels in the namespace set by the sender.
 */
public class SyncMessageX extends SyncMessage {

	protected JSONObject mPayload;

	public SyncMessageX() {
		super();

		mName = "x";
		mType = "req";
	}

	public JSONObject getPayload() {
		return mPayload;
	}

	public void setPayload(JSONObject payload) {
		mPayload = payload;
	}
}
