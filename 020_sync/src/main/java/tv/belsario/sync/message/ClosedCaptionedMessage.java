/*
 * Video request whose name is cc_enable when turnOn is true and cc_disable otherwise.
 */
package tv.belsario.sync.message;

public class ClosedCaptionedMessage extends VideoInfoMessage {
	
	public ClosedCaptionedMessage(boolean turnOn){
		super();
		
		if (turnOn) {
			mName = "cc_enable";
		} else {
			mName = "cc_disable";
		}
	}

}
