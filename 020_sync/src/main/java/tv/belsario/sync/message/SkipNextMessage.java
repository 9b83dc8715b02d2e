package tv.belsario.sync.message;

/**
 * Request to skip to the next item after the video it describes.
 */
public class SkipNextMessage extends VideoInfoMessage {

	public SkipNextMessage() {
		super();

		mName = "skip_next";
	}
}
