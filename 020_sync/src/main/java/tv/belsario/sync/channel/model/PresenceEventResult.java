package tv.belsario.sync.channel.model;

import java.util.List;

import org.json.JSONObject;

import tv.belsario.sync.member.MemberInfo;

/**
 * One presence change on a channel: what happened and to which member.
 */
public class PresenceEventResult {

	private final PresenceEvent event;
	private final MemberInfo member;

	public PresenceEventResult(PresenceEvent event, MemberInfo member) {
		this.event = event;
		this.member = member;
	}

	/**
	 * Reads a PubNub presence event ({"action":"join|leave|timeout","uuid":..,"data":{..}}).
	 * Returns null for other actions (such as state-change), for payloads that are not JSON
	 * objects, and for the events of ownUUID, so a client never lists itself.
	 */
	public static PresenceEventResult fromPresenceMessage(Object message, String ownUUID) {
		if (!(message instanceof JSONObject)) {
			return null;
		}
		JSONObject jEvent = (JSONObject) message;
		String uuid = jEvent.optString("uuid");
		if (uuid.equals(ownUUID)) {
			return null;
		}
		String action = jEvent.optString("action");
		PresenceEvent event;
		if ("join".equals(action)) {
			event = PresenceEvent.JOIN;
		} else if ("leave".equals(action) || "timeout".equals(action)) {
			event = PresenceEvent.LEAVE;
		} else {
			return null;
		}
		return new PresenceEventResult(event, new MemberInfo(uuid, jEvent.optJSONObject("data")));
	}

	/**
	 * Keeps a member list in step with this event: a JOIN replaces any entry with the same device
	 * ID, a LEAVE removes it. Returns the event to report: a leave carries no device info, so it is
	 * reported with the member as listed.
	 */
	public PresenceEventResult applyTo(List<MemberInfo> members) {
		PresenceEventResult told = this;
		for (MemberInfo known : members) {
			if (event == PresenceEvent.LEAVE && known.getDeviceId().equals(member.getDeviceId())) {
				told = new PresenceEventResult(event, known);
			}
		}
		members.removeIf(known -> known.getDeviceId().equals(member.getDeviceId()));
		if (event == PresenceEvent.JOIN) {
			members.add(member);
		}
		return told;
	}

	public PresenceEvent getEvent() {
		return event;
	}

	public MemberInfo getMember() {
		return member;
	}

	@Override
	public String toString() {
		return String.format("%s %s", event, member);
	}
}
