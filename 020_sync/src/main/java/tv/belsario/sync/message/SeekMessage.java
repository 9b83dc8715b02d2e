package tv.belsario.sync.message;

/**
 * Request to move the video it describes to a position in ms, sent as decimal text in the param.
 */
public class SeekMessage extends VideoInfoMessage {

	long seekTime;

	public SeekMessage(long position) {
		super();

		mName = "seek";
		seekTime = position;
		mParam = String.valueOf(position);
	}

	public long getSeekTime() {
		return seekTime;
	}
}
