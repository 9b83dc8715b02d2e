package tv.belsario.sync.message;

/**
 * Goodbye counterpart of the hello ("olleh"), sent when a device leaves the channel; it carries
 * the same sender and video fields.
 */
public class OllehMessage extends HelloMessage {

	public OllehMessage() {
		super();

		mName = "olleh";
		mType = "upd";
	}
}
