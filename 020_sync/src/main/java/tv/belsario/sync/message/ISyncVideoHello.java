/*
 * Sender identity and whether a video is in progress, as carried by a hello message.
 */
package tv.belsario.sync.message;

public interface ISyncVideoHello {

	String getSenderID();
	void setSenderID(String id);

	String getSenderType();
	void setSenderType(String type);

	boolean isVideoInProgress();
	void setVideoInProgress(boolean inProgress);

}
