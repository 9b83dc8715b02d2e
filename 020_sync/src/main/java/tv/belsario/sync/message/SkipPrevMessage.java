package tv.belsario.sync.message;

/**
 * Request to skip back to the item before the video it describes.
 */
public class SkipPrevMessage extends VideoInfoMessage {

	public SkipPrevMessage() {
		super();

		mName = "skip_prev";
	}
}
