package tv.belsario.sync.member;

import java.util.Locale;

import org.json.JSONObject;

/**
 * A device on a sync channel. The device ID is the member's PubNub uuid or the sender id of a
 * message header; the rest comes from the device info the member published (presence state or
 * the header's ssInfo), and is "" when absent.
 */
public class MemberInfo {

	private final String deviceId;
	private final String friendlyName;
	private final String modelName;
	private final String modelNumber;
	private final String manufacturer;
	private final MemberType memberType;

	/**
	 * @param deviceId	the member's id; null is kept as ""
	 * @param info		device info with REMOTE_* keys, may be null
	 */
	public MemberInfo(String deviceId, JSONObject info) {
		if (null == info) {
			info = new JSONObject();
		}
		this.deviceId = (null != deviceId) ? deviceId : "";
		this.friendlyName = info.optString("REMOTE_FRIENDLY_NAME");
		this.modelName = info.optString("REMOTE_MODEL_NAME");
		this.modelNumber = info.optString("REMOTE_MODEL_NUMBER");
		this.manufacturer = info.optString("REMOTE_MANUFACTURER");
		this.memberType = toMemberType(info.optString("REMOTE_DEVICE_TYPE"));
	}

	/**
	 * Matches the enum name in any letter case, so "ios" gives IOS; anything else gives UNKNOWN.
	 */
	private static MemberType toMemberType(String deviceType) {
		for (MemberType type : MemberType.values()) {
			if (type.name().equals(deviceType.toUpperCase(Locale.ROOT))) {
				return type;
			}
		}
		return MemberType.UNKNOWN;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public String getModelName() {
		return modelName;
	}

	public String getModelNumber() {
		return modelNumber;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public MemberType getMemberType() {
		return memberType;
	}

	@Override
	public String toString() {
		return String.format("Member(%s %s %s %s)", deviceId, friendlyName, modelName, memberType);
	}
}
