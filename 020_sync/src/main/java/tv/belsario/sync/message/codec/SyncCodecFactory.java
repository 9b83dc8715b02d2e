package tv.belsario.sync.message.codec;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncCodecFactory {

	public static ISyncMessageCodec getCodec(JSONObject msg) {
		
		// No codec is returned if the body or its version field is missing;
		// every version is currently handled by the first version codec
		try {
			if (msg.has("b")) {
				JSONObject body = msg.getJSONObject("b");
				if (body.has("vers") == false) {
					return null;
				}
				int ver = body.getInt("vers");
				switch (ver) {
				case 1:
				default:
					return SyncMessageCodecV1.getInstance();
				}
			}
		} catch (JSONException e) {
			// A non-object "b" or a non-integer "vers" ends up here, so the caller gets null
			// instead of an exception.
			e.printStackTrace();
		}
		return null;
	}
	
	
}
