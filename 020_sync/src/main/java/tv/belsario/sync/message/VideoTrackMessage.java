package tv.belsario.sync.message;

/**
 * Request to make a track of the video active: the param holds the track ID (null for none),
 * and the track type tells which kind of track it is.
 */
public class VideoTrackMessage extends VideoInfoMessage {

	int trackType;

	public VideoTrackMessage(String activeTrackId, int trackType) {
		super();

		mName = "track";
		mParam = activeTrackId;
		this.trackType = trackType;
	}

	public int getTrackType() {
		return trackType;
	}
}
