package tv.belsario.sync.message;

/**
 * Request to resume playback of the video it describes.
 */
public class PlayMessage extends VideoInfoMessage {

	public PlayMessage() {
		super();

		mName = "play";
	}
}
