package tv.belsario.sync.message;

/**
 * Request to pause the video it describes.
 */
public class PauseMessage extends VideoInfoMessage {

	public PauseMessage() {
		super();

		mName = "pause";
	}
}
