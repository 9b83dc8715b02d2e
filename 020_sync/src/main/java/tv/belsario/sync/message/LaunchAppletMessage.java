/*
 * Video-namespace request named launch_applet whose parameter is the given applet string.
 */
package tv.belsario.sync.message;

public class LaunchAppletMessage extends SyncMessage {

	public LaunchAppletMessage(String applet){
		super();
		
		mNamespace = "video";
		mName = "launch_applet";
		mType = "req";
		mParam = applet;
	}

}
