package tv.belsario.sync.logging;

/**
 * Action column of session log lines; toString gives the short code, for example "CNCT".
 */
public enum LogActionTag {
	ActionConnect("CNCT"),
	ActionConnectSuccess("CNCT-OK"),
	ActionDisconnect("DSCT"),
	ActionSend("SEND"),
	ActionReceive("RECV");

	private final String action;

	LogActionTag(String action) {
		this.action = action;
	}

	@Override
	public String toString() {
		return action;
	}
}
