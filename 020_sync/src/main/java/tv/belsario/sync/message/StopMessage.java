package tv.belsario.sync.message;

/**
 * Request to stop the video it describes; the param holds the reason.
 */
public class StopMessage extends VideoInfoMessage {

	public StopMessage() {
		super();

		mName = "stop";
	}
}
