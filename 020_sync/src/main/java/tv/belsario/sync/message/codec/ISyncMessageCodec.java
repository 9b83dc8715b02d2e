/*
 * Contract for turning a SyncMessage into its JSON wire form and back; both directions may throw
 * JSONException.
 */
package tv.belsario.sync.message.codec;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.sync.message.SyncMessage;

public interface ISyncMessageCodec {

	JSONObject encode(SyncMessage msg) throws JSONException;
	SyncMessage decode(JSONObject jMsg) throws JSONException;
	
}
