/*
 * Request named start_video that carries its start time both as a long field and as the string
 * parameter.
 */
package tv.belsario.sync.message;

public class StartMessage extends VideoInfoMessage {

	long startTimeSecs;

	public StartMessage() {
		// Starts at 0, so the parameter becomes "0" rather than "NONE" and toString prints
		// param=0.
		this(0);
	}

	public StartMessage(long nStartTime){
		super();
		
		mName = "start_video";
		startTimeSecs = nStartTime;
		mParam = String.valueOf(nStartTime);
	}

	@Override
	public String toString() {

		String sDebug = super.toString();
		// Adds the inherited GUID, which reads guid=? until setGUID is called.
		sDebug = String.format("%s guid=%s", sDebug, mVideoGUID);

		return sDebug;
	}

}
