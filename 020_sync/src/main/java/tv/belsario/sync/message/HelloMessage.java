/*
 * Builds the hello request a device sends in the video namespace. The sender's ID and type are
 * read from IDUtils when it is constructed, and a flag says whether a video is in progress, false
 * at first. It extends VideoStatusMessage, so a hello also carries every video, ad and capability
 * field of a status message and prints through that class's toString.
 */
package tv.belsario.sync.message;

import tv.belsario.config.controller.IDUtils;

public class HelloMessage extends VideoStatusMessage implements ISyncVideoHello {

	protected String mSenderID;
	protected String mSenderType;
	protected boolean mVideoInProgress;

	
	public HelloMessage(){
		super();
		
		mName = "hello";
		mNamespace = "video";
		mType = "req";
		
		mSenderID = IDUtils.getMyDeviceID();
		mSenderType = IDUtils.getMySenderType();
		mVideoInProgress = false;
	}

	// --------------------------------------------------------------------------------------
	// ISyncVideoHello Interface
	// --------------------------------------------------------------------------------------

	@Override
	public String getSenderID() {
		return mSenderID;
	}

	@Override
	public void setSenderID(String id) {
		mSenderID = id;
	}

	@Override
	public String getSenderType() {
		return mSenderType;
	}

	@Override
	public void setSenderType(String type) {
		mSenderType = type;
	}
	
	@Override
	public boolean isVideoInProgress() {
		return mVideoInProgress;
	}

	@Override
	public void setVideoInProgress(boolean inProgress) {
		mVideoInProgress = inProgress;
	}
}
