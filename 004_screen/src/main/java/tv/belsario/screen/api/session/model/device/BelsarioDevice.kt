package tv.belsario.screen.api.session.model.device

import tv.belsario.screen.api.messages.SenderInfo
import tv.belsario.sync.member.MemberInfo

/**
 * Data class representing a connected member/device in the session.
 *
 * @property deviceId Unique identifier for the device.
 * @property friendlyName Human-readable device name.
 * @property modelName Device model name.
 * @property modelNumber Device model number.
 * @property manufacturer Device manufacturer.
 * @property deviceType Type of device (Android, iOS, Roku, etc.).
 */
data class BelsarioDevice(
    val deviceId: String,
    val friendlyName: String,
    val modelName: String,
    val modelNumber: String?,
    val manufacturer: String?,
    val deviceType: BelsarioDeviceType?
) {
    /**
     * SenderInfo has no model number, manufacturer or typed device kind. Its device-type string
     * fills modelName, and deviceType is UNKNOWN.
     */
    constructor(senderInfo: SenderInfo) : this(
        deviceId = senderInfo.deviceId,
        friendlyName = senderInfo.friendlyName,
        modelName = senderInfo.deviceType,
        modelNumber = null,
        manufacturer = null,
        deviceType = BelsarioDeviceType.UNKNOWN
    )

    /**
     * Must stay in step with MemberInfo.toDevice used by the broadcast presence client.
     */
    constructor(memberInfo: MemberInfo) : this(
        deviceId = memberInfo.deviceId,
        friendlyName = memberInfo.friendlyName,
        modelName = memberInfo.modelName,
        modelNumber = memberInfo.modelNumber,
        manufacturer = memberInfo.manufacturer,
        deviceType = memberInfo.memberType.toDeviceType()
    )

    /**
     * String fields are quoted and nullable fields are not, so a null prints as a bare null.
     */
    override fun toString(): String {
        return "Device(deviceId='$deviceId', friendlyName='$friendlyName', modelName='$modelName', " +
            "modelNumber=$modelNumber, manufacturer=$manufacturer, deviceType=$deviceType)"
    }
}
