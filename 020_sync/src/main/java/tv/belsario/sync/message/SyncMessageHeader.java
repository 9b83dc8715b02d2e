package tv.belsario.sync.message;

import org.json.JSONObject;

/**
 * Header "h" of a sync message: sender ID, transaction ID and session stamp, plus the sender's
 * device info (REMOTE_* keys) when the sender attached it.
 */
public class SyncMessageHeader {

	public String senderID = "";
	public int tx;
	/**
	 * Null until stamped or decoded.
	 */
	public String ss;
	/**
	 * Null when the header has no "ssinfo" object.
	 */
	public JSONObject ssInfo;

	@Override
	public String toString() {
		return String.format("[%s %s %d]", senderID, ss, tx);
	}
}
