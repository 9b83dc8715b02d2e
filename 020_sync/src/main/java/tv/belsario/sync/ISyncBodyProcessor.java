package tv.belsario.sync;

import org.json.JSONObject;

/**
 * Receives the body "b" of each sync message that passed the header checks.
 */
public interface ISyncBodyProcessor {
	public void processMessageBody(JSONObject body);
}
